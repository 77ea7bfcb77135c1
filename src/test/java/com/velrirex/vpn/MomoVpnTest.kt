/*
 * Tests MomoVpnManager and MomoLocalVpnRelay over real sockets on the JVM. A local relay takes
 * browser-style proxy requests and forwards them through a TLS upstream proxy that checks Basic
 * credentials and opens CONNECT tunnels, while an HTTPS server from IpifyStubServer answers each
 * GET with the caller's address. setUp installs process-wide TLS defaults and starts both servers.
 * Each test provisions the EUROPE endpoint and credentials, then checks the reported states, the
 * proxy rule recorded by ShadowProxyController, the public IP and the tunnels opened. tearDown
 * disconnects and clears the endpoints, which are set on MomoVpnManager's companion and so outlast
 * a single test, before closing the servers.
 */
package com.velrirex.vpn

import android.webkit.HttpAuthHandler
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import com.velrirex.features.adblock.AdBlockManager
import com.velrirex.features.threats.MomoThreatDetector
import com.velrirex.features.vpn.MomoLocalVpnRelay
import com.velrirex.features.vpn.MomoVpnManager
import com.velrirex.features.vpn.VpnRegion
import com.velrirex.features.vpn.VpnState
import com.velrirex.features.youtube.YouTubePlaybackManager
import com.velrirex.model.BrowserTab
import com.velrirex.storage.MomoStorageManager
import com.velrirex.stubs.proxy.IpifyStubServer
import com.velrirex.stubs.proxy.UpstreamProxyStub
import com.velrirex.stubs.tls.StubTls
import com.velrirex.stubs.webkit.ShadowProxyController
import com.velrirex.stubs.webkit.ShadowWebViewFeature
import com.velrirex.ui.MomoWebViewClient
import com.velrirex.waitUntil
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.security.cert.X509Certificate
import java.util.Collections
import javax.net.SocketFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [ShadowWebViewFeature::class, ShadowProxyController::class])
class MomoVpnTest {
    private lateinit var ipify: IpifyStubServer
    private lateinit var upstream: UpstreamProxyStub
    /**
     * JUnit creates a new test-class instance per test method, so each test gets its own manager.
     */
    private val manager = MomoVpnManager()

    @Before
    fun setUp() {
        // This context trusts the CA that signs the test servers' certificates, and setDefault
        // makes every SSLContext.getDefault() caller use it.
        val trust = StubTls.trust()
        // The relay reaches the upstream through the default SSLSocketFactory; on a device the
        // default hostname verifier checks the certificate's names, the JVM's refuses every host.
        SSLContext.setDefault(trust)
        // A host is accepted only when it equals one of the first certificate's subject
        // alternative names. In each entry, it[0] is the name's type and it[1] its value.
        HttpsURLConnection.setDefaultHostnameVerifier { host, session ->
            (session.peerCertificates[0] as X509Certificate).subjectAlternativeNames.orEmpty().any { it[1] == host }
        }
        ipify = IpifyStubServer.start()
        // The upstream accepts only user momo with password s3cret, the defaults that provision
        // passes.
        upstream = UpstreamProxyStub(StubTls.serverContext("localhost"), "momo", "s3cret")
        // proxyRules is static on the shadow, so it is reset before each test.
        ShadowProxyController.proxyRules = null
    }

    @After
    fun tearDown() {
        manager.disconnect()
        MomoVpnManager.clearEndpoints()
        upstream.close()
        ipify.close()
    }

    /**
     * Registers localhost and the upstream's ephemeral port as EUROPE's endpoint. Passing another
     * password lets a test make authentication fail.
     */
    private fun provision(password: String = "s3cret") {
        MomoVpnManager.setEndpoint(VpnRegion.EUROPE, "localhost", upstream.port)
        MomoVpnManager.setCredentials("momo", password)
    }

