// Stands in for a Nexmosphere controller with a sensor on its first X-talk port (address 001):
// each reading goes out as an X-Talk command with a short payload, "X001A[3]", ended by CR LF.
// Commands from the player are taken in and not answered.
package serialdevice

class NexmosphereSensor : SerialDevice() {
    fun sendShort(value: Int) = send("X001A[$value]\r\n")

    override fun receive(bytes: ByteArray) {
    }
}
