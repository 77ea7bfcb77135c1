/*
 * Drives MomoReaderView inside a Robolectric ComponentActivity over PDF and EPUB files built by
 * the helpers at the bottom of the file. Tests poll with waitUntil for visible text, or for the
 * HTML last handed to the EPUB WebView, because loading runs asynchronously. Closing an activity
 * and opening the same file again checks that bookmarks and theme survive. The last test drives
 * PdfPageLoader directly from a background thread to check how bitmaps are handed over. The
 * context, makePdf and makeEpub helpers are internal and shared with the other tests of the
 * package.
 */
package com.velrirex.reader

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.velrirex.click
import com.velrirex.hasText
import com.velrirex.imeAction
import com.velrirex.setContentOf
import com.velrirex.typeText
import com.velrirex.waitUntil
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MomoReaderViewTest {

    /**
     * Returns the controller rather than the activity, so a test can pause, stop and destroy it
     * before reopening the same file.
     */
    private fun open(file: File, type: String): ActivityController<ComponentActivity> {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        setContentOf(controller.get()) { MomoReaderView(file.absolutePath, type, onClose = {}, onOpenAISummary = {}) }
        return controller
    }

    /**
     * Searches the view tree depth first for the first WebView. It returns "" when there is no
     * WebView or no HTML has been loaded yet, so waitUntil keeps polling.
     */
    private fun webViewData(activity: ComponentActivity): String {
        fun find(v: View): WebView? = v as? WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val webView = find(activity.window.decorView) ?: return ""
        return shadowOf(webView).lastLoadDataWithBaseURL?.data ?: ""
    }

    @Test
    fun pdfOpensShowsItsPageAndMovesToTheNext() {
        open(makePdf(listOf("Bonjour lecteur", "Seconde page")), "pdf")
        // Both the page counter and the page's render label must appear, since rendering finishes
        // after the counter.
        waitUntil { hasText("Page 1 / 2") && hasText("Rendu de la page 1") }
        click("Suivant")
        waitUntil { hasText("Page 2 / 2") && hasText("Rendu de la page 2") }
    }

    @Test
    fun epubOpensShowsItsChapterAndMovesToTheNext() {
        val activity = open(makeEpub(), "epub").get()
        // The chapter's body text arrives through loadDataWithBaseURL, and its heading comes from
        // the chapter file itself.
        waitUntil { hasText("Chapitre 1 / 2") && webViewData(activity).contains("Il etait une fois") }
        assertTrue(webViewData(activity).contains("<h1>Premier chapitre</h1>"))
        click("Suivant")
        waitUntil { hasText("Chapitre 2 / 2") && webViewData(activity).contains("licorne bleue") }
    }

    @Test
    fun pdfSearchFindsTheMatchOnItsPageAndJumpsThere() {
        // Only page 2 matches, twice, in different cases.
        open(makePdf(listOf("Rien ici", "Une licorne et une autre LICORNE")), "pdf")
        waitUntil { hasText("Page 1 / 2") }
        click("Search")
        typeText("licorne")
        waitUntil { hasText("licorne") }
        imeAction()
        // "2 occurrence(s)" is the total, and "2 fois" is the count on the single matching page.
        waitUntil { hasText("2 occurrence(s)") && hasText("2 fois") }
        assertTrue(hasText("Page 2"))
        click("Ouvrir")
        waitUntil { hasText("Page 2 / 2") }
    }

    @Test
    fun epubSearchFindsTheMatchInItsChapterAndJumpsThere() {
        open(makeEpub(), "epub")
        waitUntil { hasText("Chapitre 1 / 2") }
        click("Search")
        // A capitalised query that must still match the lowercase word in chapter 2.
        typeText("Licorne")
        waitUntil { hasText("Licorne") }
        imeAction()
        // The result row names the chapter by its nav title, not by the chapter's own heading.
        waitUntil { hasText("1 occurrence(s)") && hasText("Second chapitre") }
        click("Ouvrir")
        waitUntil { hasText("Chapitre 2 / 2") }
    }

    @Test
    fun bookmarkIsKeptAndListed() {
        val pdf = makePdf(listOf("Un", "Deux"))
        open(pdf, "pdf").also {
            waitUntil { hasText("Page 1 / 2") }
            click("Suivant")
            click("Bookmark")
            // The activity is destroyed so the reopened reader has to read the bookmark back from
            // storage.
            it.pause().stop().destroy()
        }
        open(pdf, "pdf")
        // The reopened file starts on page 2, where it was left.
        waitUntil { hasText("Page 2 / 2") }
        click("TOC")
        click("Marque-pages (1)")
        waitUntil { hasText("Supprimer le marque-page") }
        assertTrue(hasText("Page 2"))
    }

    @Test
    fun themeIsKept() {
        val epub = makeEpub()
        open(epub, "epub").also {
            waitUntil { hasText("Chapitre 1 / 2") }
            click("Settings")
            click("Sombre")
            waitUntil { webViewData(it.get()).contains("background-color: #0F172A") }
            it.pause().stop().destroy()
        }
        val again = open(epub, "epub").get()
        // A fresh reader of the same EPUB still renders with the dark background.
        waitUntil { webViewData(again).contains("background-color: #0F172A") }
    }

    @Test
    fun missingFileSaysSo() {
        // The path points to a file that is never created.
        open(File(context().filesDir, "absent.pdf"), "pdf")
        waitUntil { hasText("Fichier introuvable", substring = true) }
    }

    @Test
    fun pagesLeftBehindStayDrawableUntilTheNewPagesAreShown() {
        // Eight pages, so a move to page index 5 loads indexes 4 to 6.
        val renderer = MomoPdfRenderer(makePdf(List(8) { "Page ${it + 1}" }))
        val current = mutableIntStateOf(0)
        val bitmaps = mutableStateOf<Map<Int, Bitmap>>(emptyMap())
        val loader = PdfPageLoader(renderer, current, mutableFloatStateOf(0.2f), bitmaps)
        val mainLooper = shadowOf(Looper.getMainLooper())
        // The load runs off the main thread because the loader waits for the main looper to
        // publish its pages.
        fun loadOffMain() = thread { runBlocking { loader.load() } }
        fun finish(loading: Thread) {
            // Pumps the main looper while the loading thread lives; otherwise the loader would
            // wait for it forever.
            while (loading.isAlive) { mainLooper.idle(); Thread.sleep(10) }
        }
        finish(loadOffMain())
        // Keeps the first set of bitmaps so the test can later check that they were recycled.
        val shown = bitmaps.value.values.toList()
        current.intValue = 5
        mainLooper.idle()
        val loading = loadOffMain()
        // The loader renders pages 4 to 6, then waits for the main thread to show them; until then
        // the pages in the state are still the ones drawn.
        while (mainLooper.isIdle && loading.isAlive) Thread.sleep(10)
        // While the swap is pending, none of the bitmaps still in the state may be recycled.
        assertTrue(bitmaps.value.values.none { it.isRecycled })
        finish(loading)
        // Only the current page and its two neighbours stay in the state.
        assertEquals(setOf(4, 5, 6), bitmaps.value.keys)
        // Every bitmap from the first load is recycled once the new pages are shown.
        assertTrue(shown.all { it.isRecycled })
        renderer.close()
    }
}

