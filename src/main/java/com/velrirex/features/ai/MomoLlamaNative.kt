package com.velrirex.features.ai

import android.util.Log
import kotlin.jvm.JvmStatic

/**
 * MomoLlamaNative.kt
 * Bridge JNI Kotlin vers la bibliothèque native libmomo_llama.so.
 */
object MomoLlamaNative {
    private const val TAG = "MomoLlamaNative"
    private var isLibraryLoaded = false

    init {
        try {
            System.loadLibrary("momo_llama")
            isLibraryLoaded = true
            safeLog(Log.INFO, TAG, "Bibliothèque native libmomo_llama.so chargée avec succès.")
        } catch (e: UnsatisfiedLinkError) {
            isLibraryLoaded = false
            // Sur JVM hôte de développement, cela est normal tant que nous ne sommes pas compilés pour Android (arm64-v8a)
            safeLog(Log.WARN, TAG, "libmomo_llama.so non liée sur JVM hôte (actif sur appareil arm64-v8a).")
        } catch (e: Throwable) {
            // Capturer toutes les autres erreurs à l'initialisation
            isLibraryLoaded = false
            safeLog(Log.WARN, TAG, "libmomo_llama non initialisée sur cet environnement : ${e.message}")
        }
    }

    fun isLibraryLoaded(): Boolean = isLibraryLoaded

    /**
     * Journalise via Log, avec repli sur la sortie standard lorsque Log est indisponible (JVM hôte).
     */
    private fun safeLog(priority: Int, tag: String, msg: String) {
        try {
            when (priority) {
                Log.INFO -> Log.i(tag, msg)
                Log.WARN -> Log.w(tag, msg)
                Log.ERROR -> Log.e(tag, msg)
                else -> Log.d(tag, msg)
            }
        } catch (e: Throwable) {
            println("[$tag] $msg")
        }
    }

    /**
     * Initialise le moteur LLM natif avec un modèle.
     * @return handle natif du moteur.
     */
    @JvmStatic
    external fun nativeInitEngine(
        modelPath: String, 
        contextSize: Int, 
        threadCount: Int, 
        availableRamMb: Long
    ): Long

    /**
     * Tokenise le texte d'entrée.
     * @return un tableau d'entiers (identifiants de tokens)
     */
    @JvmStatic
    external fun nativeTokenize(handle: Long, text: String): IntArray

    /**
     * Lance la génération via le moteur natif.
     * Renvoie un code de retour entier.
     */
    @JvmStatic
    external fun nativeGenerate(
        handle: Long,
        prompt: String,
        maxTokens: Int,
        callback: LlamaTokenCallback
    ): Int

    /**
     * Stoppe toute génération en cours.
     */
    @JvmStatic
    external fun nativeStop(handle: Long)

    /**
     * Libère les ressources natives.
     */
    @JvmStatic
    external fun nativeFree(handle: Long)

    /**
     * Retourne les métadonnées du modèle au format JSON.
     */
    @JvmStatic
    external fun nativeGetMetadataJson(handle: Long): String

    /**
     * Vérifie si la bibliothèque est chargée sur le périphérique.
     */
    @JvmStatic
    external fun nativeIsLibraryLoaded(): Boolean
}
