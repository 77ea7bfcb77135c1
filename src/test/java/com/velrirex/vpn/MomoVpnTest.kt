package com.velrirex.vpn

import android.webkit.HttpAuthHandler
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import com.velrirex.features.adblock.AdBlockManager
import com.velrirex.features.threats.MomoThreatDetector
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
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.security.cert.X509Certificate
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
    private val manager = MomoVpnManager()

    @Before
    fun setUp() {
        val trust = StubTls.trust()
        // The relay reaches the upstream through the default SSLSocketFactory; on a device the
        // default hostname verifier checks the certificate's names, the JVM's refuses every host.
        SSLContext.setDefault(trust)
        HttpsURLConnection.setDefaultHostnameVerifier { host, session ->
            (session.peerCertificates[0] as X509Certificate).subjectAlternativeNames.orEmpty().any { it[1] == host }
        }
        ipify = IpifyStubServer.start()
        upstream = UpstreamProxyStub(StubTls.serverContext("localhost"), "momo", "s3cret")
        ShadowProxyController.proxyRules = null
    }

    @After
    fun tearDown() {
        manager.disconnect()
        MomoVpnManager.clearEndpoints()
        upstream.close()
        ipify.close()
    }

    private fun provision(password: String = "s3cret") {
        MomoVpnManager.setEndpoint(VpnRegion.EUROPE, "localhost", upstream.port)
        MomoVpnManager.setCredentials("momo", password)
    }

    @Test
    fun connectTunnelsThroughTheUpstreamAndChecksThePublicIp() {
        provision()
        val states = mutableListOf<VpnState>()
        manager.connect(VpnRegion.EUROPE) { state, _ -> states += state }
        assertEquals(listOf(VpnState.CONNECTING, VpnState.CONNECTED), states)
        waitUntil { manager.currentPublicIp != null }
        assertEquals(ipify.answers.last(), manager.currentPublicIp)

        val rule = ShadowProxyController.proxyRules!!.single()
        assertEquals("http://127.0.0.1:${manager.localRelay.localPort}", rule)
        val relay = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", manager.localRelay.localPort))
        val body = (URL("https://api.ipify.org/").openConnection(relay) as HttpsURLConnection).inputStream.bufferedReader().readText()
        assertEquals(ipify.answers.last(), body)
        assertEquals(2, ipify.answers.size)
        assertEquals(listOf("api.ipify.org:443"), upstream.tunnels.distinct())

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
        val tunnels = List(2) {
            Socket("127.0.0.1", manager.localRelay.localPort).apply {
                soTimeout = 5000
                getOutputStream().write("CONNECT api.ipify.org:443 HTTP/1.1\r\n\r\n".toByteArray())
            }
        }
        for (tunnel in tunnels) {
            val head = generateSequence { tunnel.getInputStream().read().takeIf { it >= 0 } }
                .runningFold("") { text, b -> text + b.toChar() }.first { it.endsWith("\r\n\r\n") }
            assertTrue(head, head.startsWith("HTTP/1.1 200"))
        }
        for (tunnel in tunnels) {
            val tls = SSLContext.getDefault().socketFactory.createSocket(tunnel, "api.ipify.org", 443, true)
            tls.getOutputStream().write("GET / HTTP/1.1\r\nHost: api.ipify.org\r\nConnection: close\r\n\r\n".toByteArray())
            assertTrue(tls.getInputStream().bufferedReader().readText().endsWith(ipify.answers.last()))
            tls.close()
        }
    }

    @Test
    fun wrongCredentialsOrStoppedUpstreamEndInError() {
        provision(password = "wrong")
        manager.connect(VpnRegion.EUROPE)
        waitUntil { manager.state == VpnState.ERROR }
        assertTrue(upstream.tunnels.isEmpty())

        provision()
        upstream.close()
        manager.connect(VpnRegion.EUROPE)
        waitUntil { manager.state == VpnState.ERROR }
        assertNull(manager.currentPublicIp)
    }

    @Test
    fun unprovisionedConnectStaysUnconfigured() {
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
        val client = MomoWebViewClient(
            MomoThreatDetector.getInstance(context), { _, _ -> }, BrowserTab(), context, AdBlockManager(),
            YouTubePlaybackManager(context.filesDir), mutableStateOf(null), MomoStorageManager(context.filesDir)
        )
        val answers = mutableListOf<String>()
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answers += "$username:$password" }
            override fun cancel() { answers += "cancel" }
        }
        client.onReceivedHttpAuthRequest(WebView(context), handler, "localhost", "stub")
        client.onReceivedHttpAuthRequest(WebView(context), handler, "evil.example", "stub")
        assertEquals(listOf("momo:s3cret", "cancel"), answers)
    }
}
