package io.github.quatetix.tasks

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

/** The CalDAV and WebDAV servers that .ci/servers.sh starts, as surefire's settings name them, reached with plain HTTP. */
internal object DavServers {
    val caldav: String = System.getProperty("tasks.caldav.url")
    val webdav: String = System.getProperty("tasks.webdav.url")
    val user: String = System.getProperty("tasks.dav.user")
    val password: String = System.getProperty("tasks.dav.password")
    val home = URI(caldav).resolve("/$user/").toString()

    fun http(method: String, url: String, body: String? = null, vararg headers: String): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI(url)).method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray()))
        if (headers.isNotEmpty()) request.headers(*headers)
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /** The hrefs one level below a collection. */
    fun children(url: String) = Regex("<href>([^<]+)</href>").findAll(http("PROPFIND", url, "<propfind xmlns=\"DAV:\"><prop><resourcetype/></prop></propfind>", "Depth", "1").body())
        .map { URI(url).resolve(it.groupValues[1]).toString() }.filter { it.trimEnd('/') != url.trimEnd('/') }.toList()

    /** Every test starts from servers with no calendars and no organization document. */
    fun empty() {
        children(home).forEach { http("DELETE", it) }
        http("DELETE", webdav + "organization.json")
    }
}
