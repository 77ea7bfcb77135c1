package com.velrirex.features.ai

// États de la reconnaissance vocale utilisateur (micro de l'IA).
enum class SpeechRecognitionState {
    IDLE,        // Prêt, aucune écoute
    LISTENING,   // Écoute en cours
    PROCESSING,  // Transcription en cours de traitement
    ERROR        // Erreur
}
