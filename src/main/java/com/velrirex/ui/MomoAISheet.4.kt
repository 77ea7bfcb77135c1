package com.velrirex.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.features.ai.AVAILABLE_MODELS
import com.velrirex.features.ai.ImportResult
import com.velrirex.features.ai.MomoAIManager
import com.velrirex.features.ai.ModelState
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoLine
import com.velrirex.ui.theme.MomoNavy
import com.velrirex.ui.theme.MomoSurface
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handles the result of the model file picker; a null URI means the user cancelled.
private fun importModelFile(
    coroutineScope: CoroutineScope,
    aiManager: MomoAIManager,
    importStatusMessage: MutableState<String?>,
    context: Context,
    uri: Uri?,
    selectedModel: MutableState<String>,
    modelState: MutableState<Any?>
) {
    if (uri != null) {
        coroutineScope.launch {
            // Set before the suspending import so the sheet shows progress. Every result branch
            // below resets it to null.
            importStatusMessage.value = "Importing…"
            when (val result = aiManager.importModelFile(uri, context)) {
                is ImportResult.Success -> {
                    val path = result.filePath
                    importStatusMessage.value = null
                    // Matches the imported file's name against the catalog so a known model keeps
                    // its id; any other file name falls back to the generic "imported-model" id.
                    selectedModel.value = AVAILABLE_MODELS.find { it.fileName == File(path).name }?.id
                        ?: "imported-model"
                    // Installs before setting Ready, so observers never see Ready while the
                    // install call is still pending.
                    aiManager.installModel(path)

                    modelState.value = ModelState.Ready

                    Toast.makeText(
                        context,
                        "Model imported! (Transfer complete)",
                        Toast.LENGTH_LONG
                    ).show()
                }
                is ImportResult.NeedsManualImport -> {
                    // Manual import is not a failure; the instructions need the long toast
                    // duration to be readable.
                    importStatusMessage.value = null
                    Toast.makeText(context, result.instructions, Toast.LENGTH_LONG).show()
                }
                is ImportResult.Error -> {
                    importStatusMessage.value = null
                    Toast.makeText(context, "Import failed: ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

@Composable
private fun ActionChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Surface(
        onClick = onClick,
        shape = shape,
        color = MomoSurface,
        border = BorderStroke(1.dp, MomoLine),
        modifier = Modifier
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            // No content description because the label text beside the icon already names the
            // action.
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = MomoBlue)
            Spacer(modifier = Modifier.width(4.dp))
            Text(label, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = MomoNavy)
        }
    }
}
