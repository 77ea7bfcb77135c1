package com.velrirex.storage

import android.content.Context
import com.velrirex.model.Bookmark
import com.velrirex.model.HistoryItem
import java.io.File
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

class MomoStorageManager(private val baseDir: File) {

    private val bookmarksFile = File(baseDir, "momo-bookmarks.json")
    private val historyFile = File(baseDir, "momo-history.json")
    private val maxHistoryItems = 500
    private val lock = Any()

    constructor(context: Context) : this(context.filesDir)

    init {
        if (!baseDir.exists()) {
            baseDir.mkdirs()
        }
    }

    // ==========================================
    // BOOKMARKS
    // ==========================================

    fun getBookmarks(): List<Bookmark> = synchronized(lock) {
        if (!bookmarksFile.exists()) return emptyList()
        try {
            val jsonString = bookmarksFile.readText()
            val jsonArray = JSONArray(jsonString)
            val bookmarks = mutableListOf<Bookmark>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                bookmarks.add(
                    Bookmark(
                        url = obj.optString("url", ""),
                        title = obj.optString("title", ""),
                        folder = obj.optString("folder", "Favoris"),
                        createdAt = obj.optLong("createdAt", System.currentTimeMillis())
                    )
                )
            }
            bookmarks
        } catch (e: Exception) {
            // The unreadable file is kept aside, so the next save cannot write over its bookmarks.
            bookmarksFile.renameTo(File(baseDir, "momo-bookmarks.json.bak"))
            emptyList()
        }
    }

    fun isBookmarked(url: String): Boolean = synchronized(lock) {
        if (url.isBlank()) return false
        getBookmarks().any { it.url == url }
    }

    fun addBookmark(bookmark: Bookmark): Boolean = synchronized(lock) {
        if (bookmark.url.isBlank()) return false
        val current = getBookmarks().filter { it.url != bookmark.url }.toMutableList()
        current.add(0, bookmark)
        saveBookmarks(current)
    }

    fun removeBookmark(url: String): Boolean = synchronized(lock) {
        if (url.isBlank()) return false
        val current = getBookmarks().filter { it.url != url }
        saveBookmarks(current)
    }

    fun getFolders(): List<String> = synchronized(lock) {
        val folders = mutableSetOf("Favoris")
        getBookmarks().forEach { 
            if (it.folder.isNotBlank()) {
                folders.add(it.folder.trim())
            }
        }
        folders.toList()
    }

    fun searchBookmarks(query: String): List<Bookmark> = synchronized(lock) {
        if (query.isBlank()) return getBookmarks()
        val q = query.trim().lowercase()
        getBookmarks().filter { 
            it.title.lowercase().contains(q) || 
            it.url.lowercase().contains(q) || 
            it.folder.lowercase().contains(q) 
        }
    }

    fun exportBookmarksHTML(): String = synchronized(lock) {
        val bookmarks = getBookmarks()
        val sb = StringBuilder()
        sb.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n")
        sb.append("<!-- This is an automatically generated file. It will be read and overwritten. Do NOT edit! -->\n")
        sb.append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n")
        sb.append("<TITLE>Favoris MOMO Browser</TITLE>\n")
        sb.append("<H1>Favoris MOMO Browser</H1>\n")
        sb.append("<DL><p>\n")

        val grouped = bookmarks.groupBy { if (it.folder.isBlank()) "Favoris" else it.folder }
        for ((folder, items) in grouped) {
            sb.append("    <DT><H3>${escapeHtml(folder)}</H3>\n")
            sb.append("    <DL><p>\n")
            for (item in items) {
                val addDate = item.createdAt / 1000
                val url = escapeHtml(item.url)
                val title = escapeHtml(item.title.ifBlank { item.url })
                sb.append("        <DT><A HREF=\"$url\" ADD_DATE=\"$addDate\">$title</A>\n")
            }
            sb.append("    </DL><p>\n")
        }

        sb.append("</DL><p>\n")
        sb.toString()
    }

    fun importBookmarksHTML(htmlContent: String): Int = synchronized(lock) {
        if (htmlContent.isBlank()) return 0
        var importedCount = 0
        val anchorRegex = Pattern.compile("<A\\s+[^>]*HREF=\"([^\"]+)\"[^>]*>(.*?)</A>", Pattern.CASE_INSENSITIVE)
        val matcher = anchorRegex.matcher(htmlContent)
        while (matcher.find()) {
            val url = matcher.group(1)?.trim()?.let(::unescapeHtml) ?: continue
            val rawTitle = matcher.group(2)?.replace(Regex("<[^>]+>"), "")?.trim()?.let(::unescapeHtml) ?: url
            if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
                val bookmark = Bookmark(
                    title = rawTitle,
                    url = url,
                    folder = "Importés"
                )
                if (addBookmark(bookmark)) {
                    importedCount++
                }
            }
        }
        importedCount
    }

    private fun escapeHtml(text: String): String {
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    private fun unescapeHtml(text: String): String {
        return text.replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&amp;", "&")
    }

    private fun saveBookmarks(bookmarks: List<Bookmark>): Boolean {
        return try {
            val jsonArray = JSONArray()
            for (b in bookmarks) {
                val obj = JSONObject()
                obj.put("url", b.url)
                obj.put("title", b.title)
                obj.put("folder", b.folder)
                obj.put("createdAt", b.createdAt)
                jsonArray.put(obj)
            }
            bookmarksFile.writeText(jsonArray.toString(2))
            true
        } catch (e: Exception) {
            false
        }
    }

    // ==========================================
    // HISTORY
    // ==========================================

    fun getHistory(): List<HistoryItem> = synchronized(lock) {
        if (!historyFile.exists()) return emptyList()
        try {
            val jsonString = historyFile.readText()
            val jsonArray = JSONArray(jsonString)
            val history = mutableListOf<HistoryItem>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                history.add(
                    HistoryItem(
                        url = obj.optString("url", ""),
                        title = obj.optString("title", ""),
                        visitedAt = obj.optLong("visitedAt", System.currentTimeMillis())
                    )
                )
            }
            history
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addHistoryEntry(item: HistoryItem): Boolean = synchronized(lock) {
        if (item.url.isBlank()) return false
        val current = getHistory().filter { it.url != item.url }.toMutableList()
        current.add(0, item)
        val trimmed = if (current.size > maxHistoryItems) {
            current.take(maxHistoryItems)
        } else {
            current
        }
        saveHistory(trimmed)
    }

    fun deleteHistoryEntry(url: String): Boolean = synchronized(lock) {
        if (url.isBlank()) return false
        val current = getHistory().filter { it.url != url }
        saveHistory(current)
    }

    fun searchHistory(query: String): List<HistoryItem> = synchronized(lock) {
        if (query.isBlank()) return getHistory()
        val q = query.trim().lowercase()
        getHistory().filter { 
            it.title.lowercase().contains(q) || 
            it.url.lowercase().contains(q) 
        }
    }

    fun clearHistory(): Boolean = synchronized(lock) {
        try {
            if (historyFile.exists()) {
                historyFile.delete()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun saveHistory(history: List<HistoryItem>): Boolean {
        return try {
            val jsonArray = JSONArray()
            for (h in history) {
                val obj = JSONObject()
                obj.put("url", h.url)
                obj.put("title", h.title)
                obj.put("visitedAt", h.visitedAt)
                jsonArray.put(obj)
            }
            historyFile.writeText(jsonArray.toString(2))
            true
        } catch (e: Exception) {
            false
        }
    }
}
