package com.velrirex.reader

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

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

internal fun getCurrentUnitIndex(currentUnitIndex: MutableIntState): Int = currentUnitIndex.intValue

internal fun setCurrentUnitIndex(currentUnitIndex: MutableIntState, value: Int) {
        currentUnitIndex.intValue = value
    }


private fun setCurrentScrollFraction(currentScrollFraction: MutableFloatState, value: Float) {
            currentScrollFraction.floatValue = value
        }


internal fun getCurrentScrollFraction(currentScrollFraction: MutableFloatState): Float = currentScrollFraction.floatValue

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

internal fun getInBookBookmarks(inBookBookmarks: MutableState<List<ReaderBookmark>>): List<ReaderBookmark> =
    inBookBookmarks.value

internal fun setInBookBookmarks(inBookBookmarks: MutableState<List<ReaderBookmark>>, list: List<ReaderBookmark>) {
        inBookBookmarks.value = list
    }

internal fun getEpubBook(epubBook: MutableState<EpubBook?>): EpubBook? = epubBook.value

internal fun setEpubBook(epubBook: MutableState<EpubBook?>, book: EpubBook) {
            epubBook.value = book
        }

internal fun getPdfRenderer(pdfRenderer: MutableState<MomoPdfRenderer?>): MomoPdfRenderer? = pdfRenderer.value

internal fun setPdfRenderer(pdfRenderer: MutableState<MomoPdfRenderer?>, renderer: MomoPdfRenderer) {
            pdfRenderer.value = renderer
        }

internal fun getPdfPageBitmaps(pdfPageBitmaps: MutableState<Map<Int, Bitmap>>): Map<Int, Bitmap> =
    pdfPageBitmaps.value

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
