/*
 * Shows an alert dialog for a download safety report and lets the user go on or cancel. Only the
 * report's risk level, risk list and disclaimer text are read directly here. The whole report is
 * handed to MomoDownloadWarningDialogReportFileName for the file box. One check of the risk level
 * drives the accent color, the icon and the title together.
 */
package com.velrirex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GppBad
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.features.threats.MomoDownloadSafetyGuard
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoMuted

/**
 * Warning shown before a suspect download starts: the file name, each detected risk and the
 * SHA-256 note. Dismissing the dialog counts as cancelling.
 */
@Composable
fun MomoDownloadWarningDialog(
    report: MomoDownloadSafetyGuard.DownloadSafetyReport,
    onProceed: () -> Unit,
    onCancel: () -> Unit
) {
    // Only DANGEROUS gives the red variant; every other level gets the amber color, the warning
    // icon and the "suspect" title.
    val isDangerous = report.riskLevel == MomoDownloadSafetyGuard.RiskLevel.DANGEROUS
    val accentColor = if (isDangerous) Color(0xFFD32F2F) else Color(0xFFD97706)

    // The dialog keeps no state of its own. Each choice only calls back, so whether it closes is
    // left to the caller.
    AlertDialog(
        onDismissRequest = onCancel,
        icon = {
            Icon(
                imageVector = if (isDangerous) Icons.Rounded.GppBad else Icons.Rounded.Warning,
                contentDescription = null,
                tint = accentColor
            )
        },
        title = {
            Text(
                text = if (isDangerous) "Téléchargement dangereux" else "Téléchargement suspect",
                color = accentColor,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text("Fichier :", color = MomoMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // The file area is a full-width grey rounded box, set apart from the risk lines
                // below it.
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = Color(0xFFF1F5F9)) {
                    MomoDownloadWarningDialogReportFileName(report)
                }
                Spacer(modifier = Modifier.height(10.dp))
                // Each risk gets one bullet line followed by a 4dp gap. An empty list shows
                // nothing between the file box and the disclaimer.
                report.detectedRisks.forEach { risk ->
                    Text("• $risk", color = MomoInk, fontSize = 13.sp)
                    Spacer(modifier = Modifier.height(4.dp))
                }
                Spacer(modifier = Modifier.height(6.dp))
                // The disclaimer is always shown, in the smallest and most muted text of the
                // dialog.
                Text(report.sha256Disclaimer, color = MomoMuted, fontSize = 11.sp)
            }
        },
        confirmButton = {
            TextButton(onClick = onProceed) {
                // Going ahead is the plain text button in the accent color, while cancelling is
                // the filled blue button, so cancel is the more prominent choice.
                Text("Télécharger quand même", color = accentColor, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            Button(onClick = onCancel, colors = ButtonDefaults.buttonColors(containerColor = MomoBlue)) {
                Text("Annuler")
            }
        }
    )
}
