/*
 * Shows a PDF or EPUB in a Compose screen. All of its state lives in holders remembered in
 * MomoReaderView and passed by reference to small get/set helpers and to the sheets, bars and
 * actions. A background load fills either epubBook or pdfRenderer, and which of them is set picks
 * the display: chapters as themed HTML in a WebView, or pages as bitmaps in a scrolling box. The
 * unit index and scroll fraction are saved through MomoReaderPreferences as they change, and so
 * are theme, text size, font and fullscreen. Search runs off the main thread and fills the match
 * list shown in the overlay, and jumpToMatch reaches the reader on screen through a context-keyed
 * handler table.
 */
package com.velrirex.reader

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoMuted
import java.io.File
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The get/set pairs from here on each read or write one state holder. A write through any of them
 * makes every composable that read the holder recompose.
 */
private fun getLocalFullscreen(localFullscreen: MutableState<Boolean>): Boolean = localFullscreen.value

private fun setLocalFullscreen(localFullscreen: MutableState<Boolean>, value: Boolean) {
        localFullscreen.value = value
    }

/**
 * A supplied callback takes over completely. The local flag is then never changed here, so
 * fullscreen state is owned by whoever passed the callback.
 */
internal fun toggleFullscreen(
    onToggleFullscreen: (() -> Unit)?,
    localFullscreen: MutableState<Boolean>
) {
        if (onToggleFullscreen != null) {
            onToggleFullscreen()
        } else {
            // The local flag is flipped; the effect keyed on effectiveFullscreen then saves the
            // new value and hides or shows the bars.
            localFullscreen.value = !localFullscreen.value
        }
    }

internal fun getCurrentTheme(currentTheme: MutableState<ReaderTheme>): ReaderTheme = currentTheme.value

private fun setCurrentTheme(currentTheme: MutableState<ReaderTheme>, theme: ReaderTheme) {
            currentTheme.value = theme
        }

private fun getFontSizeSp(fontSizeSp: MutableIntState): Int = fontSizeSp.intValue

private fun setFontSizeSp(fontSizeSp: MutableIntState, value: Int) {
        fontSizeSp.intValue = value
    }

private fun getCurrentFontFamily(currentFontFamily: MutableState<GenericFontFamily>): GenericFontFamily =
    currentFontFamily.value

private fun setCurrentFontFamily(currentFontFamily: MutableState<GenericFontFamily>, family: GenericFontFamily) {
            currentFontFamily.value = family
        }

/**
 * The current chapter or page, 0-based; changing it loads that unit and saves the position.
 */
internal fun getCurrentUnitIndex(currentUnitIndex: MutableIntState): Int = currentUnitIndex.intValue

internal fun setCurrentUnitIndex(currentUnitIndex: MutableIntState, value: Int) {
        currentUnitIndex.intValue = value
    }


/**
 * Changes only the in-memory value; saving is left to the caller or to the scroll listener.
 */
private fun setCurrentScrollFraction(currentScrollFraction: MutableFloatState, value: Float) {
            currentScrollFraction.floatValue = value
        }


internal fun getCurrentScrollFraction(currentScrollFraction: MutableFloatState): Float = currentScrollFraction.floatValue

/**
 * False until the first EPUB chapter finishes loading. The saved fraction is applied once, and
 * after that a change of unit resets the fraction to 0.
 */
internal fun getHasRestoredScroll(hasRestoredScroll: MutableState<Boolean>): Boolean = hasRestoredScroll.value

internal fun setHasRestoredScroll(hasRestoredScroll: MutableState<Boolean>, value: Boolean) {
        hasRestoredScroll.value = value
    }

internal fun getShowControls(showControls: MutableState<Boolean>): Boolean = showControls.value

internal fun setShowControls(showControls: MutableState<Boolean>, value: Boolean) {
        showControls.value = value
    }

private fun getShowTocSheet(showTocSheet: MutableState<Boolean>): Boolean = showTocSheet.value

internal fun setShowTocSheet(showTocSheet: MutableState<Boolean>, value: Boolean) {
        showTocSheet.value = value
    }

private fun getShowSettingsSheet(showSettingsSheet: MutableState<Boolean>): Boolean = showSettingsSheet.value

internal fun setShowSettingsSheet(showSettingsSheet: MutableState<Boolean>, value: Boolean) {
        showSettingsSheet.value = value
    }

private fun getShowBookmarksSheet(showBookmarksSheet: MutableState<Boolean>): Boolean = showBookmarksSheet.value

private fun setShowBookmarksSheet(showBookmarksSheet: MutableState<Boolean>, value: Boolean) {
        showBookmarksSheet.value = value
    }

private fun getShowPageTextSheet(showPageTextSheet: MutableState<Boolean>): Boolean = showPageTextSheet.value

