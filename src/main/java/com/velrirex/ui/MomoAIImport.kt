package com.velrirex.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.velrirex.features.ai.AIModelState
import com.velrirex.features.ai.MomoAIManager
import com.velrirex.features.ai.MomoAIModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports the picked model file into the app's storage, updating the
 * status message and the model state with the result.
 */
internal suspend fun importMomoAIModel(
    aiManager: MomoAIManager,
    importStatusMessage: MutableState<String?>,
    context: Context,
    uri: Uri,
    selectedModel: MutableState<MomoAIModel>,
    modelState: MutableState<AIModelState>,
) {
    // Set before switching dispatchers, so the message shows for the whole import.
    importStatusMessage.value = "Importation en cours dans le stockage de l'application…"

    // The import runs on the IO dispatcher
    val success = withContext(Dispatchers.IO) {
        aiManager.importModelFromUri(context, uri, selectedModel.value)
    }

    if (success) {
        // Installed state is refreshed before state is copied, so the UI sees the verified model.
        aiManager.checkInstalledState()
        modelState.value = aiManager.state
        importStatusMessage.value = "Modèle vérifié et prêt à l'emploi !"
    } else {
        // Failure still copies the manager's state, replacing any stale value.
        modelState.value = aiManager.state
        importStatusMessage.value = "Erreur lors de l'importation. Vérifiez le format GGUF et l'espace disque."
    }
}
