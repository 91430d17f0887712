// Stands in for an LG signage screen on its RS-232 port. It takes commands "[cmd1][cmd2] [set ID]
// [data]\r" for its own set ID (hex) and answers "[cmd2] [set ID] OK[data]x", or NG when it cannot
// do them: "ka" power (00 off, 01 on, ff query), "xb" input and "kc" aspect ratio (ff query only).
// A screen that is off answers a power off with NG00.
package serialdevice

class LgScreen(private val setId: Int = 1) : SerialDevice() {
    @Volatile
    var power = true
    val input = 0x90
    val aspect = 0x02

    /**
     * How many commands go unanswered first, as while the screen is busy.
     */
    @Volatile
    var unanswered = 0

    private val line = StringBuilder()

    override fun receive(bytes: ByteArray) {
        for (byte in bytes) {
            if (byte == '\r'.code.toByte()) {
                answer(line.toString())
                line.clear()
            } else {
                line.append(byte.toInt().toChar())
            }
        }
    }

    private fun answer(command: String) {
        val parts = command.split(" ")
        // Set ID 00 never reaches this screen, though LG screens take 00 as all sets.
        if (parts.size != 3 || parts[0].length != 2 || parts[1].toIntOrNull(16) != setId) return
        if (unanswered > 0) {
            unanswered--
            return
        }
        val data = parts[2].toIntOrNull(16) ?: return
        val value = when (parts[0]) {
            "ka" -> when (data) {
                0xff -> if (power) 1 else 0
                0 -> if (power) 0.also { power = false } else null
                else -> 1.also { power = true }
            }
            "xb" -> input.takeIf { data == 0xff }
            "kc" -> aspect.takeIf { data == 0xff }
            else -> null
        }
        val result = if (value != null) "OK%02x".format(value) else "NG%02x".format(data)
        send("%s %s %sx".format(parts[0][1], parts[1], result))
    }
}
