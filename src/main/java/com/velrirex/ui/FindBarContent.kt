/*
 * Renders an in-page search bar that drives the WebView returned by the memory manager for the
 * given tab's id. Typing updates the shared query state, then either starts an asynchronous
 * highlight of all matches or clears the highlights when the text is blank. The arrow buttons step
 * backward or forward through those matches. The close button hides the bar, empties the query and
 * clears the highlights. Every WebView call is skipped when no WebView is returned for the tab.
 */
package com.velrirex.ui

import android.webkit.WebView
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrirex.memory.MomoTabMemoryManager
import com.velrirex.model.BrowserTab

@Composable
fun FindBarContent(
    memoryManager: MomoTabMemoryManager,
    activeTab: BrowserTab,
    findQuery: MutableState<String>,
    showFindInPage: MutableState<Boolean>
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(
            value = findQuery.value,
            onValueChange = {
                findQuery.value = it
                if (it.isNotBlank()) {
                    // A non-blank query such as "ab" starts an asynchronous search that highlights
                    // every match in the page.
                    memoryManager.getActiveWebView(activeTab.id)?.findAllAsync(it)
                } else {
                    // Text that is empty or only whitespace removes the existing highlights
                    // instead of searching.
                    memoryManager.getActiveWebView(activeTab.id)?.clearMatches()
                }
            },
            modifier = Modifier.weight(1f),
            placeholder = { Text("Find in page") },
            shape = RoundedCornerShape(8.dp),
            singleLine = true
        )
        // Passing false to findNext moves backward to the previous match.
        IconButton(onClick = {
            memoryManager.getActiveWebView(activeTab.id)?.findNext(false)
        }) {
            Icon(Icons.Filled.KeyboardArrowUp, "Previous")
        }
        // Passing true to findNext moves forward to the next match.
        IconButton(onClick = {
            memoryManager.getActiveWebView(activeTab.id)?.findNext(true)
        }) {
            Icon(Icons.Filled.KeyboardArrowDown, "Next")
        }
        // Resetting the query here means the field starts empty when the bar is shown again.
        IconButton(onClick = {
            showFindInPage.value = false
            findQuery.value = ""
            memoryManager.getActiveWebView(activeTab.id)?.clearMatches()
        }) {
            Icon(Icons.Filled.Close, "Close")
        }
    }
}
