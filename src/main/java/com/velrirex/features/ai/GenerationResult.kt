/*
 * Models each outcome of a generation request as its own subtype of a sealed class, so a `when`
 * over a result must cover success, error, cancellation, low memory, a missing model and an
 * oversized prompt.
 */
package com.velrirex.features.ai

/**
 * Résultat d'une génération IA.
 */
sealed class GenerationResult {
    data class Success(
        val text: String,
        val tokensGenerated: Int,
        val durationMs: Long,
        val tokensPerSecond: Double = 0.0,
        val memoryUsedMb: Long = 0L
    ) : GenerationResult()

    data class Error(val message: String) : GenerationResult()

    data class Cancelled(
        val partialText: String,
        val tokensGenerated: Int
    ) : GenerationResult()

    data class LowMemoryError(val availableMb: Long, val requiredMb: Long) : GenerationResult()

    data class ModelNotInstalled(
        val modelName: String,
        val sizeFormatted: String
    ) : GenerationResult()

    /**
     * Carries the prompt's token count alongside maxAllowedTokens, contextSize and
     * generationReserve, so a caller can show how far the prompt exceeds its allowance.
     */
    data class PromptTooLong(
        val promptTokens: Int,
        val maxAllowedTokens: Int,
        val contextSize: Int,
        val generationReserve: Int
    ) : GenerationResult()
}
