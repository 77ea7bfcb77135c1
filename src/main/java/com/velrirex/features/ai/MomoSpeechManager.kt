package com.velrirex.features.ai

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import java.util.Locale

/**
 * Gestionnaire central de la reconnaissance vocale en français
 * pour l'assistant "Momo Browser".
 *
 * Essaie plusieurs services de reconnaissance, privilégie le traitement local lorsqu'il est connu
 * comme disponible, et gère les états d'écoute, de traitement et les transcriptions partielles ou finales.
 */
class MomoSpeechManager(private val context: Context) {

    companion object {
        private const val TAG = "MomoSpeechManager"

        // Codes d'erreur RecognitionListener absents des anciennes API
        private const val ERROR_LANGUAGE_NOT_SUPPORTED_COMPAT = 12
        private const val ERROR_LANGUAGE_UNAVAILABLE_COMPAT = 13
        private const val ERROR_SERVER_DISCONNECTED_COMPAT = 11

        /**
         * Shared by every instance and written from listener callbacks, so it is volatile. In this
         * class it is only ever set to false, by the offline fallback in onError; its starting
         * value is false, and callers can set it because it is public.
         */
        @Volatile
        var knownOfflineFrenchAvailable: Boolean = false

        /**
         * Décrit le moteur de reconnaissance vocale disponible sur l'appareil.
         */
        fun getEngineInfo(context: Context): SpeechEngineInfo {
            // When no recognition service exists, all three flags are false, whatever the offline
            // flag says.
            val isAvailable = SpeechRecognizer.isRecognitionAvailable(context)
            if (!isAvailable) {
                return SpeechEngineInfo(
                    false,
                    false,
                    false,
                    "Aucun service de reconnaissance vocale Android détecté sur cet appareil."
                )
            }

            val hasOnDevice = knownOfflineFrenchAvailable
            val desc = if (hasOnDevice) {
                "Reconnaissance vocale locale en français prise en charge par l'appareil."
            } else {
                "Reconnaissance vocale système Android (requiert Internet tant que le pack français hors-ligne n'est pas installé)."
            }
            // The third flag is the inverse of the second, so an available engine is either
            // on-device or network-bound. For example, with the offline flag false the result is
            // (true, false, true, network description).
            return SpeechEngineInfo(true, hasOnDevice, !hasOnDevice, desc)
        }
    }

    /**
     * Owned by this manager alone: it is replaced on each startListening and set to null by
     * stopListening or by a failed candidate.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Changed only through updateState, so onStateChanged sees every transition, including
     * repeated ones such as LISTENING twice.
     */
    var currentState: SpeechRecognitionState = SpeechRecognitionState.IDLE
        private set

    // Suivi interne du fallback offline
    private var isCurrentlyTryingOffline = false

    /**
     * The order of this list is the order startListening tries the candidates. Null comes first
     * and means the device's default service; the fixed package/service pairs follow.
     */
    private fun getCandidateComponents(): List<ComponentName?> {
        val candidates = mutableListOf<ComponentName?>()
        // 1. Système par défaut du téléphone
        candidates.add(null)

        // 2. Services de reconnaissance connus
        candidates.add(ComponentName(
            "com.google.android.googlequicksearchbox",
            "com.google.android.voicesearch.serviceapi.GoogleRecognitionService"
        ))
        candidates.add(ComponentName(
            "com.google.android.tts",
            "com.google.android.apps.speech.tts.googletts.service.GoogleTTSRecognitionService"
        ))
        candidates.add(ComponentName(
            "com.samsung.android.bixby.agent",
            "com.samsung.android.bixby.agent.mainui.voiceinteraction.RecognitionServiceTrampoline"
        ))

        return candidates
    }

