/*
 * Draws the ad-blocking card: a global switch with a status line, plus a per-site switch for the
 * current host. The caller owns every state holder, and the switches only write back values that
 * AdBlockManager returns. The per-site row appears only while blocking is on and the host is not
 * blank.
 */
package com.velrirex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrirex.features.adblock.AdBlockManager
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoGreen
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoLine
import com.velrirex.ui.theme.MomoMuted
import com.velrirex.ui.theme.MomoNavy

// Content of the ad-blocking card in the privacy protection sheet.
@Composable
internal fun ColumnScope.AdBlockSection(
    currentHost: String,
    adBlockManager: AdBlockManager,
    adBlockEnabled: MutableState<Boolean>,
    blockedCount: MutableIntState,
    isSiteEnabled: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(16.dp)) {

        // ── Bloqueur de publicités ────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Bloqueur de publicités", color = MomoNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // While blocking is on, the line shows the stored count, for example 3 gives "3
                // requête(s) bloquée(s)"; otherwise it shows "Désactivé" in the muted color.
                Text(
                    if (adBlockEnabled.value) "${blockedCount.intValue} requête(s) bloquée(s)" else "Désactivé",
                    color = if (adBlockEnabled.value) MomoGreen else MomoMuted,
                    fontSize = 12.sp,
                )
            }

            // The lambda is rebuilt only when the manager instance changes.
            val onToggle = remember(adBlockManager) {
                { newState: Boolean ->
                    adBlockEnabled.value = adBlockManager.toggleAdBlock(newState)
                    // The count is read again right after toggling, so the status line matches the
                    // manager's count after the change.
                    blockedCount.intValue = adBlockManager.getBlockedCount()
                }
            }


            // The switch keeps no state of its own: it redraws from adBlockEnabled once onToggle
            // writes to it.
            Switch(
                checked = adBlockEnabled.value,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = MomoBlue,
                ),
            )
        }

        // ── Toggle par site ───────────────────────────────────────────
        if (adBlockEnabled.value && currentHost.isNotBlank()) {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = MomoLine,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Activer sur ce site", color = MomoInk, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // Long hosts are cut to one line with an ellipsis, so the switch stays in
                    // view.
                    Text(currentHost, color = MomoMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }

                // Keying on currentHost gives a fresh lambda for each host. Without it, an old
                // lambda would keep toggling the previous host.
                val onSiteToggle = remember(isSiteEnabled, adBlockManager, currentHost) {
                    { _: Boolean ->
                        isSiteEnabled.value = adBlockManager.toggleSite(currentHost)
                    }
                }

                // The first checked value comes from the caller's isSiteEnabled. After that, only
                // onSiteToggle changes it in this code.
                Switch(
                    checked = isSiteEnabled.value,
                    onCheckedChange = onSiteToggle,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = MomoGreen,
                    ),
                )
            }
        }
    }
}
