// Stand-in for https://api.ipify.org (the public-IP echo service MomoVpnManager checks): an HTTPS
// server on 127.0.0.1:443 that answers every GET with the caller's address as plain text. The app
// keeps its URL: src/test/resources/test-hosts maps api.ipify.org to 127.0.0.1, and StubTls.trust()
// makes the client trust the server's certificate.
package com.velrirex.stubs.proxy

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.velrirex.stubs.tls.StubTls
import java.net.InetSocketAddress

class IpifyStubServer private constructor(private val server: HttpsServer) : AutoCloseable {

    /** The addresses answered so far, in order. */
    val answers: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    companion object {
        const val HOST = "api.ipify.org"

        fun start(port: Int = 443): IpifyStubServer {
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.httpsConfigurator = HttpsConfigurator(StubTls.serverContext(HOST))
            val stub = IpifyStubServer(server)
            server.createContext("/") { exchange ->
                val address = exchange.remoteAddress.address.hostAddress
                stub.answers.add(address)
                val body = address.toByteArray()
                exchange.responseHeaders.add("Content-Type", "text/plain")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
            return stub
        }
    }

    override fun close() = server.stop(0)
}
