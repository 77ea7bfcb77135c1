/*
 * Lists the open tabs in a bottom sheet and routes each action to the caller's callbacks. The
 * sheet closes after every action except closing a single tab. recomposeMomoTabsSheet calls the
 * same sheet through a composer it is given. It turns one defaults bit into a null onCloseAll and
 * leaves onNewPrivateTab at its default.
 */
package com.velrirex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.model.BrowserTab
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoChrome
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoMuted
import com.velrirex.ui.theme.MomoNavy

/**
 * Sheet listing the open tabs: a row selects its tab and closes the sheet, its cross closes the
 * tab and leaves the sheet open. The private-tab and close-all buttons only show when their
 * callback is given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MomoTabsSheet(
    tabs: List<BrowserTab>,
    activeTabId: String?,
    onSelectTab: (String) -> Unit,
    onCloseTab: (String) -> Unit,
    onNewTab: () -> Unit,
    onNewPrivateTab: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    onCloseAll: (() -> Unit)? = null,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = Color.White
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
        ) {
            // The count is the size of the list as given, private tabs included.
            Text("Onglets (${tabs.size})", color = MomoNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each header button calls its callback first and dismisses the sheet second.
                TextButton(onClick = {
                    onNewTab()
                    onDismiss()
                }) {
                    Icon(Icons.Rounded.Add, contentDescription = null, tint = MomoBlue)
                    Text("Nouvel onglet", color = MomoBlue)
                }
                // A null callback hides the button altogether rather than disabling it.
                if (onNewPrivateTab != null) {
                    TextButton(onClick = {
                        onNewPrivateTab()
                        onDismiss()
                    }) {
                        Icon(Icons.Rounded.VisibilityOff, contentDescription = null, tint = MomoInk)
                        Text("Nouvel onglet privé", color = MomoInk)
                    }
                }
                if (onCloseAll != null) {
                    TextButton(onClick = {
                        onCloseAll()
                        onDismiss()
                    }) {
                        Text("Tout fermer", color = Color(0xFFE53935))
                    }
                }
            }
            LazyColumn(
                modifier = Modifier.heightIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Rows are keyed by tab id, so closing a tab removes its own row and the other
                // rows keep their state.
                items(tabs, key = { it.id }) { tab ->
                    val isActive = tab.id == activeTabId
                    // A blank title falls back to the URL, both for the row text and for the close
                    // button's description.
                    val title = tab.title.ifBlank { tab.url }
                    // The active tab gets a 12% blue tint, a blue icon and a bold title. A null
                    // activeTabId matches no id, so then no row stands out. The row's click
                    // handler is a SelectTabAction built from onSelectTab, the tab and onDismiss.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (isActive) MomoBlue.copy(alpha = 0.12f) else MomoChrome)
                            .clickable(onClick = SelectTabAction(onSelectTab, tab, onDismiss))
                            .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            if (tab.isPrivate) Icons.Rounded.VisibilityOff else Icons.Rounded.Public,
                            contentDescription = if (tab.isPrivate) "Onglet privé" else null,
                            modifier = Modifier.size(20.dp),
                            tint = if (isActive) MomoBlue else MomoMuted
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                title,
                                color = MomoInk,
                                fontSize = 15.sp,
                                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Home tabs show "Accueil" instead of their URL, while their title
                            // line still falls back to the URL when the title is blank.
                            Text(
                                if (tab.isHome) "Accueil" else tab.url,
                                color = MomoMuted,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // The cross has its own handler, a CloseTabAction built from onCloseTab
                        // and the tab. A tap on it goes to that button, not to the row's select
                        // handler.
                        IconButton(onClick = CloseTabAction(onCloseTab, tab)) {
                            Icon(Icons.Rounded.Close, contentDescription = "Fermer $title", tint = MomoMuted)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Re-runs MomoTabsSheet with the given composer, as MomoTabsSheetRecomposeLambda asks. Bit 5 of
 * defaults (onCloseAll, sixth in the lambda's order) set means onCloseAll was left to its default.
 */
internal fun recomposeMomoTabsSheet(
    tabs: List<BrowserTab>,
    activeTabId: String?,
    onSelectTab: (String) -> Unit,
    onCloseTab: (String) -> Unit,
    onNewTab: () -> Unit,
    onCloseAll: () -> Unit,
    onDismiss: () -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
): Any? {
    // Example: defaults of 32 has bit 5 set, so closeAll is null and "Tout fermer" is hidden.
    // Defaults of 0 keeps onCloseAll, and the button shows. No other bit of defaults is read.
    val closeAll = if (defaults and (1 shl 5) != 0) null else onCloseAll
    // The call leaves out onNewPrivateTab, so it stays null and the private-tab button is hidden
    // whatever flags are passed. changed and changedFlags are merged by OR before the call, so a
    // bit set in either one is kept.
    val content: @Composable () -> Unit = {
        MomoTabsSheet(tabs, activeTabId, onSelectTab, onCloseTab, onNewTab, onDismiss = onDismiss, onCloseAll = closeAll)
    }
    // A composable lambda is compiled as (Composer, Int) -> Unit; bit 0 of the flags forces it to
    // run instead of skipping.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed or changedFlags or 1)
    // The function always returns Unit, whatever the sheet drew.
    return Unit
}
