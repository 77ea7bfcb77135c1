package com.velrirex.features.ai

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.UUID

// ─── Gestionnaire Text-to-Speech ────────────────────────────────────────────
// Encapsule android.speech.tts.TextToSpeech pour lire les réponses de l'IA :
//   - Nettoyage du texte Markdown/sources avant lecture
//   - Callbacks UtteranceProgressListener pour le suivi d'état
//   - Interruption de la lecture en cours lors d'une nouvelle demande
// Utilise le context applicationContext, Locale.FRENCH prioritaire.

class MomoTtsManager(private val context: Context) : TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = null
    var isInitialized = false
        private set

    var playbackState: TtsPlaybackState = TtsPlaybackState.IDLE
        private set
    var currentlySpeakingId: String? = null
        private set

    // Callback optionnel notifié à chaque changement d'état (pour l'UI).
    var onStateChanged: ((TtsPlaybackState, String?) -> Unit)? = null

    init {
        // The callback is not set yet during construction, so this state is never reported through
        // onStateChanged.
        playbackState = TtsPlaybackState.INITIALIZING
        tts = TextToSpeech(context.applicationContext, this)
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // Tentative en français, secours Locale.FRANCE.
            val result = tts?.setLanguage(Locale.FRENCH)
            // Any other result, available or not, keeps the chosen locale.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.w(TAG, "Langue française non supportée ou données manquantes dans le TTS.")
                val fallbackResult = tts?.setLanguage(Locale.FRANCE)
                // If this also fails, it is only logged: isInitialized still becomes true and the
                // engine keeps its default language.
                if (fallbackResult == TextToSpeech.LANG_MISSING_DATA || fallbackResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e(TAG, "Locale.FRANCE également indisponible.")
                }
            }

            // Listener pour suivre start/done/error
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                // The engine invokes these, not speak(), so onStateChanged can run outside the
                // caller's thread.
                override fun onStart(utteranceId: String?) {
                    playbackState = TtsPlaybackState.PLAYING
                    currentlySpeakingId = utteranceId
                    onStateChanged?.invoke(TtsPlaybackState.PLAYING, utteranceId)
                }

                override fun onDone(utteranceId: String?) {
                    playbackState = TtsPlaybackState.IDLE
                    currentlySpeakingId = null
                    onStateChanged?.invoke(TtsPlaybackState.IDLE, null)
                }

                // This overload stays abstract in the base class and must still be overridden;
                // both overloads map to ERROR.
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    playbackState = TtsPlaybackState.ERROR
                    currentlySpeakingId = null
                    onStateChanged?.invoke(TtsPlaybackState.ERROR, null)
                }

                override fun onError(utteranceId: String?, errorCode: Int) {
                    playbackState = TtsPlaybackState.ERROR
                    currentlySpeakingId = null
                    onStateChanged?.invoke(TtsPlaybackState.ERROR, null)
                }
            })
            isInitialized = true
            playbackState = TtsPlaybackState.IDLE
            onStateChanged?.invoke(TtsPlaybackState.IDLE, null)
        } else {
            Log.e(TAG, "Échec d'initialisation de TextToSpeech (status: $status).")
            playbackState = TtsPlaybackState.ERROR
            onStateChanged?.invoke(TtsPlaybackState.ERROR, null)
        }
    }

    // Nettoie le texte (éléments Markdown, sources) avant lecture.
    fun speak(messageId: String, rawText: String) {
        val textToSpeak = cleanTextForSpeech(rawText)
        // Blank text after cleaning leaves any current playback running.
        if (textToSpeak.isBlank()) return

        // Arrête la lecture en cours avant la nouvelle.
        stop()

        // A blank id becomes a random UUID, so isSpeakingMessage("") never matches it.
        val utteranceId = messageId.ifBlank { UUID.randomUUID().toString() }
        currentlySpeakingId = utteranceId
        // PLAYING is reported right away, before the engine's onStart repeats it.
        playbackState = TtsPlaybackState.PLAYING
        onStateChanged?.invoke(TtsPlaybackState.PLAYING, utteranceId)

        val params = Bundle()
        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
        if (tts?.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, params, utteranceId) != TextToSpeech.SUCCESS) {
            // A refused request (engine not ready, failed or shut down) gets no callback, so the
            // PLAYING reported above is replaced here.
            playbackState = TtsPlaybackState.ERROR
            currentlySpeakingId = null
            onStateChanged?.invoke(TtsPlaybackState.ERROR, null)
        }
    }

    fun stop() {
        try {
            // The finally block resets state even when nothing was playing.
            if (tts?.isSpeaking == true) {
                tts?.stop()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Erreur arrêt TTS : ${e.message}")
        } finally {
            // Réinitialise l'état dans tous les cas.
            playbackState = TtsPlaybackState.IDLE
            currentlySpeakingId = null
            onStateChanged?.invoke(TtsPlaybackState.IDLE, null)
        }
    }

    fun isSpeakingMessage(messageId: String): Boolean {
        return playbackState == TtsPlaybackState.PLAYING && currentlySpeakingId == messageId
    }

    fun destroy() {
        // stop() runs first so the last IDLE reaches the listener before it is cleared.
        stop()
        try {
            tts?.shutdown()
        } catch (_: Exception) {
        }
        // The engine is only created in init, so this instance cannot speak again after destroy().
        tts = null
        isInitialized = false
        onStateChanged = null
    }

    companion object {
        private const val TAG = "MomoTtsManager"

        // Retire métadonnées, sources, liens et Markdown simple avant la synthèse vocale.
        fun cleanTextForSpeech(rawText: String): String {
            // Order matters: the metadata and sources patterns drop everything to the end of the
            // text, e.g. "Réponse\n⚡ 120 tokens" becomes "Réponse".
            if (rawText.isBlank()) return ""
            var cleaned = rawText
            // Retirer la ligne métadonnées finale ("⚡ 120 tokens ...")
            cleaned = cleaned.replace(Regex("\u26a1\\s*\\d+\\s*tokens.*", RegexOption.DOT_MATCHES_ALL), "")
            // Retirer le bloc "📚 Sources consultées" et tout ce qui suit
            cleaned = cleaned.replace(
                Regex("\ud83d\udcda\\s*Sources consultées\\s*:.*", RegexOption.DOT_MATCHES_ALL),
                ""
            )
            cleaned = cleaned.replace(Regex("Sources consultées\\s*:.*", RegexOption.DOT_MATCHES_ALL), "")
            // Retirer les liens https?
            cleaned = cleaned.replace(Regex("https?://\\S+"), "")
            // Retirer le préambule "Mode hors-ligne"
            cleaned = cleaned.replace(Regex("\u2139\ufe0f\\s*Mode hors-ligne\\s*:.*?\n\n"), "")
            // Nettoyer le Markdown simple pour la synthèse vocale
            cleaned = cleaned.replace(Regex("\\*\\*(.*?)\\*\\*"), "$1") // gras
            // Bold runs first so its double asterisks are not taken as italic markers.
            // An italic marker is followed by a non-space, so a "* " bullet star is not paired with it.
            cleaned = cleaned.replace(Regex("\\*(?=\\S)(.*?)\\*"), "$1") // italique
            cleaned = cleaned.replace(Regex("`([^`]+)`"), "$1") // inline code
            // A marker needs trailing whitespace, so "-5" stays.
            cleaned = cleaned.replace(Regex("^[\u2022\\-*]\\s+", RegexOption.MULTILINE), "") // puces
            return cleaned.trim()
        }
    }
}
