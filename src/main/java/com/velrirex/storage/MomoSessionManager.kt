/*
 * Saves a list of browser tabs to a JSON file under a base directory and reads it back. Private
 * tabs are dropped, and tabs whose content can no longer be reopened are replaced by a home tab.
 * Save, restore, clear and the existence check all synchronize on one lock object, so these
 * operations never interleave within a single instance. saveSession builds a root object holding a
 * version, a timestamp, the active tab's id and index, and a tabs array, writes it to a temporary
 * sibling file and then moves that file over the session file. restoreSession parses the same
 * layout, fills in defaults and missing ids, and resolves the active tab by id, then by index,
 * then as the first tab.
 */
package com.velrirex.storage

import android.content.Context
import com.velrirex.model.BrowserTab
import com.velrirex.network.UrlHandler
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The base directory is created here if missing, and created again before each write in case it
 * was removed in between.
 */
class MomoSessionManager(private val baseDir: File) {

    val sessionFile: File = File(baseDir, SESSION_FILE_NAME)
    /**
     * This monitor is per instance, so two managers pointing at the same directory do not exclude
     * each other.
     */
    private val lock = Any()

    init {
        if (!baseDir.exists()) {
            baseDir.mkdirs()
        }
    }

    // Constructeur secondaire utilisant le répertoire de fichiers de l'application
    constructor(context: Context) : this(context.filesDir)

