package com.velrirex.features.ai

// Infos moteur reconnaissance vocale pour l'UI.
data class SpeechEngineInfo(
    val isAvailable: Boolean,
    val hasOnDeviceRecognition: Boolean,
    val requiresOnlineNotice: Boolean,
    val description: String
)
