package com.velrirex.features.ai

/**
 * États possibles du modèle IA.
 */
enum class AIModelState {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal and compareTo
     * results.
     */
    NOT_DOWNLOADED,
    DOWNLOADING,
    IMPORTING,
    VERIFYING_HASH,
    READY,
    ERROR
}