internal fun setShowPageTextSheet(showPageTextSheet: MutableState<Boolean>, value: Boolean) {
        showPageTextSheet.value = value
    }

private fun getCurrentPageText(currentPageText: MutableState<String>): String = currentPageText.value

private fun setCurrentPageText(currentPageText: MutableState<String>, s: String) {
            currentPageText.value = s
        }

private fun getIsExtractingPageText(isExtractingPageText: MutableState<Boolean>): Boolean = isExtractingPageText.value

private fun setIsExtractingPageText(isExtractingPageText: MutableState<Boolean>, value: Boolean) {
            isExtractingPageText.value = value
        }

private fun getShowSearchOverlay(showSearchOverlay: MutableState<Boolean>): Boolean = showSearchOverlay.value

internal fun setShowSearchOverlay(showSearchOverlay: MutableState<Boolean>, value: Boolean) {
        showSearchOverlay.value = value
    }

internal fun getSearchQuery(searchQuery: MutableState<String>): String = searchQuery.value

internal fun setSearchQuery(searchQuery: MutableState<String>, s: String) {
        searchQuery.value = s
    }

private fun getSearchMatches(searchMatches: MutableState<List<MomoSearchMatch>>): List<MomoSearchMatch> =
    searchMatches.value

internal fun setSearchMatches(searchMatches: MutableState<List<MomoSearchMatch>>, list: List<MomoSearchMatch>) {
        searchMatches.value = list
    }

private fun getTotalMatchesCount(totalMatchesCount: MutableIntState): Int = totalMatchesCount.intValue

internal fun setTotalMatchesCount(totalMatchesCount: MutableIntState, value: Int) {
        totalMatchesCount.intValue = value
    }

/**
 * A position in the match list, not in the document; it picks the highlighted row.
 */
internal fun getCurrentMatchNavIndex(currentMatchNavIndex: MutableIntState): Int = currentMatchNavIndex.intValue

internal fun setCurrentMatchNavIndex(currentMatchNavIndex: MutableIntState, value: Int) {
        currentMatchNavIndex.intValue = value
    }

private fun getIsSearching(isSearching: MutableState<Boolean>): Boolean = isSearching.value

internal fun setIsSearching(isSearching: MutableState<Boolean>, value: Boolean) {
        isSearching.value = value
    }

private fun getSearchProgressCurrent(searchProgressCurrent: MutableIntState): Int = searchProgressCurrent.intValue

internal fun setSearchProgressCurrent(searchProgressCurrent: MutableIntState, value: Int) {
        searchProgressCurrent.intValue = value
    }

private fun getSearchProgressTotal(searchProgressTotal: MutableIntState): Int = searchProgressTotal.intValue

internal fun setSearchProgressTotal(searchProgressTotal: MutableIntState, value: Int) {
        searchProgressTotal.intValue = value
    }

private fun getIsScannedPdfNoText(isScannedPdfNoText: MutableState<Boolean>): Boolean = isScannedPdfNoText.value

/**
 * Set from the PDF search result; while true, the overlay shows the no-text notice instead of a
 * count.
 */
internal fun setIsScannedPdfNoText(isScannedPdfNoText: MutableState<Boolean>, value: Boolean) {
        isScannedPdfNoText.value = value
    }


/**
 * Immersive mode is dropped on pause and on stop, so the system bars are back whenever the reader
 * is not in front. It is restored on resume only if fullscreen is in effect and no overlay is
 * open. With a null activity every event does nothing.
 */
private fun handleLifecycleEvent(
    activity: Activity?,
    effectiveFullscreen: Boolean,
    hasActiveOverlay: Boolean,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // An open overlay keeps the bars visible after resume, even in fullscreen.
                    // Immersive mode has to be re-entered once the overlay closes.
                    if (effectiveFullscreen && !hasActiveOverlay) {
                        activity?.setImmersiveFullscreen(true)
                    }
                }
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
                    activity?.setImmersiveFullscreen(false)
                }
                else -> {}
            }
        }

/**
 * Bookmarks of the open document; ReaderBookmark.position is a unit index.
 */
internal fun getInBookBookmarks(inBookBookmarks: MutableState<List<ReaderBookmark>>): List<ReaderBookmark> =
    inBookBookmarks.value

internal fun setInBookBookmarks(inBookBookmarks: MutableState<List<ReaderBookmark>>, list: List<ReaderBookmark>) {
        inBookBookmarks.value = list
    }

internal fun getEpubBook(epubBook: MutableState<EpubBook?>): EpubBook? = epubBook.value

/**
 * Takes a non-null book only, so once a book is set the holder is never cleared here.
 */
internal fun setEpubBook(epubBook: MutableState<EpubBook?>, book: EpubBook) {
            epubBook.value = book
        }

