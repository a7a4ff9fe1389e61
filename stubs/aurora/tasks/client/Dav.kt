// Stands in for the native library's HTTP client for CalDAV and WebDAV (basic auth, trust roots, multistatus XML).
package aurora.tasks.client

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.time.Duration
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

internal const val DAV = "DAV:"
internal const val CALDAV = "urn:ietf:params:xml:ns:caldav"

internal class Reply(val status: Int, val body: String, val etag: String?, val location: String?)

/** One PROPFIND/REPORT response: its href, and the found (200) properties by local name. */
internal class DavItem(val href: String, val props: Map<String, Element>) {
    fun text(name: String): String? = props[name]?.textContent?.trim()?.takeIf { it.isNotEmpty() }
    fun hrefs(name: String): List<String> = props[name]?.let { p -> p.getElementsByTagNameNS(DAV, "href").let { l -> (0 until l.length).map { l.item(it).textContent.trim() } } }.orEmpty()
}

/** An HTTP session of one call: the credentials live only as long as this object (one network op). */
internal class Dav(username: String, secret: ByteArray, roots: ByteArray) {
    private val authorization: String = run {
        val raw = username.toByteArray() + ':'.code.toByte() + secret
        try { "Basic " + Base64.getEncoder().encodeToString(raw) } finally { raw.fill(0) }
    }
    private val client: HttpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NORMAL)
        .apply { if (roots.isNotEmpty()) sslContext(trusting(roots)) }.build()

    /** Sends one request; 401/403 fail as "auth", IO as "network"; other statuses are the caller's. */
    fun send(method: String, url: String, body: String? = null, vararg headers: Pair<String, String>): Reply {
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(60)).header("Authorization", authorization)
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        headers.forEach { (k, v) -> request.header(k, v) }
        if (body != null && headers.none { it.first == "Content-Type" }) request.header("Content-Type", "application/xml; charset=utf-8")
        // One retry: a server that closes every connection (HTTP/1.0, as Radicale) can leave a dead one in the pool.
        val response = try {
            try { client.send(request.build(), HttpResponse.BodyHandlers.ofString()) } catch (e: IOException) { client.send(request.build(), HttpResponse.BodyHandlers.ofString()) }
        } catch (e: IOException) {
            fail("network", "Could not reach ${URI(url).host}: ${e.message ?: e.javaClass.simpleName}")
        } catch (e: InterruptedException) {
            fail("cancelled", "The request was interrupted")
        }
        if (response.statusCode() == 401) fail("auth", "The server refused the username or password")
        if (response.statusCode() == 403) fail("auth", "The server denied access to $url")
        return Reply(response.statusCode(), response.body(), response.headers().firstValue("ETag").orElse(null),
            response.headers().firstValue("Location").orElse(null))
    }

    /** Sends and requires one of the accepted statuses, else fails as "server". */
    fun expect(reply: Reply, method: String, url: String, vararg accepted: Int): Reply {
        if (reply.status !in accepted) fail("server", "The server answered ${reply.status} to $method $url")
        return reply
    }

    fun propfind(url: String, depth: Int, vararg props: String): List<DavItem> =
        multistatus(expect(send("PROPFIND", url, """<?xml version="1.0" encoding="utf-8"?><d:propfind xmlns:d="DAV:" xmlns:c="$CALDAV"><d:prop>${props.joinToString("") { "<$it/>" }}</d:prop></d:propfind>""",
            "Depth" to depth.toString()), "PROPFIND", url, 207).body)

    fun report(url: String, body: String): List<DavItem> =
        multistatus(expect(send("REPORT", url, body, "Depth" to "1"), "REPORT", url, 207).body)

    private fun trusting(roots: ByteArray): SSLContext {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        runCatching { CertificateFactory.getInstance("X.509").generateCertificates(ByteArrayInputStream(roots)) }
            .getOrElse { fail("invalid", "The trusted certificates could not be read") }.forEachIndexed { i, c -> store.setCertificateEntry("root$i", c) }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        return SSLContext.getInstance("TLS").apply { init(null, factory.trustManagers, null) }
    }
}

/** Parses a 207 multistatus body into its responses with the properties of their 2xx propstats. */
internal fun multistatus(xml: String): List<DavItem> {
    val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true; isExpandEntityReferences = false; setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
    val doc = try { factory.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray())) } catch (e: Exception) { fail("server", "The server sent an unreadable answer") }
    return doc.documentElement.children(DAV, "response").map { response ->
        val props = HashMap<String, Element>()
        response.children(DAV, "propstat").filter { ps -> ps.children(DAV, "status").firstOrNull()?.textContent?.contains(" 2") != false }
            .flatMap { it.children(DAV, "prop") }.forEach { prop -> prop.children().forEach { props[it.localName] = it } }
        DavItem(response.children(DAV, "href").first().textContent.trim(), props)
    }
}

internal fun Element.children(ns: String? = null, name: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
        .filter { (ns == null || it.namespaceURI == ns) && (name == null || it.localName == name) }

/** The absolute URL of an href (path) found on the server at base. */
internal fun resolve(base: String, href: String): String = URI(base).resolve(href).toString()

/** The path part of a URL, as servers name it in multistatus hrefs. */
internal fun pathOf(url: String): String = URI(url).rawPath

internal fun xmlEscape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
