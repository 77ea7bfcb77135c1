/*
 * Streams the manager's reply to finalPrompt into accumulatedText, and after each token rewrites
 * the assistant message at assistantIndex with the whole text so far and the current citations.
 */
package com.velrirex.ui

import androidx.compose.runtime.MutableState
import com.velrirex.features.ai.GenerationResult
import com.velrirex.features.ai.MomoAIManager
import com.velrirex.features.ai.WebCitation
import kotlin.jvm.internal.Ref

/**
 * Queries the AI manager with finalPrompt, streaming tokens into the
 * assistant chat message at assistantIndex. Returns the GenerationResult.
 */
internal suspend fun runMomoAIQuery(
    manager: MomoAIManager,
    finalPrompt: Ref.ObjectRef<String>,
    accumulatedText: StringBuilder,
    chatHistory: MutableState<List<AIChatMessage>>,
    assistantIndex: Int,
    webCitations: Ref.ObjectRef<List<WebCitation>>,
): GenerationResult {
    return manager.query(finalPrompt.element) { token ->
        accumulatedText.append(token)
        // Copying gives the state a new list object on each token instead of changing the old one
        // in place.
        val updated = chatHistory.value.toMutableList()
        // If the history is shorter than assistantIndex, the token is kept only in
        // accumulatedText.
        if (assistantIndex < updated.size) {
            updated[assistantIndex] = updated[assistantIndex].copy(
                text = accumulatedText.toString(),
                citations = webCitations.element
            )
        }
        chatHistory.value = updated
    }
}
