/*
 * An IOException that carries an OkHttp response and uses "code message" as its text.
 */
package com.melnetix.androidplayer

import java.io.IOException
import okhttp3.Response

class HttpException(val response: Response) : IOException(
	"${response.code} ${response.message}"
) {
	override fun toString(): String = message!!
}
