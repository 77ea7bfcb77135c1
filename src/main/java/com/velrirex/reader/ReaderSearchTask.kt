/*
 * Counts case-insensitive, non-overlapping occurrences of the query in each chapter's plain text
 * and keeps one entry per chapter that has any. Each entry carries a snippet around the chapter's
 * first occurrence. The scan runs on the caller's dispatcher, and only the final state writes
 * switch to the main thread.
 */
package com.velrirex.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Searches the chapters of an EPUB book for a query and publishes the matches,
 * with a snippet around the first occurrence in each chapter, on the main thread.
 */
internal class ReaderSearchTask(
    private val query: String,
    private val book: EpubBook,
    private val searchMatches: MutableState<List<MomoSearchMatch>>,
    private val totalMatchesCount: MutableIntState,
    private val currentMatchNavIndex: MutableIntState,
    private val isSearching: MutableState<Boolean>
) {
    suspend fun search() {
        val lowerQuery = query.lowercase()
        val results = mutableListOf<MomoSearchMatch>()
        var grandTotal = 0
        
        for (chapter in book.chapters) {
            val content = chapter.plainText
            val lowerContent = content.lowercase()
            var matchesInChapter = 0
            var searchStart = 0
            var snippetFirst: String? = null
            
            while (searchStart < lowerContent.length) {
                val idx = lowerContent.indexOf(lowerQuery, searchStart)
                if (idx < 0) break
                
                matchesInChapter++
                grandTotal++
                
                if (snippetFirst == null) {
                    // The snippet spans 30 characters before and 50 after the match, clipped to
                    // the text; e.g. a 5-letter match at 10 in a 40-character chapter gives 0 to
                    // 40.
                    val snippetStart = (idx - 30).coerceIn(0, content.length)
                    val snippetEnd = (idx + lowerQuery.length + 50).coerceAtMost(content.length)
                    val sub = content.substring(snippetStart, snippetEnd).replace("\n", " ").trim()
                    snippetFirst = "…$sub…"
                }
                // Stepping past the whole match avoids overlaps; the minimum step of 1 keeps an
                // empty query advancing, so it counts one match per character.
                searchStart = idx + lowerQuery.length.coerceAtLeast(1)
            }
            
            if (matchesInChapter > 0) {
                results.add(
                    MomoSearchMatch(
                        unitIndex = chapter.index,
                        label = chapter.title.ifBlank { "Chapitre ${chapter.index + 1}" },
                        snippet = snippetFirst ?: "",
                        countOnUnit = matchesInChapter
                    )
                )
            }
        }
        
        withContext(Dispatchers.Main) {
            searchMatches.value = results
            totalMatchesCount.intValue = grandTotal
            currentMatchNavIndex.intValue = 0
            isSearching.value = false
        }
    }
}
