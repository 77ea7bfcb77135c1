/*
 * Gives the assistant public web context for a user's question: it reads a page whose URL is
 * pasted in the question, or else searches French Wikipedia and falls back to DuckDuckGo Instant
 * Answers. searchOrFetchContext is the entry point and runs on the IO dispatcher; it checks the
 * mode and connectivity first, then tries fetchWebPage, then extractSearchKeywords followed by the
 * two search methods. Every network read goes through httpGet, which applies the timeouts, the
 * size cap and a per-hop host check on redirects through isSafePublicHost. The object keeps no
 * mutable state, so calls share only the constants and the compiled URL pattern.
 */
package com.velrirex.features.ai

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.regex.Pattern
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * MOMO WEB SEARCH ENGINE
 * Moteur de recherche Web live via Wikipédia et DuckDuckGo, ou lecture directe d'une page web.
 * Permet à MOMO AI de consulter la connaissance publique actualisée.
 */
object MomoWebSearchEngine {

    private const val TAG = "MomoWebSearchEngine"

    private const val CONNECT_TIMEOUT_MS = 4000
    private const val READ_TIMEOUT_MS = 6000
    /**
     * Compared against an estimate of two bytes per decoded character in httpGet, so reading stops
     * at roughly 65,536 characters.
     */
    private const val MAX_HTML_BYTES = 128 * 1024 // 128 Ko max pour la lecture web
    /**
     * A 3xx response that arrives after 20 redirects have been followed makes httpGet give up, so
     * at most 21 connections are opened per call.
     */
    private const val MAX_REDIRECTS = 20

    private const val USER_AGENT = "VelriRex/0.5.1 (Android; Security-First; Privacy-Focused)"

    val URL_PATTERN: Pattern = Pattern.compile(
        "https?://[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}(?:/[^\\s]*)?",
        Pattern.CASE_INSENSITIVE
    )

    /**
     * Vérifie si l'appareil possède une connexion Internet active.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        // A null context reports no network instead of throwing, which keeps searchOrFetchContext
        // usable without an Android context.
        if (context == null) return false
        return try {
            // A missing service, no active network or no capabilities each end the check with
            // false.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val network = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            // Both flags are required, so a network that is connected but not validated by the
            // platform counts as unavailable.
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Throwable) {
            // Any throwable from the connectivity calls is treated as offline, so this method
            // never throws.
            false
        }
    }

    /**
     * Analyse l'intention utilisateur pour prioriser recherche locale OU web.
     */
    fun requiresInternetSearch(question: String): Boolean {
        // The lowercased copy is used only for the keyword test; the URL pattern is
        // case-insensitive and runs on the raw question.
        val q = question.lowercase().trim()
        
        // 1. Si l'utilisateur colle directement une URL
        if (URL_PATTERN.matcher(question).find()) return true

        // 2. Exclusion : si c'est une question de temps pure, le moteur local est suffisant
        if (MomoTimeEngine.resolveCalendarQuestion(question) != null) return false

        // 3. Mots-clés déclencheurs naturels et événements actuels
        val newsKeywords = listOf(
            "actualite", "actualités", "nouvelles", "dernières nouvelles", "dernieres nouvelles",
            "qui est", "qui a créé", "qui a cree", "qui a fondé", "qui a fonde",
            "président", "president", "gouvernement", "ministre", "election", "élection",
            "prix actuel", "cours de", "meteo", "météo", "capital de", "capitale de",
            "population de", "superficie", "biographie", "histoire de", "wikipedia",
            "recherche", "cherche", "trouve", "trouver", "qu'est-ce que", "c'est quoi",
            "definition", "définition", "liens", "lien", "tesla", "model", "entreprise"
        )

        // Plain substring matching, so "les liens" matches through "lien" and "recherche" through
        // "cherche"; words need not stand alone.
        return newsKeywords.any { q.contains(it) }
    }