    // Callbacks
    var onStateChanged: ((SpeechRecognitionState) -> Unit)? = null
    var onPartialResult: ((String) -> Unit)? = null
    var onFinalResult: ((String) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onRmsChanged: ((Float) -> Unit)? = null

    /**
     * Démarre l'écoute vocale en français.
     * @param preferOffline Privilégie l'exécution locale sur l'appareil (EXTRA_PREFER_OFFLINE).
     */
    fun startListening(preferOffline: Boolean = false) {
        // Releases any previous recognizer and resets the offline flag. The offline decision must
        // therefore be computed after this call, not before.
        stopListening()

        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            onError?.invoke("La reconnaissance vocale n'est pas disponible sur cet appareil.")
            return
        }

        // Déterminer si on tente la reconnaissance locale (offline)
        isCurrentlyTryingOffline = preferOffline && knownOfflineFrenchAvailable

        // Offline is attempted only when the caller asks for it and the shared flag is true. For
        // example, preferOffline = true with the flag false gives an online-only session.
        var isSuccess = false
        val candidateComponents = getCandidateComponents()

        // A candidate is skipped only when creating or starting it throws synchronously. Errors
        // the service reports later through onError do not make the loop try the next candidate.
        for (candidate in candidateComponents) {
            try {
                // Créer l'écouteur de la parole de manière dynamique via le composant
                speechRecognizer = if (candidate != null) {
                    SpeechRecognizer.createSpeechRecognizer(context, candidate)
                } else {
                    SpeechRecognizer.createSpeechRecognizer(context)
                }

                // Each recognizer gets a fresh listener, but every listener writes to this
                // manager's shared state and callbacks.
                speechRecognizer?.setRecognitionListener(createListener())

                // Créer l'intention de reconnaissance avec le free_form standard
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    // Forcer le français comme langue primaire
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.FRENCH.toLanguageTag())
                    // Les réglages supplémentaires pour restreindre la reconnaissance stricte au français
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Locale.FRENCH.toLanguageTag())
                    // Together with the two language extras, this asks the service to return
                    // French results only.
                    putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true)
                    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    // Up to three alternatives may come back, but onResults and onPartialResults
                    // read only the first.
                    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)

                    // Privilégier le traitement local sur API 31+
                    if (isCurrentlyTryingOffline && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // The offline extra is added only on API 31 and above. Below that,
                        // isCurrentlyTryingOffline can still be true, so the language-error
                        // fallback in onError still applies.
                        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                    }
                }

                // LISTENING is published before startListening. If that call throws, the catch
                // moves on, and state is corrected either by a later success or by ERROR after the
                // loop.
                updateState(SpeechRecognitionState.LISTENING)
                speechRecognizer?.startListening(intent)
                Log.i(TAG, "SpeechRecognizer démarré avec succès (component: $candidate, offline: $isCurrentlyTryingOffline)")
                isSuccess = true
                break
            } catch (e: Exception) {
                Log.w(TAG, "Échec d'initialisation avec composant $candidate : ${e.message}")
                try {
                    // A recognizer that failed halfway is destroyed before the next candidate, so
                    // at most one instance is held at a time.
                    speechRecognizer?.destroy()
                } catch (cleanupEx: Exception) { /* ignore */ }
                speechRecognizer = null
            }
        }

        // Reached only when every candidate threw. Otherwise the loop exits with state LISTENING.
        if (!isSuccess) {
            updateState(SpeechRecognitionState.ERROR)
            onError?.invoke("Aucun service de reconnaissance vocale n'a pu être connecté.")
        }
    }

    /**
     * Interrompt l'écoute vocale.
     */
    fun stopListening() {
        // If stop or cancel throws, the remaining calls are skipped. The finally block still drops
        // the reference and resets the offline flag.
        try {
            speechRecognizer?.stopListening()
            speechRecognizer?.cancel()
            speechRecognizer?.destroy()
        } catch (e: Exception) {
            Log.w(TAG, "Erreur arrêt SpeechRecognizer : ${e.message}")
        } finally {
            speechRecognizer = null
            isCurrentlyTryingOffline = false
            // Skips a redundant IDLE notification when nothing was running, such as the
            // stopListening call at the start of a fresh session.
            if (currentState != SpeechRecognitionState.IDLE) {
                updateState(SpeechRecognitionState.IDLE)
            }
        }
    }

    /**
     * Invokes the callback on whatever thread calls this method, after the field is written.
     */
    private fun updateState(newState: SpeechRecognitionState) {
        currentState = newState
        onStateChanged?.invoke(newState)
    }

    private fun createListener(): RecognitionListener {
        return object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                updateState(SpeechRecognitionState.LISTENING)
            }

            override fun onBeginningOfSpeech() {
                updateState(SpeechRecognitionState.LISTENING)
            }

            override fun onRmsChanged(rmsdB: Float) {
                onRmsChanged?.invoke(rmsdB)
            }

            override fun onBufferReceived(buffer: ByteArray?) {}

            override fun onEndOfSpeech() {
                updateState(SpeechRecognitionState.PROCESSING)
            }

            /**
             * The fallback applies only while offline was being attempted. The same two codes in
             * an online session fall through to the messages below.
             */
            override fun onError(error: Int) {
                // Gérer le basculement automatique du hors-ligne vers le standard en cas d'échec système
                if (isCurrentlyTryingOffline &&
                    (error == ERROR_LANGUAGE_NOT_SUPPORTED_COMPAT ||
                            error == ERROR_LANGUAGE_UNAVAILABLE_COMPAT)) {
                    Log.w(TAG, "Pack hors-ligne français non installé (code $error). Basculement automatique en mode standard.")
                    // Clearing the shared flag makes later startListening(true) calls go straight
                    // online, and makes getEngineInfo report that the network is needed.
                    knownOfflineFrenchAvailable = false // Mémoriser que l'hors-ligne français n'est pas prêt
                    isCurrentlyTryingOffline = false

                    // Relancer une tentative avec preferOffline = false sans émettre d'erreur globale
                    Handler(Looper.getMainLooper()).post {
                        startListening(preferOffline = false)
                    }
                    // No ERROR state and no onError are emitted here. The caller sees only the
                    // restart's own transitions: IDLE from stopListening, then LISTENING.
                    return
                }

                val errorMessage = when (error) {
                    SpeechRecognizer.ERROR_AUDIO -> "Erreur d'enregistrement audio."
                    SpeechRecognizer.ERROR_CLIENT -> "Service vocal indisponible ou annulé."
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Permission microphone refusée ou manquante."
                    SpeechRecognizer.ERROR_NETWORK -> "Connexion Internet requise pour la reconnaissance vocale."
                    // Both network error codes map to the same message.
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Connexion Internet requise pour la reconnaissance vocale."
                    SpeechRecognizer.ERROR_NO_MATCH -> "Aucune parole reconnue. Rapprochez le micro et réessayez."
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Service vocal occupé. Veuillez réessayer."
                    SpeechRecognizer.ERROR_SERVER -> "Erreur du serveur de reconnaissance."
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Aucun son détecté. Parlez après avoir touché le micro."
                    ERROR_SERVER_DISCONNECTED_COMPAT -> "Connexion au serveur vocal interrompue."
                    ERROR_LANGUAGE_NOT_SUPPORTED_COMPAT -> "Pack vocal français non supporté."
                    ERROR_LANGUAGE_UNAVAILABLE_COMPAT -> "Pack vocal français temporairement indisponible."
                    else -> "Erreur de reconnaissance vocale ($error)."
                }

                updateState(SpeechRecognitionState.ERROR)
                onError?.invoke(errorMessage)
            }

            override fun onResults(results: Bundle?) {
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                // A null bundle, a missing list, or an empty list all give an empty string, which
                // is then treated as no result.
                val recognizedText = matches?.firstOrNull()?.trim() ?: ""

                // The state returns to IDLE before the final text is delivered. A blank result
                // still resets the state but calls no callback.
                updateState(SpeechRecognitionState.IDLE)
                if (recognizedText.isNotBlank()) {
                    onFinalResult?.invoke(recognizedText)
                }
            }

            override fun onPartialResults(partialResults: Bundle?) {
                val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                val partialText = matches?.firstOrNull()?.trim() ?: ""

                // Blank partials are dropped, so onPartialResult only ever receives trimmed,
                // non-blank text.
                if (partialText.isNotBlank()) {
                    onPartialResult?.invoke(partialText)
                }
            }

            override fun onEvent(eventType: Int, params: Bundle?) {}
        }
    }

    /**
     * Nettoyage de ressources
     */
    fun destroy() {
        // stopListening runs before the callbacks are cleared, so a final IDLE transition still
        // reaches onStateChanged. After this, the manager notifies nobody.
        stopListening()
        onStateChanged = null
        onPartialResult = null
        onFinalResult = null
        onError = null
        onRmsChanged = null
    }
}
