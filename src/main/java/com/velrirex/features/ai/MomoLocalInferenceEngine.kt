package com.velrirex.features.ai

import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Moteur d'inférence neuronale local pour MOMO AI.
 * Gère le chargement, le cycle de vie, les paramètres et la génération 
 * en s'interfaçant avec llama.cpp via le pont natif JNI.
 */
class MomoLocalInferenceEngine(private val manager: MomoAIManager) {

    companion object {
        private const val TAG = "MomoInferenceEngine"

        // Handle natif partagé entre toutes les instances du moteur
        @Volatile private var sharedNativeHandle: Long = 0L
        @Volatile private var sharedLoadedModelPath: String? = null
        @Volatile private var sharedLoadedModelContext: Int = 0

        private fun safeLog(priority: Int, tag: String, msg: String) {
            try {
                when (priority) {
                    Log.INFO -> Log.i(tag, msg)
                    Log.WARN -> Log.w(tag, msg)
                    Log.ERROR -> Log.e(tag, msg)
                    else -> Log.d(tag, msg)
                }
            } catch (e: Throwable) {
                // Repli console si exécuté hors du système Android (ex: tests JVM locaux)
                println("[$tag] $msg")
            }
        }
    }

    // Flags de contrôle logiciel
    private val isGenerating = AtomicBoolean(false)
    private val isCancelled = AtomicBoolean(false)

    // ── Paramètres et configuration ───────────────────────────────────────
    var contextSize: Int = if (manager.getRamInfo().first >= 4096L) 1024 else 512
        set(value) {
            // This acts only on a real change. It resets maxTokens, overriding any earlier choice,
            // and unloads the model so the next load uses the new context size.
            if (field != value) {
                field = value
                maxTokens = if (value >= 1024) 256 else 128
                unloadModel()
            }
        }
    // Paramètres de génération
    var threadCount: Int = 2
        internal set

    var maxTokens: Int = if (contextSize >= 1024) 256 else 128
        internal set

    /**
     * Espace maximum pour le prompt tokenisé.
     * Basé sur une réserve minimale fixe pour la génération (256 tokens si contextSize >= 1024, 128 sinon).
     * Cette approche ne dépend pas de la sélection de maxTokens par l'utilisateur.
     */
    val minGenerationReserve: Int get() = if (contextSize >= 1024) 256 else 128
    /**
     * With a context of 1024 the prompt limit is 768, and with 512 it is 384. The floor of 64
     * applies only below a context of 192.
     */
    val maxPromptTokens: Int get() = maxOf(64, contextSize - minGenerationReserve)

    fun isModelLoaded(): Boolean = sharedNativeHandle != 0L

    /**
     * Charge les poids du modèle GGUF dans la mémoire native via JNI.
     */
    fun loadModel(modelFile: File): Boolean = synchronized(MomoLocalInferenceEngine) {
        // The file must be at least 10 MiB (10,485,760 bytes), or it is treated as missing or
        // incomplete.
        if (!modelFile.exists() || modelFile.length() < 10 * 1024 * 1024) {
            safeLog(
                Log.WARN,
                TAG,
                "Fichier modèle inexistant ou incomplet : ${modelFile.path}"
            )
            return false
        }

        // 1. Déjà chargé ? On réutilise le handle immédiatement !
        if (sharedNativeHandle != 0L && sharedLoadedModelPath == modelFile.absolutePath && sharedLoadedModelContext == contextSize) {
            safeLog(Log.INFO, TAG, "Modèle déjà prêt en mémoire (handle=$sharedNativeHandle, ctx=$contextSize). Réutilisation immédiate.")
            return true
        }

        // 2. Décharger si un ancien modèle ou un autre contextSize est en mémoire
        unloadModel()

        // Support uniquement si la librairie native est chargée (arm64 device)
        if (!MomoLlamaNative.isLibraryLoaded()) {
            safeLog(Log.INFO, TAG, "Moteur en mode JVM hôte (libmomo_llama.so active uniquement sur arm64-v8a).")
            // This reports success without creating a handle, so callers that need native work
            // must also check the handle.
            return true
        }

        val ramInfo = manager.getRamInfo()
        val ramMb = ramInfo.first

        return try {
            val handle = MomoLlamaNative.nativeInitEngine(
                modelFile.absolutePath,
                contextSize,
                threadCount,
                ramMb
            )
            if (handle != 0L) {
                sharedNativeHandle = handle
                sharedLoadedModelPath = modelFile.absolutePath
                sharedLoadedModelContext = contextSize
                safeLog(Log.INFO, TAG, "Modèle GGUF chargé avec succès dans llama.cpp (handle=$handle, ctx=$contextSize).")
                true
            } else {
                safeLog(Log.ERROR, TAG, "Échec d'initialisation des poids dans llama.cpp.")
                false
            }
        } catch (e: Throwable) {
            safeLog(Log.ERROR, TAG, "Erreur au chargement natif : ${e.message}")
            false
        }
    }

