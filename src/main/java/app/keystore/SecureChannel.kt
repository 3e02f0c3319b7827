/*
 * Declares a card terminal channel: sending command bytes, checking its state, and reading its
 * ATR, label and capacity.
 */
package app.keystore

interface CardTerminalChannel {
    fun transceive(command: ByteArray): ByteArray?
    fun isAvailable(): Boolean
    fun isReady(): Boolean
    fun atr(): ByteArray?
    fun label(): String?
    fun capacity(): Int
    fun close()
}
