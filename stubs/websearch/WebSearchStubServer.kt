// Stand-in for French Wikipedia's API (https://fr.wikipedia.org/w/api.php, action=opensearch and
// action=query&prop=extracts) and DuckDuckGo's instant-answer API (https://api.duckduckgo.com/?q=...&format=json),
// which can't be reached here. One HTTPS server answers both hosts, told apart by the Host header, from
// the documents in stubs/websearch/documents, computing each answer from the query. The app keeps its
// URLs: src/test/resources/test-hosts maps both hosts to ADDRESS, and StubTls.trust() makes the
// client trust the server's certificate.
package com.velrirex.stubs.websearch

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.velrirex.stubs.tls.StubTls
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

class WebSearchStubServer private constructor(
    private val server: HttpsServer,
    private val documents: List<Document>
) : AutoCloseable {

    /** One document file: "key: value" header lines, a blank line, then paragraphs. */
    class Document(val pageId: Int, val title: String, val description: String, val url: String,
                   val sources: Set<String>, val paragraphs: List<String>) {
        val titleWords = words(title)
        val allWords = words("$title $description ${paragraphs.joinToString(" ")}")
    }

    companion object {
        const val ADDRESS = "127.0.0.2"
        val HOSTS = arrayOf("fr.wikipedia.org", "api.duckduckgo.com")

        fun start(documentsDir: File = File("stubs/websearch/documents"), port: Int = 443): WebSearchStubServer {
            val documents = documentsDir.listFiles { f -> f.name.endsWith(".txt") }!!.sortedBy { it.name }
                .mapIndexed { i, f -> parse(i + 1, f.readText()) }
            val server = HttpsServer.create(InetSocketAddress(ADDRESS, port), 0)
            server.httpsConfigurator = HttpsConfigurator(StubTls.serverContext(*HOSTS))
            val stub = WebSearchStubServer(server, documents)
            server.createContext("/") { stub.handle(it) }
            server.start()
            return stub
        }

        private fun parse(pageId: Int, text: String): Document {
            val header = text.substringBefore("\n\n").lines().associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
            val title = header.getValue("title")
            val url = header["url"] ?: ("https://fr.wikipedia.org/wiki/" + URLEncoder.encode(title.replace(' ', '_'), "UTF-8"))
            val paragraphs = text.substringAfter("\n\n").split(Regex("\n\\s*\n")).map { it.trim() }.filter { it.isNotEmpty() }
            val sources = header["sources"].orEmpty().split(',').map { it.trim() }.toSet()
            return Document(pageId, title, header["description"].orEmpty(), url, sources, paragraphs)
        }

        /** Lowercase words without accents, a final plural s/x dropped: "Volcans" -> "volcan". */
        fun words(text: String): List<String> =
            Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
                .split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
                .map { if (it.length > 3 && (it.endsWith('s') || it.endsWith('x'))) it.dropLast(1) else it }
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host")?.substringBefore(':')?.lowercase()
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = exchange.requestURI.path
        val body = when {
            host == HOSTS[0] && path == "/w/api.php" -> wikipedia(params)
            host == HOSTS[1] && path == "/" -> duckDuckGo(params)
            else -> null
        }
        val bytes = (body ?: "Not Found").toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", if (body != null) "application/json; charset=utf-8" else "text/plain")
        exchange.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Documents from [source] holding every word of [query], those with more of them in the title first. */
    private fun search(query: String, source: String): List<Document> {
        val queryWords = words(query)
        if (queryWords.isEmpty()) return emptyList()
        // Wikipedia's opensearch matches titles by prefix, but here a document matches when every
        // query word appears anywhere in its title, description or paragraphs, after accents and a
        // final plural s or x are dropped.
        return documents.filter { d -> source in d.sources && queryWords.all { it in d.allWords } }
            .sortedWith(compareByDescending<Document> { d -> queryWords.count { it in d.titleWords } }.thenBy { it.titleWords.size })
    }

    private fun wikipedia(params: Map<String, String>): String = when (params["action"]) {
        "opensearch" -> {
            val query = params["search"].orEmpty()
            val found = search(query, "wikipedia").take(params["limit"]?.toIntOrNull() ?: 10)
            JSONArray().put(query).put(JSONArray(found.map { it.title }))
                .put(JSONArray(found.map { it.description })).put(JSONArray(found.map { it.url })).toString()
        }
        "query" -> {
            val pages = JSONObject()
            for ((i, title) in params["titles"].orEmpty().split('|').withIndex()) {
                val doc = documents.firstOrNull { "wikipedia" in it.sources && it.title.equals(title.replace('_', ' '), ignoreCase = true) }
                if (doc == null) {
                    pages.put("-${i + 1}", JSONObject().put("ns", 0).put("title", title).put("missing", ""))
                } else {
                    // The extract is the document's plain paragraphs. Wikipedia returns HTML here
                    // unless explaintext is asked for, and this stub ignores explaintext and
                    // exchars.
                    val extract = if (params.containsKey("exintro")) doc.paragraphs.first() else doc.paragraphs.joinToString("\n")
                    pages.put(doc.pageId.toString(), JSONObject().put("pageid", doc.pageId).put("ns", 0).put("title", doc.title).put("extract", extract))
                }
            }
            JSONObject().put("batchcomplete", "").put("query", JSONObject().put("pages", pages)).toString()
        }
        else -> JSONObject().put("error", JSONObject().put("code", "badvalue").put("info", "Unrecognized value for parameter \"action\"")).toString()
    }

    /** An instant answer for the document whose title holds every word of the query. */
    private fun duckDuckGo(params: Map<String, String>): String {
        val queryWords = words(params["q"].orEmpty())
        val doc = search(params["q"].orEmpty(), "duckduckgo").firstOrNull { d -> queryWords.all { it in d.titleWords } }
        // DuckDuckGo fills many more fields and can give other answer types and related topics.
        // Here only these six keys come back, AbstractSource is always Wikipedia when a document
        // is found, and RelatedTopics is always empty.
        return JSONObject()
            .put("Heading", doc?.title ?: "")
            .put("AbstractText", doc?.paragraphs?.first() ?: "")
            .put("AbstractSource", if (doc != null) "Wikipedia" else "")
            .put("AbstractURL", doc?.url ?: "")
            .put("Type", if (doc != null) "A" else "")
            .put("RelatedTopics", JSONArray())
            .toString()
    }
}
