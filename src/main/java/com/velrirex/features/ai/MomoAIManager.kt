/*
 * Keeps one local model file per catalog entry on device storage and tracks whether the selected
 * one is usable. Model files are looked up in the external app directory first, then the internal
 * one, and any file under 10 MiB counts as absent. Both import paths stage a .tmp copy, check disk
 * space and, when the catalog gives one, a SHA-256 hash. They then move the copy into place and
 * recompute state through checkInstalledState. Inference calls go to the engine built with this
 * manager, and deleteModel unloads that engine before removing files.
 */
package com.velrirex.features.ai

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * totalRamMb is a fixed figure in MiB, used by isRamSufficient and as the fallback for available
 * RAM. When externalModelsDir is non-null, it is the preferred place for both lookups and writes.
 */
class MomoAIManager(
    private val modelsDir: File,
    private val totalRamMb: Long = 4096L,
    private val externalModelsDir: File? = null,
    private val contextRef: Context? = null
) {

    /**
     * Changed only through selectModel, which re-runs checkInstalledState so that state matches
     * the new choice.
     */
    var selectedModel: MomoAIModel = MomoAICatalog.getDefaultModel()
        private set
    /**
     * The setter is internal, so code in the same module can change it too. checkInstalledState
     * only ever yields READY or NOT_DOWNLOADED, which replaces any ERROR left by a failed import.
     */
    var state: AIModelState = AIModelState.NOT_DOWNLOADED
        internal set
    /**
     * Percent from 0 to 100, written only by importModelFromUri and reset to 0 by a successful
     * deleteModel.
     */
    var downloadProgress: Int = 0
        internal set
    var lastErrorMessage: String? = null
        internal set

    val engine = MomoLocalInferenceEngine(this)

    /**
     * The directories are created before checkInstalledState, so the starting state reflects the
     * files already on disk when the manager is built.
     */
    init {
        if (!modelsDir.exists()) {
            modelsDir.mkdirs()
        }
        externalModelsDir?.let {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
        checkInstalledState()
    }

    /**
     * getExternalFilesDir can return null when shared storage is unavailable; in that case every
     * lookup and write falls back to the internal models folder.
     */
    constructor(context: Context) : this(
        modelsDir = File(context.filesDir, "models"),
        totalRamMb = getSystemRamMb(context),
        externalModelsDir = context.getExternalFilesDir("models"),
        contextRef = context
    )

    /**
     * Streams the file in 64 KiB chunks, so a large model is never held in memory. Each digest
     * byte becomes two lowercase hex digits (0x0a gives "0a"), and the comparison trims
     * expectedHash and ignores case. A missing, unreadable or empty file, or any read error, gives
     * false.
     */
    fun verifyFileSha256(file: File, expectedHash: String): Boolean {
        if (!file.exists() || !file.canRead() || file.length() == 0L) return false
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { fis ->
                val buffer = ByteArray(65536)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            val hashBytes = digest.digest()
            val calculatedHash = hashBytes.joinToString("") { "%02x".format(it) }
            calculatedHash.equals(expectedHash.trim(), ignoreCase = true)
        } catch (e: Exception) {
            Log.e(TAG, "Erreur calcul SHA-256 : ${e.message}")
            false
        }
    }

    /**
     * Measures the same directory that imports write to; if StatFs throws, File.usableSpace is
     * used instead.
     */
    fun getAvailableDiskSpaceBytes(): Long {
        val targetDir = externalModelsDir ?: modelsDir
        return try {
            val stat = StatFs(targetDir.absolutePath)
            stat.availableBlocksLong * stat.blockSizeLong
        } catch (e: Exception) {
            targetDir.usableSpace
        }
    }

    /**
     * With a Context, returns currently free RAM in MiB (an availMem of 3,221,225,472 bytes gives
     * 3072). Without one, or if the query throws, it assumes half of totalRamMb.
     */
    fun getRealAvailableRamMb(): Long {
        contextRef?.let {
            try {
                val activityManager = it.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager?.getMemoryInfo(memoryInfo)
                return memoryInfo.availMem / (1024 * 1024)
            } catch (e: Exception) {}
        }
        return totalRamMb / 2
    }

    /**
     * Tries the catalog file name and then <id>.gguf, in the external directory before the
     * internal one, and accepts only files above 10 MiB (10,485,760 bytes). If none qualifies, it
     * returns the path a new import would write, which may not exist, so callers need
     * isModelInstalled rather than the returned file.
     */
    fun getModelFile(model: MomoAIModel = selectedModel): File {
        val possibleFileNames = listOf(model.fileName, "${model.id}.gguf")
        
        externalModelsDir?.let { extDir ->
            for (name in possibleFileNames) {
                val f = File(extDir, name)
                if (f.exists() && f.length() > 10 * 1024 * 1024) return f
            }
        }

        for (name in possibleFileNames) {
            val f = File(modelsDir, name)
            if (f.exists() && f.length() > 10 * 1024 * 1024) return f
        }

        val defaultDir = externalModelsDir ?: modelsDir
        return File(defaultDir, model.fileName)
    }

    /**
     * Applies the same 10 MiB floor as getModelFile, so a fallback path that exists but is small
     * still reads as not installed.
     */
    fun isModelInstalled(model: MomoAIModel = selectedModel): Boolean {
        val file = getModelFile(model)
        return file.exists() && file.length() > 10 * 1024 * 1024
    }

    fun checkInstalledState() {
        state = if (isModelInstalled(selectedModel)) AIModelState.READY else AIModelState.NOT_DOWNLOADED
    }

    fun selectModel(modelId: String) {
        selectedModel = MomoAICatalog.getById(modelId)
        checkInstalledState()
    }

    /**
     * Copies the content behind uri into <fileName>.tmp while reporting progress, then rejects a
     * file under 10 MiB or one with a wrong hash before renaming it over the target. Every failure
     * path sets state to ERROR, puts a message in lastErrorMessage and returns false.
     */
    fun importModelFromUri(context: Context, uri: Uri, targetModel: MomoAIModel = selectedModel, onProgress: (Int) -> Unit = {}): Boolean {
        val targetDir = externalModelsDir ?: modelsDir
        val targetFile = File(targetDir, targetModel.fileName)
        val tempFile = File(targetDir, "${targetModel.fileName}.tmp")
        
        val diskAvailBytes = getAvailableDiskSpaceBytes()
        // Requires the model size plus 500 MiB of headroom: a 1,000,000,000-byte model needs
        // 1,524,288,000 bytes. A reading of 0 falls outside 1 until requiredBytes, so the check is
        // skipped and the copy proceeds.
        val requiredBytes = targetModel.sizeBytes + 500 * 1024 * 1024
        if (diskAvailBytes in 1 until requiredBytes) {
            lastErrorMessage = "Espace disque insuffisant sur l'appareil : ${diskAvailBytes / (1024*1024)} Mo disponibles, ${requiredBytes / (1024*1024)} Mo requis."
            Log.e(TAG, lastErrorMessage ?: "")
            state = AIModelState.ERROR
            return false
        }

        state = AIModelState.IMPORTING
        return try {
            // The return inside run exits the whole function, not just the block, so a null stream
            // never reaches the copy.
            val inputStream = context.contentResolver.openInputStream(uri) ?: run {
                lastErrorMessage = "Impossible d'accéder au fichier source sélectionné."
                state = AIModelState.ERROR
                return false
            }

            inputStream.use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(65536)
                    var bytesCopied = 0L
                    val totalBytes = targetModel.sizeBytes
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        bytesCopied += bytesRead
                        // Progress is measured against the catalog size, not the real stream
                        // length: 250 MiB copied of a 1,000 MiB entry gives 25, and coerceIn caps
                        // a larger file at 100. A size of 0 suppresses progress updates instead of
                        // dividing by zero.
                        if (totalBytes > 0) {
                            val progress = ((bytesCopied * 100) / totalBytes).toInt().coerceIn(0, 100)
                            downloadProgress = progress
                            onProgress(progress)
                        }
                    }
                }
            }
            
            if (tempFile.length() < 10 * 1024 * 1024) {
                tempFile.delete()
                lastErrorMessage = "Le fichier importé est incomplet."
                state = AIModelState.ERROR
                return false
            }

            // Hashing runs on the temporary file, so a mismatch is deleted before it can replace a
            // working model; a null hash skips verification.
            val officialHash = targetModel.expectedSha256
            if (officialHash != null) {
                state = AIModelState.VERIFYING_HASH
                val isVerified = verifyFileSha256(tempFile, officialHash)
                if (!isVerified) {
                    tempFile.delete()
                    lastErrorMessage = "Échec de vérification SHA-256 : Le fichier ne correspond pas au modèle officiel Qwen2.5."
                    Log.e(TAG, lastErrorMessage ?: "")
                    state = AIModelState.ERROR
                    return false
                }
                Log.i(TAG, "SHA-256 officiel vérifié avec succès pour ${targetModel.name}.")
            }
            
            // The previous model is removed before the rename, so from here on the .tmp file is
            // the only copy.
            if (targetFile.exists()) {
                targetFile.delete()
            }
            
            val success = tempFile.renameTo(targetFile)
            if (success) {
                // checkInstalledState tests selectedModel, so state shows READY for this import
                // only when targetModel is the selected model.
                checkInstalledState()
                lastErrorMessage = null
                Log.i(TAG, "Modèle ${targetModel.name} importé et validé avec succès (${targetFile.length()} octets).")
                true
            } else {
                tempFile.delete()
                lastErrorMessage = "Impossible de finaliser l'écriture dans le stockage applicatif."
                state = AIModelState.ERROR
                false
            }
        } catch (e: Exception) {
            lastErrorMessage = "Erreur lors de l'importation : ${e.message}"
            Log.e(TAG, lastErrorMessage ?: "", e)
            if (tempFile.exists()) tempFile.delete()
            state = AIModelState.ERROR
            false
        }
    }

    /**
     * Unlike the URI path, this checks the hash on the source before any copy. The first two
     * rejections leave state unchanged and only set lastErrorMessage.
     */
    fun importModelFile(sourceFile: File, targetModel: MomoAIModel = selectedModel): Boolean {
        if (!sourceFile.exists() || sourceFile.length() < 10 * 1024 * 1024) {
            lastErrorMessage = "Fichier source introuvable ou trop petit."
            return false
        }

        val diskAvailBytes = getAvailableDiskSpaceBytes()
        // Headroom is the real source length plus 500 MiB; a free-space reading of zero again
        // skips the check.
        val requiredBytes = sourceFile.length() + 500 * 1024 * 1024
        if (diskAvailBytes in 1 until requiredBytes) {
            lastErrorMessage = "Espace disque insuffisant pour l'importation."
            return false
        }

        val officialHash = targetModel.expectedSha256
        if (officialHash != null) {
            state = AIModelState.VERIFYING_HASH
            val isVerified = verifyFileSha256(sourceFile, officialHash)
            if (!isVerified) {
                lastErrorMessage = "Empreinte SHA-256 non conforme au modèle officiel."
                state = AIModelState.ERROR
                return false
            }
        }

        val targetDir = externalModelsDir ?: modelsDir
        val targetFile = File(targetDir, targetModel.fileName)
        val tempFile = File(targetDir, "${targetModel.fileName}.tmp")
        return try {
            // The copy goes to a .tmp file that replaces the model only once complete, so a failed
            // copy leaves the installed model as it was.
            sourceFile.inputStream().use { inS ->
                FileOutputStream(tempFile).use { outS ->
                    inS.copyTo(outS)
                }
            }
            // REPLACE_EXISTING lets the move overwrite a previous model without a separate delete.
            Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            checkInstalledState()
            lastErrorMessage = null
            true
        } catch (e: Exception) {
            lastErrorMessage = "Erreur copie : ${e.message}"
            tempFile.delete()
            state = AIModelState.ERROR
            false
        }
    }

    /**
     * Unloads the engine first so that no loaded model still points at a file being removed, then
     * deletes both name forms in both directories. State and progress are reset only when every
     * existing file was deleted; a file that does not exist counts as success.
     */
    fun deleteModel(model: MomoAIModel = selectedModel): Boolean {
        engine.unloadModel() // Décharge le moteur avant suppression
        var allDeleted = true
        val possibleNames = listOf(model.fileName, "${model.id}.gguf")
        
        for (name in possibleNames) {
            val internalFile = File(modelsDir, name)
            // delete() comes before &&, so each file is still tried after an earlier failure.
            if (internalFile.exists()) allDeleted = internalFile.delete() && allDeleted
            
            externalModelsDir?.let {
                val extFile = File(it, name)
                if (extFile.exists()) allDeleted = extFile.delete() && allDeleted
            }
        }
        if (allDeleted) {
            state = AIModelState.NOT_DOWNLOADED
            downloadProgress = 0
            lastErrorMessage = null
        }
        return allDeleted
    }

    /**
     * Compares the fixed total RAM, not getRealAvailableRamMb, against the model's recommendation.
     */
    fun isRamSufficient(model: MomoAIModel = selectedModel): Boolean {
        return totalRamMb >= model.recommendedRamMb
    }

    /**
     * First is the total RAM in MiB, second the selected model's recommended MiB.
     */
    fun getRamInfo(): Pair<Long, Int> = Pair(totalRamMb, selectedModel.recommendedRamMb)

    /**
     * Generation runs inside the engine; onToken, when given, is passed through unchanged.
     */
    fun query(prompt: String, onToken: ((String) -> Unit)? = null): GenerationResult {
        return engine.generate(prompt, onToken)
    }

    /**
     * These accessors forward to the engine, which owns token counting and context limits.
     */
    fun countTokens(text: String): Int = engine.countTokens(text)
    fun tokenize(text: String): IntArray = engine.tokenize(text)
    fun getMaxPromptTokens(): Int = engine.maxPromptTokens
    fun getContextSize(): Int = engine.contextSize
    fun getMinGenerationReserve(): Int = engine.minGenerationReserve
    fun stopQuery() {
        engine.stopGeneration()
    }

    companion object {
        private const val TAG = "MomoAIManager"

        /**
         * Converts totalMem from bytes to MiB (8,589,934,592 gives 8192); 4096 is used only if the
         * query throws.
         */
        private fun getSystemRamMb(context: Context): Long {
            return try {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager?.getMemoryInfo(memoryInfo)
                memoryInfo.totalMem / (1024 * 1024)
            } catch (e: Exception) {
                4096L
            }
        }
    }
}
