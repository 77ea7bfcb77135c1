package com.velrirex.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.velrirex.features.ai.AIModelState
import com.velrirex.features.ai.MomoAIMode
import com.velrirex.features.ai.MomoAIModel
import com.velrirex.features.ai.MomoSpeechManager
import com.velrirex.features.ai.MomoTtsManager
import com.velrirex.features.ai.SpeechEngineInfo
import com.velrirex.features.ai.SpeechRecognitionState
import com.velrirex.features.ai.TtsPlaybackState

/**
 * These accessors only read or write the state's value; reads made during composition still
 * subscribe the caller to recomposition.
 */
internal fun getUserQuestion(userQuestion: MutableState<String>): String = userQuestion.value

internal fun setUserQuestion(userQuestion: MutableState<String>, value: String) {
    userQuestion.value = value
}

internal fun getChatHistory(chatHistory: MutableState<List<AIChatMessage>>): List<AIChatMessage> = chatHistory.value

internal fun setChatHistory(chatHistory: MutableState<List<AIChatMessage>>, value: List<AIChatMessage>) {
    chatHistory.value = value
}

internal fun getSelectedModel(selectedModel: MutableState<MomoAIModel>): MomoAIModel = selectedModel.value

private fun setSelectedModel(selectedModel: MutableState<MomoAIModel>, value: MomoAIModel) {
    selectedModel.value = value
}

internal fun getModelState(modelState: MutableState<AIModelState>): AIModelState = modelState.value

internal fun setModelState(modelState: MutableState<AIModelState>, value: AIModelState) {
    modelState.value = value
}

internal fun getIsGenerating(isGenerating: MutableState<Boolean>): Boolean = isGenerating.value

private fun setIsGenerating(isGenerating: MutableState<Boolean>, value: Boolean) {
    isGenerating.value = value
}

internal fun getImportStatusMessage(importStatusMessage: MutableState<String?>): String? = importStatusMessage.value

internal fun setImportStatusMessage(importStatusMessage: MutableState<String?>, value: String?) {
    importStatusMessage.value = value
}

private fun getCurrentMode(currentMode: MutableState<MomoAIMode>): MomoAIMode = currentMode.value

private fun setCurrentMode(currentMode: MutableState<MomoAIMode>, value: MomoAIMode) {
    currentMode.value = value
}

internal fun getSpeechState(speechState: MutableState<SpeechRecognitionState>): SpeechRecognitionState = speechState.value

private fun setSpeechState(speechState: MutableState<SpeechRecognitionState>, value: SpeechRecognitionState) {
    speechState.value = value
}

private fun getSpeechRms(speechRms: MutableFloatState): Float = speechRms.floatValue

private fun setSpeechRms(speechRms: MutableFloatState, value: Float) {
    speechRms.floatValue = value
}

private fun getVoiceNoticeDialogVisible(voiceNoticeDialogVisible: MutableState<Boolean>): Boolean = voiceNoticeDialogVisible.value

private fun setVoiceNoticeDialogVisible(voiceNoticeDialogVisible: MutableState<Boolean>, value: Boolean) {
    voiceNoticeDialogVisible.value = value
}

private fun getVoiceConsentGranted(voiceConsentGranted: MutableState<Boolean>): Boolean = voiceConsentGranted.value

private fun setVoiceConsentGranted(voiceConsentGranted: MutableState<Boolean>, value: Boolean) {
    voiceConsentGranted.value = value
}

private fun getSpeakingMessageId(speakingMessageId: MutableState<String?>): String? = speakingMessageId.value

private fun setSpeakingMessageId(speakingMessageId: MutableState<String?>, value: String?) {
    speakingMessageId.value = value
}

/**
 * Installs the TTS state callback and returns the dispose result, so it must be called from a
 * DisposableEffect body.
 */
private fun createTtsDisposableEffect(
    ttsManager: MomoTtsManager,
    speakingMessageId: MutableState<String?>,
    speechManager: MomoSpeechManager,
    disposableEffect: DisposableEffectScope,
): DisposableEffectResult {
    // Only PLAYING records the utterance id as the speaking message; every other state clears it,
    // so at most one message shows as speaking.
    ttsManager.onStateChanged = { state, utteranceId ->
        setSpeakingMessageId(speakingMessageId, if (state == TtsPlaybackState.PLAYING) utteranceId else null)
    }
    // Release the speech and TTS engines when the sheet leaves composition
    return disposableEffect.onDispose {
        speechManager.destroy()
        ttsManager.shutdown()
    }
}

private fun onAudioPermissionResult(
    speechEngineInfo: SpeechEngineInfo,
    speechManager: MomoSpeechManager,
    context: Context,
    voiceConsentGranted: MutableState<Boolean>,
    voiceNoticeDialogVisible: MutableState<Boolean>,
    isGranted: Boolean,
) {
    if (isGranted) {
        // Granting the microphone is not enough when the engine needs an online notice: the notice
        // dialog is shown first, and listening waits for consent.
        if (speechEngineInfo.requiresOnlineNotice && !getVoiceConsentGranted(voiceConsentGranted)) {
            setVoiceNoticeDialogVisible(voiceNoticeDialogVisible, true)
        } else {
            speechManager.startListening()
        }
    } else {
        // A denial ends the voice attempt here; nothing retries the request.
        android.widget.Toast.makeText(
            context,
            "Autorisation microphone refusée. La saisie vocale ne peut pas démarrer.",
            android.widget.Toast.LENGTH_LONG,
        ).show()
    }
}

/**
 * Checks permission, then online-notice consent, before starting recognition; it never starts
 * listening without both.
 */
internal fun startVoiceInput(
    context: Context,
    audioPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    speechEngineInfo: SpeechEngineInfo,
    speechManager: MomoSpeechManager,
    voiceConsentGranted: MutableState<Boolean>,
    voiceNoticeDialogVisible: MutableState<Boolean>,
) {
    val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    // Without permission this call only requests it and returns; the permission result decides
    // whether listening starts.
    if (!hasPermission) {
        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }

    // This gate repeats the one in onAudioPermissionResult; keep the two in sync so granting
    // permission mid-flow and having it already behave the same.
    if (speechEngineInfo.requiresOnlineNotice && !getVoiceConsentGranted(voiceConsentGranted)) {
        setVoiceNoticeDialogVisible(voiceNoticeDialogVisible, true)
    } else {
        speechManager.startListening()
    }
}
