/*
 * Renders the tracker-protection setting as a full-width row, with a two-line label on the left
 * and a switch on the right. The caller owns the MutableState, and the switch reads its position
 * from it. On a tap, the requested state goes to AdBlockManager.toggleTrackerProtection, and the
 * value that call returns is written back into the same state.
 */
package com.velrirex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.features.adblock.AdBlockManager
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoMuted
import com.velrirex.ui.theme.MomoNavy

/**
 * A single row for Tracker Protection in the privacy protection sheet.
 * Reactive toggle wrapping AdBlockManager.toggleTrackerProtection.
 */
@Composable
internal fun TrackerProtectionRow(
    adBlockManager: AdBlockManager,
    trackerEnabled: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the labels the width left over after the switch, so long text wraps
        // instead of pushing the switch aside.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Anti-pistage & Traqueurs",
                color = MomoNavy,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Bloque les mouchards et balises tierces",
                color = MomoMuted,
                fontSize = 12.sp
            )
        }
        // The change handler is remembered per adBlockManager, so the same lambda is reused across
        // recompositions until a different manager is passed.
        Switch(
            checked = trackerEnabled.value,
            onCheckedChange = remember(adBlockManager) {
                { isChecked: Boolean ->
                    val finalState = adBlockManager.toggleTrackerProtection(isChecked)
                    // Storing the returned value rather than isChecked means that, if the two
                    // differ, the switch shows the manager's result.
                    trackerEnabled.value = finalState
                }
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = MomoBlue
            )
        )
    }
}
