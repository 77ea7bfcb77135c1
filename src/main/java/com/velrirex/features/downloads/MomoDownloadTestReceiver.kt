/*
 * Runs a debug-only test hook that receives broadcast intents, drives the download manager or the
 * PDF text searcher, and reports each outcome as a small JSON file in the app's files directory.
 * onReceive checks the debuggable flag and the action, then picks one branch by action string.
 * Most branches read their extras, call MomoDownloadManager or MomoPdfTextSearcher, and write an
 * indented JSON file plus a log line. The three PDF actions share one result file, so each run
 * overwrites the last. Any exception goes to a separate error file.
 */
package com.velrirex.features.downloads

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import com.velrirex.reader.MomoPdfTextSearcher
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receiver de test debug-only pour les téléchargements et recherche PDF.
 * 
 * Actions supportées :
 * - com.velrirex.action.ENQUEUE_DOWNLOAD : met un téléchargement en file
 * - com.velrirex.action.SEARCH_PDF : lance une recherche PDF
 * - com.velrirex.action.GET_PAGE_TEXT : extrait le texte d'une page
 * - com.velrirex.action.INVALIDATE_PDF_CACHE : invalide le cache
 * - com.velrirex.action.QUERY_DOWNLOADS : interroge la liste des téléchargements
 * - com.velrirex.action.RETRY_DOWNLOAD : relance un téléchargement
 * - com.velrirex.action.CANCEL_DOWNLOAD : annule un téléchargement en cours
 * - com.velrirex.action.HIDE_DOWNLOAD : masque un téléchargement de la liste UI
 * - com.velrirex.action.DELETE_DOWNLOAD : supprime un fichier téléchargé
 * - com.velrirex.action.SIMULATE_DOWNLOAD_STATE : simule un état de téléchargement
 * 
 * Les résultats sont écrits en JSON dans le répertoire filesDir de l'application.
 */
class MomoDownloadTestReceiver : BroadcastReceiver() {
    
    /**
     * Only seven actions have constants here; SIMULATE_DOWNLOAD_STATE, GET_PAGE_TEXT and
     * INVALIDATE_PDF_CACHE are matched in onReceive by literal strings, so renaming an action
     * means editing both places.
     */
    companion object {
        private const val TAG = "MomoDownloadTest"
        
        const val ACTION_ENQUEUE_DOWNLOAD = "com.velrirex.action.ENQUEUE_DOWNLOAD"
        const val ACTION_QUERY_DOWNLOADS = "com.velrirex.action.QUERY_DOWNLOADS"
        const val ACTION_RETRY_DOWNLOAD = "com.velrirex.action.RETRY_DOWNLOAD"
        const val ACTION_CANCEL_DOWNLOAD = "com.velrirex.action.CANCEL_DOWNLOAD"
        const val ACTION_HIDE_DOWNLOAD = "com.velrirex.action.HIDE_DOWNLOAD"
        const val ACTION_DELETE_DOWNLOAD = "com.velrirex.action.DELETE_DOWNLOAD"
        const val ACTION_SEARCH_PDF = "com.velrirex.action.SEARCH_PDF"
    }
    
