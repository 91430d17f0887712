/*
 * Parses an XML portal document into a Portal that holds one SequenceResource for each files/file
 * element. The File and ByteArray overloads open a stream and pass it to the InputStream overload.
 * That overload logs any exception and returns null, and so does the File overload when reading
 * fails. If any url, filename or md5 attribute is missing, or the root is not "portal", the whole
 * parse fails.
 */
package com.melnetix.androidplayer

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import nu.xom.Builder
import nu.xom.Element

data class Portal(
    val files: List<SequenceResource>,
)

fun parsePortal(file: File) =
    try {
        file.inputStream().use { parsePortal(it) }
    } catch (ex: IOException) {
        AppLog.error("Cannot read portal file: $ex")
        null
    }

fun parsePortal(bytes: ByteArray) =
    ByteArrayInputStream(bytes).use { parsePortal(it) }

fun parsePortal(stream: InputStream) =
    try {
        val root = Builder().build(stream).rootElement
        // The check uses localName, so a namespace prefix on the root element is ignored.
        if (root.localName != "portal")
            throwError("Invalid file format")

        Portal(
            files = root.query("./files/file")
                .map { parsePortalResource(it as Element) },
        )
    } catch(ex: Exception) {
        AppLog.error("Cannot parse portal file: $ex")
        null
    }

private fun parsePortalResource(elem: Element) =
    SequenceResource(
        url = elem.attributeString("url"),
        filename = elem.attributeString("filename"),
        md5 = elem.attributeString("md5"),
        size = elem.attributeLongOrNull("size"),
    )

private fun Element.attributeString(name: String): String {
    val value = getAttributeValue(name)
    if (value == null)
        throwError("Missing $name in $localName element")

    return value
}

/**
 * An absent or non-numeric size yields null instead of failing the parse.
 */
private fun Element.attributeLongOrNull(name: String) =
    getAttributeValue(name)?.toLongOrNull()

private fun throwError(message: String): Nothing =
    throw PortalException(message)
