/*
 * Robolectric tests of the downloads feature: MomoDownloadManager over Robolectric's shadowed
 * DownloadManager, the MomoDownloadsSheet and MomoDownloadWarningDialog composables,
 * MomoDownloadSafetyGuard and MomoDownloadTestReceiver. Tests enqueue system requests and set
 * their status and byte counts through the shadow with setStatus. They also write real files into
 * the public Download folder and register ids with trackDownload and recordDownloadId, and the
 * sheet lists all of these together. setUp burns the shadow's id 0 before each test, and every
 * activity opened is kept in controllers so that closeActivities can destroy it afterwards.
 */
package com.velrirex.downloads

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.velrirex.allNodes
import com.velrirex.click
import com.velrirex.features.downloads.DownloadState
import com.velrirex.features.downloads.MomoDownloadManager
import com.velrirex.features.downloads.MomoDownloadTestReceiver
import com.velrirex.features.threats.MomoDownloadSafetyGuard
import com.velrirex.hasText
import com.velrirex.idle
import com.velrirex.setContentOf
import com.velrirex.typeText
import com.velrirex.ui.MomoDownloadWarningDialog
import com.velrirex.ui.MomoDownloadsSheet
import com.velrirex.waitUntil
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class MomoDownloadsTest {
    /**
     * Getters, so each use reads the current test's application and its DownloadManager service.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val dm get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * mkdirs runs on each read, so writing a file there never fails on a missing folder.
     */
    private val publicDownloads: File
        get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }

    /**
     * Every activity built by activity() lands here for teardown.
     */
    private val controllers = mutableListOf<ActivityController<ComponentActivity>>()

    // The shadow numbers requests from 0, the system from 1 (the app takes ids <= 0 as none): burn id 0.
    @Before fun setUp() {
        // The enqueued request is never used again; it only takes id 0.
        dm.enqueue(DownloadManager.Request(Uri.parse("https://localhost/")))
    }

    /** Destroying the activities disposes the sheet, so its reloads do not run on into the next test. */
    @After fun closeActivities() {
        // Each controller goes through pause, stop and destroy, then idle runs what the disposal
        // posted.
        controllers.forEach { it.pause().stop().destroy() }
        idle()
    }

    private fun activity(): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controllers += it }.get()

    private fun setStatus(id: Long, status: Int, total: Long = 0, soFar: Long = 0) {
        // The shadow request's fields are what the shadowed DownloadManager reports, so this
        // changes a download's state without any transfer.
        val request = shadowOf(shadowOf(dm).getRequest(id))
        request.status = status
        request.totalSize = total
        request.bytesSoFar = soFar
    }

    /**
     * Writes a short text, so the file exists with a non-zero size.
     */
    private fun file(name: String) = File(publicDownloads, name).apply { writeText("contenu de $name") }

    private fun openSheet(onOpenReader: (File, String) -> Unit = { _, _ -> }, onOpenUrl: (String) -> Unit = {}): ComponentActivity {
        val activity = activity()
        setContentOf(activity) { MomoDownloadsSheet(onOpenReader, onOpenUrl, {}) }
        return activity
    }

    /**
     * A node counts as labelled when it or any descendant has text or a content description, so
     * only buttons with neither in their whole subtree count as icons.
     */
    private fun SemanticsNode.hasLabel(): Boolean =
        config.getOrNull(SemanticsProperties.Text) != null || config.getOrNull(SemanticsProperties.ContentDescription) != null ||
            children.any { it.hasLabel() }

    /** Clicks the n-th unlabelled icon button on the row (the card) whose title is [name]. */
    private fun clickRowIcon(name: String, index: Int = 0) {
        // Takes the first node whose text entries include one exactly equal to name; its parent is
        // treated as the row, whose direct children are searched.
        val title = allNodes().first { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == name } == true }
        // Clickable children without any label, in semantics order, so index counts only the row's
        // icon buttons and skips text buttons such as Lire or Réessayer.
        val icons = title.parent!!.children.filter { it.config.getOrNull(SemanticsActions.OnClick) != null && !it.hasLabel() }
        // Invokes the click action directly rather than injecting a touch, then idle lets the
        // resulting work and recomposition run.
        icons[index].config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun cleanPageDownloadIsEnqueuedAndListedWithProgress() {
        val url = "https://files.example.org/docs/rapport.pdf"
        // A matching name, extension and PDF MIME type are not flagged.
        assertFalse(MomoDownloadSafetyGuard.analyzeDownload("rapport.pdf", url, "application/pdf").isSuspicious)
        // The returned id is nullable and is checked before use.
        val id = MomoDownloadManager.enqueueDownload(app, url, "UA", null, "application/pdf", "https://files.example.org/docs/", false)
        assertNotNull(id)
        assertEquals(Uri.parse(url), shadowOf(shadowOf(dm).getRequest(id!!)).uri)
        // 250 of 1000 bytes is shown as 25%.
        setStatus(id, DownloadManager.STATUS_RUNNING, 1000, 250)

        openSheet()
        waitUntil { hasText("rapport.pdf") }
        assertTrue(hasText("Téléchargement en cours (25%)"))
    }

    @Test
    fun doubleExtensionExecutableRaisesTheWarningAndCancelEnqueuesNothing() {
        val url = "https://cdn.example.net/facture.pdf.exe"
        val report = MomoDownloadSafetyGuard.analyzeDownload("facture.pdf.exe", url, "application/pdf")
        // The .pdf before the final .exe is what the report marks as a double extension.
        assertTrue(report.isSuspicious && report.hasDoubleExtension)
        // Held in Compose state, so assigning it shows or removes the dialog on the next
        // recomposition.
        var shown by mutableStateOf<MomoDownloadSafetyGuard.DownloadSafetyReport?>(report)
        setContentOf(activity()) {
            shown?.let {
                // The confirm callback hides the dialog and enqueues; the dismiss callback only
                // hides it.
                MomoDownloadWarningDialog(it, { shown = null; MomoDownloadManager.enqueueDownload(app, url) }, { shown = null })
            }
        }
        assertTrue(hasText("Téléchargement dangereux") && hasText("facture.pdf.exe"))
        // The dialog lists the report's risks; the first is checked as a substring.
        assertTrue(hasText(report.detectedRisks.first(), substring = true))

        // The shadow's request count shows whether anything was enqueued.
        val before = shadowOf(dm).requestCount
        click("Annuler")
        assertFalse(hasText("Téléchargement dangereux"))
        assertEquals(before, shadowOf(dm).requestCount)

        shown = report
        // idle lets the reassigned state recompose the dialog before its button is clicked.
        idle()
        click("Télécharger quand même")
        assertEquals(before + 1, shadowOf(dm).requestCount)
    }

    @Test
    fun sheetFiltersAndSearchNarrowTheList() {
        file("guide.pdf"); file("roman.epub"); file("notes.txt")
        // A tracked download the system no longer knows becomes a failed entry
        MomoDownloadManager.trackDownload(app, 4242L, "https://example.org/archive.zip", "archive.zip")
        val all = listOf("guide.pdf", "roman.epub", "notes.txt", "archive.zip")
        // True when every name in names is shown and every other name is not, so a filter must
        // hide entries as well as show them.
        fun shows(vararg names: String) = all.all { hasText(it) == (it in names) }

        openSheet()
        waitUntil { shows(*all.toTypedArray()) }
        // Each filter click replaces the previous one; Documents shows the PDF and the EPUB but
        // not notes.txt.
        click("PDF"); waitUntil { shows("guide.pdf") }
        click("EPUB"); waitUntil { shows("roman.epub") }
        click("Documents"); waitUntil { shows("guide.pdf", "roman.epub") }
        click("Échoués"); waitUntil { shows("archive.zip") }
        // Tous resets the filter, and the search then matches roman.epub though typed in capitals.
        click("Tous"); typeText("ROM"); waitUntil { shows("roman.epub") }
    }

    @Test
    fun failedAndOngoingRowsRetryHideOpenTheirPageAndCancel() {
        MomoDownloadManager.trackDownload(app, 1001L, "https://example.org/cours.pdf", "cours.pdf")
        // A masked link cannot be retried: its row offers the source page instead
        MomoDownloadManager.trackDownload(app, 1002L, "https://example.org/vieux.zip?token=***", "vieux.zip")
        // A real enqueue takes the next shadow id, so the retry below gets running + 1.
        val running = MomoDownloadManager.enqueueDownload(app, "https://example.org/film.mp4")!!
        setStatus(running, DownloadManager.STATUS_RUNNING, 2000, 1000)
        val opened = mutableListOf<String>()
        openSheet(onOpenUrl = { opened += it })
        waitUntil { hasText("cours.pdf") && hasText("vieux.zip") && hasText("film.mp4") }

        // The retried request carries cours.pdf's URL, and its old tracked entry dm_1001 is
        // dropped from the list.
        click("Réessayer")
        val retried = shadowOf(dm).getRequest(running + 1)
        assertEquals(Uri.parse("https://example.org/cours.pdf"), shadowOf(retried).uri)
        assertTrue(MomoDownloadManager.getAllDownloads(app).none { it.id == "dm_1001" })

        // The page opened is the masked URL without its query.
        click("Ouvrir la page")
        assertEquals(listOf("https://example.org/vieux.zip"), opened)
        // The row's first unlabelled icon hides the entry from the list.
        clickRowIcon("vieux.zip")
        waitUntil { !hasText("vieux.zip") }

        // On the running download the icon cancels it, which removes the request from the shadow.
        clickRowIcon("film.mp4")
        waitUntil { !hasText("film.mp4") }
        assertEquals(null, shadowOf(dm).getRequest(running))
    }

    @Test
    fun failedPrivateDownloadIsRetriedPrivately() {
        val url = "https://prive.example.net/releve.pdf"
        // A cookie exists for the URL, so the absent Cookie header below is not merely for lack of
        // one.
        CookieManager.getInstance().setCookie(url, "session=profil-normal")
        // As a private download leaves it: known to the system and the registered ids, not to the tracking file
        val id = dm.enqueue(DownloadManager.Request(Uri.parse(url)).setTitle("releve.pdf")
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "releve.pdf"))
        // Registering the id alone makes the system download appear in getAllDownloads as dm_
        // followed by the id.
        MomoDownloadManager.recordDownloadId(app, id)
        setStatus(id, DownloadManager.STATUS_FAILED)
        val failed = MomoDownloadManager.getAllDownloads(app).first { it.id == "dm_$id" }

        // The retry stays private: its description says so, no Cookie header is sent and the new
        // id is not tracked.
        val retried = MomoDownloadManager.retryDownload(app, failed)!!
        val request = shadowOf(shadowOf(dm).getRequest(retried))
        assertEquals("Téléchargement privé via MOMO Browser", request.description)
        assertTrue(request.requestHeaders.none { it.first == "Cookie" })
        assertFalse(MomoDownloadManager.getTrackedDownloads(app).containsKey(retried))
    }

    @Test
    fun completedRowOpensWithAnotherAppReadsAsPdfAndDeletesAfterConfirmation() {
        // As on a device, the public Download folder lies in external storage (the FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(publicDownloads.parentFile!!.toPath())
        val pdf = file("guide.pdf")
        val read = mutableListOf<Pair<File, String>>()
        val activity = openSheet(onOpenReader = { f, type -> read += f to type })
        waitUntil { hasText("guide.pdf") }

        // Icon 0 opens the file in another app through a content URI of the app's FileProvider,
        // whose content reads back through the content resolver.
        clickRowIcon("guide.pdf", 0)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data!!.scheme)
        assertEquals("com.velrirex.fileprovider", view.data!!.authority)
        assertEquals(pdf.readText(), app.contentResolver.openInputStream(view.data!!)!!.reader().readText())

        // Lire hands the file and the type pdf to onOpenReader.
        click("Lire")
        assertEquals(pdf.canonicalPath to "pdf", read.first().first.canonicalPath to read.first().second)

        // Icon 2 asks for deletion, and only the confirmation's Supprimer removes the file.
        clickRowIcon("guide.pdf", 2)
        click("Supprimer")
        waitUntil { !hasText("guide.pdf") }
        assertFalse(pdf.exists())
    }

    @Test
    fun runningDownloadWhoseSystemUriIsEncodedIsListedOnce() {
        // cours.pdf already exists on disk; the download's own file, cours (1).pdf, is written
        // there too.
        file("cours.pdf")
        val id = MomoDownloadManager.enqueueDownload(app, "https://example.org/b/cours.pdf")!!
        val partial = file("cours (1).pdf")
        // The system reports the local file as an encoded file:// URI ("cours%20(1).pdf")
        ReflectionHelpers.setField(shadowOf(dm).getRequest(id), "mDestinationUri", Uri.fromFile(partial))
        setStatus(id, DownloadManager.STATUS_RUNNING, 100, 10)

        // Both the file on disk and the system entry are named cours (1).pdf; a single RUNNING
        // item means they are merged rather than listed twice.
        val listed = MomoDownloadManager.getAllDownloads(app).filter { it.name == "cours (1).pdf" }
        assertEquals(listOf(DownloadState.RUNNING), listed.map { it.state })
    }

    @Test
    fun eachReceiverActionWritesItsReport() {
        // onReceive is called directly, so each action has written its report by the time send
        // returns.
        val receiver = MomoDownloadTestReceiver()
        fun send(action: String, extras: Intent.() -> Unit = {}) {
            receiver.onReceive(app, Intent("com.velrirex.action.$action").apply(extras))
        }
        // Reports are JSON files in the app's internal files dir, each action with its own file
        // name.
        fun report(name: String) = JSONObject(File(app.filesDir, name).readText())

        send("ENQUEUE_DOWNLOAD") { putExtra("url", "https://example.org/r/manuel.pdf"); putExtra("title", "manuel.pdf") }
        val enqueued = report("download_test_last_enqueue.json")
        assertTrue(enqueued.getBoolean("success"))
        assertEquals("manuel.pdf", shadowOf(shadowOf(dm).getRequest(enqueued.getLong("downloadId"))).title)

        // The simulated entry for an id the system never issued is reported as FAILED.
        send("SIMULATE_DOWNLOAD_STATE") { putExtra("downloadId", 777L); putExtra("originalUrl", "https://example.org/r/essai.pdf"); putExtra("fileName", "essai.pdf") }
        assertEquals("FAILED", report("download_test_simulate.json").getString("status"))

        // Only the simulated 777 is failed, and query items carry the dm_ prefix before the system
        // id.
        send("QUERY_DOWNLOADS") { putExtra("filter", "Échoués") }
        val query = report("download_test_query.json")
        assertEquals(1, query.getInt("count"))
        assertEquals("dm_777", query.getJSONArray("items").getJSONObject(0).getString("id"))

        // The retry is given the bare number, while query results show dm_777.
        send("RETRY_DOWNLOAD") { putExtra("itemId", "777") }
        assertTrue(report("download_test_retry.json").getBoolean("success"))

        // Cancels the request that the first action enqueued.
        send("CANCEL_DOWNLOAD") { putExtra("dmId", enqueued.getLong("downloadId")) }
        assertTrue(report("download_test_cancel.json").getBoolean("success"))

        send("HIDE_DOWNLOAD") { putExtra("itemId", "dm_42") }
        assertEquals("dm_42", report("download_test_hide.json").getString("itemId"))

        // A file written to public Downloads gets its id from getAllDownloads, and DELETE_DOWNLOAD
        // then takes that id.
        val doc = file("fiche.pdf")
        val docId = MomoDownloadManager.getAllDownloads(app).first { it.name == "fiche.pdf" }.id
        send("DELETE_DOWNLOAD") { putExtra("itemId", docId) }
        assertTrue(report("download_test_delete.json").getBoolean("deleted"))
        assertFalse(doc.exists())

        // The three PDF actions write one shared report naming the action, even for a file that
        // does not exist.
        for (action in listOf("SEARCH_PDF", "GET_PAGE_TEXT", "INVALIDATE_PDF_CACHE")) {
            send(action) { putExtra("filePath", File(app.filesDir, "absent.pdf").path); putExtra("query", "momo") }
            assertEquals(action, report("pdf_search_test_result.json").getString("action"))
        }
    }
}