internal fun getPdfRenderer(pdfRenderer: MutableState<MomoPdfRenderer?>): MomoPdfRenderer? = pdfRenderer.value

internal fun setPdfRenderer(pdfRenderer: MutableState<MomoPdfRenderer?>, renderer: MomoPdfRenderer) {
            pdfRenderer.value = renderer
        }

internal fun getPdfPageBitmaps(pdfPageBitmaps: MutableState<Map<Int, Bitmap>>): Map<Int, Bitmap> =
    pdfPageBitmaps.value

/**
 * Page bitmaps keyed by page index; a new map must be assigned for Compose to see a change.
 */
internal fun setPdfPageBitmaps(pdfPageBitmaps: MutableState<Map<Int, Bitmap>>, map: Map<Int, Bitmap>) {
            pdfPageBitmaps.value = map
        }

private fun getIsLoading(isLoading: MutableState<Boolean>): Boolean = isLoading.value

internal fun setIsLoading(isLoading: MutableState<Boolean>, value: Boolean) {
        isLoading.value = value
    }

private fun getErrorMessage(errorMessage: MutableState<String>): String = errorMessage.value

internal fun setErrorMessage(errorMessage: MutableState<String>, s: String) {
            errorMessage.value = s
        }

/**
 * Multiplier on the available width for the PDF page; 1 fills the screen width.
 */
internal fun getPdfScale(pdfScale: MutableFloatState): Float = pdfScale.floatValue

internal fun setPdfScale(pdfScale: MutableFloatState, value: Float) {
            pdfScale.floatValue = value
        }


// Stores the reading position as a fraction of the scrollable height.
private fun handleScrollChange(
    webView: WebView,
    preferences: MomoReaderPreferences,
    docId: String,
    currentScrollFraction: MutableFloatState,
    currentUnitIndex: MutableIntState,
    view: View,
    scrollX: Int,
    scrollY: Int,
    oldScrollX: Int,
    oldScrollY: Int
) {
            // Maximum scroll offset in view pixels: content height is in CSS pixels, so it is
            // multiplied by the current zoom, and the visible height is subtracted. For example,
            // contentHeight 2000 at scale 2.0 in a 1000 px view gives 3000, and scrollY 1500 gives
            // a fraction of 0.5. The floor of 1 stops division by zero, or by a negative value,
            // when the page fits inside the view.
            val totalH = (webView.contentHeight * webView.scale - webView.height).coerceAtLeast(1f)
            // Clamping keeps overscroll and layout changes during zoom from storing a fraction
            // outside 0..1. A page that fits on screen has a divisor of 1, so any small scrollY
            // clamps to 1.
            val newFraction = (scrollY / totalH).coerceIn(0f, 1f)
            // The in-memory fraction is updated before saving, so the UI and the stored position
            // agree even if saving fails.
            currentScrollFraction.floatValue = newFraction
            // Saves on every scroll callback, keyed by document and current unit index. A fraction
            // read back later applies to that unit only, not to the whole book.
            preferences.savePosition(docId, currentUnitIndex.intValue, newFraction)
        }

// Builds a themed HTML page for the chapter and loads it into the WebView.
private fun applyChapterHtml(
    chapter: EpubChapter,
    currentFontFamily: MutableState<GenericFontFamily>,
    currentTheme: MutableState<ReaderTheme>,
    fontSizeSp: MutableIntState,
    showControls: MutableState<Boolean>,
    webView: WebView
) {
                // Only FontFamily.Serif selects the serif stack. Every other family, including
                // monospace or cursive, falls back to the sans-serif stack.
                val fontFamCss = if (currentFontFamily.value == FontFamily.Serif) "Georgia, 'Times New Roman', serif" else "-apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif"
                // Theme colours and sizes are placed straight into the CSS, so the theme hex
                // strings must already be valid CSS colours. The sp value is written as CSS px.
                val cssStyles = """
                                    body {
                                        background-color: ${currentTheme.value.backgroundColorHex};
                                        color: ${currentTheme.value.textColorHex};
                                        font-family: $fontFamCss;
                                        font-size: ${fontSizeSp.intValue}px;
                                        line-height: 1.65;
                                        padding: ${if (showControls.value) "76px" else "24px"} 20px 84px 20px;
                                        margin: 0;
                                        word-wrap: break-word;
                                    }
                                    h1, h2, h3, h4 {
                                        color: ${currentTheme.value.textColorHex};
                                        font-weight: bold;
                                        margin-top: 0.6em;
                                        margin-bottom: 0.4em;
                                    }
                                    img {
                                        max-width: 100%;
                                        height: auto;
                                        border-radius: 8px;
                                        margin: 14px auto;
                                        display: block;
                                        box-shadow: 0 2px 8px rgba(0,0,0,0.15);
                                    }
                                    p {
                                        margin: 0 0 1em 0;
                                        text-align: justify;
                                    }
                                    a {
                                        color: #2563EB;
                                        text-decoration: underline;
                                    }
                                    blockquote {
                                        border-left: 3px solid #2563EB;
                                        padding-left: 12px;
                                        margin: 1em 0;
                                        font-style: italic;
                                        opacity: 0.9;
                                    }
                                """.trimIndent()

                // The chapter content is inserted into the body as markup as it stands, so it must
                // be an HTML fragment rather than plain text. The title is rendered as the page's
                // first heading.
                val fullHtmlDocument = """
                                    <!DOCTYPE html>
                                    <html>
                                    <head>
                                        <meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=yes">
                                        <meta charset="utf-8">
                                        <style>$cssStyles</style>
                                    </head>
                                    <body>
                                        <h1>${chapter.title}</h1>
                                        ${chapter.content}
                                    </body>
                                    </html>
                                """.trimIndent()

                // A null base URL makes WebView use about:blank. Relative links and image paths in
                // the chapter then have no document location to resolve against. Unlike loadData,
                // this call takes the HTML without percent-encoding or base64.
                webView.loadDataWithBaseURL(null, fullHtmlDocument, "text/html", "utf-8", null)
            }

