package com.melnetix.androidplayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the command line (program and arguments, no shell) as a process and waits for it to end,
 * off the main thread.
 *
 * Throws:
 *   - RunCommandException: The command exited with a non-zero code; the message holds the code
 *     and the command's output.
 *   - IOException: The program could not be started (e.g. no "su" on the device).
 */
suspend fun runCommand(command: Array<String>) {
    withContext(Dispatchers.IO) {
        // Each array element is one argument, so quotes, pipes and wildcards are not interpreted.
        // Errors go to the same stream, so the exception carries both outputs.
        val process = ProcessBuilder(*command)
            .redirectErrorStream(true)
            .start()

        // The command gets no input.
        process.outputStream.close()
        // The output is read to the end before waiting, so a full pipe cannot block the process.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        // This blocks an IO thread, not the calling coroutine's thread.
        val exitCode = process.waitFor()

        if (exitCode != 0) {
            // The command is joined with spaces for the message only; arguments that hold spaces
            // cannot be told apart in it.
            throw RunCommandException("'${command.joinToString(" ")}' failed with exit code $exitCode: ${output.trim()}")
        }
    }
}
