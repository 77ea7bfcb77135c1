/*
 * Robolectric tests of the MomoAISheet composable. show hosts it in a freshly built
 * ComponentActivity, and the shared helpers from com.velrirex click, type and read its text nodes.
 * Each test gets a manager from manager(), with the 1.5B model's file installed or not, calls
 * show, then drives one feature. The features are local answers rendered as markdown, internet
 * mode against the web search server, the time answer, a quick action, stop and clear, reading
 * aloud and copying, dictation, and model import and deletion. URLs the sheet asks to open are
 * collected in opened, and closeSheet tears the activity down after every test.
 */
package com.velrirex.aisheet

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import com.velrirex.click
import com.velrirex.features.ai.MomoAIManager
import com.velrirex.features.ai.MomoLocalInferenceEngine
import com.velrirex.hasText
import com.velrirex.idle
import com.velrirex.imeAction
import com.velrirex.setContentOf
import com.velrirex.stubs.tls.StubTls
import com.velrirex.stubs.websearch.WebSearchStubServer
import com.velrirex.texts
import com.velrirex.typeText
import com.velrirex.ui.MomoAISheet
import com.velrirex.waitUntil
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MomoAISheetTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The application context used to shadow system services and to read the clipboard back.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Filled by the sheet's onOpenUrl callback instead of opening a browser.
     */
    private val opened = mutableListOf<String>()
    /**
     * Set by show; activity must not be read before show has run.
     */
    private lateinit var controller: ActivityController<ComponentActivity>
    private val activity get() = controller.get()

    /** Destroying the activity disposes the sheet, so nothing of it runs on into the next test. */
    @After
    fun closeSheet() {
        // The isInitialized check skips teardown when show was never reached; idle then lets the
        // disposal finish.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        idle()
    }

    /** A GGUF-headed file of 11 MiB, which the stand-in engine loads. */
    private fun gguf(file: File): File = file.also {
        // Magic, version 3 and two zeroed counts, then zero padding up to 11 MiB.
        RandomAccessFile(it, "rw").use { f ->
            f.write("GGUF".toByteArray()); f.write(byteArrayOf(3, 0, 0, 0)); f.write(ByteArray(16)); f.setLength(11L * 1024 * 1024)
        }
    }

    /** A manager on the catalog's 1.5B model (no pinned hash), its file installed when [installed]. */
    private fun manager(installed: Boolean): MomoAIManager {
        val dir = tmp.newFolder()
        return MomoAIManager(dir, 8192).apply {
            // Selecting first makes selectedModel the 1.5B entry, whose fileName is the one
            // written below.
            selectModel("qwen-2.5-1.5b")
            // checkInstalledState runs after the file is written, so the manager's state is
            // computed with the file present.
            if (installed) { gguf(File(dir, selectedModel.fileName)); checkInstalledState() }
        }
    }

    private fun show(manager: MomoAIManager, pageText: String = "Un volcan crache de la lave", initialPrompt: String? = null) {
        // In touch mode, as on a phone: otherwise the sheet's drag handle takes focus and shows its
        // tooltip popup, whose position polling never lets the looper idle.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true)
        // setup takes the activity through create, start and resume, so content can be set at
        // once.
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        setContentOf(activity) {
            // onDismiss does nothing, so the sheet stays shown for the whole test.
            MomoAISheet(manager, "Volcans", pageText, initialPrompt, onOpenUrl = { opened += it }, onDismiss = {})
        }
    }

    /**
     * Types the question, then sends it with the Envoyer button.
     */
    private fun ask(question: String) {
        typeText(question)
        click("Envoyer")
    }

    @Test
    fun typedQuestionSentWithTheKeyboardGetsTheStreamedAnswerAsMarkdown() {
        show(manager(installed = true))
        // Local selects generation by the installed model.
        click("Local")
        typeText("Dis **bonjour** à Momo")
        // Sends through the keyboard's action rather than the Envoyer button.
        imeAction()
        // The stand-in engine streams back the words of the question; the markdown drops the markers.
        waitUntil { hasText("⚡ 4 tokens", substring = true) }
        assertTrue(hasText("Dis bonjour à Momo"))
        assertTrue(hasText("Dis **bonjour** à Momo")) // the user's bubble, as typed
    }

    @Test
    fun internetModeShowsCitationCardsThatOpenThePage() {
        // use closes the server at the end of the block, even when an assertion fails.
        WebSearchStubServer.start().use {
            StubTls.trust()
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            // The active network gets internet and validated capabilities, so a connectivity check
            // on it sees the device online.
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            show(manager(installed = true))
            // In Internet mode the question goes through the web search before generation, as the
            // sources heading and the echoed facts below show.
            click("Internet")
            ask("Parle-moi de Lewis Hamilton")
            // Waits for both the sources block and the stats line, so the citation cards and the
            // full answer are present.
            waitUntil { hasText("Sources trouvées :") && hasText("⚡", substring = true) }
            // The web data reached the model's prompt (the stand-in echoes it back).
            assertTrue(hasText("sept titres de champion du monde", substring = true))
            // The citation card is found by its title, and its click goes to onOpenUrl.
            click("Lewis Hamilton")
            assertEquals(listOf("https://fr.wikipedia.org/wiki/Lewis_Hamilton"), opened)
        }
    }

    @Test
    fun timeQuestionIsAnsweredWithoutTheModel() {
        show(manager(installed = false))
        // No model file is installed, yet the question still gets an answer.
        ask("Quelle heure est-il ?")
        // Asserted without waiting: the time answer is already in place once ask has run.
        assertTrue(hasText("Il est actuellement", substring = true))
        assertFalse(hasText("[Modèle non installé]", substring = true))
        // No stop button means no generation was started for this question.
        assertFalse(hasText("Arrêter"))
    }

    @Test
    fun quickActionSendsItsPromptAboutThePage() {
        show(manager(installed = true), pageText = "Le Stromboli gronde")
        // A quick action sends a fixed prompt, while the user bubble shows only its short label.
        click("Résumer")
        waitUntil { hasText("⚡", substring = true) }
        assertTrue(hasText("Résumer cette page"))
        // The echoed prompt holds the instruction with the page title in quotes and the page text
        // passed to show.
        assertTrue(texts().any { it.contains("Résume le contenu de la page web \"Volcans\"") && it.contains("Le Stromboli gronde") })
    }

    @Test
    fun stopEndsTheGenerationAndClearEmptiesTheChat() {
        val manager = manager(installed = true)
        show(manager)
        click("Local")
        // The engines load the model under their shared lock: holding it keeps the answer pending.
        manager.engine.unloadModel()
        // The checks inside run while the answer is still pending, so they see the sheet's state
        // right after Arrêter.
        synchronized(MomoLocalInferenceEngine) {
            ask("Bonjour Momo")
            click("Arrêter")
            // Stopping hides the stop button at once and offers Effacer, even before the engine
            // has given up the load.
            assertFalse(hasText("Arrêter"))
            assertTrue(hasText("Effacer"))
        }
        // Once the lock is released, the generation may end either way depending on timing, so
        // both outcomes are accepted.
        waitUntil { hasText("⚡", substring = true) || hasText("[Génération interrompue", substring = true) }
        // Clearing empties the chat back to the initial hint.
        click("Effacer")
        assertFalse(hasText("Bonjour Momo"))
        assertTrue(hasText("Posez une question à l'écrit ou à l'oral avec le micro, sur le calendrier ou le web."))
    }

    @Test
    fun answerIsReadAloudAndStoppedAndCopied() {
        show(manager(installed = true))
        click("Local")
        ask("Salut Momo")
        waitUntil { hasText("⚡", substring = true) }
        // Lire speaks only the answer text, without the stats line that the copied text carries.
        click("Lire")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("Salut Momo", tts.lastSpokenText)
        // While speaking, Lire is replaced by Arrêter, which stops the speech and brings Lire
        // back.
        assertFalse(hasText("Lire"))
        click("Arrêter")
        assertTrue(hasText("Lire"))
        click("Copier")
        // The copied text is the answer, a blank line, then the stats line starting with ⚡.
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertTrue(clip.getItemAt(0).text.startsWith("Salut Momo\n\n⚡"))
    }

    @Test
    fun dictationAfterPermissionAndConsentFillsTheField() {
        // Without a resolvable RecognitionService the platform reports speech recognition as
        // unavailable; this entry supplies one.
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.voice"; name = "Voice" } }
        )
        show(manager(installed = true))
        click("Parler à MOMO AI")
        // Permission first: the system prompt is answered "granted".
        val app = shadowOf(activity)
        // The permission request is read from the shadow activity. It is then answered by granting
        // the permission and replaying the result with 0, which is
        // PackageManager.PERMISSION_GRANTED.
        val request = app.lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        idle()
        // The recognizer is online, so the notice asks for consent before listening.
        click("Activer le micro")
        // Listening starts only after the consent button, shown by the hint.
        assertTrue(hasText("Je vous écoute", substring = true))
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Partial results already fill the field with the words heard so far.
        recognizer.triggerOnPartialResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Quel temps")) })
        idle()
        assertTrue(hasText("Quel temps"))
        // Final results replace the partial text, and the listening hint goes away.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Quel temps fait-il")) })
        idle()
        assertTrue(hasText("Quel temps fait-il"))
        assertFalse(hasText("Je vous écoute", substring = true))
    }

    @Test
    fun pickedGgufIsImportedThenDeletedAndOtherFilesAreRefused() {
        val manager = manager(installed = false)
        show(manager)
        // Each pick clicks the import button and registers the file behind the URI. It then
        // answers the picker that the click launched with RESULT_OK and that URI. The default URI
        // carries the name in its document id, as primary:name with the colon encoded.
        fun pick(name: String, file: File, uri: Uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A$name")) {
            click("Importer modèle IA")
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
            // The picker never runs; its launching intent is taken from the shadow and the result
            // is delivered straight back.
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
            idle()
        }
        // A .txt name is refused by its extension, and no model is installed.
        pick("notes.txt", tmp.newFile("notes.txt"))
        assertTrue(hasText("Erreur : seuls les fichiers au format .gguf", substring = true))

        // A GGUF-headed file with a .gguf name installs, and the sheet shows the ready status.
        pick("mon-modele.gguf", gguf(tmp.newFile("mon-modele.gguf")))
        waitUntil { hasText("Prêt pour inférence locale") }
        assertTrue(manager.isModelInstalled())

        // Supprimer deletes the installed file, and the import button returns.
        click("Supprimer")
        assertFalse(manager.isModelInstalled())
        assertTrue(hasText("Importer modèle IA"))

        // The downloads provider's document ids are opaque: the name is the display name it gives.
        val download = Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A1000042")
        // The cursor answers every column with the name and always moves to its first row, so the
        // display-name lookup finds it.
        shadowOf(context.contentResolver).setCursor(download, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getString(columnIndex: Int) = "mon-modele.gguf"
            override fun close() {}
        })
        // The file's own name has no extension, so only the display name from the cursor lets this
        // import pass.
        pick("", gguf(tmp.newFile("1000042")), download)
        waitUntil { hasText("Prêt pour inférence locale") }
        assertTrue(manager.isModelInstalled())
    }
}