    @Test
    fun connectTunnelsThroughTheUpstreamAndChecksThePublicIp() {
        provision()
        val states = mutableListOf<VpnState>()
        manager.connect(VpnRegion.EUROPE) { state, _ -> states += state }
        // Both states arrive through the callback before connect returns, and no others are
        // reported.
        assertEquals(listOf(VpnState.CONNECTING, VpnState.CONNECTED), states)
        // The public IP is looked up after connecting, so the test waits for it.
        waitUntil { manager.currentPublicIp != null }
        // It must equal the address the ipify server last answered, which is the address the
        // upstream's tunnel came from.
        assertEquals(ipify.answers.last(), manager.currentPublicIp)

        // There must be exactly one WebView proxy rule, and it points at the relay on loopback.
        val rule = ShadowProxyController.proxyRules!!.single()
        assertEquals("http://127.0.0.1:${manager.localRelay.localPort}", rule)
        val relay = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", manager.localRelay.localPort))
        // Fetches api.ipify.org through the relay the way a WebView would. The body is the address
        // the server saw.
        val body = (URL("https://api.ipify.org/").openConnection(relay) as HttpsURLConnection).inputStream.bufferedReader().readText()
        assertEquals(ipify.answers.last(), body)
        // Two answers come from the manager's own IP check and this request. Both went through
        // api.ipify.org:443 tunnels, so distinct() leaves a single entry.
        assertEquals(2, ipify.answers.size)
        assertEquals(listOf("api.ipify.org:443"), upstream.tunnels.distinct())

        // Disconnecting must remove the proxy rule, set DISCONNECTED and stop the relay.
        manager.disconnect()
        assertNull(ShadowProxyController.proxyRules)
        assertEquals(VpnState.DISCONNECTED, manager.state)
        assertEquals(false, manager.localRelay.isRunning)
    }

    @Test
    fun twoConnectionsOpenAtOnceThroughTheRelayAreBothAnswered() {
        provision()
        manager.connect(VpnRegion.EUROPE)
        waitUntil { manager.currentPublicIp != null }
        // Both CONNECTs are sent before either reply is read, so the relay has to serve two
        // clients at the same time.
        val tunnels = List(2) {
            Socket("127.0.0.1", manager.localRelay.localPort).apply {
                soTimeout = 5000
                getOutputStream().write("CONNECT api.ipify.org:443 HTTP/1.1\r\n\r\n".toByteArray())
            }
        }
        for (tunnel in tunnels) {
            // Reads one byte at a time until the header block ends with a blank line, leaving
            // later tunnel bytes unread for TLS. If the stream ends first, first() throws.
            val head = generateSequence { tunnel.getInputStream().read().takeIf { it >= 0 } }
                .runningFold("") { text, b -> text + b.toChar() }.first { it.endsWith("\r\n\r\n") }
            assertTrue(head, head.startsWith("HTTP/1.1 200"))
        }
        for (tunnel in tunnels) {
            // Starts TLS over the already-open tunnel socket. autoClose is true, so closing tls
            // also closes the tunnel.
            val tls = SSLContext.getDefault().socketFactory.createSocket(tunnel, "api.ipify.org", 443, true)
            tls.getOutputStream().write("GET / HTTP/1.1\r\nHost: api.ipify.org\r\nConnection: close\r\n\r\n".toByteArray())
            // Connection: close lets readText stop at end of stream. The reply ends with the body,
            // the last answered address.
            assertTrue(tls.getInputStream().bufferedReader().readText().endsWith(ipify.answers.last()))
            tls.close()
        }
    }