    // Sauvegarde la session de manière atomique et silencieuse
    fun saveSession(tabs: List<BrowserTab>, activeTabId: String?): Boolean = synchronized(lock) {
        // Très important : exclure les onglets privés de la persistance disque
        val normalTabs = tabs.filter { !it.isPrivate }
        // If every tab is private (for example, only incognito tabs are open), the old file is
        // removed so that a later restore yields an empty session.
        if (normalTabs.isEmpty()) {
            // Aucun onglet à sauvegarder : supprimer le fichier de session
            if (sessionFile.exists()) sessionFile.delete()
            return@synchronized true
        }

        try {
            if (!baseDir.exists()) {
                baseDir.mkdirs()
            }

            val rootJson = JSONObject()
            rootJson.put("version", CURRENT_VERSION)
            rootJson.put("timestamp", System.currentTimeMillis())
            
            // S'assurer que l'ID d'onglet actif est valide dans la liste
            val validActiveTabId = if (normalTabs.any { it.id == activeTabId }) {
                activeTabId
            } else {
                normalTabs.firstOrNull()?.id
            }
            
            rootJson.put("activeTabId", validActiveTabId ?: "")
            
            // Calculer l'index de l'onglet actif
            val activeIndex = normalTabs.indexOfFirst { it.id == validActiveTabId }.coerceAtLeast(0)
            rootJson.put("activeTabIndex", activeIndex)

            val tabsArray = JSONArray()
            for (tab in normalTabs) {
                // Les onglets lecteur gardent leur URL ; les autres URL non web sont remplacées par un nouvel onglet
                val safeUrl = if (tab.isReader || UrlHandler.isWebUrl(tab.url)) {
                    tab.url
                } else {
                    UrlHandler.HOME_URL
                }

                val tabObj = JSONObject()
                tabObj.put("id", tab.id)
                tabObj.put("url", safeUrl)
                // The title is cut to at most 150 characters before it is stored.
                tabObj.put("title", tab.title.take(150))
                tabObj.put("isHome", tab.isHome)
                tabObj.put("isReader", tab.isReader)

                // A reader tab with a blank path is written with isReader true but no
                // readerFilePath. On restore it falls into the ordinary-tab branch and comes back
                // with isReader false.
                if (tab.isReader) {
                    val rPath = tab.readerFilePath
                    if (!rPath.isNullOrBlank()) {
                        val rFile = File(rPath)
                        if (rFile.exists() && rFile.length() > 0) {
                            tabObj.put("readerFilePath", rPath)
                            // When no type is recorded, the type is guessed from the extension.
                            // For example, "book.EPUB" gives epub, and any other name gives pdf.
                            val type = tab.readerFileType ?: if (rFile.name.endsWith(".epub", ignoreCase = true)) {
                                "epub"
                            } else {
                                "pdf"
                            }
                            tabObj.put("readerFileType", type)
                        } else {
                            // Le fichier local a disparu : écrire un nouvel onglet à la place
                            tabObj.put("isReader", false)
                            tabObj.put("url", UrlHandler.HOME_URL)
                            tabObj.put("isHome", true)
                        }
                    }
                }

                tabsArray.put(tabObj)
            }
            rootJson.put("tabs", tabsArray)

            // Écriture Atomique : on écrit dans un fichier .tmp puis on le renomme physiquement
            val tmpFile = File(baseDir, "$SESSION_FILE_NAME.tmp")
            val fos = FileOutputStream(tmpFile)
            try {
                val writer = OutputStreamWriter(fos, StandardCharsets.UTF_8)
                writer.write(rootJson.toString(2))
                writer.flush()
            } catch (e: Throwable) {
                try {
                    fos.close()
                } catch (closeError: Throwable) {
                }
                throw e
            }
            // Forcer l'écriture sur le disque avant le renommage
            try {
                // Syncing pushes the bytes to storage before the rename, so the renamed file is
                // not left without its content. A failure to sync is ignored.
                fos.fd.sync()
            } catch (e: Throwable) {
            }
            try {
                fos.close()
            } catch (e: Throwable) {
            }

            // Commit atomique au niveau du système de fichiers (NIO Files)
            try {
                // With ATOMIC_MOVE and REPLACE_EXISTING, a reader sees either the old file or the
                // new one, never a partial write.
                Files.move(
                    tmpFile.toPath(),
                    sessionFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (e: Throwable) {
                // Repli si le déplacement atomique échoue
                if (sessionFile.exists()) sessionFile.delete()
                tmpFile.renameTo(sessionFile)
            }

            return@synchronized true
        } catch (e: Throwable) {
            return@synchronized false
        }
    }

    // Restaure la session ; une session illisible donne une liste vide
    fun restoreSession(): SavedSession = synchronized(lock) {
        // A missing or zero-length file gives no tabs and a null active id.
        if (!sessionFile.exists() || sessionFile.length() == 0L) {
            return@synchronized SavedSession(emptyList(), null)
        }

        try {
            val text = sessionFile.readText(StandardCharsets.UTF_8)
            val rootJson = JSONObject(text)
            
            val tabsArray = rootJson.optJSONArray("tabs") ?: return@synchronized SavedSession(emptyList(), null)
            val restoredTabs = mutableListOf<BrowserTab>()

            for (i in 0 until tabsArray.length()) {
                // Entries that are not JSON objects are skipped.
                val obj = tabsArray.optJSONObject(i) ?: continue
                var id = obj.optString("id", "")
                val url = obj.optString("url", UrlHandler.HOME_URL)
                val title = obj.optString("title", "Nouvel onglet")
                // When isHome is absent, it is inferred from whether the URL equals the home URL.
                val isHome = obj.optBoolean("isHome", url == UrlHandler.HOME_URL)
                val isReader = obj.optBoolean("isReader", false)
                val rPath = if (obj.has("readerFilePath")) obj.getString("readerFilePath") else null
                val rType = if (obj.has("readerFileType")) obj.getString("readerFileType") else null

                // Si c'est un onglet PDF/ePub, vérifier que le fichier existe et n'est pas vide
                if (isReader && !rPath.isNullOrBlank()) {
                    val rFile = File(rPath)
                    if (rFile.exists() && rFile.length() > 0) {
                        if (id.isBlank()) id = UUID.randomUUID().toString()
                        restoredTabs.add(
                            BrowserTab(
                                id = id,
                                url = url,
                                title = title,
                                isHome = false,
                                isReader = true,
                                readerFilePath = rFile.absolutePath,
                                readerFileType = rType ?: if (rFile.name.endsWith(".epub", ignoreCase = true)) "epub" else "pdf"
                            )
                        )
                    } else {
                        // Le fichier a disparu : remplacer cet onglet par un nouvel onglet
                        if (id.isBlank()) id = UUID.randomUUID().toString()
                        restoredTabs.add(
                            BrowserTab(
                                id = id,
                                url = UrlHandler.HOME_URL,
                                title = "Nouvel onglet",
                                isHome = true,
                                isReader = false
                            )
                        )
                    }
                } else {
                    // This branch covers ordinary tabs and reader tabs stored without a path, and
                    // always restores them as non-reader tabs.
                    if (id.isBlank()) id = UUID.randomUUID().toString()
                    restoredTabs.add(
                        BrowserTab(
                            id = id,
                            url = url,
                            title = title,
                            isHome = isHome,
                            isReader = false
                        )
                    )
                }
            }

            // This happens when the array was empty or every entry was skipped.
            if (restoredTabs.isEmpty()) {
                return@synchronized SavedSession(emptyList(), null)
            }

            val savedActiveId = rootJson.optString("activeTabId", "")
            val savedActiveIndex = rootJson.optInt("activeTabIndex", 0)

            // Résoudre l'onglet actif restauré de manière fiable
            val finalActiveId = if (savedActiveId.isNotBlank() && restoredTabs.any { it.id == savedActiveId }) {
                savedActiveId
            } else if (savedActiveIndex in restoredTabs.indices) {
                restoredTabs[savedActiveIndex].id
            } else {
                restoredTabs.first().id
            }

            return@synchronized SavedSession(restoredTabs, finalActiveId)
        } catch (e: Throwable) {
            // Session corrompue : renvoyer une liste vide propre immédiatement
            return@synchronized SavedSession(emptyList(), null)
        }
    }

    /**
     * Returns the result of delete, or true when there is no file to delete.
     */
    fun clearSession(): Boolean = synchronized(lock) {
        return@synchronized try {
            if (sessionFile.exists()) {
                sessionFile.delete()
            } else {
                true
            }
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Only checks that a non-empty file exists. The content may still fail to parse, in which case
     * restoreSession returns an empty session.
     */
    fun hasSavedSession(): Boolean = synchronized(lock) {
        return@synchronized sessionFile.exists() && sessionFile.length() > 0
    }

    companion object {
        /**
         * The name is public so callers can locate the file. CURRENT_VERSION is written on save
         * but is not read by restoreSession.
         */
        const val SESSION_FILE_NAME = "momo-tabs-session.json"
        private const val CURRENT_VERSION = 1
    }
}