    /**
     * Libère la mémoire native allouée par llama.cpp.
     */
    fun unloadModel() = synchronized(MomoLocalInferenceEngine) {
        if (sharedNativeHandle != 0L && MomoLlamaNative.isLibraryLoaded()) {
            try {
                MomoLlamaNative.nativeFree(sharedNativeHandle)
                safeLog(Log.INFO, TAG, "Mémoire native llama.cpp libérée (handle=$sharedNativeHandle).")
            } catch (e: Throwable) {
                safeLog(Log.ERROR, TAG, "Erreur lors de la libération native : ${e.message}")
            }
            // The handle is cleared even if nativeFree threw, so the same handle is never freed
            // twice.
            sharedNativeHandle = 0L
            sharedLoadedModelPath = null
            sharedLoadedModelContext = 0
        }
    }

    /**
     * Demande l'arrêt de la boucle d'inférence en cours.
     */
    fun stopGeneration() {
        isCancelled.set(true)
        // Besides the flag checked by the callback, the native loop is asked to stop directly.
        if (sharedNativeHandle != 0L && MomoLlamaNative.isLibraryLoaded()) {
            try {
                MomoLlamaNative.nativeStop(sharedNativeHandle)
            } catch (e: Throwable) {
                // Erreur ignorée
            }
        }
    }

    /**
     * Tokenise un texte donné en tableau d'entiers (IDs de tokens).
     */
    fun tokenize(text: String): IntArray {
        if (text.isEmpty()) return IntArray(0)
        if (MomoLlamaNative.isLibraryLoaded()) {
            // Assure l'initialisation du handle pour la tokenisation native
            val selectedModel = manager.selectedModel
            val modelFile = manager.getModelFile(selectedModel)
            // Tokenizing can trigger a full model load, which replaces whatever model or context
            // was loaded before.
            if ((sharedNativeHandle == 0L || sharedLoadedModelPath != modelFile.absolutePath || sharedLoadedModelContext != contextSize) &&
                modelFile.exists() && modelFile.length() > 10 * 1024 * 1024) {
                loadModel(modelFile)
            }
            if (sharedNativeHandle != 0L) {
                return MomoLlamaNative.nativeTokenize(sharedNativeHandle, text)
            }
        }
        return estimateTokens(text)
    }

    /**
     * Compte le nombre de tokens consommés par le texte.
     */
    fun countTokens(text: String): Int {
        return tokenize(text).size
    }

    /**
     * Estimation approximative des tokens si llama.cpp n'est pas chargé.
     */
    private fun estimateTokens(text: String): IntArray {
        // A text of 100 characters gives 31 tokens, and any text shorter than 4 characters that is
        // not blank gives 1. Only the size of the array matters, because its values are all zero.
        val estimatedCount = (text.length / 3.2).toInt().coerceAtLeast(if (text.isBlank()) 0 else 1)
        return IntArray(estimatedCount)
    }

    /**
     * Génère une réponse textuelle à partir d'un prompt via le moteur local.
     * Injecte un callback pour le rendu des tokens en temps réel.
     */
    fun generate(
        prompt: String,
        onToken: ((String) -> Unit)? = null,
        maxTokens: Int = this.maxTokens
    ): GenerationResult {
        val selectedModel = manager.selectedModel
        val modelFile = manager.getModelFile(selectedModel)

        // 1. Vérifier la présence réelle du modèle GGUF
        if (!modelFile.exists() || modelFile.length() < 10 * 1024 * 1024) {
            return GenerationResult.ModelNotInstalled(selectedModel.name, selectedModel.sizeFormatted)
        }

        // 2. Vérifier la mémoire RAM disponible
        val ramInfo = manager.getRamInfo()
        val ramMb = ramInfo.first
        val minRam = ramInfo.second
        if (ramMb < minRam) {
            return GenerationResult.LowMemoryError(ramMb, minRam.toLong())
        }

        // 3. Vérifier la limite du contexte
        val promptTokens = countTokens(prompt)
        val maxAllowed = maxPromptTokens
        if (promptTokens > maxAllowed) {
            safeLog(
                Log.WARN,
                TAG,
                "Prompt trop long ($promptTokens tokens > max $maxAllowed pour contexte $contextSize). Refus de troncature silencieuse."
            )
            return GenerationResult.PromptTooLong(promptTokens, maxAllowed, contextSize, minGenerationReserve)
        }

        // The flag is per instance, while the native handle is shared by all instances.
        if (!isGenerating.compareAndSet(false, true)) {
            return GenerationResult.Error("Une génération est déjà en cours d'exécution.")
        }

        // This is reset only after the busy flag is taken, so a stop requested before this call
        // does not cancel the new run.
        isCancelled.set(false)
        val startTime = SystemClock.uptimeMillis()
        // This measures only the JVM heap, in MiB. Native memory used by llama.cpp is not
        // included.
        val startMemUsed = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024)

