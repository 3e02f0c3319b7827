package app.keystore

import android.net.Uri
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * A network reader reached over TCP at the URI's host and port. Each APDU travels as a two-byte length followed by
 * its bytes; a zero length or the end of the stream ends the session.
 */
class SocketSeosResource(private val parameters: NetworkParameters, private val uri: Uri) : SeosResource {
    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null

    override fun open() {
        try {
            val opened = Socket()
            opened.connect(InetSocketAddress(uri.host, uri.port), parameters.connectTimeoutMillis())
            opened.soTimeout = parameters.readTimeoutMillis()
            socket = opened
            input = DataInputStream(opened.getInputStream())
            output = DataOutputStream(opened.getOutputStream())
        } catch (e: IOException) {
            throw SeosResourceException(e.message, e)
        }
    }

    override fun read(): ApduCommand? {
        val stream = input ?: throw SeosResourceException("not open")
        return try {
            val length = stream.readUnsignedShort()
            if (length == 0) {
                null
            } else {
                val command = ByteArray(length)
                stream.readFully(command)
                ApduCommand.parse(command)
            }
        } catch (e: EOFException) {
            null
        } catch (e: IOException) {
            throw SeosResourceException(e.message, e)
        }
    }

    override fun write(result: ApduResult) {
        val stream = output ?: throw SeosResourceException("not open")
        try {
            val bytes = result.toBytes()
            stream.writeShort(bytes.size)
            stream.write(bytes)
            stream.flush()
        } catch (e: IOException) {
            throw SeosResourceException(e.message, e)
        }
    }

    override fun close() {
        socket?.close()
        socket = null
        input = null
        output = null
    }
}
