/*
 * Stores reader state in one JSON file under a base directory: per-document positions and
 * bookmarks, plus global visual settings and a fullscreen flag. Each public method loads the whole
 * object, changes or reads one section, and writes the whole object back, reporting whether the
 * write succeeded. Absent keys, sections or files read back as fixed defaults.
 */
package com.velrirex.reader

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MomoReaderPreferences(private val baseDir: File) {

    private val prefsFile = File(baseDir, "momo-reader-prefs.json")
    private val lock = Any()

    constructor(context: Context) : this(context.filesDir)

    init {
        // Creating the directory up front lets the first saveJson write the file without a missing
        // parent.
        if (!baseDir.exists()) baseDir.mkdirs()
    }

    private fun loadJson(): JSONObject {
        synchronized(lock) {
            // A missing or unparsable file yields an empty object, so the next save rewrites the
            // file with only the sections that save adds.
            if (!prefsFile.exists()) return JSONObject()
            return try {
                JSONObject(prefsFile.readText())
            } catch (_: Exception) {
                JSONObject()
            }
        }
    }

    private fun saveJson(json: JSONObject): Boolean {
        synchronized(lock) {
            return try {
                // The JSON is indented by two spaces, and any I/O failure is reported as false
                // rather than thrown.
                prefsFile.writeText(json.toString(2))
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    // --- POSITIONS ---
    fun savePosition(docId: String, position: Int, scrollFraction: Float = 0f): Boolean {
        val json = loadJson()
        // The positions section is created and attached on first use, and each document id keys
        // one object that is replaced whole on every save.
        val positions = json.optJSONObject("positions") ?: JSONObject().also { json.put("positions", it) }

        val posObj = JSONObject().apply {
            put("position", position)
            put("scrollFraction", scrollFraction.toDouble())
            put("updatedAt", System.currentTimeMillis())
        }
        positions.put(docId, posObj)
        return saveJson(json)
    }

    fun getPosition(docId: String): Pair<Int, Float> {
        val json = loadJson()
        // A document never saved, or a file without positions, reads back as position 0 and
        // fraction 0.
        val positions = json.optJSONObject("positions") ?: return 0 to 0f
        val posObj = positions.optJSONObject(docId) ?: return 0 to 0f
        return posObj.optInt("position", 0) to posObj.optDouble("scrollFraction", 0.0).toFloat()
    }

    // --- SETTINGS ---
    fun saveVisualSettings(theme: String, fontSizeSp: Int, fontFamily: String): Boolean {
        val json = loadJson()
        val settings = JSONObject().apply {
            put("theme", theme)
            put("fontSizeSp", fontSizeSp)
            put("fontFamily", fontFamily)
        }
        json.put("settings", settings)
        return saveJson(json)
    }

    fun getVisualSettings(): Triple<String, Int, String> {
        val json = loadJson()
        // The defaults are theme CLAIR, 16 sp and sans-serif, and each one is also used on its own
        // when only some keys are stored.
        val settings = json.optJSONObject("settings") ?: return Triple("CLAIR", 16, "sans-serif")
        return Triple(
            settings.optString("theme", "CLAIR"),
            settings.optInt("fontSizeSp", 16),
            settings.optString("fontFamily", "sans-serif")
        )
    }

    @Throws(JSONException::class)
    fun saveFullscreenPreference(fullscreen: Boolean): Boolean {
        val json = loadJson()
        json.put("fullscreen", fullscreen)
        return saveJson(json)
    }

    fun isFullscreenPreferred(): Boolean {
        return loadJson().optBoolean("fullscreen", false)
    }

    // --- BOOKMARKS ---
    fun getBookmarks(docId: String): List<ReaderBookmark> {
        val json = loadJson()
        val allBookmarks = json.optJSONObject("bookmarks") ?: return emptyList()
        val array = allBookmarks.optJSONArray(docId) ?: return emptyList()

        val list = mutableListOf<ReaderBookmark>()
        for (i in 0 until array.length()) {
            // getJSONObject throws if an element is not an object, missing fields get defaults,
            // and an entry without an id receives a new random UUID on each read.
            val obj = array.getJSONObject(i)
            list.add(ReaderBookmark(
                id = obj.optString("id", UUID.randomUUID().toString()),
                position = obj.optInt("position", 0),
                title = obj.optString("title", ""),
                previewText = obj.optString("previewText", ""),
                createdAt = obj.optLong("createdAt", System.currentTimeMillis())
            ))
        }
        return list
    }

    fun addBookmark(docId: String, bookmark: ReaderBookmark): Boolean {
        val json = loadJson()
        val allBookmarks = json.optJSONObject("bookmarks") ?: JSONObject().also { json.put("bookmarks", it) }

        // On retire l'ancien marque-page avec le même ID s'il existe pour éviter les doublons
        val currentList = getBookmarks(docId).filter { it.id != bookmark.id }.toMutableList()
        // The newest bookmark goes first: with stored [A, B] and a new B' sharing B's id, the list
        // becomes [B', A].
        currentList.add(0, bookmark)

        val array = JSONArray()
        for (b in currentList) {
            array.put(JSONObject().apply {
                put("id", b.id)
                put("position", b.position)
                put("title", b.title)
                put("previewText", b.previewText)
                put("createdAt", b.createdAt)
            })
        }
        // getBookmarks reread the file on its own, and the rebuilt array replaces this document's
        // whole list inside the object loaded at the top of the method.
        allBookmarks.put(docId, array)
        return saveJson(json)
    }

    fun removeBookmark(docId: String, bookmarkId: String): Boolean {
        val json = loadJson()
        // This returns false only when no bookmarks section exists; otherwise the filtered list is
        // written even when no id matched, and an unknown document gets an empty array.
        val allBookmarks = json.optJSONObject("bookmarks") ?: return false
        val currentList = getBookmarks(docId).filter { it.id != bookmarkId }

        val array = JSONArray()
        for (b in currentList) {
            array.put(JSONObject().apply {
                put("id", b.id)
                put("position", b.position)
                put("title", b.title)
                put("previewText", b.previewText)
                put("createdAt", b.createdAt)
            })
        }
        allBookmarks.put(docId, array)
        return saveJson(json)
    }
}
