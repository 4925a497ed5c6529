/*
 * TLS for the stand-in servers on this machine: one self-signed certificate for this machine's
 * host name (which must resolve to an address of this machine), served by each stand-in and
 * trusted by the app's own HTTPS clients through the JVM's trust store. The app's code accepts only
 * https servers that are not named as loopback hosts, so the stand-ins listen on the address the
 * host name resolves to and are reached as https://<host name>:<port>.
 */
package standins

import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.KeyStore
import javax.net.ssl.SSLContext
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StandInTls {
    val host: String by lazy {
        val name = InetAddress.getLocalHost().hostName
        check(InetAddress.getAllByName(name).all { it.isLoopbackAddress || NetworkInterface.getByInetAddress(it) != null }) {
            "host name $name does not resolve to this machine"
        }
        name
    }

    /** The address the stand-in servers listen on: the one the app reaches through [host]. */
    val address: InetAddress by lazy { InetAddress.getByName(host) }

    private val certificate by lazy { HeldCertificate.Builder().addSubjectAlternativeName(host).build() }

    val serverContext: SSLContext by lazy {
        trustInJvm()
        HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()
    }

    private fun trustInJvm() {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("standins", certificate.certificate)
        }
        val file = File.createTempFile("standins-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "standins".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "standins")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }
}
