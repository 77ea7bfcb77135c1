/*
 * Builds the privacy sheet from the current URL and two managers. Each setting is copied once into
 * a Compose state holder. The holders, together with the managers, are handed to AdBlockSection,
 * TrackerProtectionRow and VpnSection, which draw their sections in that order inside one
 * scrolling column.
 */
package com.velrirex.ui

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.features.adblock.AdBlockManager
import com.velrirex.features.vpn.MomoVpnManager
import com.velrirex.features.youtube.YouTubePlaybackManager
import com.velrirex.ui.theme.MomoLine
import com.velrirex.ui.theme.MomoNavy

/**
 * Feuille « Confidentialité & Protection » ouverte par le bouclier de la barre d'adresse :
 * bloqueur de publicités (et son réglage par site), anti-pistage, puis la section VPN.
 * Chaque état part de la valeur actuelle des gestionnaires.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MomoPrivacyProtectionSheet(
    adBlockManager: AdBlockManager,
    vpnManager: MomoVpnManager,
    currentUrl: String,
    @Suppress("UNUSED_PARAMETER") youTubePlaybackManager: YouTubePlaybackManager,
    onDismiss: () -> Unit
) {
    // Only http and https URLs give a host. Any other scheme, or a URL in which Uri.parse finds no
    // host, gives an empty string, and isSiteEnabled is then asked about that empty string.
    val currentHost = remember(currentUrl) {
        if (currentUrl.startsWith("http://") || currentUrl.startsWith("https://")) Uri.parse(currentUrl).host ?: "" else ""
    }
    // This holder and the ones below it have no key, so they read the managers once, when the
    // sheet enters composition. After that they change only through the sections that share them.
    val adBlockEnabled = remember { mutableStateOf(adBlockManager.isEnabled()) }
    val blockedCount = remember { mutableIntStateOf(adBlockManager.getBlockedCount()) }
    // Keyed on the host, so if the host changes while the sheet is shown, the per-site setting is
    // read again and any local value is dropped.
    val isSiteEnabled = remember(currentHost) { mutableStateOf(adBlockManager.isSiteEnabled(currentHost)) }
    val trackerEnabled = remember { mutableStateOf(adBlockManager.isTrackerProtectionEnabled()) }
    val vpnState = remember { mutableStateOf(vpnManager.state) }
    val selectedRegion = remember { mutableStateOf(vpnManager.selectedRegion) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = Color.White
    ) {
        // The whole column scrolls, so the VPN section can still be reached when the content is
        // taller than the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
        ) {
            Text(
                "Confidentialité & Protection",
                color = MomoNavy,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            AdBlockSection(currentHost, adBlockManager, adBlockEnabled, blockedCount, isSiteEnabled)
            HorizontalDivider(color = MomoLine)
            TrackerProtectionRow(adBlockManager, trackerEnabled)
            HorizontalDivider(color = MomoLine)
            VpnSection(vpnManager, vpnState, selectedRegion)
        }
    }
}