    /**
     * Point d'entrée principal : recherche contextuelle live (Wikipédia FR, DuckDuckGo, Page Web)
     */
    suspend fun searchOrFetchContext(
        context: Context?,
        userQuestion: String,
        mode: MomoAIMode
    ): WebSearchResult = withContext(Dispatchers.IO) {

        // LOCAL mode returns the default result before the connectivity check, so no network call
        // is made.
        if (mode == MomoAIMode.LOCAL) {
            return@withContext WebSearchResult()
        }

        // Only this path sets isOffline; every later failure returns without it.
        if (!isNetworkAvailable(context)) {
            return@withContext WebSearchResult(
                isOffline = true,
                errorMessage = "Aucune connexion Internet active. MOMO AI fonctionne en mode local."
            )
        }

        // PRIORITÉ 1 : Vérification si l'utilisateur a collé une URL précise à lire
        val matcher = URL_PATTERN.matcher(userQuestion)
        // Only the first URL in the question is read; if fetchWebPage returns null, the method
        // goes on to a keyword search on the same question.
        if (matcher.find()) {
            val url = matcher.group()
            val fetchResult = fetchWebPage(url)
            if (fetchResult != null) {
                return@withContext WebSearchResult(
                    citations = listOf(fetchResult.first),
                    extractedContext = fetchResult.second
                )
            }
        }

        // PRIORITÉ 2 : Extraction des mots-clés et recherche textuelle Wikipédia FR
        val cleanQuery = extractSearchKeywords(userQuestion)
        // Example: "Cherche ?" loses the "cherche" prefix, then its punctuation, leaving an empty
        // query and a default result with no search.
        if (cleanQuery.isBlank()) {
            return@withContext WebSearchResult()
        }

        // Both search steps append to these, and each source adds a title/URL line followed by its
        // snippet and a blank line.
        val citations = mutableListOf<WebCitation>()
        val contextBuilder = StringBuilder()

        // 1. Chercher sur Wikipédia francophone en premier
        try {
            // Each Wikipedia hit costs an opensearch request plus one intro request, so a limit of
            // 2 means up to three HTTP calls.
            val wikiCitations = searchWikipediaFr(cleanQuery, limit = 2)
            for (c in wikiCitations) {
                citations.add(c)
                contextBuilder.append("Source : ${c.title} (${c.url})\n")
                contextBuilder.append("${c.snippet}\n\n")
            }
        } catch (e: Exception) {
            // httpGet returns null instead of throwing, so exceptions caught here come mainly from
            // JSON parsing of the response.
            Log.w(TAG, "Échec recherche Wikipédia : ${e.message}")
        }

        // 2. En fallback, interroger DuckDuckGo Instant Answers
        if (citations.isEmpty()) {
            // DuckDuckGo is queried only when Wikipedia produced no citation, whether through an
            // error or an empty result.
            try {
                val ddgCitation = searchDuckDuckGo(cleanQuery)
                if (ddgCitation != null) {
                    citations.add(ddgCitation)
                    contextBuilder.append("Source : ${ddgCitation.title} (${ddgCitation.url})\n")
                    contextBuilder.append("${ddgCitation.snippet}\n\n")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Échec recherche DuckDuckGo : ${e.message}")
            }
        }

        // No results is reported without isOffline, unlike the offline case, which sets it.
        if (citations.isEmpty()) {
            return@withContext WebSearchResult(
                errorMessage = "Aucun résultat trouvé sur les sources publiques pour cette recherche."
            )
        }

        // The trim drops the blank line left after the last source.
        return@withContext WebSearchResult(
            citations = citations,
            extractedContext = contextBuilder.toString().trim()
        )
    }

    /**
     * Requête Wikipédia API (Action API) pour obtenir des résumés structurés français.
     */
    fun searchWikipediaFr(query: String, limit: Int = 2): List<WebCitation> {
        val citations = mutableListOf<WebCitation>()
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        // The opensearch format returns a JSON array of the query, the titles, the descriptions
        // and the URLs, in that order.
        val searchUrl = "https://fr.wikipedia.org/w/api.php?action=opensearch&search=$encodedQuery&limit=$limit&namespace=0&format=json"

        val jsonStr = httpGet(searchUrl) ?: return emptyList()
        val jsonArray = JSONArray(jsonStr)

        // Anything shorter than those four elements is treated as no result.
        if (jsonArray.length() < 4) return emptyList()

        val titles = jsonArray.getJSONArray(1)
        val snippets = jsonArray.getJSONArray(2)
        val urls = jsonArray.getJSONArray(3)

        // optString with a default covers description or URL arrays shorter than the title array;
        // entries without a title or URL are skipped.
        for (i in 0 until titles.length()) {
            val title = titles.optString(i, "")
            val snippet = snippets.optString(i, "")
            val url = urls.optString(i, "")

            if (title.isNotBlank() && url.isNotBlank()) {
                // Récupération de l'intro complète de l'article pour un résumé plus riche
                val fullExtract = fetchWikipediaIntro(title)
                // The article's lead section is preferred; the short opensearch description is
                // used only when the intro request gives nothing.
                val bestSnippet = if (!fullExtract.isNullOrBlank()) fullExtract else snippet

                citations.add(
                    WebCitation(
                        title = title,
                        url = url,
                        snippet = bestSnippet.take(600),
                        sourceName = "Wikipédia"
                    )
                )
            }
        }
        return citations
    }

    /**
     * Returns the plain-text lead section of one article, or null on any failure, so a failed
     * intro never stops the search loop.
     */
    private fun fetchWikipediaIntro(title: String): String? {
        return try {
            val encodedTitle = URLEncoder.encode(title, "UTF-8")
            // exintro limits the extract to the lead section and explaintext asks for it without
            // HTML markup.
            val url = "https://fr.wikipedia.org/w/api.php?action=query&prop=extracts&exintro=1&explaintext=1&titles=$encodedTitle&format=json"
            val jsonStr = httpGet(url) ?: return null
            val root = JSONObject(jsonStr)
            val query = root.optJSONObject("query") ?: return null
            val pages = query.optJSONObject("pages") ?: return null
            
            // L'API Wikipédia renvoie l'ID de la page comme clé unique inconnue
            val key = pages.keys().next() ?: return null
            val pageObj = pages.optJSONObject(key) ?: return null
            val extract = pageObj.optString("extract", "")
            if (extract.isNullOrBlank()) null else extract
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Requête DuckDuckGo Instant Answer API.
     */
    fun searchDuckDuckGo(query: String): WebCitation? {
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        // no_html asks for text without markup and skip_disambig skips disambiguation answers.
        val url = "https://api.duckduckgo.com/?q=$encodedQuery&format=json&no_html=1&skip_disambig=1"
        val jsonStr = httpGet(url) ?: return null
        val root = JSONObject(jsonStr)

        val abstractText = root.optString("AbstractText", "")
        // The "DuckDuckGo" default applies only when the key is absent from the JSON, not when its
        // value is empty.
        val abstractSource = root.optString("AbstractSource", "DuckDuckGo")
        val abstractUrl = root.optString("AbstractURL", "")
        val heading = root.optString("Heading", query)

        // Queries without an instant answer give an empty AbstractText and so yield null.
        if (abstractText.isNotBlank()) {
            return WebCitation(
                title = heading,
                url = if (abstractUrl.isNotBlank()) abstractUrl else "https://duckduckgo.com/?q=$encodedQuery",
                snippet = abstractText.take(600),
                sourceName = abstractSource
            )
        }
        return null
    }

    /**
     * Téléchargement et analyse textuelle propre d'une page web arbitraire.
     */
    fun fetchWebPage(rawUrl: String): Pair<WebCitation, String>? {
        // A string that URI cannot parse returns null instead of throwing to the caller.
        val uri = try {
            URI(rawUrl)
        } catch (e: Exception) {
            return null
        }

        // A URI with no scheme gives null here and is rejected like any scheme other than http or
        // https.
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            Log.w(TAG, "Protocole non autorisé : $scheme")
            return null
        }

        // SÉCURITÉ : Protection SSRF — bloquer IPs privées/locales
        val host = uri.host ?: return null
        if (!isSafePublicHost(host)) {
            Log.w(TAG, "Accès bloqué vers hôte non public ou local : $host")
            return null
        }

        // httpGet checks only the targets of redirects, so the first host must pass
        // isSafePublicHost before this call.
        val html = httpGet(rawUrl) ?: return null
        // A page without a one-line title tag is labelled with its host name.
        val title = extractTitleFromHtml(html).ifBlank { host }
        val cleanText = stripHtmlToPlainText(html)

        val citation = WebCitation(
            title = title,
            url = rawUrl,
            snippet = cleanText.take(300),
            sourceName = host
        )

        val contextPassage = "Page web \"$title\" ($rawUrl) :\n${cleanText.take(1500)}"
        return Pair(citation, contextPassage)
    }

    /**
     * Validation DNS-SSRF stricte.
     */
    fun isSafePublicHost(host: String): Boolean {
        val h = host.lowercase().trim()
        // Name suffixes are rejected before any DNS lookup is made.
        if (h == "localhost" || h.endsWith(".local") || h.endsWith(".internal") || h.endsWith(".lan")) return false
        try {
            // A host is refused if any one of its resolved addresses is local or private; a lookup
            // failure throws and returns false.
            val addresses = InetAddress.getAllByName(h)
            for (ip in addresses) {
                if (ip.isLoopbackAddress || ip.isSiteLocalAddress || ip.isLinkLocalAddress ||
                    ip.isMulticastAddress || ip.isAnyLocalAddress) return false
                val addStr = ip.hostAddress ?: ""
                // Prefix checks on the textual address; the Inet6Address test matches the IPv6
                // unique-local range fc00::/7, whose first byte is 0xFC or 0xFD.
                if (addStr.startsWith("10.") || addStr.startsWith("192.168.") || addStr.startsWith("127.") ||
                    addStr.startsWith("169.254.") || addStr.startsWith("0.") || addStr.startsWith("::1") ||
                    (ip is Inet6Address && (ip.address[0].toInt() and 0xFE) == 0xFC) || addStr.startsWith("fe80:")) return false
                if (addStr.startsWith("172.")) {
                    val parts = addStr.split(".")
                    val second = parts.getOrNull(1)?.toIntOrNull()
                    if (second != null && second in 16..31) return false
                }
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Exécute la requête HTTP GET, limitée en taille et en timeout.
     */
    private fun httpGet(urlStr: String): String? {
        // Held outside the try so that finally disconnects whichever connection was opened last.
        var conn: HttpURLConnection? = null
        return try {
            var target = URL(urlStr)
            var current = openGetConnection(target)
            conn = current
            var redirects = 0

            // Les redirections sont suivies manuellement afin de valider chaque hôte cible
            while (current.responseCode in 300..399) {
                val location = current.getHeaderField("Location")
                if (location.isNullOrBlank() || redirects >= MAX_REDIRECTS) {
                    Log.w(TAG, "Redirection invalide pour $urlStr")
                    return null
                }
                val next = URL(target, location)
                val protocol = next.protocol?.lowercase()
                // An empty host fails the DNS lookup inside isSafePublicHost and so blocks the
                // redirect.
                if ((protocol != "http" && protocol != "https") || !isSafePublicHost(next.host ?: "")) {
                    Log.w(TAG, "Redirection bloquée vers hôte non public ou local : ${next.host}")
                    return null
                }
                // The previous hop is closed here, since finally only reaches the connection left
                // in conn.
                current.disconnect()
                target = next
                redirects++
                current = openGetConnection(target)
                conn = current
            }

            // A 304 or any other 3xx without a Location has already returned null in the loop
            // above.
            if (current.responseCode !in 200..299) {
                Log.w(TAG, "Code HTTP ${current.responseCode} pour $urlStr")
                return null
            }

            // The body is always decoded as UTF-8, whatever charset the server declares.
            val reader = BufferedReader(InputStreamReader(current.inputStream, Charsets.UTF_8))
            val sb = StringBuilder()
            val buffer = CharArray(4096)
            var bytesRead = 0
            var totalBytes = 0

            // Estimation de la taille lue : 2 octets par caractère
            while (reader.read(buffer).also { bytesRead = it } != -1) {
                sb.append(buffer, 0, bytesRead)
                totalBytes += bytesRead * 2
                if (totalBytes >= MAX_HTML_BYTES) break
            }
            reader.close()
            sb.toString()
        } catch (e: Exception) {
            Log.w(TAG, "Erreur GET $urlStr : ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun openGetConnection(url: URL): HttpURLConnection {
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        // Must stay false, or the redirect loop in httpGet would never see a 3xx and could not
        // check hosts.
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("User-Agent", USER_AGENT)
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/json,*/*;q=0.8")
        conn.setRequestProperty("Accept-Language", "fr-FR,fr;q=0.9,en;q=0.8")
        return conn
    }

    // ── Parsers HTML Purs Kotlin ──────────────────────────────────────────

    fun stripHtmlToPlainText(html: String): String {
        // Script, style and comment blocks are removed first, whole, so their contents do not
        // survive the generic tag stripping as text.
        var s = html
        s = Regex("(?is)<script.*?</script>", RegexOption.DOT_MATCHES_ALL).replace(s, " ")
        s = Regex("(?is)<style.*?</style>", RegexOption.DOT_MATCHES_ALL).replace(s, " ")
        s = Regex("(?is)<!--.*?-->", RegexOption.DOT_MATCHES_ALL).replace(s, " ")
        // Only opening block tags turn into newlines; closing tags fall to the generic rule, so
        // "<p>a</p><p>b</p>" ends up as "a \nb".
        s = Regex("(?i)<(p|div|br|h1|h2|h3|h4|li|tr)[^>]*>").replace(s, "\n")
        s = Regex("<[^>]+>").replace(s, " ")

        // Entities are decoded after tags are stripped, so an escaped "&lt;b&gt;" stays as visible
        // text "<b>".
        s = s.replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&eacute;", "é")
            .replace("&egrave;", "è")
            .replace("&agrave;", "à")

        s = Regex("[ \\t]+").replace(s, " ")
        // Runs of blank or whitespace-only lines shrink to a single empty line.
        s = Regex("\\n\\s*\\n").replace(s, "\n\n")
        return s.trim()
    }

    private fun extractTitleFromHtml(html: String): String {
        // Without DOTALL, a title spread over several lines does not match, which returns "" and
        // makes fetchWebPage fall back to the host.
        val pattern = Pattern.compile("(?i)<title[^>]*>(.*?)</title>")
        val matcher = pattern.matcher(html)
        if (matcher.find()) {
            return matcher.group(1)?.let { Regex("<[^>]+>").replace(it, "").trim() } ?: ""
        }
        return ""
    }

    /**
     * Extrait proprement les mots-clés de recherche des invites en langage naturel, 
     * tout en enlevant les demandes annexes, plurielles ou de format (ex: "Donne-moi des liens").
     */
    fun extractSearchKeywords(question: String): String {
        var q = question.trim()

        // Nettoyer les préfixes de recherche naturels les plus courants (polis et directs)
        val removePrefixes = listOf(
            "recherche des informations sur la", "recherche des informations sur le",
            "recherche des informations sur les", "recherche des informations sur",
            "recherche des infos sur la", "recherche des infos sur le",
            "recherche des infos sur les", "recherche des infos sur",
            "cherche des informations sur la", "cherche des informations sur le",
            "cherche des informations sur les", "cherche des informations sur",
            "cherche des infos sur la", "cherche des infos sur le", "cherche des infos sur",
            "cherche sur internet", "recherche sur le web", "recherche sur internet",
            "trouve des infos sur", "trouve des informations sur", "qui est le", "qui est la",
            "qui est", "qui a créé", "qui a cree", "qu'est-ce que", "c'est quoi",
            "peux-tu me dire", "dis-moi", "cherche", "recherche", "parle-moi de"
        )

        // Matching runs on the lowercased copy while the cut is made on q, so the keywords keep
        // their original case.
        val lower = q.lowercase()
        // Only the first matching prefix is removed, and only where it ends at a word boundary, so
        // "Qui est le président" gives "président" and "Qui est Lewis Hamilton" "Lewis Hamilton".
        for (prefix in removePrefixes) {
            // Longer prefixes are listed before their shorter forms, such as "qui est le" before
            // "qui est", because the loop stops at the first match.
            if (lower.startsWith(prefix) && (lower.length == prefix.length || !lower[prefix.length].isLetterOrDigit())) {
                // After the cut, the regex below removes a trailing request for links, so "Tesla
                // avec des liens" becomes "Tesla".
                q = q.substring(prefix.length).trim()
                break
            }
        }

        // Nettoyer les demandes annexes de URL / liens en fin de phrase (ex: avec des liens, donne-moi des liens)
        q = q.replace(Regex("(?i)\\s+(?:avec|et\\s+donne[- ]moi|donne[- ]moi)?\\s*(?:des|les)?\\s*liens\\s*\\.?$"), "")

        // Nettoyer la ponctuation
        return q.replace(Regex("[?,.;:!]"), "").trim()
    }
}
