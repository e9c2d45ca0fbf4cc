// Stand-in for the app's backend, for tries and tests: an HTTPS server on 127.0.0.1 with a certificate
// made at start, speaking plain HTTP/1.1 for the app's JSON paths (StubRoutes) and upgrading to a
// websocket for the Pusher-protocol realtime socket. Its state lives in memory (StubState).
package tz.co.julio.replica.stubs.server

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class StubServer private constructor(@Volatile var state: StubState, private val listener: ServerSocket) {
    val origin = "https://127.0.0.1:${listener.localPort}/"
    // A client trusts this server through these, or through the file writeTrustStore makes.
    val sslSocketFactory: SSLSocketFactory get() = trusting.sslSocketFactory()
    val trustManager: X509TrustManager get() = trusting.trustManager
    private val connections = Collections.synchronizedSet(HashSet<Socket>())
    private val acceptor = thread(isDaemon = true, name = "stub-server") {
        // Closing the listener in stop() ends this loop.
        while (true) {
            val socket = runCatching { listener.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { serve(socket) }
        }
    }

    // The certificate as a PKCS12 trust store, for a JVM's javax.net.ssl.trustStore.
    fun writeTrustStore(file: File, password: String = TRUST_STORE_PASSWORD) {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("replica-stub", certificate.certificate)
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { store.store(it, password.toCharArray()) }
    }

    fun stop() {
        listener.close()
        synchronized(connections) { connections.toList() }.forEach { runCatching { it.close() } }
    }

    private fun serve(socket: Socket) {
        connections += socket
        try {
            val input = socket.getInputStream().buffered()
            val output = BufferedOutputStream(socket.getOutputStream())
            // One connection carries requests one after another until the client closes it.
            while (true) {
                val request = line(input)?.split(" ") ?: break
                if (request.size < 2) break
                val headers = generateSequence { line(input)?.takeIf { it.isNotEmpty() } }
                    .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
                val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { DataInputStream(input).readFully(it) }
                if (headers["upgrade"].equals("websocket", true)) {
                    realtime(input, output, request[1], headers)
                    break
                }
                val (status, reply) = try {
                    // A multipart body keeps its bytes as ISO-8859-1 text, one character a byte.
                    state.answer(request[0], request[1], headers, String(body, if (headers["content-type"].orEmpty().startsWith("multipart/")) Charsets.ISO_8859_1 else Charsets.UTF_8))
                } catch (error: Exception) {
                    500 to JSONObject().put("message", "The stub server failed: $error")
                }
                respond(output, status, reply)
            }
        } catch (_: IOException) {
            // The client went away or the server stopped.
        } finally {
            connections -= socket
            runCatching { socket.close() }
        }
    }

    private fun respond(output: OutputStream, status: Int, reply: JSONObject) {
        // A file's answer (fileAnswer) holds its bytes and their type in place of JSON.
        val file = reply.opt("bytes") as? ByteArray
        val bytes = file ?: reply.toString().toByteArray()
        val type = if (file != null) reply.getString("type") else "application/json; charset=utf-8"
        val reason = mapOf(200 to "OK", 401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found", 422 to "Unprocessable Content")[status] ?: "Error"
        output.write("HTTP/1.1 $status $reason\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\n\r\n".toByteArray())
        output.write(bytes)
        output.flush()
    }

    // The realtime socket at /app/<key>: the websocket handshake, Pusher's connection_established with
    // a socket id, then each client message answered by StubState.pusher, and pings and closes.
    private fun realtime(input: InputStream, output: OutputStream, target: String, headers: Map<String, String>) {
        if (target.substringBefore('?') != "/app/${state.realtimeKey}") return respond(output, 404, JSONObject().put("message", "Not found."))
        val accept = MessageDigest.getInstance("SHA-1").digest((headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
        output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: ${Base64.getEncoder().encodeToString(accept)}\r\n\r\n".toByteArray())
        val socketId = state.socketId()
        val established = JSONObject().put("socket_id", socketId).put("activity_timeout", 120)
        frame(output, 1, JSONObject().put("event", "pusher:connection_established").put("data", established.toString()).toString().toByteArray())
        // Events StubState publishes reach this socket from other threads until it closes.
        synchronized(state) { state.listeners[socketId] = StubState.Listener { frame(output, 1, it.toString().toByteArray()) } }
        val data = DataInputStream(input)
        try { while (true) {
            val head = data.readUnsignedByte()
            val second = data.readUnsignedByte()
            val size = when (second and 0x7f) {
                126 -> data.readUnsignedShort()
                127 -> data.readLong().toInt()
                else -> second and 0x7f
            }
            // Client frames are masked.
            val mask = ByteArray(if (second and 0x80 != 0) 4 else 0).also { data.readFully(it) }
            val payload = ByteArray(size).also { data.readFully(it) }
            if (mask.isNotEmpty()) payload.indices.forEach { payload[it] = (payload[it].toInt() xor mask[it % 4].toInt()).toByte() }
            when (head and 0x0f) {
                1 -> runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull()
                    ?.let { state.pusher(socketId, it) }
                    ?.let { frame(output, 1, it.toString().toByteArray()) }
                8 -> return frame(output, 8, payload)
                9 -> frame(output, 10, payload)
            }
        } } finally {
            synchronized(state) { state.listeners.remove(socketId) }
        }
    }

    // One unmasked server frame, whole; one at a time, as published events share the socket.
    private fun frame(output: OutputStream, opcode: Int, payload: ByteArray) = synchronized(output) {
        output.write(0x80 or opcode)
        when {
            payload.size < 126 -> output.write(payload.size)
            payload.size < 65536 -> output.write(byteArrayOf(126.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()))
            else -> output.write(byteArrayOf(127, 0, 0, 0, 0) + ByteArray(4) { (payload.size shr (24 - 8 * it)).toByte() })
        }
        output.write(payload)
        output.flush()
    }

    private fun line(input: InputStream): String? {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val next = input.read()
            if (next < 0) return null
            if (next == '\n'.code) return bytes.toString(Charsets.ISO_8859_1).removeSuffix("\r")
            bytes.write(next)
        }
    }

    companion object {
        const val TRUST_STORE_PASSWORD = "changeit"
        // One certificate for 127.0.0.1 per JVM, so a trust store written once serves every server started in it.
        // It is kept in a system property, since each Robolectric sandbox loads this class anew.
        private val certificate by lazy {
            System.getProperty("replica.stub.certificate")?.let { HeldCertificate.decode(it) }
                ?: HeldCertificate.Builder().commonName("Replica stub server")
                    .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build()
                    .also { System.setProperty("replica.stub.certificate", it.certificatePem() + it.privateKeyPkcs8Pem()) }
        }
        private val trusting by lazy { HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build() }

        // port 0 takes a free port. The seed has the shape StubState.seed reads.
        fun start(seed: JSONObject? = null, port: Int = 0): StubServer {
            val state = StubState().also { state -> seed?.let { state.seed(it) } }
            // SSLContext.getInstance("TLS") rather than a named provider, which fails inside Robolectric.
            val context = SSLContext.getInstance("TLS")
            context.init(arrayOf(HandshakeCertificates.Builder().heldCertificate(certificate).build().keyManager), null, null)
            return StubServer(state, context.serverSocketFactory.createServerSocket(port, 50, InetAddress.getByName("127.0.0.1")))
        }

        // Standalone: [--seed <file>] [--trust-store <file>] [--port <n>]; runs until stopped.
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
            val server = start(options["--seed"]?.let { JSONObject(File(it).readText()) }, options["--port"]?.toInt() ?: 0)
            val store = File(options["--trust-store"] ?: "target/stub-trust.p12")
            server.writeTrustStore(store)
            println(server.origin)
            println("Trust store: ${store.absolutePath} (PKCS12, password $TRUST_STORE_PASSWORD)")
            server.acceptor.join()
        }
    }
}