        val resultText = StringBuilder()

        try {
            if (!MomoLlamaNative.isLibraryLoaded()) {
                // Environnement de test hôte JVM sans ARM
                val simulatedText = "[Environnement de test hôte JVM — Exécution native arm64-v8a requise pour inférence réelle]"
                val duration = (SystemClock.uptimeMillis() - startTime).coerceAtLeast(1L)
                return GenerationResult.Success(
                    text = simulatedText,
                    tokensGenerated = 10,
                    durationMs = duration,
                    tokensPerSecond = 10.0,
                    memoryUsedMb = 0L
                )
            }

            // 4. Initialiser le handle natif si non chargé et exécuter l'inférence native
            if (sharedNativeHandle == 0L || sharedLoadedModelPath != modelFile.absolutePath || sharedLoadedModelContext != contextSize) {
                val isLoaded = loadModel(modelFile)
                if (!isLoaded || sharedNativeHandle == 0L) {
                    return GenerationResult.Error("Impossible de charger les poids GGUF dans llama.cpp.")
                }
            }

            // On utilise un callback Kotlin pour relayer les tokens
            var totalTokensCount = 0

            // After cancellation, tokens still arriving from native code are dropped, so the
            // partial text ends where the stop was requested.
            val callback = LlamaTokenCallback { token ->
                if (!isCancelled.get()) {
                    resultText.append(token)
                    totalTokensCount++
                    onToken?.invoke(token)
                }
            }

            // The shared lock is held while native code runs, so an unload (a new context size, a
            // model deletion) waits for the generation to end instead of freeing its handle.
            val nativeTokens = synchronized(MomoLocalInferenceEngine) {
                MomoLlamaNative.nativeGenerate(
                    sharedNativeHandle,
                    prompt,
                    maxTokens,
                    callback
                )
            }

            // Si nativeGenerate a renvoyé -2 (token limit native), on renvoie PromptTooLong
            if (nativeTokens == -2) {
                return GenerationResult.PromptTooLong(promptTokens, maxAllowed, contextSize, minGenerationReserve)
            } else if (nativeTokens < 0) {
                return GenerationResult.Error("Erreur d'inférence native llama.cpp (code $nativeTokens).")
            }

            // The duration is clamped to at least 1 ms, so the rate below never divides by zero.
            val duration = (SystemClock.uptimeMillis() - startTime).coerceAtLeast(1L)
            // Counts from the callback and from the native return can differ, because the callback
            // stops counting once cancelled, so the larger is used. Example: 40 tokens in 2000 ms
            // gives 20.0 tokens per second.
            val tps = (totalTokensCount.coerceAtLeast(nativeTokens)) * 1000.0 / duration

            val endMemUsed = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024)
            val memDelta = (endMemUsed - startMemUsed).coerceAtLeast(0L)

            return if (isCancelled.get()) {
                GenerationResult.Cancelled(
                    partialText = resultText.toString(),
                    tokensGenerated = totalTokensCount.coerceAtLeast(nativeTokens)
                )
            } else {
                GenerationResult.Success(
                    text = resultText.toString().trim(),
                    tokensGenerated = totalTokensCount.coerceAtLeast(nativeTokens),
                    durationMs = duration,
                    tokensPerSecond = tps,
                    memoryUsedMb = memDelta
                )
            }
        } catch (e: OutOfMemoryError) {
            // The model is freed so that its native memory is released before the low-memory
            // result is returned.
            unloadModel()
            return GenerationResult.LowMemoryError(ramMb, minRam.toLong())
        } catch (e: Exception) {
            return GenerationResult.Error("Erreur d'inférence llama.cpp : ${e.message}")
        } finally {
            // This runs on every exit from the try, including the early returns, so the busy flag
            // never stays set.
            isGenerating.set(false)
        }
    }
}
