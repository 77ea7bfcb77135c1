/*
 * Queues browser downloads with the Android DownloadManager, keeps its own records of them, and
 * builds the downloads list from those records plus files found in the Downloads folders. Two
 * stores are kept: a SharedPreferences file with the system ids enqueued here and the ids the user
 * hid, and a JSON tracking file in app storage with URL, name, status and error data for
 * non-private downloads. Every change to the tracking file is a full read, edit and rewrite under
 * one lock, going through getTrackedDownloads and saveTrackedDownloads. getAllDownloads first
 * reconciles that file with the system database, then merges getActiveDownloads with completed
 * files from disk, filters, searches and sorts. Retry, delete and cancel drop an item's system
 * entry together with its id and tracking records, while debouncing and a duplicate-URL check stop
 * repeated taps from queuing one link twice.
 */
package com.velrirex.features.downloads

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.FileProvider
import com.velrirex.network.UrlHandler
import com.velrirex.privacy.MomoProfileManager
import java.io.File
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object MomoDownloadManager {
    /**
     * Single preferences file shared by recordDownloadId, removeDownloadId, hideFromList,
     * getActiveDownloads and getAllDownloads; both keys below hold string sets.
     */
    private const val PREFS_NAME = "momo_downloads_prefs"
    /**
     * System DownloadManager ids enqueued here, stored as decimal strings; getActiveDownloads
     * turns them back into longs and drops any that fail to parse.
     */
    private const val KEY_DOWNLOAD_IDS = "enqueued_download_ids"
    /**
     * Ids the user hid, in the same form getAllDownloads gives its items: "dm_<id>" for system
     * downloads and "file_<lastModified>_<name>" for files found on disk.
     */
    private const val KEY_HIDDEN_IDS = "hidden_download_ids"

    /**
     * Kept in context.filesDir; saveTrackedDownloads writes a sibling with a .tmp suffix first and
     * moves it over this name.
     */
    private const val TRACKING_FILE_NAME = "momo-downloads-tracking.json"
    /**
     * Monitor guarding every read-modify-write of the tracking file. JVM monitors are reentrant,
     * so trackDownload, updateTrackedDownload and reconcileTrackingWithDownloadManager can call
     * getTrackedDownloads and saveTrackedDownloads while already holding it.
     */
    private val lock = Any()

    // Sanitize sensitive query parameters (tokens, auth, keys, etc.) from URL strings before persistence to ensure they don't leak to disk.
    fun sanitizeSensitiveUrl(url: String?): String? {
        // Null or blank input comes back unchanged, so values read from optional fields can be
        // passed straight in.
        if (url.isNullOrBlank()) return url
        val sensitiveParams = listOf(
            "token", "access_token", "auth", "password", "key", "apikey", "api_key",
            "secret", "signature", "sig", "session", "session_id", "sessionid", "jwt",
            "bearer", "credential", "auth_token"
        )
        var sanitized: String = url
        for (param in sensitiveParams) {
            val regex = Regex("(?i)([?&]${param}=)[^&#]+")
            // $1 puts back the matched ?name= prefix, so only the value becomes three asterisks;
            // later code treats *** in a URL as the sign that it was masked.
            sanitized = sanitized.replace(regex, "$1***")
        }
        return sanitized
    }

    // In-memory anti-flood lock to throttle duplicate rapid actions
    private val actionTimestamps = ConcurrentHashMap<String, Long>()
    /**
     * Minimum gap between two accepted calls that share a key.
     */
    private const val DEBOUNCE_THRESHOLD_MS = 1500L

    fun isActionDebounced(actionKey: String): Boolean {
        val now = System.currentTimeMillis()
        // A key never seen reads as 0, so its first call is always accepted.
        val lastTime = actionTimestamps[actionKey] ?: 0L
        // A rejected call does not refresh the timestamp, so the window counts from the last
        // accepted call: calls at 0 ms, 1000 ms and 1600 ms after a first accepted one give false,
        // true, false.
        if (now - lastTime < DEBOUNCE_THRESHOLD_MS) {
            return true
        }
        // Entries are never removed, so the map keeps one timestamp per distinct key seen while
        // the process lives.
        actionTimestamps[actionKey] = now
        return false
    }

    // Resolves non-colliding file name in target directory
    fun resolveNonCollidingFileName(dir: File, proposedName: String): String {
        // Every character outside letters, digits, dot, underscore, parentheses, space and hyphen
        // becomes an underscore, so a/b:c.pdf becomes a_b_c.pdf.
        val cleanName = proposedName.replace(Regex("[^a-zA-Z0-9._() -]"), "_")
        if (!dir.exists()) {
            // The directory is created up front so the exists checks below run against a real
            // folder; a failed mkdirs is not reported.
            dir.mkdirs()
        }
        val file = File(dir, cleanName)
        if (!file.exists()) return cleanName

        // The extension is split off at the last dot so that the counter goes in front of it.
        val namePart = cleanName.substringBeforeLast(".")
        val extPart = cleanName.substringAfterLast(".", "")
        // A name without a dot gets no extension and the counter is simply appended: notes becomes
        // notes (1).
        val extension = if (extPart.isNotBlank() && extPart != cleanName) ".$extPart" else ""

        // Counting starts at 1 and climbs until a free name appears: with report.pdf and report
        // (1).pdf present, report (2).pdf is returned. Only existence is checked, so a file
        // created after this returns can still take the name.
        var counter = 1
        var newName = "$namePart ($counter)$extension"
        while (File(dir, newName).exists()) {
            counter++
            newName = "$namePart ($counter)$extension"
        }
        return newName
    }

    // Registers a given download ID
    fun recordDownloadId(context: Context, id: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The stored set is copied before adding, because SharedPreferences does not allow edits
        // to the instance getStringSet returns; adding an id already present leaves the set
        // unchanged.
        val ids = prefs.getStringSet(KEY_DOWNLOAD_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
        ids.add(id.toString())
        // apply writes to disk asynchronously, while the in-memory preferences already hold the
        // new set for the next reader.
        prefs.edit().putStringSet(KEY_DOWNLOAD_IDS, ids).apply()
    }

    // Unregisters a given download ID
    fun removeDownloadId(context: Context, id: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The set is written back even when the id was absent, which leaves the stored content as
        // it was.
        val ids = prefs.getStringSet(KEY_DOWNLOAD_IDS, emptySet())?.toMutableSet()
        if (ids != null) {
            ids.remove(id.toString())
            prefs.edit().putStringSet(KEY_DOWNLOAD_IDS, ids).apply()
        }
    }

    // Hides an item from the downloads list
    fun hideFromList(context: Context, id: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Ids are only ever added to this set; nothing in this object removes one.
        val hiddenIds = prefs.getStringSet(KEY_HIDDEN_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
        hiddenIds.add(id)
        prefs.edit().putStringSet(KEY_HIDDEN_IDS, hiddenIds).apply()
    }

    private fun getTrackingFile(context: Context): File {
        return File(context.filesDir, TRACKING_FILE_NAME)
    }

    // Reads and parses all tracked downloads from persistent JSON storage
    fun getTrackedDownloads(context: Context): Map<Long, TrackedDownload> {
        synchronized(lock) {
            val file = getTrackingFile(context)
            // A missing or empty file means nothing is tracked, not an error.
            if (!file.exists() || file.length() == 0L) return emptyMap()

            // Any read or parse failure also yields an empty map, so a damaged file looks the same
            // as no file, and the next save replaces it with whatever the caller holds.
            return try {
                val content = file.readText(StandardCharsets.UTF_8)
                val jsonArray = JSONArray(content)
                val tracked = mutableMapOf<Long, TrackedDownload>()
                for (i in 0 until jsonArray.length()) {
                    // Non-object entries and entries whose downloadId is missing, zero or negative
                    // are skipped.
                    val obj = jsonArray.optJSONObject(i) ?: continue
                    val id = obj.optLong("downloadId", -1L)
                    if (id <= 0L) continue
                    val originalUrl = obj.optString("originalUrl", "")
                    val fileName = obj.optString("fileName", "download")
                    // Optional strings are read only when their key exists, matching
                    // saveTrackedDownloads, which omits them when null; a stored null thus comes
                    // back as null.
                    val sourcePageUrl = if (obj.has("sourcePageUrl")) obj.getString("sourcePageUrl") else null
                    val mimeType = if (obj.has("mimeType")) obj.getString("mimeType") else null
                    // An entry without createdAt gets the current time, so its sort position can
                    // change from one read to the next.
                    val createdAt = obj.optLong("createdAt", System.currentTimeMillis())
                    val status = obj.optString("status", "PENDING")
                    val errorReason = if (obj.has("errorReason")) obj.getString("errorReason") else null
                    val isAuthError = obj.optBoolean("isAuthError", false)
                    val canRetry = obj.optBoolean("canRetry", false)

                    // If two entries share an id, the later one in the array wins.
                    tracked[id] = TrackedDownload(
                        downloadId = id,
                        originalUrl = originalUrl,
                        fileName = fileName,
                        sourcePageUrl = sourcePageUrl,
                        mimeType = mimeType,
                        createdAt = createdAt,
                        status = status,
                        errorReason = errorReason,
                        isAuthError = isAuthError,
                        canRetry = canRetry
                    )
                }
                // A new map of new objects is built on each call, so callers may change the
                // returned items freely; nothing reaches the file until they save.
                tracked
            } catch (e: Exception) {
                emptyMap()
            }
        }
    }

    // Saves a newly enqueued download to tracking storage
    fun trackDownload(
        context: Context,
        downloadId: Long,
        originalUrl: String,
        fileName: String,
        sourcePageUrl: String? = null,
        mimeType: String? = null
    ): Boolean {
        synchronized(lock) {
            // Tracking an id that is already tracked replaces its whole record, resetting the
            // status to PENDING and clearing the error data.
            val tracked = getTrackedDownloads(context).toMutableMap()
            tracked[downloadId] = TrackedDownload(
                downloadId = downloadId,
                originalUrl = originalUrl,
                fileName = fileName,
                sourcePageUrl = sourcePageUrl,
                mimeType = mimeType,
                status = "PENDING",
                canRetry = false
            )
            // Returns the save result; false means writing failed before the file was replaced.
            return saveTrackedDownloads(context, tracked.values.toList())
        }
    }

    // Updates status and error data for a tracked download
    fun updateTrackedDownload(
        context: Context,
        downloadId: Long,
        status: String,
        errorReason: String? = null,
        isAuthError: Boolean = false,
        canRetry: Boolean = false
    ): Boolean {
        synchronized(lock) {
            val tracked = getTrackedDownloads(context)
            // Untracked ids, which include every private download, return false without writing.
            val item = tracked[downloadId] ?: return false
            // Every field is set from the arguments, so omitted ones reset errorReason to null and
            // both flags to false; getActiveDownloads passes only a status for pending, running
            // and completed rows, which clears them.
            item.status = status
            item.errorReason = errorReason
            item.isAuthError = isAuthError
            item.canRetry = canRetry
            // The whole file is rewritten on every call, even when the values did not change.
            return saveTrackedDownloads(context, tracked.values.toList())
        }
    }

    // Removes a tracked download from the tracking storage
    fun removeTrackedDownload(context: Context, downloadId: Long): Boolean {
        synchronized(lock) {
            val tracked = getTrackedDownloads(context).toMutableMap()
            // Nothing is written when the id was not tracked.
            val removed = tracked.remove(downloadId) != null
            if (removed) {
                saveTrackedDownloads(context, tracked.values.toList())
            }
            return removed
        }
    }

    // Atomically writes the tracked downloads to the JSON file using a temporary file move
    private fun saveTrackedDownloads(context: Context, items: List<TrackedDownload>): Boolean {
        synchronized(lock) {
            val targetFile = getTrackingFile(context)
            // The temporary file sits in the same directory as the target, so the move below is a
            // rename within one filesystem.
            val tmpFile = File(context.filesDir, "$TRACKING_FILE_NAME.tmp")
            try {
                val jsonArray = JSONArray()
                for (item in items) {
                    val obj = JSONObject()
                    obj.put("downloadId", item.downloadId)
                    obj.put("originalUrl", item.originalUrl)
                    obj.put("fileName", item.fileName)
                    // Null optional fields are left out rather than written, which
                    // getTrackedDownloads reads back as null.
                    item.sourcePageUrl?.let { obj.put("sourcePageUrl", it) }
                    item.mimeType?.let { obj.put("mimeType", it) }
                    obj.put("createdAt", item.createdAt)
                    obj.put("status", item.status)
                    item.errorReason?.let { obj.put("errorReason", it) }
                    obj.put("isAuthError", item.isAuthError)
                    obj.put("canRetry", item.canRetry)
                    jsonArray.put(obj)
                }

                // use closes the stream when the block ends, on error as well.
                tmpFile.outputStream().use { fos ->
                    val writer = OutputStreamWriter(fos, StandardCharsets.UTF_8)
                    // toString(2) indents with two spaces; the reader does not depend on the
                    // layout.
                    writer.write(jsonArray.toString(2))
                    writer.flush()
                    try {
                        // fd.sync pushes the bytes to storage before the rename, so the file moved
                        // into place is complete; a sync failure is ignored and the move still
                        // happens.
                        fos.fd.sync()
                    } catch (e: Exception) {
                        // Ignore sync fallback exceptions
                    }
                }

                try {
                    // ATOMIC_MOVE with REPLACE_EXISTING swaps the file in one step, so a reader
                    // sees either the old content or the new.
                    Files.move(
                        tmpFile.toPath(),
                        targetFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                    )
                    return true
                } catch (e: Exception) {
                    // Fallback for filesystems not supporting atomic moves
                    if (targetFile.exists()) targetFile.delete()
                    // In this path the old file is deleted first, so a crash between the two steps
                    // leaves only the .tmp file.
                    tmpFile.renameTo(targetFile)
                    return true
                }
            } catch (e: Exception) {
                // A failure while building the JSON or writing the temporary file returns false
                // and leaves the target untouched.
                return false
            }
        }
    }

    // Enqueues a new web file download
    fun enqueueDownload(
        context: Context,
        url: String,
        userAgent: String? = null,
        contentDisposition: String? = null,
        mimeType: String? = null,
        sourcePageUrl: String? = null,
        isPrivate: Boolean = false
    ): Long? {
        // Security: Web/HTTP only
        if (!UrlHandler.isWebUrl(url)) return null

        // Anti-flood rapid trigger lock
        if (isActionDebounced("enqueue_" + url)) return null

        // Prevent duplicate active downloads
        val activeDownloads = getActiveDownloads(context)
        // A URL is refused while any listed download with the same originalUrl is pending or
        // running; paused or failed ones do not block it. The comparison is exact, so a tracked
        // URL stored with *** never equals the unmasked link.
        if (activeDownloads.any { it.originalUrl == url && (it.state == DownloadState.RUNNING || it.state == DownloadState.PENDING) }) {
            return null
        }

        try {
            // guessFileName builds a name from the Content-Disposition header, the URL path and
            // the MIME type.
            val guessedName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // The first non-null of three directories is used only to pick a free name; the
            // request below still targets the public Downloads directory.
            val targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                ?: context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: context.filesDir

            // For example, a guessed report.pdf that already exists there becomes report (1).pdf,
            // and that name serves as both title and destination.
            val safeName = resolveNonCollidingFileName(targetDir, guessedName)

            val request = DownloadManager.Request(Uri.parse(url)).apply {
                if (!mimeType.isNullOrBlank()) {
                    setMimeType(mimeType)
                }
                if (!userAgent.isNullOrBlank()) {
                    addRequestHeader("User-Agent", userAgent)
                }
                // Retrieve cookies properly depending on private mode
                val cookie = if (isPrivate) {
                    // Private downloads take cookies from the profile manager's incognito store
                    // instead of the shared WebView CookieManager, so the two cookie sets stay
                    // apart.
                    MomoProfileManager.getIncognitoCookies(url)
                } else {
                    CookieManager.getInstance().getCookie(url)
                }

                // Headers are added only when a value exists; DownloadManager sends them when it
                // fetches the file in place of the browser.
                if (!cookie.isNullOrBlank()) {
                    addRequestHeader("Cookie", cookie)
                }
                setDescription(if (isPrivate) "Téléchargement privé via MOMO Browser" else "Téléchargement via MOMO Browser")
                setTitle(safeName)
                // The notification shows while the download runs and stays after it completes.
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeName)
            }

            // Without the system service nothing is enqueued and null is returned.
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return null
            val id = dm.enqueue(request)
            // Every enqueued id goes into preferences, private or not, so getActiveDownloads can
            // find it; only non-private ones also get a tracking record with URL and source page.
            recordDownloadId(context, id)
            if (!isPrivate) {
                trackDownload(context, id, url, safeName, sourcePageUrl, mimeType)
            }
            return id
        } catch (_: Exception) {
            // Any exception from name guessing, request building or enqueue becomes null, the same
            // result as a refused request.
            return null
        }
    }

    // Lock to prevent parallel retries of the same item
    private val inProgressRetries = ConcurrentHashMap.newKeySet<String>()

    // Relance un téléchargement échoué à partir des données de repli locales sauvegardées
    fun retryDownload(context: Context, item: MomoDownloadItem): Long? {
        // Items without an originalUrl, which includes every file found on disk, cannot be
        // retried.
        val targetUrl = item.originalUrl ?: return null
        if (!UrlHandler.isWebUrl(targetUrl)) return null

        // Anti-flood check
        if (isActionDebounced("retry_" + item.id)) return null

        // Lock check
        val retryKey = item.id
        // The set is keyed by item id and emptied in the finally block below, so a retry blocks
        // another for the same item only while it runs.
        if (inProgressRetries.contains(retryKey)) {
            return null // Already retrying
        }

        // Avoid duplicate actives
        val activeDownloads = getActiveDownloads(context)
        // The same check runs again inside enqueueDownload; running it here first keeps the old
        // entry in place when the retry would be refused anyway.
        if (activeDownloads.any { it.originalUrl == targetUrl && (it.state == DownloadState.RUNNING || it.state == DownloadState.PENDING) }) {
            return null
        }

        inProgressRetries.add(retryKey)
        try {
            // Private downloads are never tracked, so a system id without a tracking record is
            // retried as private too.
            val isPrivate = item.downloadManagerId?.let { !getTrackedDownloads(context).containsKey(it) } ?: false
            // Clean up previous record in system manager and tracking if necessary
            item.downloadManagerId?.let { dmId ->
                try {
                    // The old system entry, its preference id and its tracking record are dropped
                    // before re-enqueueing, so the failed row cannot come back under its old id;
                    // errors in this cleanup are swallowed and the retry goes on.
                    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
                    dm?.remove(dmId)
                    removeDownloadId(context, dmId)
                    removeTrackedDownload(context, dmId)
                } catch (_: Exception) {}
            }

            // Re-trigger with original captured URL
            val newId = enqueueDownload(
                context = context,
                url = targetUrl,
                userAgent = null,
                contentDisposition = null,
                mimeType = null,
                sourcePageUrl = item.sourcePageUrl,
                isPrivate = isPrivate
            )

            // Hide old failed item from the list
            if (newId != null) {
                // The old entry is hidden only once a new id exists, so the failed item stays
                // visible when the re-enqueue is rejected. The new entry lists as "dm_<newId>".
                // Only a non-private retry is written to the tracking file.
                hideFromList(context, item.id)
            }
            // null here means the enqueue was refused, for example by its own URL-keyed debounce
            // when the same link was queued less than 1.5 s earlier.
            return newId
        } finally {
            // Removing the key in finally releases it also when enqueueDownload or the cleanup
            // throws.
            inProgressRetries.remove(retryKey)
        }
    }

    // Supprime un fichier localement et depuis DownloadManager (si applicable)
    fun deleteDownloadedFile(context: Context, item: MomoDownloadItem): Boolean {
        // The result is true when the item had a system id or when a local file was actually
        // deleted.
        var deleted = false
        item.downloadManagerId?.let { dmId ->
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            // DownloadManager.remove also deletes the entry's downloaded file, partial or
            // complete, if there is one.
            dm?.remove(dmId)
            removeDownloadId(context, dmId)
            removeTrackedDownload(context, dmId)
            // Set as soon as a system id exists, whatever remove returned.
            deleted = true
        }
        // A file already deleted by remove fails the exists check here and leaves the flag as it
        // was.
        item.file?.let { file ->
            if (file.exists()) {
                if (file.delete()) deleted = true
            }
        }
        // Cache l'élément supprimé dans la liste
        hideFromList(context, item.id)
        // The id is hidden even when nothing was deleted, so the entry leaves the list either way.
        return deleted
    }

    // Verifie si le nom de fichier correspond à un téléchargement partiel ou temporaire
    fun isIncompleteFileName(name: String): Boolean {
        // Matching uses the lowercased name, so Film.MP4.PART counts as incomplete; the ~ check
        // looks at the start of the name, not the extension.
        val lower = name.lowercase()
        return lower.endsWith(".crdownload") ||
                lower.endsWith(".tmp") ||
                lower.endsWith(".part") ||
                lower.endsWith(".download") ||
                lower.startsWith(".~")
    }

    // Format bytes helper
    fun formatBytes(bytes: Long): String {
        // Zero and negative sizes both print as 0 O.
        if (bytes <= 0L) return "0 O"
        if (bytes < 1024L) return "$bytes O"
        // Units step by 1024 and Locale.US fixes the decimal point: 1536 gives 1.5 Ko, 1048576
        // gives 1.0 Mo, and 1073741824 gives 1.00 Go with two decimals.
        val kb = bytes / 1024.0
        if (kb < 1024.0) return String.format(Locale.US, "%.1f Ko", kb)
        val mb = kb / 1024.0
        if (mb < 1024.0) return String.format(Locale.US, "%.1f Mo", mb)
        val gb = mb / 1024.0
        return String.format(Locale.US, "%.2f Go", gb)
    }

    // Maps DownloadManager pause reasons to French status messages
    fun getPausedMessageForReason(reason: Int): String {
        // Any pause reason not listed here, such as PAUSED_UNKNOWN, gets the generic text.
        return when (reason) {
            DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "En attente d'une connexion Wi-Fi..."
            DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Réseau indisponible : en attente de reconnexion..."
            DownloadManager.PAUSED_WAITING_TO_RETRY -> "Attente avant nouvelle tentative automatique..."
            else -> "Téléchargement en pause"
        }
    }

    // Maps DownloadManager error reasons to actionable, clean French strings
    fun getErrorMessageForReason(reason: Int, isAuthError: Boolean = false): String {
        // Once the caller has judged the failure to be about access, only 401 and 403 get their
        // own text; every other code gets the generic session message.
        if (isAuthError) {
            return when (reason) {
                401 -> "Téléchargement refusé : authentification requise sur le site (Erreur 401)."
                403 -> "Accès refusé par le serveur (Erreur 403). Il peut s'agir d'une autorisation manquante, d'un accès restreint ou d'une session expirée."
                else -> "Accès non autorisé ou session expirée. Vous pouvez retourner sur la page d'origine pour vous reconnecter si nécessaire."
            }
        }
        // reason holds either one of the DownloadManager ERROR_ constants or the HTTP status code
        // of the failed response, so both kinds are matched in one when.
        return when (reason) {
            DownloadManager.ERROR_CANNOT_RESUME -> "Reprise impossible : le serveur ne supporte pas la reprise."
            DownloadManager.ERROR_DEVICE_NOT_FOUND -> "Espace de stockage externe introuvable."
            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "Un fichier portant ce nom existe déjà sur l'appareil."
            DownloadManager.ERROR_FILE_ERROR -> "Erreur d'accès ou d'écriture sur le stockage."
            DownloadManager.ERROR_HTTP_DATA_ERROR -> "Réseau indisponible ou coupure de transfert."
            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Espace de stockage insuffisant sur l'appareil."
            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "Trop de redirections réseau."
            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "Serveur inaccessible ou code HTTP non géré."
            // The same texts as the access branch, for a 401 or 403 that arrives with isAuthError
            // false.
            401 -> "Téléchargement refusé : authentification requise sur le site (Erreur 401)."
            403 -> "Accès refusé par le serveur (Erreur 403). Il peut s'agir d'une autorisation manquante, d'un accès restreint ou d'une session expirée."
            // 404 has its own text, any 5xx shares one message, and every other value is shown as
            // its raw number.
            404 -> "Fichier introuvable sur le serveur (Erreur 404)."
            in 500..599 -> "Serveur inaccessible ou temporairement en maintenance."
            else -> "Échec du téléchargement ($reason)"
        }
    }

    // Synchronizes stored tracked downloads with DownloadManager database entries
    fun reconcileTrackingWithDownloadManager(context: Context) {
        synchronized(lock) {
            // The lock is held for the whole pass, so no other tracking write can land between
            // this read and the final save.
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return
            val tracked = getTrackedDownloads(context)
            if (tracked.isEmpty()) return

            // Only tracked ids are queried; ids kept only in preferences, such as those of private
            // downloads, are left alone.
            val ids = tracked.keys.toLongArray()
            val query = DownloadManager.Query().setFilterById(*ids)
            var cursor: Cursor? = null
            try {
                cursor = dm.query(query)
                val found = mutableSetOf<Long>()
                var changed = false
                // A null or empty cursor leaves found empty, so every tracked PENDING or RUNNING
                // item is then marked failed below.
                while (cursor != null && cursor.moveToNext()) {
                    val dmId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))
                    found.add(dmId)
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))

                    // Rows for ids missing from the tracking map are skipped.
                    val trackedItem = tracked[dmId] ?: continue
                    // Var fields feed equals, so a copy taken here shows whether the row changed it.
                    val before = trackedItem.copy()
                    when (status) {
                        DownloadManager.STATUS_PENDING -> {
                            trackedItem.status = "PENDING"
                        }
                        DownloadManager.STATUS_RUNNING -> {
                            trackedItem.status = "RUNNING"
                        }
                        DownloadManager.STATUS_PAUSED -> {
                            trackedItem.status = "PAUSED"
                            // A paused item keeps the pause text in errorReason, which is read
                            // back later like an error message.
                            trackedItem.errorReason = getPausedMessageForReason(reason)
                        }
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            trackedItem.status = "COMPLETED"
                            trackedItem.errorReason = null
                            trackedItem.canRetry = false
                        }
                        DownloadManager.STATUS_FAILED -> {
                            trackedItem.status = "FAILED"
                            // A 401 or 403 marks the item as an access failure, and a flag set
                            // earlier stays set.
                            val isAuth = reason == 401 || reason == 403 || trackedItem.isAuthError
                            trackedItem.isAuthError = isAuth
                            trackedItem.errorReason = getErrorMessageForReason(reason, isAuth)
                            // Block retry for URLs with masked sensitive content
                            val isMasked = trackedItem.originalUrl.contains("***")
                            trackedItem.canRetry = !isAuth && !isMasked && trackedItem.originalUrl.isNotBlank() && UrlHandler.isWebUrl(trackedItem.originalUrl)
                            // Sanitize URL before any persistence
                            trackedItem.originalUrl = sanitizeSensitiveUrl(trackedItem.originalUrl) ?: trackedItem.originalUrl
                        }
                    }
                    // A status outside the five handled leaves the item as it was, so it does not
                    // count as a change.
                    if (trackedItem != before) changed = true
                }

                // Mark tracked items as interrupted if missing in DownloadManager
                for ((id, item) in tracked) {
                    if (!found.contains(id)) {
                        // Only items the file still shows as pending or running are failed here;
                        // completed, paused and already failed ones keep their record when the
                        // system entry is gone.
                        if (item.status == "PENDING" || item.status == "RUNNING") {
                            item.status = "FAILED"
                            item.errorReason = "Téléchargement interrompu par le système ou l'arrêt de l'appareil."
                            // Unlike the row branch above, an access flag does not block retry
                            // here; canRetry depends only on the URL being a non-blank web URL.
                            item.canRetry = item.originalUrl.isNotBlank() && UrlHandler.isWebUrl(item.originalUrl)
                            item.originalUrl = sanitizeSensitiveUrl(item.originalUrl) ?: item.originalUrl
                            changed = true
                        }
                    }
                }
                // Nothing is written when no item changed, so a pass over settled downloads costs
                // no file write.
                if (changed) {
                    saveTrackedDownloads(context, tracked.values.toList())
                }
            } catch (_: Exception) {
            } finally {
                // The cursor is closed whether the pass finished or threw; a throw also skips the
                // save above, so the file keeps its earlier content.
                cursor?.close()
            }
        }
    }

    // Reads active system Download manager items from registered IDs
    fun getActiveDownloads(context: Context): List<MomoDownloadItem> {
        // The method as a whole is not under the lock; the tracking read and each per-row update
        // below take it separately.
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return emptyList()
        val trackedDownloads = getTrackedDownloads(context)
        // Preference ids and tracked ids are merged, so a completed download still appears after
        // its preference entry is dropped, and a private one appears without a tracking record.
        val idsSet = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_DOWNLOAD_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()

        // Ensure tracked IDs are included
        idsSet.addAll(trackedDownloads.keys.map { it.toString() })

        if (idsSet.isEmpty()) return emptyList()
        // Strings that do not parse as a long are dropped silently.
        val ids = idsSet.mapNotNull { it.toLongOrNull() }.toLongArray()
        if (ids.isEmpty()) return emptyList()

        val list = mutableListOf<MomoDownloadItem>()
        val query = DownloadManager.Query().setFilterById(*ids)
        var cursor: Cursor? = null
        try {
            cursor = dm.query(query)
            val found = mutableSetOf<Long>()
            while (cursor != null && cursor.moveToNext()) {
                val dmId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))
                found.add(dmId)
                // A missing title falls back to a generic name, which also feeds the extension
                // checks below.
                val title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)) ?: "téléchargement"
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                val bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                val originalUriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))
                val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                
                // Get extra tracking info
                val trackedItem = trackedDownloads[dmId]
                // The tracked URL takes precedence over the system's COLUMN_URI, so a masked
                // tracked URL is what callers see and compare.
                val effectiveOriginalUrl = trackedItem?.originalUrl ?: originalUriString

                // Percent uses integer math: 512 of 2048 bytes gives 25. An unknown total,
                // reported as zero or below, gives 0.
                val percent = if (bytesTotal > 0) ((bytesDownloaded * 100) / bytesTotal).toInt().coerceIn(0, 100) else 0
                // The extension comes from the title, so Guide.PDF gives pdf, and a title without
                // a dot gives an empty string.
                val ext = title.substringAfterLast(".", "").lowercase()
                val isPdf = ext == "pdf"
                val isEpub = ext == "epub"

                var statusMessage: String? = null
                var isAuth = false
                var retryable = false

                // Each branch also writes the state to the tracking file, so listing downloads
                // rewrites that file once per tracked row; untracked ids skip the write.
                val state = when (status) {
                    DownloadManager.STATUS_PENDING -> {
                        statusMessage = "En attente du système..."
                        // Only a status is passed, so errorReason, isAuthError and canRetry are
                        // cleared for pending, running and completed rows.
                        updateTrackedDownload(context, dmId, "PENDING")
                        DownloadState.PENDING
                    }
                    DownloadManager.STATUS_RUNNING -> {
                        updateTrackedDownload(context, dmId, "RUNNING")
                        DownloadState.RUNNING
                    }
                    DownloadManager.STATUS_PAUSED -> {
                        statusMessage = getPausedMessageForReason(reason)
                        updateTrackedDownload(context, dmId, "PAUSED", statusMessage)
                        DownloadState.PAUSED
                    }
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // Completed successfully, remove from registered IDs!
                        removeDownloadId(context, dmId)
                        // The id stays in the tracking file after leaving preferences, so the
                        // completed download is still queried on later calls.
                        updateTrackedDownload(context, dmId, "COMPLETED")
                        DownloadState.COMPLETED
                    }
                    DownloadManager.STATUS_FAILED -> {
                        // A 401 or 403, or an access flag already in the tracking record, counts
                        // as an access failure, which also blocks retry.
                        isAuth = reason == 401 || reason == 403 || (trackedItem?.isAuthError == true)
                        statusMessage = getErrorMessageForReason(reason, isAuth)
                        val isMasked = effectiveOriginalUrl?.contains("***") == true
                        retryable = !isAuth && !isMasked && !effectiveOriginalUrl.isNullOrBlank() && UrlHandler.isWebUrl(effectiveOriginalUrl)
                        updateTrackedDownload(context, dmId, "FAILED", statusMessage, isAuth, retryable)
                        DownloadState.FAILED
                    }
                    else -> {
                        // Any other status value is shown as cancelled and leaves the tracking
                        // record unchanged.
                        DownloadState.CANCELLED
                    }
                }

                val localFile = if (!uriString.isNullOrBlank() && uriString.startsWith("file://")) {
                    File(Uri.decode(uriString.removePrefix("file://")))
                } else null

                list.add(
                    MomoDownloadItem(
                        id = "dm_$dmId",
                        downloadManagerId = dmId,
                        name = title,
                        originalUrl = effectiveOriginalUrl,
                        sourcePageUrl = trackedItem?.sourcePageUrl,
                        file = localFile,
                        uriString = uriString,
                        sizeBytes = if (bytesTotal > 0) bytesTotal else bytesDownloaded,
                        downloadedBytes = bytesDownloaded,
                        percent = percent,
                        state = state,
                        errorReason = statusMessage,
                        isAuthError = isAuth,
                        canRetry = retryable,
                        lastModified = trackedItem?.createdAt ?: System.currentTimeMillis(),
                        extension = ext,
                        isDocument = isPdf || isEpub,
                        isPdf = isPdf,
                        isEpub = isEpub
                    )
                )
            }

            // List tracked downloads no longer returned by the system manager
            for ((id, trackedItem) in trackedDownloads) {
                // found holds every id the cursor returned; tracked ids absent from it are ones
                // the system no longer reports.
                if (!found.contains(id)) {
                    // Only items already marked as failed are shown
                    if (trackedItem.status == "FAILED") {
                        // These items have no cursor row, so name and extension come from the
                        // tracked file name and all sizes are zero.
                        val ext = trackedItem.fileName.substringAfterLast(".", "").lowercase()
                        // Retry is offered when the record is not an access failure and its URL
                        // has no ***, and either the stored flag is set or the URL is a non-blank
                        // web URL.
                        list.add(
                            MomoDownloadItem(
                                id = "dm_$id",
                                downloadManagerId = id,
                                name = trackedItem.fileName,
                                originalUrl = trackedItem.originalUrl,
                                sourcePageUrl = trackedItem.sourcePageUrl,
                                sizeBytes = 0L,
                                downloadedBytes = 0L,
                                percent = 0,
                                state = DownloadState.FAILED,
                                errorReason = trackedItem.errorReason ?: "Échec du téléchargement",
                                isAuthError = trackedItem.isAuthError,
                                canRetry = !trackedItem.isAuthError && !trackedItem.originalUrl.contains("***") && (trackedItem.canRetry || (trackedItem.originalUrl.isNotBlank() && UrlHandler.isWebUrl(trackedItem.originalUrl))),
                                lastModified = trackedItem.createdAt,
                                extension = ext,
                                isDocument = ext == "pdf" || ext == "epub",
                                isPdf = ext == "pdf",
                                isEpub = ext == "epub"
                            )
                        )
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            // A cursor or column error ends the loop early; items built so far are still returned.
            cursor?.close()
        }
        return list
    }

    // Gathers all completed files and active downloads into MomoDownloadItem representation
    fun getAllDownloads(context: Context, filter: String = "Tous", query: String = ""): List<MomoDownloadItem> {
        // Reconciling first turns tracked downloads the system lost into FAILED records, so
        // getActiveDownloads below lists them as failed instead of dropping them.
        reconcileTrackingWithDownloadManager(context)
        val list = mutableListOf<MomoDownloadItem>()
        val seenFiles = mutableSetOf<String>()
        // The hidden set is read once and only looked up, so no copy is made.
        val hiddenIds = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_HIDDEN_IDS, emptySet()) ?: emptySet()

        // 1. Charger les téléchargements en cours dans DownloadManager
        val activeDownloads = getActiveDownloads(context)
        for (dl in activeDownloads) {
            // Hidden items are skipped before their file paths are noted, so the file of a hidden
            // failed or paused download can still be listed by the disk scan.
            if (hiddenIds.contains(dl.id)) continue
            // Exclure les téléchargements terminés (COMPLETED), car ils seront retrouvés en parcourant le disque
            if (dl.state == DownloadState.COMPLETED) continue

            list.add(dl)
            // Canonical paths let the disk scan below skip a file already listed as a download,
            // even when it is reached through another path.
            dl.file?.let { f -> seenFiles.add(f.canonicalPath) }
        }

        // 2. Charger les fichiers depuis l'espace de stockage
        val searchDirs = listOfNotNull(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        )

        // Both the public Downloads folder and the app-specific one are scanned; a file reached
        // twice under the same canonical path is listed once.
        for (dir in searchDirs) {
            if (dir.exists() && dir.isDirectory) {
                val files = dir.listFiles() ?: continue
                for (f in files) {
                    // ignorer les fichiers invisibles ou temporaires, et ignorer les fichiers vides
                    if (!f.isFile || f.name.startsWith(".")) continue
                    // The id combines modification time and name, so it stays the same across
                    // calls while the file is untouched, and hideFromList can store it.
                    val stableId = "file_${f.lastModified()}_${f.name}"
                    if (hiddenIds.contains(stableId)) continue
                    // Partial downloads and empty files are left out.
                    if (isIncompleteFileName(f.name)) continue
                    if (f.length() <= 0L) continue

                    var matched = false
                    try {
                        // canonicalPath can throw; such a file is skipped because matched stays
                        // false.
                        val cp = f.canonicalPath
                        if (!seenFiles.contains(cp)) {
                            seenFiles.add(cp)
                            matched = true
                        }
                    } catch (_: Exception) {
                        // Ignore file resolve errors
                    }
                    if (!matched) continue

                    // Files from disk always count as completed at 100 percent and have no URL, so
                    // retryDownload refuses them.
                    val ext = f.extension.lowercase()
                    val isPdf = ext == "pdf"
                    val isEpub = ext == "epub"

                    list.add(
                        MomoDownloadItem(
                            id = stableId,
                            downloadManagerId = null,
                            name = f.name,
                            originalUrl = null,
                            sourcePageUrl = null,
                            file = f,
                            uriString = f.toURI().toString(),
                            sizeBytes = f.length(),
                            downloadedBytes = f.length(),
                            percent = 100,
                            state = DownloadState.COMPLETED,
                            errorReason = null,
                            lastModified = f.lastModified(),
                            extension = ext,
                            isDocument = isPdf || isEpub,
                            isPdf = isPdf,
                            isEpub = isEpub
                        )
                    )
                }
            }
        }

        // Appliquer le filtre de catégories
        val filtered = when (filter) {
            "PDF" -> list.filter { it.isPdf }
            "EPUB" -> list.filter { it.isEpub }
            "Documents" -> list.filter { it.isDocument }
            "Échoués" -> list.filter { it.state == DownloadState.FAILED }
            "En cours" -> list.filter { it.state == DownloadState.RUNNING || it.state == DownloadState.PROGRESSING || it.state == DownloadState.PAUSED || it.state == DownloadState.PENDING }
            else -> list
        }

        // Appliquer la recherche textuelle de requête
        val result = if (query.isBlank()) filtered else {
            // Search is a case-insensitive substring match on the name after trimming; a blank
            // query keeps everything.
            val lowerQuery = query.trim().lowercase()
            filtered.filter { it.name.lowercase().contains(lowerQuery) }
        }

        // Tri avec priorité d'état :
        // 1. RUNNING / PENDING / PAUSED
        // 2. FAILED
        // 3. le reste
        // puis du plus récent au plus ancien
        return result.sortedWith(
            compareByDescending<MomoDownloadItem> {
                // Descending order on booleans puts true first, so active items come before failed
                // ones and both before the rest, with ties broken newest first. A paused item from
                // last week thus sorts above a failed item from today.
                it.state == DownloadState.RUNNING || it.state == DownloadState.PENDING || it.state == DownloadState.PAUSED
            }.thenByDescending {
                it.state == DownloadState.FAILED
            }.thenByDescending {
                it.lastModified
            }
        )
    }

    // Ouvre un fichier téléchargé avec une autre application, via le FileProvider déclaré au manifeste
    fun openFile(context: Context, item: MomoDownloadItem) {
        val file = item.file ?: return
        try {
            // The authority must match the provider declared in the manifest; getUriForFile throws
            // for files outside the provider's configured paths, which ends in the toast below.
            val uri = FileProvider.getUriForFile(context, "com.velrirex.fileprovider", file)
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.extension) ?: "*/*"
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                // Read permission is granted for this URI only, and NEW_TASK is set because
                // context may not be an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Exception) {
            // Any failure, including having no app for the intent, ends in a short toast instead
            // of an exception.
            Toast.makeText(context, "Aucune application pour ouvrir ce fichier", Toast.LENGTH_SHORT).show()
        }
    }

    // Annuler un téléchargement actif dans DownloadManager
    fun cancelDownload(context: Context, downloadManagerId: Long): Boolean {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return false
        // remove returns the number of entries removed, so false means the system had no such id.
        val removed = dm.remove(downloadManagerId) > 0
        // Local records are cleared whatever remove returned, so the item also leaves the list
        // when the system entry was already gone.
        removeDownloadId(context, downloadManagerId)
        removeTrackedDownload(context, downloadManagerId)
        return removed
    }
}