// Jump handlers of the readers on screen, by the context (activity) that shows them.
private val jumpHandlers = WeakHashMap<Context, (MomoSearchMatch) -> Unit>()

/**
 * Opens a search match's unit in the reader shown in [context] and closes the search, then calls
 * onClose.
 */
internal fun jumpToMatch(context: Context, match: MomoSearchMatch, onClose: () -> Unit) {
    // When no reader is registered for this context, only onClose runs.
    jumpHandlers[context]?.invoke(match)
    onClose()
}

/**
 * The reader tab: a PDF page by page or an EPUB chapter by chapter, with search, bookmarks,
 * table of contents, reading settings and fullscreen. Theme, text size, font, fullscreen and the
 * position in each document are kept by MomoReaderPreferences.
 */
@Composable
fun MomoReaderView(
    filePath: String,
    fileType: String,
    onClose: () -> Unit,
    onOpenAISummary: (String) -> Unit,
    fullscreen: Boolean = false,
    onToggleFullscreen: (() -> Unit)? = null
) = key(filePath) {
    val context = LocalContext.current
    // Null when the context is not an Activity; every immersive call is then skipped.
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // remember needs no keys here: the key(filePath) wrapper drops all of this state when the path
    // changes.
    val file = remember { File(filePath) }
    // The absolute path keys saved positions and bookmarks, so the same file reached by another
    // relative path shares them.
    val docId = file.absolutePath
    val preferences = remember { MomoReaderPreferences(context) }
    // Read once per document: its first, second and third values are the theme name, the text size
    // and the font family name.
    val savedSettings = remember { preferences.getVisualSettings() }
    // Saved unit index and the scroll fraction within it.
    val savedPosition = remember { preferences.getPosition(docId) }
    val fullscreenPreferred = remember { preferences.isFullscreenPreferred() }

    val currentTheme = remember { mutableStateOf(ReaderTheme.fromName(savedSettings.first)) }
    val fontSizeSp = remember { mutableIntStateOf(savedSettings.second) }
    val currentFontFamily = remember {
        // Only a saved Serif name gives Serif; any other value opens as SansSerif.
        mutableStateOf(if (savedSettings.third == FontFamily.Serif.name) FontFamily.Serif else FontFamily.SansSerif)
    }
    // Starts at the saved unit.
    val currentUnitIndex = remember { mutableIntStateOf(savedPosition.first) }
    val currentScrollFraction = remember { mutableFloatStateOf(savedPosition.second) }
    val hasRestoredScroll = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(true) }
    // Seeded from the fullscreen argument and used only when no callback is given.
    val localFullscreen = remember { mutableStateOf(fullscreen) }
    val showTocSheet = remember { mutableStateOf(false) }
    val showSettingsSheet = remember { mutableStateOf(false) }
    val showBookmarksSheet = remember { mutableStateOf(false) }
    val showPageTextSheet = remember { mutableStateOf(false) }
    val currentPageText = remember { mutableStateOf("") }
    val isExtractingPageText = remember { mutableStateOf(false) }
    val showSearchOverlay = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val searchMatches = remember { mutableStateOf<List<MomoSearchMatch>>(emptyList()) }
    val totalMatchesCount = remember { mutableIntStateOf(0) }
    val currentMatchNavIndex = remember { mutableIntStateOf(0) }
    val isSearching = remember { mutableStateOf(false) }
    // Keeps the status line empty before the first search.
    val hasSearched = remember { mutableStateOf(false) }
    val searchProgressCurrent = remember { mutableIntStateOf(0) }
    val searchProgressTotal = remember { mutableIntStateOf(0) }
    val isScannedPdfNoText = remember { mutableStateOf(false) }
    // Read once; removing a bookmark reloads it from preferences.
    val inBookBookmarks = remember { mutableStateOf(preferences.getBookmarks(docId)) }
    val epubBook = remember { mutableStateOf<EpubBook?>(null) }
    val pdfRenderer = remember { mutableStateOf<MomoPdfRenderer?>(null) }
    val pdfPageBitmaps = remember { mutableStateOf<Map<Int, Bitmap>>(emptyMap()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf("") }
    val pdfScale = remember { mutableFloatStateOf(1f) }

    // With a callback the caller owns the fullscreen flag; otherwise the local one applies.
    val effectiveFullscreen = if (onToggleFullscreen != null) fullscreen else getLocalFullscreen(localFullscreen)
    // Any open sheet or the search overlay. While one is open, resume leaves the system bars
    // visible.
    val hasActiveOverlay = getShowSearchOverlay(showSearchOverlay) || getShowTocSheet(showTocSheet) ||
        getShowSettingsSheet(showSettingsSheet) || getShowBookmarksSheet(showBookmarksSheet) ||
        getShowPageTextSheet(showPageTextSheet)
    val book = getEpubBook(epubBook)
    val renderer = getPdfRenderer(pdfRenderer)
    // EPUB chapters take precedence over PDF pages; 0 while loading or after an error, which hides
    // the pager bar.
    val totalUnits = book?.chapters?.size ?: renderer?.pageCount ?: 0
    val unitIndex = getCurrentUnitIndex(currentUnitIndex)
    val isCurrentBookmarked = getInBookBookmarks(inBookBookmarks).any { it.position == unitIndex }

    // Runs once per document on IO. PDFBox is initialised before the file is opened, as
    // MomoPdfRenderer requires.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            MomoPdfTextSearcher.ensureInitialized(context)
            loadReaderFile(file, fileType, errorMessage, epubBook, currentUnitIndex, pdfRenderer, isLoading)
        }
    }
    // Receives the holders rather than their values, so it sees a renderer and bitmaps set after
    // the load.
    DisposableEffect(Unit) { PdfRendererDisposable(filePath, pdfRenderer, pdfPageBitmaps) }
    DisposableEffect(context) {
        // The handler closes over this reader's holders, and a later reader in the same context
        // replaces it. A match missing from the current list highlights the first row.
        jumpHandlers[context] = { match ->
            setCurrentMatchNavIndex(currentMatchNavIndex, getSearchMatches(searchMatches).indexOf(match).coerceAtLeast(0))
            setCurrentUnitIndex(currentUnitIndex, match.unitIndex)
            setShowSearchOverlay(showSearchOverlay, false)
        }
        // Removed when the reader leaves, so jumpToMatch then only closes.
        onDispose { jumpHandlers.remove(context) }
    }
    // Re-keyed on every change, so re-adding the observer replays ON_RESUME and applies the mode.
    DisposableEffect(lifecycleOwner, effectiveFullscreen, hasActiveOverlay) {
        // The values are captured when the effect is keyed, which is why the effect restarts
        // whenever one of them changes.
        val observer = LifecycleEventObserver { owner, event ->
            handleLifecycleEvent(activity, effectiveFullscreen, hasActiveOverlay, owner, event)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleDisposable(lifecycleOwner.lifecycle, observer, activity)
    }
    LaunchedEffect(Unit) {
        // Applies the saved preference once on open; with a callback this asks the caller to
        // switch.
        if (fullscreenPreferred && !effectiveFullscreen) toggleFullscreen(onToggleFullscreen, localFullscreen)
    }
    LaunchedEffect(effectiveFullscreen) {
        // Entering fullscreen hides the bars and leaving it shows them. This also runs on first
        // composition, so a reader opened outside fullscreen shows its bars.
        setShowControls(showControls, !effectiveFullscreen)
        preferences.saveFullscreenPreference(effectiveFullscreen)
    }
    // Keyed on all three values, so the first composition and any later change both save them.
    LaunchedEffect(getCurrentTheme(currentTheme), getFontSizeSp(fontSizeSp), getCurrentFontFamily(currentFontFamily)) {
        preferences.saveVisualSettings(getCurrentTheme(currentTheme).name, getFontSizeSp(fontSizeSp), getCurrentFontFamily(currentFontFamily).name)
    }
    // The first run happens while hasRestoredScroll is false, so the saved fraction is kept. After
    // the first chapter has loaded, moving from unit 3 to 4 saves (4, 0).
    LaunchedEffect(unitIndex) {
        // Another unit than the restored one opens at its top.
        if (getHasRestoredScroll(hasRestoredScroll)) setCurrentScrollFraction(currentScrollFraction, 0f)
        preferences.savePosition(docId, unitIndex, getCurrentScrollFraction(currentScrollFraction))
    }
    // Runs again for a new renderer or a new page; the loader renders on IO and writes into the
    // bitmap map.
    LaunchedEffect(renderer, unitIndex) {
        if (renderer != null) {
            withContext(Dispatchers.IO) { PdfPageLoader(renderer, currentUnitIndex, pdfScale, pdfPageBitmaps).load() }
        }
    }
    // Text is extracted only while the sheet is open, and again on every page change while it
    // stays open.
    LaunchedEffect(getShowPageTextSheet(showPageTextSheet), unitIndex) {
        if (getShowPageTextSheet(showPageTextSheet)) {
            setIsExtractingPageText(isExtractingPageText, true)
            // A page with no text gives an empty string.
            setCurrentPageText(currentPageText, MomoPdfTextSearcher.getPageText(context, file, unitIndex) ?: "")
            setIsExtractingPageText(isExtractingPageText, false)
        }
    }

    // A blank query does nothing, and the previous results stay.
    val runSearch: () -> Unit = {
        val query = getSearchQuery(searchQuery)
        if (query.isNotBlank()) {
            setIsSearching(isSearching, true)
            // Both counters are reset, so the status shows the plain searching text until the PDF
            // searcher reports a total.
            setSearchProgressCurrent(searchProgressCurrent, 0)
            setSearchProgressTotal(searchProgressTotal, 0)
            hasSearched.value = true
            scope.launch {
                // Read inside the coroutine, so the search uses whatever is loaded when it starts.
                val searchedBook = getEpubBook(epubBook)
                if (searchedBook != null) {
                    // The EPUB search runs on the Default dispatcher and writes its results
                    // straight into the holders it receives.
                    withContext(Dispatchers.Default) {
                        ReaderSearchTask(query, searchedBook, searchMatches, totalMatchesCount, currentMatchNavIndex, isSearching).search()
                    }
                } else if (getPdfRenderer(pdfRenderer) != null) {
                    // The callback receives the current and total page counts, which the status
                    // line shows as indexing progress.
                    val result = MomoPdfTextSearcher.search(context, file, query) { current, total ->
                        setSearchProgressCurrent(searchProgressCurrent, current)
                        setSearchProgressTotal(searchProgressTotal, total)
                    }
                    PdfSearchResultUpdate(result, isScannedPdfNoText, searchMatches, totalMatchesCount, currentMatchNavIndex, isSearching).update()
                } else {
                    // Nothing is loaded, so the flag is cleared to stop the status from showing a
                    // search.
                    setIsSearching(isSearching, false)
                }
            }
        }
    }

    val theme = getCurrentTheme(currentTheme)
    Box(Modifier.fillMaxSize().background(theme.backgroundColor)) {
        // Loading wins, then an error, then EPUB, then PDF; when none of these holds, the box
        // stays empty.
        when {
            getIsLoading(isLoading) -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = MomoBlue)
                Text("Chargement du document…", color = theme.textColor, modifier = Modifier.padding(top = 12.dp))
            }
            getErrorMessage(errorMessage).isNotEmpty() -> Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(getErrorMessage(errorMessage), color = theme.textColor)
                TextButton(onClick = onClose) { Text("Fermer", color = MomoBlue) }
            }
            book != null -> AndroidView(
                factory = { viewContext ->
                    WebView(viewContext).apply {
                        // Transparent, so the themed Compose background shows until the page's own
                        // CSS background is painted.
                        setBackgroundColor(android.graphics.Color.TRANSPARENT)
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView, url: String?) {
                                // The saved fraction is applied once, to the first chapter shown.
                                if (!getHasRestoredScroll(hasRestoredScroll)) {
                                    setHasRestoredScroll(hasRestoredScroll, true)
                                    // Delayed 200 ms so the chapter has a content height. The
                                    // range is content height times scale minus view height,
                                    // floored at 0; a 3000 px range with a saved 0.4 scrolls to
                                    // 1200.
                                    view.postDelayed({
                                        val totalH = (view.contentHeight * view.scale - view.height).coerceAtLeast(0f)
                                        view.scrollTo(0, (savedPosition.second * totalH).toInt())
                                    }, 200)
                                }
                            }
                        }
                        // Every scroll updates and saves the fraction for the current unit.
                        setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                            handleScrollChange(this, preferences, docId, currentScrollFraction, currentUnitIndex, v, scrollX, scrollY, oldScrollX, oldScrollY)
                        }
                        // A single tap shows or hides the bars.
                        val taps = GestureDetector(viewContext, object : GestureDetector.SimpleOnGestureListener() {
                            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                                setShowControls(showControls, !getShowControls(showControls))
                                return true
                            }
                        })
                        // Returns false so the WebView still gets every touch for scrolling, links
                        // and zoom; the detector only watches.
                        setOnTouchListener { _, event -> taps.onTouchEvent(event); false }
                    }
                },
                update = { webView ->
                    book.chapters.getOrNull(getCurrentUnitIndex(currentUnitIndex))?.let { chapter ->
                        applyChapterHtml(chapter, currentFontFamily, currentTheme, fontSizeSp, showControls, webView)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            renderer != null -> BoxWithConstraints(
                Modifier.fillMaxSize().pointerInput(Unit) {
                    detectTapGestures(onTap = { setShowControls(showControls, !getShowControls(showControls)) })
                }
            ) {
                // A missing or recycled bitmap shows a spinner, so a released bitmap is never
                // drawn.
                val bitmap = getPdfPageBitmaps(pdfPageBitmaps)[unitIndex]
                // A scale above 1 makes the page wider than the screen, and horizontalScroll pans
                // it: scale 1.5 on a 400 dp width gives 600 dp.
                val pageWidth = maxWidth * getPdfScale(pdfScale)
                if (bitmap == null || bitmap.isRecycled) {
                    CircularProgressIndicator(color = MomoBlue, modifier = Modifier.align(Alignment.Center))
                } else {
                    // A new scroll state for each page, so every page opens at its top.
                    val pageScroll = remember(unitIndex) { ScrollState(0) }
                    Box(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(pageScroll)
                            .horizontalScroll(rememberScrollState())
                            .padding(top = if (getShowControls(showControls)) 64.dp else 0.dp, bottom = 120.dp)
                    ) {
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "Rendu de la page ${unitIndex + 1}",
                            contentScale = ContentScale.FillWidth,
                            modifier = Modifier.width(pageWidth)
                        )
                    }
                }
            }
        }

        if (getShowControls(showControls)) {
            Box(Modifier.align(Alignment.TopCenter).fillMaxWidth().background(theme.barColor)) {
                MomoReaderTopBarContent(
                    docTitle = file.name, fileType = fileType, currentTheme = currentTheme,
                    effectiveFullscreen = effectiveFullscreen, localFullscreen = localFullscreen,
                    onToggleFullscreen = { onToggleFullscreen?.invoke() }, showSearchOverlay = showSearchOverlay,
                    showTocSheet = showTocSheet, showSettingsSheet = showSettingsSheet,
                    epubBook = epubBook, pdfRenderer = pdfRenderer, showPageTextSheet = showPageTextSheet,
                    currentUnitIndex = currentUnitIndex, inBookBookmarks = inBookBookmarks,
                    preferences = preferences, docId = docId, isCurrentBookmarked = isCurrentBookmarked,
                    file = file, context = context, onClose = onClose, onOpenAISummary = onOpenAISummary
                )
            }
            // No pager is shown until the document has units.
            if (totalUnits > 0) {
                Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(theme.barColor)) {
                    ReaderPagerBar(totalUnits, currentUnitIndex, currentTheme, epubBook, pdfRenderer, pdfScale)()
                }
            }
        } else {
            // With the bars hidden, a small corner keeps the way back to them and to the next unit.
            Row(Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(8.dp).background(theme.barColor.copy(alpha = 0.85f))) {
                IconButton(onClick = { setShowControls(showControls, true) }) {
                    Icon(Icons.Default.Menu, "Afficher les commandes", tint = theme.textColor)
                }
                // Does nothing on the last unit, so the index never passes totalUnits - 1.
                IconButton(onClick = { if (unitIndex < totalUnits - 1) setCurrentUnitIndex(currentUnitIndex, unitIndex + 1) }) {
                    NextArrowIcon(totalUnits, currentUnitIndex, currentTheme)
                }
            }
        }

        if (getShowSearchOverlay(showSearchOverlay)) {
            Column(
                Modifier.align(Alignment.TopCenter).fillMaxWidth().background(theme.barColor)
                    .statusBarsPadding().padding(8.dp).heightIn(max = 460.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextField(
                        value = getSearchQuery(searchQuery),
                        onValueChange = { setSearchQuery(searchQuery, it) },
                        placeholder = { Text("Rechercher dans le document") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { runSearch() }),
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = runSearch) { Icon(Icons.Default.Search, "Lancer la recherche", tint = theme.textColor) }
                    IconButton(onClick = {
                        val matches = getSearchMatches(searchMatches)
                        if (matches.isNotEmpty()) {
                            // Wraps to the first match after the last one: with 3 matches, index 2
                            // goes to 0.
                            val next = (getCurrentMatchNavIndex(currentMatchNavIndex) + 1) % matches.size
                            setCurrentMatchNavIndex(currentMatchNavIndex, next)
                            // Jumping to the match's unit also triggers the unit's load and the
                            // position save.
                            setCurrentUnitIndex(currentUnitIndex, matches[next].unitIndex)
                        }
                    }) { NextMatchIcon(currentTheme) }
                    IconButton(onClick = { setShowSearchOverlay(showSearchOverlay, false) }) {
                        Icon(Icons.Default.Close, "Fermer la recherche", tint = theme.textColor)
                    }
                }
                // While searching, progress wins. After that the scanned notice wins, then silence
                // before any search, then the count.
                val status = when {
                    getIsSearching(isSearching) -> if (getSearchProgressTotal(searchProgressTotal) > 0) {
                        "Indexation page ${getSearchProgressCurrent(searchProgressCurrent)} / ${getSearchProgressTotal(searchProgressTotal)}…"
                    } else "Recherche…"
                    getIsScannedPdfNoText(isScannedPdfNoText) -> "Ce PDF ne contient pas de texte (document scanné) : la recherche est impossible."
                    !hasSearched.value -> null
                    getTotalMatchesCount(totalMatchesCount) == 0 -> "Aucun résultat"
                    else -> "${getTotalMatchesCount(totalMatchesCount)} occurrence(s)"
                }
                if (status != null) Text(status, color = MomoMuted, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
                val matches = getSearchMatches(searchMatches)
                LazyColumn {
                    // The index prefix keeps keys unique when several matches fall in the same
                    // unit.
                    items(matches.size, key = MomoReaderViewItemKey({ i, m -> "$i:${(m as MomoSearchMatch).unitIndex}" }, matches)) { i ->
                        val match = matches[i]
                        Column(
                            Modifier.fillMaxWidth()
                                .background(if (i == getCurrentMatchNavIndex(currentMatchNavIndex)) theme.surfaceColor else Color.Transparent)
                                .clickable(onClick = SearchMatchSelectAction(i, match, currentMatchNavIndex, currentUnitIndex))
                        ) {
                            MomoReaderViewSearchMatchContent(match, context, onOpenAISummary, file, currentTheme)
                            Row {
                                TextButton(onClick = CopySnippetAction(context, match)) { Text("Copier", fontSize = 11.sp) }
                                TextButton(onClick = ExplainSnippetAction(onOpenAISummary, match, file)) { Text("Expliquer", fontSize = 11.sp) }
                                TextButton(onClick = TranslateSnippetAction(onOpenAISummary, match, file)) { Text("Traduire", fontSize = 11.sp) }
                            }
                        }
                    }
                }
            }
        }
    }

    // The sheets are drawn after the main box, so they sit above the reader and its bars.
    if (getShowTocSheet(showTocSheet)) {
        // book is null for a PDF; the unit count is then the page count.
        ReaderTocSheet(
            book, totalUnits, currentUnitIndex, getInBookBookmarks(inBookBookmarks).size, currentTheme,
            onOpenBookmarks = {
                setShowTocSheet(showTocSheet, false)
                setShowBookmarksSheet(showBookmarksSheet, true)
            },
            onDismiss = { setShowTocSheet(showTocSheet, false) }
        )
    }
    if (getShowBookmarksSheet(showBookmarksSheet)) {
        // The list is reloaded from preferences after a removal, so it matches what is stored.
        ReaderBookmarksSheet(
            getInBookBookmarks(inBookBookmarks), currentTheme,
            onOpen = { bookmark ->
                setCurrentUnitIndex(currentUnitIndex, bookmark.position)
                setShowBookmarksSheet(showBookmarksSheet, false)
            },
            onRemove = { bookmark ->
                preferences.removeBookmark(docId, bookmark.id)
                setInBookBookmarks(inBookBookmarks, preferences.getBookmarks(docId))
            },
            onDismiss = { setShowBookmarksSheet(showBookmarksSheet, false) }
        )
    }
    if (getShowSettingsSheet(showSettingsSheet)) {
        // The PDF scale holder is passed only when a PDF is open, and null for EPUB.
        ReaderSettingsSheet(
            currentTheme, getFontSizeSp(fontSizeSp), getCurrentFontFamily(currentFontFamily),
            pdfScale.takeIf { renderer != null },
            onThemeChange = { setCurrentTheme(currentTheme, it) },
            onFontSizeChange = { setFontSizeSp(fontSizeSp, it) },
            onFontFamilyChange = { setCurrentFontFamily(currentFontFamily, it) },
            onDismiss = { setShowSettingsSheet(showSettingsSheet, false) }
        )
    }
    if (getShowPageTextSheet(showPageTextSheet)) {
        // The page number is shown 1-based.
        ReaderPageTextSheet(
            unitIndex + 1, getCurrentPageText(currentPageText), getIsExtractingPageText(isExtractingPageText), currentTheme,
            onDismiss = { setShowPageTextSheet(showPageTextSheet, false) }
        )
    }
}
