/*
 * Checks MomoPdfTextSearcher on PDFs written with the shared makePdf helper: per-page match
 * counts, case-insensitive matching, page positions that stay aligned across empty pages, and
 * caching keyed to a file that can change. It also checks that a text-less PDF is reported as
 * scanned, and that a match is still found after characters that lengthen when lowercased. Each
 * search call is suspending, so every test wraps it in runBlocking.
 */
package com.velrirex.reader

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MomoPdfTextSearcherTest {

    @Test
    fun countsMatchesPerPageIgnoringCaseAndKeepsPagesAligned() = runBlocking {
        // Three pages with an empty middle one: "beta" appears once on page 0 and twice on page 2.
        val pdf = makePdf(listOf("Alpha beta", "", "BETA gamma beta"))
        val result = MomoPdfTextSearcher.search(context(), pdf, "Beta")
        // The total is 3, 1 plus 2, counting "BETA" and "beta" alike. The empty page has no entry
        // in the occurrences.
        assertEquals(3, result.totalMatches)
        assertEquals(listOf(0 to 1, 2 to 2), result.occurrences.map { it.pageIndex to it.countOnPage })
        // The empty page keeps its place, so page index 2 is the third page.
        assertEquals("BETA gamma beta", MomoPdfTextSearcher.getPageText(context(), pdf, 2))
    }

    @Test
    fun aChangedFileIsIndexedAgainAndAnUnchangedOneComesFromTheCache() = runBlocking {
        // A fixed name, so the second makePdf overwrites the same file instead of creating a new
        // one.
        val name = "changing.pdf"
        val pdf = makePdf(listOf("premier texte"), name)
        assertFalse(MomoPdfTextSearcher.search(context(), pdf, "premier").isCacheHit)
        // A repeated search on an unchanged file is served from the cache.
        assertTrue(MomoPdfTextSearcher.search(context(), pdf, "premier").isCacheHit)
        makePdf(listOf("un tout autre contenu"), name)
        val after = MomoPdfTextSearcher.search(context(), pdf, "autre")
        // The rewritten file must be indexed again rather than served from the old cache entry.
        assertFalse(after.isCacheHit)
        assertEquals(1, after.totalMatches)
        // The old text is gone from the index as well.
        assertEquals(0, MomoPdfTextSearcher.search(context(), pdf, "premier").totalMatches)
    }

    @Test
    fun aPdfWithoutTextIsReportedAsScanned() = runBlocking {
        val pdf = makePdf(listOf("", ""))
        val result = MomoPdfTextSearcher.search(context(), pdf, "rien")
        // Two pages without text give no text to search, yet the page count is still reported.
        assertFalse(result.hasText)
        assertEquals(2, result.totalPages)
    }

    @Test
    fun aMatchNearThePageEndAfterTextThatGrowsWhenLoweredIsFound() = runBlocking {
        // "İ" lowers to two characters, so the page's lowered text is longer than its raw text.
        val pdf = File(context().filesDir, "turkish-${System.nanoTime()}.pdf")
        PDDocument().use { doc ->
            val page = PDPage()
            doc.addPage(page)
            // A Type0 font loaded from the TrueType file that ships with the library, so showText
            // can write "İ".
            val font = context().assets.open("com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf")
                .use { PDType0Font.load(doc, it) }
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText()
                cs.setFont(font, 10f)
                cs.newLineAtOffset(40f, 700f)
                // The raw line is 44 characters, with "fin" starting at index 41; after
                // lowercasing, 40 extra characters push it to index 81, beyond the raw length.
                cs.showText("İ".repeat(40) + " fin")
                cs.endText()
            }
            doc.save(pdf)
        }
        val result = MomoPdfTextSearcher.search(context(), pdf, "fin")
        assertEquals(1, result.totalMatches)
        assertEquals(listOf(0), result.occurrences.map { it.pageIndex })
    }
}
