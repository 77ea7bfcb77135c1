/*
 * Checks MomoBookmarksHistorySheet against a real MomoStorageManager in a temporary folder. The
 * tests cover listing, case-insensitive search, opening, deleting and clearing, plus bookmark
 * export and import through the system file picker, simulated with Robolectric's content resolver
 * and activity results. The open and dismiss callbacks append to events, so tests can assert the
 * order in which they fire. A separate test writes a truncated JSON file to check that adding a
 * bookmark does not lose what that file held.
 */
package com.velrirex.screen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.velrirex.click
import com.velrirex.hasText
import com.velrirex.idle
import com.velrirex.model.Bookmark
import com.velrirex.model.HistoryItem
import com.velrirex.setContentOf
import com.velrirex.storage.MomoStorageManager
import com.velrirex.typeText
import com.velrirex.ui.MomoBookmarksHistorySheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BookmarksHistorySheetTest {
    @get:Rule val dir = TemporaryFolder()
    /**
     * Lazy because the temporary folder only exists once the rule has run, which happens after the
     * property initializers.
     */
    private val storage by lazy { MomoStorageManager(dir.root) }
    @get:Rule val rule = SheetActivityRule()
    private val activity get() = rule.activity
    private val events = mutableListOf<String>()

    /**
     * Tab 0 shows bookmarks and tab 1 history. The callbacks record the URL opened and each
     * dismissal.
     */
    private fun show(initialTab: Int) = setContentOf(activity) {
        MomoBookmarksHistorySheet(initialTab, storage, { events += "open:$it" }, { events += "dismiss" })
    }

    @Test
    fun bookmarksAreListedSearchedOpenedAndDeleted() {
        storage.addBookmark(Bookmark("https://kotlinlang.org/", "Kotlin"))
        storage.addBookmark(Bookmark("https://developer.android.com/", "Android"))
        storage.addHistoryEntry(HistoryItem("https://example.com/", "Exemple"))
        show(0)
        assertTrue(hasText("Kotlin") && hasText("Android"))
        // The history entry must not appear on the bookmarks tab.
        assertFalse(hasText("Exemple"))
        // An upper-case fragment still finds "Kotlin", so the search ignores case.
        typeText("KOT")
        assertTrue(hasText("Kotlin"))
        assertFalse(hasText("Android"))
        click("Kotlin")
        // Opening a bookmark reports its URL first, then dismisses the sheet.
        assertEquals(listOf("open:https://kotlinlang.org/", "dismiss"), events)
        // Delete buttons are found by a description built from "Supprimer" and the title.
        click("Supprimer Kotlin")
        assertFalse(hasText("Kotlin"))
        assertEquals(listOf("https://developer.android.com/"), storage.getBookmarks().map { it.url })
    }

    @Test
    fun bookmarkAddedOverAnUnreadableFileKeepsTheBookmarksItHeld() {
        // A save cut short leaves the file unreadable
        File(dir.root, "momo-bookmarks.json").writeText("""[{"url": "https://kotlinlang.org/", "title": "Kotlin"}, {"url": "https://devel""")
        // The add succeeds and the new list holds only the new bookmark.
        assertTrue(storage.addBookmark(Bookmark("https://example.com/", "Exemple")))
        assertEquals(listOf("https://example.com/"), storage.getBookmarks().map { it.url })
        // The unreadable file's content must survive somewhere under the folder, whatever the file
        // is named.
        assertTrue(dir.root.walk().any { it.isFile && it.readText().contains("https://kotlinlang.org/") })
    }

    @Test
    fun historyEntriesAreDeletedAndCleared() {
        storage.addHistoryEntry(HistoryItem("https://example.com/", "Exemple"))
        storage.addHistoryEntry(HistoryItem("https://wiki.test/", "Wiki"))
        show(1)
        assertTrue(hasText("Exemple") && hasText("Wiki"))
        click("Supprimer Wiki")
        assertFalse(hasText("Wiki"))
        assertEquals(listOf("https://example.com/"), storage.getHistory().map { it.url })
        // Clearing empties both the list on screen and the stored history.
        click("Effacer l'historique")
        assertTrue(hasText("Aucun historique"))
        assertTrue(storage.getHistory().isEmpty())
    }

    @Test
    fun bookmarksAreExportedAndImportedThroughTheFilePicker() {
        // A URL with "&" and a title with "&", quotes and angle brackets, to test escaping on
        // export and decoding on import.
        val tricky = Bookmark("https://example.org/recherche?q=lave&lang=fr", "R&D \"Labo\" <volcans>")
        storage.addBookmark(tricky)
        show(0)
        val out = ByteArrayOutputStream()
        val exportUri = Uri.parse("content://docs/favoris.html")
        // Writes made to this URI land in out.
        shadowOf(activity.contentResolver).registerOutputStream(exportUri, out)
        click("Exporter")
        // Export asks the system to create a document, and the result then carries the chosen URI
        // back.
        val create = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(exportUri))
        val exported = out.toString(Charsets.UTF_8.name())
        // The "&" in the URL is escaped as "&amp;" in the HREF.
        assertTrue(exported.contains("<A HREF=\"https://example.org/recherche?q=lave&amp;lang=fr\""))

        val importUri = Uri.parse("content://docs/autres.html")
        // Appends an https link and an ftp link to the exported HTML.
        val html = exported + "<DL><DT><A HREF=\"https://gitlab.test/\">GitLab</A><DT><A HREF=\"ftp://old.test/\">Vieux</A></DL>"
        shadowOf(activity.contentResolver).registerInputStream(importUri, html.byteInputStream())
        click("Importer")
        val open = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, Intent().setData(importUri))
        idle()
        assertTrue(hasText("GitLab"))
        // The ftp link is not imported.
        assertFalse(hasText("Vieux"))
        // The tricky bookmark decodes back to its original URL and title, next to the imported
        // https link.
        assertEquals(setOf(tricky.url to tricky.title, "https://gitlab.test/" to "GitLab"), storage.getBookmarks().map { it.url to it.title }.toSet())
    }
}
