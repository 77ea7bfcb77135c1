/*
 * Draws a browser's top bar: back and forward buttons, an editable address capsule, privacy, AI,
 * home, tab and menu buttons, and a thin loading strip below them. It keeps no browsing state of
 * its own. Page data comes in as parameters, and every user action goes back out through a
 * callback, most importantly onNavigate with the raw typed text. The only local state is a focus
 * flag and the edit buffer. An effect copies currentUrl into the buffer whenever the field is not
 * focused, so the page never overwrites text the user is typing. UrlHandler.HOME_URL is treated as
 * "no page": the field shows empty with a placeholder, and the copy, bookmark and reload actions
 * are hidden or disabled.
 */
package com.velrirex.ui

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.network.UrlHandler
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoChrome
import com.velrirex.ui.theme.MomoGreen
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoMuted

/**
 * Renders the bar from the given parameters and reports user actions only through the callbacks.
 * progress is read as a percentage and clamped to 0..100 before use. tabCount is printed as-is,
 * with no cap or abbreviation. The optional callbacks default to no-ops, so their buttons still
 * show and accept taps but do nothing unless the caller supplies a handler.
 */
@Composable
fun MomoAddressBar(
    currentUrl: String,
    isLoading: Boolean,
    progress: Int,
    canGoBack: Boolean,
    canGoForward: Boolean,
    tabCount: Int,
    isProtectionActive: Boolean = true,
    isVpnConnected: Boolean = false,
    isBookmarked: Boolean = false,
    onNavigate: (String) -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onReload: () -> Unit,
    onHome: () -> Unit,
    onOpenTabs: () -> Unit,
    onToggleBookmark: () -> Unit = {},
    onOpenMenu: () -> Unit = {},
    onOpenPrivacySheet: () -> Unit = {},
    onOpenAISheet: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Composition locals are read here, during composition, because the click and keyboard lambdas
    // below run outside composition and cannot read them.
    val context          = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val focusManager     = LocalFocusManager.current
    // isFocused serves two purposes: it gates the URL sync effect, and it chooses between the
    // clear button and the bookmark/reload pair.
    var isFocused        by remember { mutableStateOf(false) }
    // The buffer starts empty and the effect fills it on the first composition, so the first frame
    // can briefly show the placeholder even on a real page.
    var inputText        by remember { mutableStateOf("") }

    // Sync display text when URL changes (unless user is actively typing)
    LaunchedEffect(currentUrl, isFocused) {
        // The effect restarts whenever either key changes. On losing focus the buffer reverts to
        // currentUrl, which discards any edit that was not submitted. For example, if the user
        // types "abc" and then taps elsewhere without pressing search, the field goes back to the
        // current URL. Gaining focus changes nothing, so editing starts from the full URL.
        if (!isFocused) {
            // The home page is shown as an empty field so that the placeholder appears instead of
            // the internal home address.
            inputText = if (currentUrl == UrlHandler.HOME_URL) "" else currentUrl
        }
    }

    // Only the top and horizontal safe-drawing insets are applied, so the bar sits below the
    // status bar and clear of side cutouts while adding no bottom padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MomoChrome)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
    ) {
        // ── Barre principale ──────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // ── Retour ──────────────────────────────────────────────────────
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(36.dp),
                enabled = canGoBack
            ) {
                // A disabled IconButton already ignores taps; the faded tint only gives a visual
                // cue that matches the enabled flag.
                Icon(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    "Retour",
                    Modifier.size(20.dp),
                    tint = if (canGoBack) MomoInk else MomoMuted.copy(alpha = 0.4f)
                )
            }

            // ── Avance ──────────────────────────────────────────────────────
            IconButton(
                onClick = onForward,
                modifier = Modifier.size(36.dp),
                enabled = canGoForward
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.ArrowForward,
                    "Suivant",
                    Modifier.size(20.dp),
                    tint = if (canGoForward) MomoInk else MomoMuted.copy(alpha = 0.4f)
                )
            }

            // ── Champ URL ────────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(Color.White)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // Inside the capsule: the leading icon, a text field weighted to take the
                // remaining width, then the trailing buttons, which vary with focus and page.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    val isHttps = currentUrl.startsWith("https://", ignoreCase = true)
                    // The leading icon doubles as a copy button. It copies currentUrl, not the
                    // edit buffer, so text being typed is never what lands on the clipboard. On
                    // the home page it is not clickable.
                    Icon(
                        imageVector = if (isHttps) Icons.Rounded.Lock else Icons.Rounded.Search,
                        contentDescription = "Copier l'URL",
                        modifier = Modifier
                            .size(16.dp)
                            .clickable(enabled = currentUrl != UrlHandler.HOME_URL) {
                                clipboardManager.setText(AnnotatedString(currentUrl))
                                Toast.makeText(context, "URL copiée dans le presse-papiers", Toast.LENGTH_SHORT).show()
                            },
                        tint = if (isHttps) MomoGreen else MomoMuted
                    )

                    Spacer(Modifier.width(8.dp))

                    // On the IME search action, focus is cleared before onNavigate is called with
                    // the unmodified buffer. Clearing focus sets isFocused to false, which
                    // relaunches the sync effect and resets the field to currentUrl until the
                    // parent supplies a new one. Deciding between a URL and a search, and handling
                    // empty input, is left to the caller.
                    BasicTextField(
                        value = inputText,
                        onValueChange = { inputText = it },
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged { isFocused = it.isFocused },
                        singleLine = true,
                        textStyle = TextStyle(
                            color = MomoInk,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal
                        ),
                        cursorBrush = SolidColor(MomoBlue),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(
                            onSearch = {
                                focusManager.clearFocus()
                                onNavigate(inputText)
                            }
                        ),
                        decorationBox = { innerTextField ->
                            if (inputText.isEmpty() && !isFocused) {
                                // The placeholder appears only when the field is empty and
                                // unfocused. It disappears as soon as the field is focused, even
                                // if nothing has been typed yet.
                                Text(
                                    "Rechercher ou URL…",
                                    color    = MomoMuted,
                                    fontSize = 14.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                            innerTextField()
                        }
                    )

                    // ── Effacer, ou Favoris & Rechargement dans la capsule ──────
                    if (inputText.isNotEmpty() && isFocused) {
                        // The clear button shows only while focused with text. It empties the
                        // buffer and does not navigate, so the current page stays unchanged.
                        IconButton(
                            onClick = { inputText = "" },
                            modifier = Modifier.size(24.dp)
                        ) {
                            Icon(
                                Icons.Rounded.Close, null,
                                tint = MomoMuted
                            )
                        }
                    } else if (currentUrl != UrlHandler.HOME_URL) {
                        // Étoile favoris
                        IconButton(
                            onClick = onToggleBookmark,
                            modifier = Modifier.size(24.dp)
                        ) {
                            // Filled star and fixed custom tint when bookmarked, outline and muted
                            // tint otherwise. The description switches between remove and add to
                            // match the action onToggleBookmark is expected to perform.
                            Icon(
                                if (isBookmarked) Icons.Rounded.Star else Icons.Rounded.StarOutline,
                                if (isBookmarked) "Retirer des favoris" else "Ajouter aux favoris",
                                Modifier.size(17.dp),
                                tint = if (isBookmarked) Color(0xFFD97706) else MomoMuted
                            )
                        }
                        Spacer(Modifier.width(2.dp))
                        // Rechargement discret
                        IconButton(
                            onClick = onReload,
                            modifier = Modifier.size(24.dp)
                        ) {
                            // Reload sits inside the capsule and is shown whether or not isLoading
                            // is true; this bar offers no separate stop action while a page loads.
                            Icon(
                                Icons.Rounded.Refresh,
                                null,
                                tint = MomoMuted
                            )
                        }
                    }
                }
            }

            // ── Bouclier Protection / Menu Confidentialité ──────────────────
            IconButton(
                onClick  = onOpenPrivacySheet,
                modifier = Modifier.size(36.dp)
            ) {
                // The tint follows a fixed precedence: a connected VPN wins (blue), then active
                // protection (green), otherwise muted. So VPN on with protection off still shows
                // blue.
                Icon(
                    Icons.Rounded.Shield,
                    contentDescription = "Confidentialité & Protection",
                    modifier = Modifier.size(20.dp),
                    tint = if (isVpnConnected) MomoBlue else if (isProtectionActive) MomoGreen else MomoMuted
                )
            }

            // ── Panneau Momo IA ──────────────────────────────────────────────
            IconButton(
                onClick  = onOpenAISheet,
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    Icons.Rounded.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MomoBlue
                )
            }

            // ── Accueil ──────────────────────────────────────────────────────
            IconButton(
                onClick = onHome,
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    Icons.Rounded.Home,
                    "Accueil",
                    Modifier.size(20.dp),
                    tint = MomoMuted
                )
            }

            // ── Onglets ──────────────────────────────────────────────────────
            IconButton(
                onClick  = onOpenTabs,
                modifier = Modifier.size(36.dp)
            ) {
                // The outer Box centres the tinted 22dp badge within the 36dp touch target.
                Box(contentAlignment = Alignment.Center) {
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .size(22.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(MomoBlue.copy(alpha = 0.12f))
                    ) {
                        // The count is drawn at 11sp inside a fixed 22dp square, so counts with
                        // several digits have to fit in that same square.
                        Text(
                            text       = "$tabCount",
                            color      = MomoBlue,
                            fontSize   = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // ── Menu ─────────────────────────────────────────────────────────
            IconButton(
                onClick  = onOpenMenu,
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    Icons.Rounded.MoreVert,
                    null,
                    Modifier.size(20.dp),
                    tint = MomoInk
                )
            }
        }

        // ── Barre de progression de chargement ────────────────────────────────
        AnimatedVisibility(
            visible = isLoading,
            enter = fadeIn(),
            exit  = fadeOut()
        ) {
            // Clamping keeps the fraction in 0..1: progress 150 becomes 1.0 and -5 becomes 0.0.
            // This also applies while the strip is fading out, since it is only recomputed from
            // the current progress.
            val progressFraction = (progress.coerceIn(0, 100) / 100f)
            // A 3dp transparent track spans the full width, and the filled part is drawn from its
            // start edge.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(Color.Transparent)
            ) {
                // Any fraction at or below 0.05 is drawn at 10% width so the strip is visible
                // right after a load starts. For example, progress 3 or 5 gives 10% width, while
                // progress 6 gives 6%. The blue-to-green gradient stretches across the filled
                // width only.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(if (progressFraction > 0.05f) progressFraction else 0.1f)
                        .fillMaxHeight()
                        .background(
                            Brush.horizontalGradient(
                                listOf(MomoBlue, MomoGreen)
                            )
                        )
                )
            }
        }
    }
}
