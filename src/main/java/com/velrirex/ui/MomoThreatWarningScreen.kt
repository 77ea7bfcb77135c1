/*
 * Renders a full-screen warning for a URL that a threat check flagged, and lets the user either
 * leave through onGoHome or continue through onProceedAnyway after a second confirmation. Fields
 * of MomoThreatDecision are turned into display strings, with French fallbacks when the threat
 * type or source is null, and the target URL is shown as given. The only local state is
 * showConfirmDialog: the secondary text button sets it and every dialog action clears it.
 * onProceedAnyway is called only from the dialog's confirm button, so continuing always takes two
 * taps.
 */
package com.velrirex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GppBad
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrirex.features.threats.MomoThreatDecision
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoMuted
import com.velrirex.ui.theme.MomoSurface

import java.util.Locale

/**
 * Navigation is left entirely to the two callbacks, and the caller's modifier is applied only to
 * the outer Box.
 */
@Composable
fun MomoThreatWarningScreen(
    threatDecision: MomoThreatDecision,
    targetUrl: String,
    onGoHome: () -> Unit,
    onProceedAnyway: () -> Unit,
    modifier: Modifier = Modifier
) {
    // remember keeps the flag across recompositions but not across configuration changes, so an
    // open dialog closes when, for example, the activity is recreated.
    var showConfirmDialog by remember { mutableStateOf(false) }

    // Calcul de la latence de scan précis (ex: 12.31 ms)
    val checkDurationMs = remember(threatDecision.checkDurationNs) {
        // Nanoseconds divided by 1_000_000.0 give milliseconds, so 12_310_000 ns becomes "12.31".
        // Locale.US forces a dot as the decimal separator on French devices too, and the remember
        // key recomputes the string only when checkDurationNs changes.
        String.format(Locale.US, "%.2f", threatDecision.checkDurationNs / 1_000_000.0)
    }

    // A null threatType falls back to a generic title, and the description below does the same.
    val threatTypeName = threatDecision.threatType?.label ?: "Site dangereux détecté"
    val threatDescription = threatDecision.threatType?.description ?: "Ce site présente des risques avérés pour votre sécurité et vos données personnelles."

    // Couleurs d'alerte
    val dangerColor = Color(0xFFD32F2F)
    // This pale red fills the rounded square behind the icon and pairs with dangerColor as the
    // tint.
    val warningBackground = Color(0xFFFFEBEE)

    // Modifier order matters here: background comes before padding, so the surface color also
    // covers the 24 dp inset and the padding only pushes the content inward.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MomoSurface)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // The scroll lets a long URL or description stay reachable on small screens. When the
        // content fits, the parent Box centers the whole column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Bouclier de protection géant rouge
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .background(warningBackground, RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The contentDescription gives screen readers a label for the shield icon.
                Icon(
                    imageVector = Icons.Rounded.GppBad,
                    contentDescription = "Alerte sécurité",
                    modifier = Modifier.size(52.dp),
                    tint = dangerColor
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Titre d'alerte
            Text(
                text = threatTypeName,
                color = dangerColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Boîte contenant l'URL bloquée
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFFF1F5F9)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(
                        text = "Adresse bloquée :",
                        color = MomoMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // maxLines = 3 cuts off very long URLs without an ellipsis, because no
                    // overflow mode is set.
                    Text(
                        text = targetUrl,
                        color = MomoInk,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 3
                    )
                    
                    // The indicator line appears only when the decision carries a matched value.
                    if (threatDecision.matchedIndicator != null) {
                        Spacer(modifier = Modifier.height(6.dp))
                        // isDomainIndicator chooses the label, so true gives "Domaine malveillant"
                        // and false gives "URL exacte répertoriée".
                        val matchMode = if (threatDecision.isDomainIndicator) "Domaine malveillant" else "URL exacte répertoriée"
                        Text(
                            text = "Indicateur : ${threatDecision.matchedIndicator} ($matchMode)",
                            color = dangerColor,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Description détaillée de la menace
            Text(
                text = threatDescription,
                color = MomoInk,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Surtitre rassurant local + latence
            val sourceName = threatDecision.source ?: "Base locale MOMO"
            // A null source falls back to "Base locale MOMO". With 12_310_000 ns the first line
            // reads "Vérifié localement en 12.31 ms via …", and "\n" puts the privacy sentence on
            // a second line.
            Text(
                text = "Vérifié localement en $checkDurationMs ms via $sourceName.\nAucune URL visitée n'a été transmise à un serveur externe.",
                color = MomoMuted,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp
            )

            Spacer(modifier = Modifier.height(28.dp))

            // Bouton Primaire: Retour au sécurisé
            Button(
                onClick = onGoHome,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MomoBlue)
            ) {
                // The primary button calls onGoHome directly, with no confirmation step.
                Text(text = "Quitter et aller à l'accueil", fontWeight = FontWeight.Bold)
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Bouton Secondaire: Ignorer à vos risques
            TextButton(
                onClick = { showConfirmDialog = true }
            ) {
                // This button only raises the confirmation dialog and never calls onProceedAnyway
                // itself.
                Text(
                    text = "Ignorer l'avertissement et poursuivre (Déconseillé)",
                    color = Color.Gray,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }

    // Boîte de dialogue (Confirmation destructive/risquée)
    if (showConfirmDialog) {
        // The dialog is drawn outside the scrolling layout and only while the flag is true. A back
        // press or a tap outside clears the flag and calls neither callback.
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            icon = {
                Icon(
                    imageVector = Icons.Rounded.Warning,
                    contentDescription = null,
                    tint = dangerColor
                )
            },
            title = {
                Text(text = "Attention : Site malveillant", fontWeight = FontWeight.Bold)
            },
            text = {
                Text(
                    text = "Vous allez ouvrir une adresse signalée par des flux de sécurité communautaires ou gouvernementaux internationaux. Cela peut compromettre votre machine en cours de téléchargement ou voler vos informations de session.\n\nSouhaitez-vous réellement ignorer cet avertissement ?"
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirmDialog = false
                        onProceedAnyway()
                    }
                ) {
                    // The confirm handler hides the dialog before calling onProceedAnyway, so the
                    // flag is already false if this screen is still shown afterwards.
                    Text(text = "Oui, ouvrir le risque", color = dangerColor, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                Button(
                    onClick = { showConfirmDialog = false },
                    colors = ButtonDefaults.buttonColors(containerColor = MomoBlue)
                ) {
                    // Declining only hides the dialog and leaves the user on the warning screen.
                    Text(text = "Non, retour en sécurité")
                }
            }
        )
    }
}