/**
 * The Robolectric application, used as the context for files and assets.
 */
internal fun context() = org.robolectric.RuntimeEnvironment.getApplication()

/** A PDF whose pages show the given lines (an empty string gives a page without text). */
internal fun makePdf(pages: List<String>, name: String = "doc-${System.nanoTime()}.pdf"): File {
    // PDFBox's resource loader needs the application context before the first document is built.
    PDFBoxResourceLoader.init(context())
    val file = File(context().filesDir, name)
    PDDocument().use { doc ->
        for (line in pages) {
            val page = PDPage()
            doc.addPage(page)
            if (line.isNotEmpty()) {
                PDPageContentStream(doc, page).use { cs ->
                    cs.beginText()
                    // Helvetica 14 at a fixed point near the top of the page.
                    cs.setFont(PDType1Font.HELVETICA, 14f)
                    cs.newLineAtOffset(72f, 700f)
                    cs.showText(line)
                    cs.endText()
                }
            }
        }
        doc.save(file)
    }
    return file
}

/** An EPUB 3 of two chapters, titled by its nav document. */
internal fun makeEpub(): File {
    val file = File(context().filesDir, "book-${System.nanoTime()}.epub")
    fun chapter(title: String, body: String) = """<?xml version="1.0" encoding="UTF-8"?>
        <html xmlns="http://www.w3.org/1999/xhtml"><head><title>$title</title></head>
        <body><h1>$title</h1><p>$body</p></body></html>"""
    // A linked map keeps insertion order, so "mimetype" is written as the first zip entry, as the
    // EPUB container format expects.
    val entries = linkedMapOf(
        "mimetype" to "application/epub+zip",
        "META-INF/container.xml" to """<?xml version="1.0"?>
            <container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
            <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""",
        "OEBPS/content.opf" to """<?xml version="1.0"?>
            <package xmlns="http://www.idpf.org/2007/opf" version="3.0"><metadata/>
            <manifest>
              <item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>
              <item id="c1" href="text/ch1.xhtml" media-type="application/xhtml+xml"/>
              <item id="c2" href="text/ch2.xhtml" media-type="application/xhtml+xml"/>
            </manifest>
            <spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>""",
        "OEBPS/nav.xhtml" to """<?xml version="1.0"?>
            <html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><body>
            <nav epub:type="toc"><ol><li><a href="text/ch1.xhtml">Premier chapitre</a></li>
            <li><a href="text/ch2.xhtml#debut">Second chapitre</a></li></ol></nav></body></html>""",
        "OEBPS/text/ch1.xhtml" to chapter("Premier", "Il etait une fois un lecteur."),
        "OEBPS/text/ch2.xhtml" to chapter("Second", "Puis vint une licorne bleue.")
    )
    ZipOutputStream(file.outputStream()).use { zip ->
        entries.forEach { (name, text) ->
            zip.putNextEntry(ZipEntry(name))
            // The text is written with Kotlin's default UTF-8 encoding.
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
    return file
}