    @Test
    fun plainHttpRequestsToTwoHostsEachEndTheirConnectionWithTheirOwnHostsReply() {
        provision()
        // Two plain HTTP servers on ephemeral ports each reply with their own name, a or b, as the
        // body.
        val servers = listOf("a", "b").map { name ->
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange ->
                    exchange.sendResponseHeaders(200, name.length.toLong())
                    exchange.responseBody.use { it.write(name.toByteArray()) }
                }
                start()
            }
        }
        try {
            manager.connect(VpnRegion.EUROPE)
            // The relay's connection is tied to the first host, so it has to end after that host's
            // reply; the browser then sends its next request, for another host, on a new one.
            for ((server, name) in servers.zip(listOf("a", "b"))) {
                val host = "127.0.0.1:${server.address.port}"
                // readBytes reads to end of stream, so this only finishes if the relay closes the
                // connection after the reply, even though keep-alive was asked.
                Socket("127.0.0.1", manager.localRelay.localPort).use { socket ->
                    socket.soTimeout = 5000
                    socket.getOutputStream().write("GET http://$host/ HTTP/1.1\r\nHost: $host\r\nProxy-Connection: keep-alive\r\n\r\n".toByteArray())
                    val reply = String(socket.getInputStream().readBytes())
                    // For server a, for example, the reply must end with a blank line followed by
                    // the one-byte body a.
                    assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith("\r\n\r\n$name"))
                }
            }
        } finally {
            // stop(0) shuts the servers down at once, even after a failed assertion.
            servers.forEach { it.stop(0) }
        }
    }

    @Test
    fun selectingAnUnprovisionedRegionWhileConnectedStopsTheRelayAndTheOverride() {
        provision()
        manager.connect(VpnRegion.EUROPE)
        assertEquals(VpnState.CONNECTED, manager.state)
        // ASIA has no endpoint, so selecting it while connected must tear the EUROPE tunnel down
        // rather than keep it.
        manager.selectRegion(VpnRegion.ASIA)
        assertEquals(VpnState.UNCONFIGURED, manager.state)
        assertNull(ShadowProxyController.proxyRules)
        assertEquals(false, manager.localRelay.isRunning)
    }

    @Test
    fun aGatewayFailingHostnameVerificationLeavesItsSocketClosed() {
        // Saves the default verifier so the finally block can restore it, since this test installs
        // one that rejects every host.
        val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
        HttpsURLConnection.setDefaultHostnameVerifier { _, _ -> false }
        val tls = SSLContext.getDefault().socketFactory
        val created = Collections.synchronizedList(mutableListOf<Socket>())
        // Wraps the default TLS factory so the test sees the socket the relay opens to the
        // upstream. Only the two-argument host form records sockets, so the test relies on the
        // relay using that form.
        val factory = object : SocketFactory() {
            override fun createSocket(host: String, port: Int): Socket = tls.createSocket(host, port).also { created += it }
            override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket = tls.createSocket(host, port, localHost, localPort)
            override fun createSocket(host: InetAddress, port: Int): Socket = tls.createSocket(host, port)
            override fun createSocket(host: InetAddress, port: Int, localHost: InetAddress, localPort: Int): Socket = tls.createSocket(host, port, localHost, localPort)
        }
        val relay = MomoLocalVpnRelay()
        try {
            // start returns the relay's local port, and the given factory is what it uses to reach
            // the upstream.
            Socket("127.0.0.1", relay.start("localhost", upstream.port, socketFactory = factory)).use { client ->
                client.soTimeout = 5000
                client.getOutputStream().write("CONNECT api.ipify.org:443 HTTP/1.1\r\n\r\n".toByteArray())
                // The verifier refuses localhost, so the relay must answer 502 instead of
                // tunnelling.
                val status = client.getInputStream().bufferedReader().readLine()
                assertTrue(status, status.startsWith("HTTP/1.1 502"))
            }
            // Exactly one socket was created, and it must be closed after the failed verification.
            assertTrue(created.single().isClosed)
        } finally {
            relay.stop()
            HttpsURLConnection.setDefaultHostnameVerifier(verifier)
        }
    }

    @Test
    fun wrongCredentialsOrStoppedUpstreamEndInError() {
        // With a wrong password the upstream answers 407, so the manager must reach ERROR and no
        // tunnel is recorded.
        provision(password = "wrong")
        manager.connect(VpnRegion.EUROPE)
        waitUntil { manager.state == VpnState.ERROR }
        assertTrue(upstream.tunnels.isEmpty())

        provision()
        // The credentials are right but the upstream is closed, so connecting fails and no public
        // IP is learned.
        upstream.close()
        manager.connect(VpnRegion.EUROPE)
        waitUntil { manager.state == VpnState.ERROR }
        assertNull(manager.currentPublicIp)
    }

    @Test
    fun unprovisionedConnectStaysUnconfigured() {
        // Credentials alone are not enough. Without an endpoint, ASIA stays UNCONFIGURED and
        // nothing is started.
        MomoVpnManager.setCredentials("momo", "s3cret")
        manager.connect(VpnRegion.ASIA)
        assertEquals(VpnState.UNCONFIGURED, manager.state)
        assertNull(ShadowProxyController.proxyRules)
        assertEquals(false, manager.localRelay.isRunning)
    }

    @Test
    fun proxyAuthIsAnsweredForAuthorizedProxiesOnly() {
        provision()
        val context = RuntimeEnvironment.getApplication()
        // The client is built with fresh collaborators and a no-op callback, because only its
        // proxy auth handling is exercised.
        val client = MomoWebViewClient(
            MomoThreatDetector.getInstance(context), { _, _ -> }, BrowserTab(), context, AdBlockManager(),
            YouTubePlaybackManager(context.filesDir), mutableStateOf(null), MomoStorageManager(context.filesDir)
        )
        val answers = mutableListOf<String>()
        // Records the client's answer to each auth request instead of sending it anywhere.
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answers += "$username:$password" }
            override fun cancel() { answers += "cancel" }
        }
        // localhost is the provisioned endpoint's host, so the stored credentials are given.
        // evil.example is not, so its request must be cancelled.
        client.onReceivedHttpAuthRequest(WebView(context), handler, "localhost", "stub")
        client.onReceivedHttpAuthRequest(WebView(context), handler, "evil.example", "stub")
        assertEquals(listOf("momo:s3cret", "cancel"), answers)
    }
}
