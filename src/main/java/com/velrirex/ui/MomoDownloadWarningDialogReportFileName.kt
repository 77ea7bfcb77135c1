/*
 * Shows a download safety report's cleanFileName as one monospaced line of text, colored MomoInk
 * and padded 10dp.
 */
package com.velrirex.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrirex.features.threats.MomoDownloadSafetyGuard
import com.velrirex.ui.theme.MomoInk

@Composable
internal fun MomoDownloadWarningDialogReportFileName(
    report: MomoDownloadSafetyGuard.DownloadSafetyReport,
) {
    // Only cleanFileName is read from the report. The monospace font gives every character the
    // same width.
    Text(
        text = report.cleanFileName,
        color = MomoInk,
        fontSize = 13.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(10.dp),
    )
}
