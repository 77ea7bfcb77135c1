package com.velrirex.features.threats

/**
 * Résultat d'une décision de menace.
 */
data class MomoThreatDecision(
    val isThreat: Boolean,
    val threatType: MomoThreatType? = null,
    val matchedIndicator: String? = null,
    val isDomainIndicator: Boolean = false,
    val source: String? = null,
    val checkDurationNs: Long = 0L
)
