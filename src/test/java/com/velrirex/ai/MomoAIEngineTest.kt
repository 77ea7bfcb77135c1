/*
 * Robolectric tests of MomoAIManager's local generation. Each test builds a manager over a
 * temporary folder that holds a GGUF-headed model file. It then checks the GenerationResult that
 * query returns for streaming, cancelling, model switching, context-size changes, over-long
 * prompts, a missing model and low RAM. The token callback passed to query runs while generation
 * is under way, so tests call stopQuery or change the engine's context size from inside it. Import
 * from a content URI is checked against a pinned SHA-256, and the last test drives
 * MomoAITestReceiver by broadcast and reads the JSON report it writes.
 */
package com.velrirex.ai

import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import com.velrirex.features.ai.AIModelState
import com.velrirex.features.ai.GenerationResult
import com.velrirex.features.ai.MomoAICatalog
import com.velrirex.features.ai.MomoAIManager
import com.velrirex.features.ai.MomoAIPromptBuilder
import com.velrirex.features.ai.MomoAITestReceiver
import com.velrirex.waitUntil
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MomoAIEngineTest {
    /**
     * TemporaryFolder gives each test fresh model folders, so an installed file never carries over
     * from one test to the next.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Read once per test instance; its fileName decides where model files are written, and its
     * name appears in the expected refusal.
     */
    private val defaultModel = MomoAICatalog.getDefaultModel()

    /** A GGUF-headed file (version 3, no tensors) of 11 MiB, the stand-in engine's model. */
    private fun gguf(file: File): File {
        // Creates the model folder first, since RandomAccessFile cannot open a file in a missing
        // directory. The header is the 4-byte magic, a little-endian version 3 and two zeroed
        // 8-byte counts, then setLength pads the rest with zeros up to 11 MiB.
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw").use {
            it.write("GGUF".toByteArray())
            it.write(byteArrayOf(3, 0, 0, 0))
            it.write(ByteArray(16))
            it.setLength(11L * 1024 * 1024)
        }
        return file
    }

    /**
     * The default of 8192 MB lets queries run; a test passes a low value to reach the memory
     * refusal.
     */
    private fun managerWithModel(ramMb: Long = 8192): MomoAIManager {
        val dir = tmp.newFolder()
        gguf(File(dir, defaultModel.fileName))
        return MomoAIManager(dir, ramMb)
    }

    @Test
    fun questionStreamsTokensAndStopQueryCancels() {
        val manager = managerWithModel()
        val prompt = MomoAIPromptBuilder.buildChatPrompt(listOf("user" to "Bonjour", "assistant" to "Salut !"), "Quelle est la capitale de la France ?")
        val tokens = mutableListOf<String>()
        // query returns only after the callback has received every token, so the list is complete
        // when it is asserted.
        val done = manager.query(prompt) { tokens += it }
        // Each word arrives as its own token, later ones carrying their leading space, and the
        // Success text is their concatenation.
        assertEquals(listOf("Quelle", " est", " la", " capitale", " de", " la", " France", " ?"), tokens)
        assertEquals("Quelle est la capitale de la France ?", (done as GenerationResult.Success).text)

        val partial = mutableListOf<String>()
        // stopQuery is called from inside the third token's callback, so the result is a Cancelled
        // that keeps those three tokens' text and count.
        val stopped = manager.query(prompt) { partial += it; if (partial.size == 3) manager.stopQuery() }
        assertEquals(GenerationResult.Cancelled("Quelle est la", 3), stopped)
    }

    @Test
    fun generationRunsOnTheSelectedModelNotTheOneStillLoaded() {
        val manager = managerWithModel()
        // The first query loads the default model, so the engine still holds it when the selection
        // changes.
        assertTrue(manager.query("Bonjour") is GenerationResult.Success)
        // The 1.5B model's file is there but holds no GGUF weights, so loading it must fail.
        val other = MomoAICatalog.getById("qwen-2.5-1.5b")
        // setLength on a new file writes only zeros, so the 1.5B file has a plausible size but no
        // magic.
        RandomAccessFile(File(manager.getModelFile().parentFile, other.fileName), "rw").use { it.setLength(11L * 1024 * 1024) }
        manager.selectModel(other.id)
        // An Error instead of a Success shows the query loaded the newly selected model rather
        // than reusing the default still in memory.
        assertEquals(GenerationResult.Error("Impossible de charger les poids GGUF dans llama.cpp."), manager.query("Bonjour"))
    }

    @Test
    fun contextSizeChangedDuringGenerationWaitsForItsEnd() {
        val manager = managerWithModel()
        var loadedMidway = false
        var change: Thread? = null
        val result = manager.query(MomoAIPromptBuilder.buildChatPrompt(emptyList(), "Un deux trois")) {
            // Only the first token starts the change, so later tokens do not spawn more threads.
            if (change == null) {
                // The setter runs on its own thread and gets up to 300 ms; had it unloaded the
                // model at once, isModelLoaded below would already be false.
                change = thread { manager.engine.contextSize = 512 }.apply { join(300) }
                loadedMidway = manager.engine.isModelLoaded()
            }
        }
        // Joining after query returns makes sure the context change has finished before the test
        // ends.
        change!!.join()
        assertTrue(loadedMidway)
        // All three words still come back, so the pending change did not cut the generation short.
        assertEquals("Un deux trois", (result as GenerationResult.Success).text)
    }

    @Test
    fun overLongPromptGivesPromptTooLong() {
        val manager = managerWithModel()
        // 800 repetitions of one word. The expected count comes from countTokens rather than a
        // literal, so the assertion holds whatever the chat wrapper adds around the passage.
        val prompt = MomoAIPromptBuilder.buildChatPrompt(emptyList(), "mot ".repeat(800))
        // The asserted 768 equals 1024 minus 256; the tokenize case below gets 384 for a 512
        // context, the same three-quarter share.
        assertEquals(GenerationResult.PromptTooLong(manager.countTokens(prompt), 768, 1024, 256), manager.query(prompt))
    }

    @Test
    fun missingModelAndTooLittleRamAreRefused() {
        // A fresh empty folder has no model file, so the refusal names the default model together
        // with its size label.
        assertEquals(GenerationResult.ModelNotInstalled(defaultModel.name, "491 Mo"), MomoAIManager(tmp.newFolder(), 8192).query("Bonjour"))
        // The first value echoes the ramMb given to the manager.
        assertEquals(GenerationResult.LowMemoryError(1024, 1536), managerWithModel(ramMb = 1024).query("Bonjour"))
    }

    @Test
    fun importOfPickedGgufInstallsItAndWrongPinnedHashIsRefused() {
        val context = RuntimeEnvironment.getApplication()
        val picked = gguf(tmp.newFile("picked.gguf"))
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apicked.gguf")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { picked.inputStream() }
        val manager = MomoAIManager(tmp.newFolder(), 8192)

        // The unchanged catalog entry does not match this file, so the import is refused, the
        // state becomes ERROR and nothing is left installed.
        assertFalse(manager.importModelFromUri(context, uri, defaultModel))
        assertEquals(AIModelState.ERROR, manager.state)
        assertFalse(manager.isModelInstalled(defaultModel))

        // Lowercase hex of the file's SHA-256; %02x formats each signed Byte as two unsigned
        // digits.
        val hash = MessageDigest.getInstance("SHA-256").digest(picked.readBytes()).joinToString("") { "%02x".format(it) }
        // Only expectedSha256 differs from the refused attempt, so the hash match alone lets the
        // same bytes install.
        assertTrue(manager.importModelFromUri(context, uri, defaultModel.copy(expectedSha256 = hash)))
        assertEquals(AIModelState.READY, manager.state)
        assertTrue(manager.isModelInstalled(defaultModel))
    }

    @Test
    fun receiverWritesItsReportForGenerationAndTokenize() {
        val context = RuntimeEnvironment.getApplication()
        // The shadowed memory info reports 8 GiB total and 4 GiB free (8L shl 30 and 4L shl 30
        // bytes).
        shadowOf(context.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 4L shl 30 })
        // For the receiver, the model lives in the app's external files under models, not in a
        // temporary folder.
        gguf(File(context.getExternalFilesDir("models"), defaultModel.fileName))
        // Falls back to filesDir when no external files directory is available.
        val report = File(context.getExternalFilesDir(null) ?: context.filesDir, "momo_ai_test_result.json")
        fun run(intent: Intent): JSONObject {
            // Deleting first means waitUntil cannot accept the previous run's report.
            report.delete()
            // setPackage limits delivery to this app's own receivers.
            context.sendBroadcast(intent.setPackage(context.packageName))
            // Polled because the report may be written after sendBroadcast returns; requiring a
            // non-empty length avoids parsing a file that was only just created.
            waitUntil { report.exists() && report.length() > 0 }
            return JSONObject(report.readText())
        }

        // maxTokens 1 stops after the first word, so the text is just Bonjour and one token is
        // counted.
        val generated = run(Intent(MomoAITestReceiver.ACTION_RUN_AI_TEST).putExtra("prompt", "Bonjour Momo").putExtra("maxTokens", 1))
        assertEquals("SUCCESS", generated.getString("status"))
        assertEquals("Bonjour", generated.getString("text"))
        assertEquals(1, generated.getInt("tokensGenerated"))

        // 400 words give 400 passage tokens, one per word. That is above the 384 allowed for a 512
        // context, hence TOO_LONG.
        val promptFile = tmp.newFile("prompt.txt").apply { writeText("mot ".repeat(400)) }
        val tokenized = run(Intent(MomoAITestReceiver.ACTION_RUN_AI_TEST).putExtra("actionType", "TOKENIZE")
            .putExtra("promptFile", promptFile.path).putExtra("contextSize", 512))
        assertEquals("TOO_LONG", tokenized.getString("status"))
        assertEquals(400, tokenized.getInt("passageTokens"))
        assertEquals(384, tokenized.getInt("maxAllowedPromptTokens"))
    }
}
