/*
 * Draws a VPN card inside a parent column, with a header holding a status badge and an on/off
 * switch, a row of region tiles, and an info panel. The caller owns the two MutableState values,
 * and this code only reads and writes them. The switch and the tiles both update that state and
 * also call the manager, so the screen and the manager stay in step. Connect and disconnect report
 * their outcome through callbacks that write the new VpnState back, which recomposes the badge,
 * subtitle and info text. The switch is enabled only while manager.isInfrastructureProvisioned()
 * returns true.
 */
package com.velrirex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.features.vpn.MomoVpnManager
import com.velrirex.features.vpn.VpnRegion
import com.velrirex.features.vpn.VpnState
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoChrome
import com.velrirex.ui.theme.MomoGreen
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoLine
import com.velrirex.ui.theme.MomoMuted
import com.velrirex.ui.theme.MomoNavy

/**
 * Both state holders outlive this composable because the caller passes them in, so the chosen
 * region and connection status survive recomposition here.
 */
@Composable
internal fun ColumnScope.VpnSection(
    manager: MomoVpnManager,
    vpnState: MutableState<VpnState>,
    selectedRegion: MutableState<VpnRegion>
) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the title and subtitle all the width the switch does not use,
                // which keeps the switch at its natural size on the right.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("MOMO VPN", color = MomoNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.width(8.dp))
                        // The when is an expression with no else branch, so it must list every
                        // VpnState, and a new state will not compile until it gets a badge here.
                        // Each branch gives a label, a badge background and a text colour; for
                        // example, CONNECTING gives blue text on blue at 15% alpha.
                        val (label, bg, textC) = when (vpnState.value) {
                            VpnState.CONNECTED -> Triple("Connecté", MomoGreen.copy(alpha = 0.15f), Color(0xFF1E824C))
                            VpnState.CONNECTING -> Triple("Connexion…", MomoBlue.copy(alpha = 0.15f), MomoBlue)
                            VpnState.ERROR -> Triple("VPN indisponible", Color(0xFFFFEBEE), Color(0xFFD32F2F))
                            VpnState.DISCONNECTED -> Triple("Déconnecté", MomoChrome, MomoMuted)
                            VpnState.UNCONFIGURED -> Triple("Service non configuré", Color(0xFFFFF3E0), Color(0xFFE65100))
                        }
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(bg)
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(label, color = textC, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // Only UNCONFIGURED changes the subtitle, and every other state, ERROR
                    // included, shows the encrypted-proxy text.
                    Text(
                        text = if (vpnState.value == VpnState.UNCONFIGURED) "En attente du déploiement d'une infrastructure proxy sécurisée." else "Navigation privée chiffrée (Proxy TLS sécurisé)",
                        color = MomoMuted, 
                        fontSize = 12.sp
                    )
                }
                
                // Bouton Switch ON/OFF
                Switch(
                    checked = vpnState.value == VpnState.CONNECTED,
                    onCheckedChange = { checked ->
                        if (checked) {
                            // The region passed is whatever is selected at the moment of the
                            // toggle. The switch is checked only for CONNECTED, so it stays off
                            // through CONNECTING until the callback writes CONNECTED. The
                            // callback's second argument is ignored, and only the state is written
                            // back.
                            manager.connect(selectedRegion.value) { state, _ -> vpnState.value = state }
                        } else {
                            // Turning the switch off hands the reported state to vpnState in the
                            // same way, so the badge follows whatever disconnect reports.
                            manager.disconnect { state, _ -> vpnState.value = state }
                        }
                    },
                    enabled = manager.isInfrastructureProvisioned(),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = MomoBlue
                    )
                )
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = MomoLine)

            // Séléction de la région géographique
            Text("Région de connexion", color = MomoInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp))
            // Tiles sit in one row with 8.dp gaps and are top-aligned, so a tile with a taller
            // label does not shift the others vertically.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // There is one tile per VpnRegion entry, and each has weight 1f, so all tiles
                // share the row width equally; with four regions each gets a quarter minus the
                // gaps, and adding an entry narrows them all.
                VpnRegion.entries.forEach { region ->
                    val isSelected = selectedRegion.value == region
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (isSelected) MomoBlue.copy(alpha = 0.12f) else MomoChrome)
                            .border(width = if (isSelected) 1.5.dp else 1.dp, color = if (isSelected) MomoBlue else MomoLine, shape = RoundedCornerShape(10.dp))
                            .clickable {
                                // The local state is written first so the tile highlight
                                // recomposes, and then the manager is told, which keeps both
                                // selections aligned. Neither step changes vpnState, so an active
                                // connection is not restarted from here.
                                selectedRegion.value = region
                                manager.selectRegion(region)
                            }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The flag text comes from the region itself, while the label below is
                            // mapped in this file.
                            Text(text = region.flag, fontSize = 16.sp)
                            // This when over region is also exhaustive, so any new VpnRegion needs
                            // a label here as well as a flag.
                            Text(
                                text = when(region) {
                                    VpnRegion.AUTO -> "Auto"
                                    VpnRegion.EUROPE -> "Europe"
                                    VpnRegion.AMERICAS -> "Amériques"
                                    VpnRegion.ASIA -> "Asie"
                                },
                                color = if (isSelected) MomoBlue else MomoInk,
                                fontSize = 10.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(12.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(MomoChrome)
                    .padding(10.dp)
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    // A null content description marks the icon as decorative, because the text
                    // beside it carries the meaning.
                    Icon(Icons.Rounded.Info, contentDescription = null, modifier = Modifier.size(14.dp), tint = MomoMuted)
                    Spacer(modifier = Modifier.width(6.dp))
                    // The info text follows the same UNCONFIGURED split as the subtitle, and every
                    // other state shows the TLS and no-log notice.
                    Text(
                        text = if (vpnState.value == VpnState.UNCONFIGURED) {
                            "Le service VPN requiert une passerelle de relais chiffrée dédiée. Aucun serveur n'est actif pour le moment afin de garantir qu'aucune fausse promesse de sécurité ne soit faite."
                        } else "Chiffrement TLS navigateur. Zéro journal de navigation conservé (Zero-log). En cas d'indisponibilité du proxy, la navigation directe non protégée est bloquée.",
                        color = MomoMuted, 
                        fontSize = 10.sp,
                        lineHeight = 14.sp
                    )
                }
            }
        }
}
