/*
 * Runs an on-demand check of the local AI engine when a debuggable build receives the RUN_AI_TEST
 * broadcast. onReceive reads the passage, limits and action type from intent extras, then hands
 * the work to an IO coroutine while goAsync keeps the broadcast open. The coroutine builds a
 * MomoAIManager, wraps the passage in a chat prompt, and records token counts and context limits.
 * It then either only compares sizes (TOKENIZE) or runs generation and maps the result variant to
 * a status. The report is written as indented JSON to the app files directory, plus a best-effort
 * copy on /sdcard, and finish() runs whether the coroutine succeeds or throws.
 */
package com.velrirex.features.ai

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Récepteur de test automatisé du moteur d'IA local.
 * Actif UNIQUEMENT si l'application tourne en mode DEBUG (sécurité).
 * Écrit un rapport JSON du test dans le répertoire de fichiers de l'application.
 */
class MomoAITestReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "MomoAITestReceiver"
        /**
         * Intents with any other action are dropped after the debug check, so senders must set
         * exactly this string.
         */
        const val ACTION_RUN_AI_TEST = "com.velrirex.action.RUN_AI_TEST"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Refus strict si non en mode DEBUG
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            Log.w(TAG, "MomoAITestReceiver est strictement désactivé hors du mode DEBUG.")
            return
        }

        if (intent.action != ACTION_RUN_AI_TEST) return

        // Lecture depuis fichier externe si fourni
        val promptFilePath = intent.getStringExtra("promptFile")
        // The file path wins when it is non-blank and the file exists. Otherwise the prompt extra
        // is used, and without it the built-in question, so a missing file falls back silently
        // rather than failing.
        val question = if (!promptFilePath.isNullOrBlank() && File(promptFilePath).exists()) {
            File(promptFilePath).readText()
        } else {
            intent.getStringExtra("prompt")
                ?: "Quelle est la capitale de la France ?"
        }

        // Defaults to 128; zero or negative values are later replaced by the engine's own
        // maxTokens when generating.
        val maxTokens = intent.getIntExtra("maxTokens", 128)
        val actionType = intent.getStringExtra("actionType") ?: "GENERIC"
        // -1 marks no override: only a positive value reaches engine.contextSize, so 0 or a
        // negative value keeps the engine setting.
        val customContextSize = intent.getIntExtra("contextSize", -1)

        Log.i(TAG, "Démarrage test automatisé AI (type: $actionType, longueur: ${question.length} car., maxTokens: $maxTokens)")

        // goAsync has to be called inside onReceive; it lets the coroutine outlive this method
        // until finish() in the finally block releases the broadcast.
        val pendingResult = goAsync()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Surcharge de la taille de contexte si fournie dans l'intent
                val aiManager = MomoAIManager(context)
                // The override is applied before counting tokens, reading limits or generating, so
                // all of those steps run after it.
                if (customContextSize > 0) {
                    aiManager.engine.contextSize = customContextSize
                }

                val model = aiManager.selectedModel
                val modelPath = aiManager.getModelFile(model).absolutePath

                // Only EXPLAIN and TRANSLATE prepend a French instruction. Every other type,
                // including GENERIC and TOKENIZE, sends the passage unchanged as a single chat
                // turn with an empty history.
                val prompt = when (actionType) {
                    "EXPLAIN" -> MomoAIPromptBuilder.buildChatPrompt(emptyList(), "Explique et résume ce passage en français :\n\n$question")
                    "TRANSLATE" -> MomoAIPromptBuilder.buildChatPrompt(emptyList(), "Traduis fidèlement ce texte en français sans commentaire additionnel :\n\n$question")
                    else -> MomoAIPromptBuilder.buildChatPrompt(emptyList(), question)
                }

                // Counting both the raw passage and the full prompt lets the report show how many
                // tokens the chat template and instruction add.
                val tokensPassage = aiManager.countTokens(question)
                val tokensPrompt = aiManager.countTokens(prompt)
                val maxPromptTokens = aiManager.getMaxPromptTokens()
                val currentContext = aiManager.getContextSize()
                val currentReserve = aiManager.getMinGenerationReserve()

                val resultJson = JSONObject()
                resultJson.put("actionType", actionType)
                resultJson.put("passageChars", question.length)
                resultJson.put("passageTokens", tokensPassage)
                resultJson.put("promptTokens", tokensPrompt)
                resultJson.put("contextSize", currentContext)
                resultJson.put("maxAllowedPromptTokens", maxPromptTokens)
                resultJson.put("generationReserve", currentReserve)
                resultJson.put("model", model.name)
                resultJson.put("modelPath", modelPath)

                // TOKENIZE never calls generate. With promptTokens 500 and maxPromptTokens 480 the
                // status is TOO_LONG, while 480 against 480 gives OK.
                if (actionType == "TOKENIZE") {
                    resultJson.put("status", if (tokensPrompt <= maxPromptTokens) "OK" else "TOO_LONG")
                } else {
                    val result = aiManager.engine.generate(
                        prompt = prompt,
                        maxTokens = if (maxTokens > 0) maxTokens else aiManager.engine.maxTokens
                    )
                    when (result) {
                        is GenerationResult.Success -> {
                            resultJson.put("status", "SUCCESS")
                            resultJson.put("text", result.text)
                            resultJson.put("tokensGenerated", result.tokensGenerated)
                            resultJson.put("durationMs", result.durationMs)
                            resultJson.put("tokensPerSecond", result.tokensPerSecond)
                            resultJson.put("memoryUsedMb", result.memoryUsedMb)
                            Log.i(TAG, "Test réussi : ${result.tokensGenerated} tokens en ${result.durationMs}ms (${String.format("%.2f", result.tokensPerSecond)} t/s)")
                        }
                        is GenerationResult.PromptTooLong -> {
                            resultJson.put("status", "PROMPT_TOO_LONG")
                            // JSONObject.put replaces existing keys, so promptTokens, contextSize
                            // and generationReserve here overwrite the values recorded before
                            // generation with the ones carried by the result.
                            resultJson.put("promptTokens", result.promptTokens)
                            resultJson.put("maxAllowedTokens", result.maxAllowedTokens)
                            resultJson.put("contextSize", result.contextSize)
                            resultJson.put("generationReserve", result.generationReserve)
                            Log.w(TAG, "Prompt trop long détecté : ${result.promptTokens} > ${result.maxAllowedTokens}")
                        }
                        is GenerationResult.Error -> {
                            resultJson.put("status", "ERROR")
                            resultJson.put("message", result.message)
                            Log.e(TAG, "Erreur inférence : ${result.message}")
                        }
                        is GenerationResult.LowMemoryError -> {
                            resultJson.put("status", "LOW_MEMORY")
                            resultJson.put("availableMb", result.availableMb)
                            resultJson.put("requiredMb", result.requiredMb)
                            Log.e(TAG, "Mémoire insuffisante : ${result.availableMb} Mo / ${result.requiredMb} Mo")
                        }
                        is GenerationResult.ModelNotInstalled -> {
                            resultJson.put("status", "NOT_INSTALLED")
                            resultJson.put("modelName", result.modelName)
                            Log.e(TAG, "Modèle non installé : ${result.modelName}")
                        }
                        is GenerationResult.Cancelled -> {
                            resultJson.put("status", "CANCELLED")
                        }
                    }
                }

                // getExternalFilesDir returns null when shared storage is unavailable, and the
                // report then goes to internal storage. The same file name is overwritten on each
                // run.
                val resultDir = context.getExternalFilesDir(null) ?: context.filesDir
                val resultFile = File(resultDir, "momo_ai_test_result.json")
                resultFile.writeText(resultJson.toString(2))

                // Copie supplémentaire sur /sdcard/ ; un échec d'écriture est ignoré
                try {
                    // Any failure of this copy is swallowed, so the primary report already written
                    // and the success log still stand.
                    val sdcardFile = File("/sdcard/momo_ai_test_result.json")
                    sdcardFile.writeText(resultJson.toString(2))
                } catch (e: Throwable) {
                    // ignore
                }

                Log.i(TAG, "Rapport de test écrit avec succès : $resultJson")
            } catch (t: Throwable) {
                // A throw before the primary write means this run writes no report, leaving only
                // this log line with the message.
                Log.e(TAG, "Exception dans MomoAITestReceiver : ${t.message}")
            } finally {
                // The broadcast stays pending until the report is written, so the process is kept.
                pendingResult.finish()
            }
        }
    }
}
