// Stand-in support for the outside HTTPS hosts that stub servers replace here (fr.wikipedia.org,
// api.duckduckgo.com, api.ipify.org, ...): a certificate authority made at run time signs each stub
// server's certificate for the host names it serves, and trust() makes this JVM's HTTPS clients
// (HttpsURLConnection) trust that authority, so the app's URLs stay unchanged.
package com.velrirex.stubs.tls

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object StubTls {
    private val password = "stub".toCharArray()
    private val serial = AtomicLong(System.currentTimeMillis())
    private val caName = X500Name("CN=VelriRex stub CA")
    private val caKeys: KeyPair = newKeys()
    val caCertificate: X509Certificate = certificate(caName, caName, caKeys.public, caKeys.private, emptyList())

    /** Server side: an SSLContext presenting a certificate for [hosts], signed by the stub CA. */
    fun serverContext(vararg hosts: String): SSLContext {
        val keys = newKeys()
        val cert = certificate(X500Name("CN=${hosts.first()}"), caName, keys.public, caKeys.private, hosts.toList())
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("stub", keys.private, password, arrayOf(cert, caCertificate))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /** Client side: a context that trusts the stub CA, also made HttpsURLConnection's default. */
    fun trust(): SSLContext {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stub-ca", caCertificate)
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val context = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        return context
    }

    private fun newKeys(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    private fun certificate(
        subject: X500Name, issuer: X500Name, key: PublicKey, signer: PrivateKey, hosts: List<String>
    ): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            issuer, BigInteger.valueOf(serial.incrementAndGet()), Date(now - 3_600_000L), Date(now + 86_400_000L), subject, key
        )
        builder.addExtension(Extension.basicConstraints, true, BasicConstraints(hosts.isEmpty()))
        if (hosts.isNotEmpty()) {
            val names = hosts.map { GeneralName(GeneralName.dNSName, it) }.toTypedArray()
            builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(names))
        }
        val contentSigner = JcaContentSignerBuilder("SHA256withECDSA").build(signer)
        return JcaX509CertificateConverter().getCertificate(builder.build(contentSigner))
    }
}
