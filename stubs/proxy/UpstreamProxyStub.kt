// Stand-in for the upstream proxy that a VPN provider runs (the region endpoint given to
// MomoVpnManager.setEndpoint): a TLS HTTP CONNECT proxy on 127.0.0.1 that checks Basic
// Proxy-Authorization, answers 407 without the right credentials, and otherwise tunnels to the
// requested host:port (resolved through the JVM's host mapping) and pipes both ways.
package com.velrirex.stubs.proxy

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.Collections
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class UpstreamProxyStub(sslContext: SSLContext, private val user: String, private val password: String) : AutoCloseable {
    private val server: ServerSocket =
        sslContext.serverSocketFactory.createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val sockets = Collections.synchronizedSet(HashSet<Socket>())

    val port: Int get() = server.localPort

    /** host:port of every tunnel opened, in order. */
    val tunnels: MutableList<String> = Collections.synchronizedList(ArrayList())

    init {
        thread(isDaemon = true, name = "stub-upstream-proxy") {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (_: Exception) { break }
                sockets.add(client)
                thread(isDaemon = true) { try { handle(client) } catch (_: Exception) {} finally { client.close(); sockets.remove(client) } }
            }
        }
    }

    private fun handle(client: Socket) {
        val input = client.getInputStream()
        val out = client.getOutputStream()
        val requestLine = readLine(input) ?: return
        val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }.toList()
        val (method, target) = requestLine.split(" ").let { it[0] to it.getOrElse(1) { "" } }
        val expected = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
        val auth = headers.firstOrNull { it.startsWith("Proxy-Authorization:", ignoreCase = true) }?.substringAfter(':')?.trim()
        if (method != "CONNECT") return reply(out, "405 Method Not Allowed")
        if (auth != expected) return reply(out, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"stub\"\r\n")
        val upstream = try {
            Socket(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt())
        } catch (e: Exception) {
            return reply(out, "502 Bad Gateway")
        }
        sockets.add(upstream)
        tunnels.add(target)
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); out.flush()
        upstream.use {
            val back = thread(isDaemon = true) { copy(upstream.getInputStream(), out); runCatching { client.shutdownOutput() } }
            copy(input, upstream.getOutputStream()); runCatching { upstream.shutdownOutput() }
            back.join(30_000)
        }
        sockets.remove(upstream)
    }

    private fun reply(out: OutputStream, status: String, extra: String = "") {
        out.write("HTTP/1.1 $status\r\n${extra}Content-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()); out.flush()
    }

    private fun copy(input: InputStream, out: OutputStream) = runCatching {
        val buf = ByteArray(8192)
        while (true) { val n = input.read(buf); if (n < 0) break; out.write(buf, 0, n); out.flush() }
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString()
            if (b != '\r'.code) sb.append(b.toChar())
        }
    }

    override fun close() {
        server.close()
        synchronized(sockets) { sockets.forEach { runCatching { it.close() } }; sockets.clear() }
    }
}
