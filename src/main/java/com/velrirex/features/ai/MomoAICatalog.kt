/*
 * Holds a fixed, in-memory list of local models and answers lookups against it. The list is built
 * once, when the object is first accessed, and never changes. getDefaultModel picks the first
 * entry flagged isDefault. getById matches an exact id string and falls back to that default when
 * nothing matches, so an unknown or stale id never yields null. If no entry had isDefault set,
 * both lookups would throw from `first`.
 */
package com.velrirex.features.ai

/**
 * Catalogue statique des modèles IA locaux supportés par Momo Browser.
 */
object MomoAICatalog {

    /**
     * The entries run from smallest to largest file, and only the first sets isDefault, so it is
     * what getDefaultModel and every unmatched getById return. The id strings do not follow one
     * pattern (the second is written with an extra hyphen), so callers must pass them exactly as
     * listed here. sizeFormatted is a separate hand-written label, not derived from sizeBytes, so
     * the two must be edited together: 514_845_952 / 1_048_576 gives about 491, and 2_684_354_560
     * / 1_073_741_824 gives exactly 2.5. Only the first entry supplies expectedSha256, and the
     * last two also have no sourceUrl. The first entry leaves minRamMb and npuFile unset, so it
     * takes whatever defaults MomoAIModel declares. recommendedRamMb and minRamMb are independent
     * values: for the last entry they are 10240 and 3072.
     */
    val models: List<MomoAIModel> = listOf(
        // ─────────────────────────────────────────────────────────────────────
        // QWEN 2.5 0.5B — MODÈLE PAR DÉFAUT (OFFICIEL)
        // URL : https://huggingface.co/Qwen/Qwen2.5-0.5B-Instruct-GGUF
        // ─────────────────────────────────────────────────────────────────────
        MomoAIModel(
            id = "qwen2.5-0.5b",
            name = "Qwen 2.5 0.5B Instruct (Q4_K_M)",
            provider = "Qwen Team (Alibaba Cloud)",
            license = "Apache 2.0",
            sizeBytes = 514_845_952L, // 491 MiB
            sizeFormatted = "491 Mo",
            recommendedRamMb = 1536,
            description = "Modèle officiel ultra-léger de test et calibration. Source Hugging Face Qwen.",
            isDefault = true,
            fileName = "qwen2.5-0.5b-instruct-q4_k_m.gguf",
            expectedSha256 = "74a4da8c9fdbcd15bd1f6d01d621410d31c6fc00986f5eb687824e7b93d7a9db",
            sourceUrl = "https://huggingface.co/Qwen/Qwen2.5-0.5B-Instruct-GGUF"
        ),

        // ─────────────────────────────────────────────────────────────────────
        // QWEN 2.5 1.5B — DEUXIÈME ÉTAPE RECOMMANDÉE
        // URL : https://huggingface.co/Qwen/Qwen2.5-1.5B-Instruct-GGUF
        // ─────────────────────────────────────────────────────────────────────
        MomoAIModel(
            id = "qwen-2.5-1.5b",
            name = "Qwen 2.5 1.5B Instruct (Q4_K_M)",
            provider = "Qwen Team (Alibaba Cloud)",
            license = "Apache 2.0",
            sizeBytes = 1_027_604_480L, // 980 MiB
            sizeFormatted = "980 Mo",
            recommendedRamMb = 3072,
            description = "Deuxième étape après validation. Excellent en français et synthèse complète.",
            isDefault = false,
            fileName = "qwen2.5-1.5b-instruct-q4_k_m.gguf",
            expectedSha256 = null,
            sourceUrl = "https://huggingface.co/Qwen/Qwen2.5-1.5B-Instruct-GGUF",
            minRamMb = 1024,
            npuFile = null
        ),

        // ─────────────────────────────────────────────────────────────────────
        // QWEN 3 4B — MODÈLE HAUTE QUALITÉ SUPÉRIEURE
        // ─────────────────────────────────────────────────────────────────────
        MomoAIModel(
            id = "qwen3-4b",
            name = "Qwen 3 4B Instruct (Q4_K_M)",
            provider = "Alibaba (Open-Source)",
            license = "Apache 2.0",
            sizeBytes = 2_684_354_560L, // 2,5 GiB
            sizeFormatted = "2,50 Go",
            recommendedRamMb = 6144,
            description = "Modèle local existant sur votre PC. Nécessite au moins 3,5 Go de RAM libre.",
            isDefault = false,
            fileName = "qwen3-4b-instruct-q4_k_m.gguf",
            expectedSha256 = null,
            sourceUrl = null,
            minRamMb = 3072,
            npuFile = null
        ),

        // ─────────────────────────────────────────────────────────────────────
        // QWEN 3 8B — MODÈLE OPTIONNEL HAUTE PRÉCISION
        // ─────────────────────────────────────────────────────────────────────
        MomoAIModel(
            id = "qwen3-8b",
            name = "Qwen 3 8B Instruct (Q4_K_M)",
            provider = "Alibaba (Open-Source)",
            license = "Apache 2.0",
            sizeBytes = 5_605_056_512L, // 5,22 GiB
            sizeFormatted = "5,22 Go",
            recommendedRamMb = 10240,
            description = "Modèle haute précision. Réservé aux PC ou appareils à 12 Go de RAM.",
            isDefault = false,
            fileName = "qwen3-8b-instruct-q4_k_m.gguf",
            expectedSha256 = null,
            sourceUrl = null,
            minRamMb = 3072,
            npuFile = null
        ),
    )

    /** Renvoie le modèle marqué par défaut. */
    fun getDefaultModel(): MomoAIModel = models.first { it.isDefault }

    /** Recherche un modèle par son identifiant, sinon renvoie le modèle par défaut. */
    fun getById(id: String): MomoAIModel = models.firstOrNull { it.id == id } ?: getDefaultModel()
}
