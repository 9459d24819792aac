/*
 * Stand-in for services.gradle.org (the Gradle distributions and their sources, which the wrapper and stigUpdate
 * download). It serves a folder over HTTPS on 127.0.0.1 and answers as services.gradle.org through a CONNECT proxy on
 * 127.0.0.1: a JVM reaches it with the standard proxy settings (https.proxyHost/https.proxyPort) and trusts its
 * certificate, made here with keytool, through a truststore of its own (javax.net.ssl.trustStore), which keeps the JDK's
 * authorities for the hosts a JVM reaches directly (http.nonProxyHosts). [jvmArguments]
 * holds those settings. Named another [host] (download.jetbrains.com for the Qodana feed), it answers as that host.
 */
package ai.melrora.stig.gradleservices

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class GradleServices(private val root: File, work: File, host: String = "services.gradle.org") : AutoCloseable {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val password = "changeit"
    private val keys = work.resolve("services-gradle-org.p12")
    private val trust = work.resolve("services-gradle-org-trust.p12")
    private val https: HttpsServer
    private val proxy = ServerSocket(0, 50, loopback)

    init {
        work.mkdirs()
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "services", "-keyalg", "EC",
            "-dname", "CN=$host", "-ext", "SAN=dns:$host,ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", keys.path, "-storepass", password, "-keypass", password,
        ).redirectErrorStream(true).start()
        check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, password.toCharArray()) } }
        val authorities = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), password.toCharArray())
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            authorities.aliases().toList().forEach { setCertificateEntry(it, authorities.getCertificate(it)) }
            setCertificateEntry("services", store.getCertificate("services"))
            trust.outputStream().use { store(it, password.toCharArray()) }
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(store, password.toCharArray()) }.keyManagers, null, null)
        }
        https = HttpsServer.create(InetSocketAddress(loopback, 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange ->
                val file = root.resolve(exchange.requestURI.path.trimStart('/'))
                val found = file.isFile && file.canonicalPath.startsWith(root.canonicalPath)
                val head = exchange.requestMethod == "HEAD"
                if (found) exchange.responseHeaders.add("Content-Length", file.length().toString())
                exchange.sendResponseHeaders(if (found) 200 else 404, if (!found || head) -1 else file.length())
                if (found && !head) exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
                exchange.close()
            }
            start()
        }
        thread(isDaemon = true) {
            while (!proxy.isClosed) {
                val client = runCatching { proxy.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { tunnel(client) }
            }
        }
    }

    /** The settings a JVM reaches this stand-in with, as services.gradle.org and on 127.0.0.1. */
    val jvmArguments: List<String>
        get() = listOf(
            "-Djavax.net.ssl.trustStore=${trust.path}", "-Djavax.net.ssl.trustStorePassword=$password",
            "-Djavax.net.ssl.trustStoreType=PKCS12", "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=${proxy.localPort}",
        )

    /** Answers a CONNECT request by joining the client to the HTTPS server. */
    private fun tunnel(client: Socket) = client.use {
        val input = client.getInputStream()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return)
        if (!head.startsWith("CONNECT ")) {
            client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        Socket(loopback, https.address.port).use { server ->
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            thread(isDaemon = true) { pump(input, server.getOutputStream()) }
            pump(server.getInputStream(), client.getOutputStream())
        }
    }

    private fun pump(from: InputStream, to: OutputStream) {
        runCatching { from.copyTo(to) }
    }

    override fun close() {
        proxy.close()
        https.stop(0)
    }
}
