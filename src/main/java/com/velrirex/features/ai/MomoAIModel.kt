package com.velrirex.features.ai

/**
 * Data class représentant les métadonnées d'un modèle d'intelligence artificielle
 * utilisable dans MOMO Browser.
 */
data class MomoAIModel(
    val id: String,
    val name: String,
    val provider: String,
    val license: String,
    val sizeBytes: Long,
    val sizeFormatted: String,
    val recommendedRamMb: Int,
    val description: String,
    val isDefault: Boolean = false,
    val fileName: String = "$id.gguf",
    val expectedSha256: String? = null,
    val sourceUrl: String? = null,
    val minRamMb: Int = 0,
    val npuFile: String? = null
)
