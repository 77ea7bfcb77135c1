package com.velrirex.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velrirex.features.ai.GenerationResult
import com.velrirex.features.ai.MomoAIManager
import com.velrirex.features.ai.MomoAIMode
import com.velrirex.features.ai.MomoAIPromptBuilder
import com.velrirex.features.ai.MomoSpeechManager
import com.velrirex.features.ai.MomoTimeEngine
import com.velrirex.features.ai.MomoTtsManager
import com.velrirex.features.ai.MomoWebSearchEngine
import com.velrirex.features.ai.WebCitation
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Sends a user question to the assistant, runs the local model with optional web context,
// and writes the reply into the chat history.
private fun executeQuery(
    speechManager: MomoSpeechManager,
    ttsManager: MomoTtsManager,
    coroutineScope: CoroutineScope,
    isGenerating: MutableState<Boolean>,
    chatHistory: MutableState<List<AIChatMessage>>,
    context: Context,
    currentMode: MutableState<MomoAIMode>,
    aiManager: MomoAIManager,
    label: String,
    customPrompt: String? = null,
    rawQuestion: String? = null
) {
    // Only one generation at a time. A second call while one runs is dropped silently, with no
    // message added.
    if (isGenerating.getCurrentGenerating()) return
    speechManager.stopListening()
    ttsManager.stop()

    val queryToAnalyze = rawQuestion ?: label
    // Calendar questions are answered directly. They never set isGenerating, never launch the
    // coroutine and never reach the model or the web.
    val deterministicResponse = MomoTimeEngine.resolveCalendarQuestion(queryToAnalyze)
    if (deterministicResponse != null) {
        chatHistory.value = chatHistory.getCurrentHistory() + AIChatMessage(role = "user", text = label)
        chatHistory.value = chatHistory.getCurrentHistory() + AIChatMessage(role = "assistant", text = deterministicResponse)
        return
    }

    isGenerating.setIsGenerating(true)
    chatHistory.value = chatHistory.getCurrentHistory() + AIChatMessage(role = "user", text = label)
    // Taken after the user message is added, this is the index the assistant placeholder gets
    // next. With 4 earlier messages, the user message sits at 4, size is 5, and the placeholder
    // lands at index 5.
    val msgIdx = chatHistory.getCurrentHistory().size
    // Identifiant unique du message de l'assistant
    val assistantMsgId = UUID.randomUUID().toString()
    chatHistory.value = chatHistory.getCurrentHistory() + AIChatMessage(id = assistantMsgId, role = "assistant", text = "Réflexion en cours…")

    coroutineScope.launch {
        var activeResponsePrompt = customPrompt
        var webCitations: List<WebCitation> = emptyList()
        var offlineNotification: String? = null

        // Historique conversationnel, sans le message de l'assistant en attente
        val currentHistoryList = chatHistory.getCurrentHistory().dropLast(1).map { it.role to it.text }

        // --- PHASE ORCHESTRÉE D'INTERNET ---
        var shouldSearch = false
        when (currentMode.getCurrentMode()) {
            MomoAIMode.LOCAL -> shouldSearch = false
            MomoAIMode.INTERNET -> shouldSearch = true
            MomoAIMode.AUTOMATIQUE -> {
                shouldSearch = MomoWebSearchEngine.requiresInternetSearch(queryToAnalyze)
            }
        }

        // A caller-supplied customPrompt takes priority, and web search is skipped entirely when
        // one is given.
        if (shouldSearch && activeResponsePrompt == null) {
            // Mise à jour de l'UI avant l'accès réseau
            val currentList = chatHistory.getCurrentHistory().toMutableList()
            // Every rewrite of the placeholder checks the index first, because the history may
            // have been shortened while the coroutine was running.
            if (msgIdx < currentList.size) {
                currentList[msgIdx] = currentList[msgIdx].copy(text = "Recherche web d'informations en cours…")
            }
            chatHistory.value = currentList

            val searchResult = MomoWebSearchEngine.searchOrFetchContext(context, queryToAnalyze, currentMode.getCurrentMode())
            // If search is offline or returns no citations, activeResponsePrompt stays null, so
            // the plain chat prompt is used below.
            if (searchResult.isOffline) {
                // Repli sur le modèle local
                offlineNotification = "ℹ️ Mode hors-ligne : recherche Internet impossible. Réponse basée sur le modèle local Qwen.\n\n"
            } else if (searchResult.citations.isNotEmpty()) {
                webCitations = searchResult.citations
                activeResponsePrompt = MomoAIPromptBuilder.buildWebAugmentedPrompt(
                    currentHistoryList,
                    queryToAnalyze,
                    searchResult.extractedContext
                )
            }
        }

        // Si aucun prompt web n'est actif, on construit le prompt de chat à partir du dialogue passé
        val finalizedPrompt = activeResponsePrompt ?: MomoAIPromptBuilder.buildChatPrompt(currentHistoryList, queryToAnalyze)
        val streamedTextBuilder = StringBuilder()
        // The offline notice goes in before any token, so the streamed text shows it from the
        // first update.
        if (offlineNotification != null) {
            streamedTextBuilder.append(offlineNotification)
        }

        // Affiche le statut visuel de génération du modèle
        val postWebUiList = chatHistory.getCurrentHistory().toMutableList()
        if (msgIdx < postWebUiList.size) {
            postWebUiList[msgIdx] = postWebUiList[msgIdx].copy(
                text = "Génération locale en cours…",
                citations = webCitations
            )
        }
        chatHistory.value = postWebUiList

        // Tokens arrive on the IO dispatcher, and each one rebuilds and publishes the whole list
        // from that thread.
        val result = withContext(Dispatchers.IO) {
            // Génération locale, le texte reçu est affiché au fur et à mesure
            aiManager.generate(finalizedPrompt) { token ->
                streamedTextBuilder.append(token)
                val streamingList = chatHistory.getCurrentHistory().toMutableList()
                if (msgIdx < streamingList.size) {
                    streamingList[msgIdx] = streamingList[msgIdx].copy(
                        text = streamedTextBuilder.toString(),
                        citations = webCitations
                    )
                }
                chatHistory.value = streamingList
            }
        }

        val finalReply = when (result) {
            is GenerationResult.Success -> {
                // Stats appear only when the rate is positive. For example, 120 tokens over 2500
                // ms shows as "2.50s".
                val stats = if (result.tokensPerSecond > 0) {
                    "\n\n⚡ ${result.tokensGenerated} tokens en ${String.format("%.2f", result.durationMs / 1000.0)}s (${String.format("%.1f", result.tokensPerSecond)} t/s)"
                } else ""
                val citationsText = if (webCitations.isNotEmpty()) {
                    "\n\n📚 Sources consultées :\n" + webCitations.joinToString("\n") { cit ->
                        "• ${cit.title} (${cit.sourceName}) :\n  ${cit.url}"
                    }
                } else ""
                // The final text replaces the streamed text completely, so the offline notice has
                // to be prefixed again here.
                val notifPrefix = offlineNotification ?: ""
                notifPrefix + result.text + citationsText + stats
            }
            is GenerationResult.Cancelled -> {
                // A cancelled reply keeps the partial text without the offline notice. The
                // citations field is still kept on the message.
                result.partialText + "\n\n[Génération interrompue par l'utilisateur]"
            }
            is GenerationResult.ModelNotInstalled -> {
                "[Modèle non installé] Le modèle ${result.modelName} (${result.sizeFormatted}) n'est pas encore présent. Importez votre fichier GGUF ci-dessus."
            }
            is GenerationResult.LowMemoryError -> {
                "[Mémoire insuffisante] ${result.availableMb} Mo disponibles sur ${result.requiredMb} Mo requis. Fermez d'autres applications ou réduisez la taille du modèle."
            }
            is GenerationResult.PromptTooLong -> {
                "[Passage trop long — Troncature refusée]\nLe prompt complet représente ${result.promptTokens} tokens, ce qui dépasse la limite autorisée de ${result.maxAllowedTokens} tokens pour un contexte de ${result.contextSize} tokens."
            }
            is GenerationResult.Error -> {
                "[Erreur] ${result.message}"
            }
        }

        val saveList = chatHistory.getCurrentHistory().toMutableList()
        if (msgIdx < saveList.size) {
            saveList[msgIdx] = saveList[msgIdx].copy(
                text = finalReply,
                citations = webCitations
            )
        }
        chatHistory.value = saveList
        // The flag is cleared only after the final reply has been written, so new queries stay
        // blocked until this point.
        isGenerating.setIsGenerating(false)
    }
}

// --- FONCTIONS UTILITAIRES D'ACCÈS À L'ÉTAT ---

private fun MutableState<List<AIChatMessage>>.getCurrentHistory(): List<AIChatMessage> {
    return this.value
}

private fun MutableState<Boolean>.getCurrentGenerating(): Boolean {
    return this.value
}

private fun MutableState<Boolean>.setIsGenerating(v: Boolean) {
    this.value = v
}

private fun MutableState<MomoAIMode>.getCurrentMode(): MomoAIMode {
    return this.value
}
