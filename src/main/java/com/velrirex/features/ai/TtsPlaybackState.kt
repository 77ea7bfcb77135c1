package com.velrirex.features.ai

// États de la synthèse vocale (TTS).
enum class TtsPlaybackState {
    IDLE,
    /**
     * Set only from construction until the engine's onInit answers.
     */
    INITIALIZING,
    PLAYING,
    PAUSED,
    ERROR
}