    /**
     * Work is done inline on the thread that calls onReceive, including the runBlocking PDF calls,
     * so a slow search holds that thread until it returns.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Uniquement actif sur une application debuggable
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        
        // An intent without an action ends here before the try block, so no result or error file
        // is written for it.
        val action = intent.action ?: return
        // Every result, and the error file, lands in this same directory under fixed names, so a
        // reader polls these files to see the outcome of the last broadcast of each kind.
        val outputDir = context.filesDir
        
        // Any exception thrown by a branch, including file writes, is caught below rather than
        // crashing the receiver.
        try {
            when (action) {
                ACTION_ENQUEUE_DOWNLOAD -> {
                    // A missing url returns without writing anything, so
                    // download_test_last_enqueue.json keeps the result of the previous enqueue.
                    val testUrl = intent.getStringExtra("url") ?: return
                    val fileName = intent.getStringExtra("title") ?: "test_download"
                    val isEpub = fileName.endsWith(".epub", ignoreCase = true)
                    val isPdf = fileName.endsWith(".pdf", ignoreCase = true)
                    val mimeType = when {
                        isPdf -> "application/pdf"
                        isEpub -> "application/epub+zip"
                        else -> "*/*"
                    }
                    val sourceUrl = intent.getStringExtra("sourcePageUrl")
                    // The title is passed as a quoted filename in a Content-Disposition-style
                    // string.
                    val contentDisposition = "filename=\"$fileName\""
                    
                    // enqueueDownload returns a nullable id; null is reported below as downloadId
                    // -1 with success false.
                    val dmId = MomoDownloadManager.enqueueDownload(
                        context = context,
                        url = testUrl,
                        contentDisposition = contentDisposition,
                        mimeType = mimeType,
                        sourcePageUrl = sourceUrl
                    )
                    val resultJson = JSONObject().apply {
                        put("action", "ENQUEUE")
                        put("downloadId", dmId ?: -1L)
                        put("url", testUrl)
                        put("title", fileName)
                        // Wall-clock millis of when the result was built, not of when the download
                        // finishes.
                        put("timestamp", System.currentTimeMillis())
                        put("success", dmId != null)
                    }
                    val outputFile = File(outputDir, "download_test_last_enqueue.json")
                    outputFile.writeText(resultJson.toString(2))
                    
                    Log.i(TAG, "Download enqueued: id=$dmId, title=$fileName")
                }
                
                ACTION_HIDE_DOWNLOAD -> {
                    // A missing itemId becomes an empty string, which the blank check below skips.
                    val itemId = intent.getStringExtra("itemId") ?: ""
                    
                    // hideFromList is called only for a non-blank id, yet the JSON is written
                    // either way and carries no success flag, so the file shows only which id was
                    // sent.
                    if (itemId.isNotBlank()) {
                        MomoDownloadManager.hideFromList(context, itemId)
                    }
                    
                    val resultJson = JSONObject().apply {
                        put("action", "HIDE")
                        put("itemId", itemId)
                    }
                    val outputFile = File(outputDir, "download_test_hide.json")
                    outputFile.writeText(resultJson.toString(2))
                    
                    Log.i(TAG, "Download hidden: itemId=$itemId")
                }
                
                ACTION_DELETE_DOWNLOAD -> {
                    val itemId = intent.getStringExtra("itemId") ?: ""
                    // Fetched without filter or query, and matched on the exact id; the first item
                    // in list order wins.
                    val allDownloads = MomoDownloadManager.getAllDownloads(context)
                    val download = allDownloads.find { it.id == itemId }
                    
                    // found and deleted are reported apart, so a missing item (found false) can be
                    // told from a delete that returned false.
                    val deleted = if (download != null) {
                        MomoDownloadManager.deleteDownloadedFile(context, download)
                    } else {
                        false
                    }
                    
                    val resultJson = JSONObject().apply {
                        put("action", "DELETE")
                        put("itemId", itemId)
                        put("found", download != null)
                        put("deleted", deleted)
                    }
                    val outputFile = File(outputDir, "download_test_delete.json")
                    outputFile.writeText(resultJson.toString(2))
                    
                    Log.i(TAG, "Download deleted: itemId=$itemId, deleted=$deleted")
                }
                
                ACTION_QUERY_DOWNLOADS -> {
                    // When absent, the filter defaults to "Tous" and the query to an empty string,
                    // both passed as is to getAllDownloads.
                    val filter = intent.getStringExtra("filter") ?: "Tous"
                    val query = intent.getStringExtra("query") ?: ""
                    
                    val downloads = MomoDownloadManager.getAllDownloads(context, filter, query)
                    
                    val itemsArray = JSONArray()
                    // Nullable fields are written with fallbacks (dmId -1, filePath, errorReason
                    // and originalUrl as empty strings), so every item object has the same keys.
                    downloads.forEach { item ->
                        itemsArray.put(JSONObject().apply {
                            put("id", item.id)
                            put("dmId", item.downloadManagerId ?: -1L)
                            put("name", item.name)
                            put("filePath", item.file?.absolutePath ?: "")
                            put("fileSizeBytes", item.sizeBytes)
                            put("downloadedBytes", item.downloadedBytes)
                            put("percent", item.percent)
                            put("state", item.state.name)
                            put("errorReason", item.errorReason ?: "")
                            put("originalUrl", item.originalUrl ?: "")
                            put("canRetry", item.canRetry)
                            put("isAuthError", item.isAuthError)
                            put("isDocument", item.isDocument)
                            put("isPdf", item.isPdf)
                            put("isEpub", item.isEpub)
                        })
                    }
                    
                    val resultJson = JSONObject().apply {
                        put("action", "QUERY")
                        put("filter", filter)
                        put("query", query)
                        put("count", downloads.size)
                        put("items", itemsArray)
                    }
                    val outputFile = File(outputDir, "download_test_query.json")
                    outputFile.writeText(resultJson.toString(2))
                    
                    Log.i(TAG, "Downloads queried: ${downloads.size} items found")
                }
                
                ACTION_RETRY_DOWNLOAD -> {
                    val itemId = intent.getStringExtra("itemId") ?: ""
                    
                    // Trouver l'item par son ID (ou par dmId si fourni)
                    val downloads = MomoDownloadManager.getAllDownloads(context)
                    // The id may match either the item id or the download manager id as text: "42"
                    // matches an item whose id is "42" or whose downloadManagerId is 42, and the
                    // first such item wins.
                    val item = downloads.find { it.id == itemId || it.downloadManagerId.toString() == itemId }
                    
                    // newDmId stays null when no item matches or when retryDownload returns null;
                    // both give newDmId -1 and success false.
                    val newDmId = item?.let {
                        MomoDownloadManager.retryDownload(context, it)
                    }
                    
                    val resultJson = JSONObject().apply {
                        put("action", "RETRY")
                        put("itemId", itemId)
                        put("newDmId", newDmId ?: -1L)
                        put("success", newDmId != null)
                    }
                    val outputFile = File(outputDir, "download_test_retry.json")
                    outputFile.writeText(resultJson.toString(2))
                    
                    Log.i(TAG, "Download retry: itemId=$itemId, newDmId=$newDmId")
                }
                
                ACTION_CANCEL_DOWNLOAD -> {
                    // Read as a long; an extra sent as an int is not read as a long and falls back
                    // to -1.
                    val downloadId = intent.getLongExtra("dmId", -1L)
                    
                    // Ids of 0 or below, including the -1 default, skip cancelDownload and report
                    // success false.
                    val success = if (downloadId > 0) {
                        MomoDownloadManager.cancelDownload(context, downloadId)
                    } else {
                        false
                    }
                    
                    val resultJson = JSONObject().apply {
                        put("action", "CANCEL")
                        put("dmId", downloadId)
                        put("success", success)
                    }
                    val outputFile = File(outputDir, "download_test_cancel.json")
                    outputFile.writeText(resultJson.toString(2))
                    
                    Log.i(TAG, "Download cancelled: dmId=$downloadId, success=$success")
                }
                
                "com.velrirex.action.SIMULATE_DOWNLOAD_STATE" -> {
                    // When this is missing or not positive, the id is made from the current time
                    // masked to its low 31 bits, so repeated runs get new ids.
                    val downloadId = intent.getLongExtra("downloadId", -1L)
                    // Defaults let a bare broadcast simulate a retryable, non-auth failure of
                    // test.pdf.
                    val status = intent.getStringExtra("status") ?: "FAILED"
                    val errorReason = intent.getStringExtra("errorReason")
                    val isAuthError = intent.getBooleanExtra("isAuthError", false)
                    val canRetry = intent.getBooleanExtra("canRetry", true)
                    val originalUrl = intent.getStringExtra("originalUrl") ?: "https://example.com/test.pdf"
                    val fileName = intent.getStringExtra("fileName") ?: "test.pdf"
                    val sourcePageUrl = intent.getStringExtra("sourcePageUrl")
                    
                    // Générer un ID si non fourni
                    val id = if (downloadId > 0) downloadId else System.currentTimeMillis() and 0x7FFFFFFF
                    
                    // Enregistrer le téléchargement avec métadonnées
                    MomoDownloadManager.recordDownloadId(context, id)
                    // The download is recorded and tracked with its metadata first; the state
                    // update below addresses the entry by the same id, so it comes after them.
                    MomoDownloadManager.trackDownload(
                        context = context,
                        downloadId = id,
                        originalUrl = originalUrl,
                        fileName = fileName,
                        sourcePageUrl = sourcePageUrl
                    )
                    
                    // Simuler l'état
                    MomoDownloadManager.updateTrackedDownload(
                        context = context,
                        downloadId = id,
                        status = status,
                        errorReason = errorReason,
                        isAuthError = isAuthError,
                        canRetry = canRetry
                    )
                    
                    val resultJson = JSONObject().apply {
                        put("action", "SIMULATE")
                        put("downloadId", id)
                        put("status", status)
                        // errorReason may be null; org.json's put with a null value drops the key,
                        // so the file then has no errorReason field at all.
                        put("errorReason", errorReason)
                        put("isAuthError", isAuthError)
                        put("canRetry", canRetry)
                    }
                    val outputFile = File(outputDir, "download_test_simulate.json")
                    outputFile.writeText(resultJson.toString(2))
                    
                    Log.i(TAG, "Simulated download state: id=$id, status=$status, reason=$errorReason")
                }
                
                ACTION_SEARCH_PDF -> {
                    // Missing extras become empty strings and are passed to the searcher as is,
                    // with no existence check on the file.
                    val filePath = intent.getStringExtra("filePath") ?: ""
                    val query = intent.getStringExtra("query") ?: ""
                    
                    val file = File(filePath)
                    
                    // Taken before the blocking call, so durationMs covers the whole search call
                    // and can be compared with the extraction and search times the searcher
                    // reports on its own.
                    val startTime = System.currentTimeMillis()
                    
                    // Utiliser une approche synchrone pour les tests de recherche
                    runBlocking {
                        // runBlocking waits for the suspend search to finish, so the JSON is
                        // written before onReceive returns.
                        val result = MomoPdfTextSearcher.search(context, file, query)
                        
                        val executionTimeMs = System.currentTimeMillis() - startTime
                        
                        // Écrire le résultat dans un fichier
                        val resultJson = JSONObject().apply {
                            put("action", "SEARCH_PDF")
                            // The query is taken from the result rather than from the extra.
                            put("query", result.query)
                            put("filePath", filePath)
                            put("durationMs", executionTimeMs)
                            put("isCacheHit", result.isCacheHit)
                            put("extractionDurationMs", result.extractionDurationMs)
                            put("searchDurationMs", result.searchDurationMs)
                            put("totalMatches", result.totalMatches)
                            put("occurrencesCount", result.occurrences.size)
                            put("hasText", result.hasText)
                            put("totalPages", result.totalPages)
                            // With no occurrences, the snippet is an empty string and the page is
                            // -1.
                            put("firstSnippet", result.occurrences.firstOrNull()?.snippet ?: "")
                            put("firstPage", result.occurrences.firstOrNull()?.pageNumber ?: -1)
                        }
                        
                        val outputFile = File(outputDir, "pdf_search_test_result.json")
                        outputFile.writeText(resultJson.toString(2))
                        
                        Log.i(TAG, "PDF search completed: matches=${result.totalMatches}, time=${executionTimeMs}ms " +
                            "(cacheHit=${result.isCacheHit}, extraction=${result.extractionDurationMs}ms, search=${result.searchDurationMs}ms)")
                    }
                }
                
                "com.velrirex.action.GET_PAGE_TEXT" -> {
                    val filePath = intent.getStringExtra("filePath") ?: ""
                    // pageIndex defaults to 0 when the extra is missing.
                    val pageIndex = intent.getIntExtra("pageIndex", 0)
                    
                    val file = File(filePath)
                    
                    // Utiliser runBlocking pour le test synchrone
                    runBlocking {
                        // getPageText may return null; that is reported as textLength 0 and an
                        // empty sampleText.
                        val pageText = MomoPdfTextSearcher.getPageText(context, file, pageIndex)
                        
                        val resultJson = JSONObject().apply {
                            put("action", "GET_PAGE_TEXT")
                            put("filePath", filePath)
                            put("pageIndex", pageIndex)
                            put("textLength", pageText?.length ?: 0)
                            // Only the first 200 characters are kept: a 1,500-character page gives
                            // textLength 1500 and a 200-character sample, while shorter texts are
                            // kept whole.
                            put("sampleText", pageText?.take(200) ?: "")
                        }
                        
                        // Same file name as the search branch, so a page-text run replaces the
                        // last search result.
                        val outputFile = File(outputDir, "pdf_search_test_result.json")
                        outputFile.writeText(resultJson.toString(2))
                        
                        Log.i(TAG, "PDF getPageText completed: pageIndex=$pageIndex, len=${pageText?.length ?: 0}")
                    }
                }
                
                "com.velrirex.action.INVALIDATE_PDF_CACHE" -> {
                    val filePath = intent.getStringExtra("filePath") ?: ""
                    
                    // The cache entry is named by the path string exactly as given.
                    MomoPdfTextSearcher.invalidate(filePath)
                    
                    val resultJson = JSONObject().apply {
                        put("action", "INVALIDATE_PDF_CACHE")
                        put("filePath", filePath)
                        // "ok" is written without checking anything from invalidate; only an
                        // exception would change the outcome.
                        put("status", "ok")
                    }
                    
                    val outputFile = File(outputDir, "pdf_search_test_result.json")
                    // Again the shared PDF result file, overwriting any earlier search or
                    // page-text output.
                    outputFile.writeText(resultJson.toString(2))
                    
                    Log.i(TAG, "PDF cache invalidé pour $filePath")
                }
            }
        } catch (e: Exception) {
            // The stack trace goes only to the log; the file below keeps just the message.
            Log.e(TAG, "Erreur dans MomoDownloadTestReceiver", e)
            // Unlike the result files, the error JSON is written without indentation.
            val errorFile = File(outputDir, "download_test_error.json")
            // e.message may be null, which puts the text null in the string. If the exception
            // came before the action's own write, that action's result file is left as it was from
            // the previous run.
            errorFile.writeText(JSONObject().put("error", e.message.toString()).toString())
        }
    }
}
