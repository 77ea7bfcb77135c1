/*
 * Three Robolectric tests on SDK 35. They cover web search against a local stub server, calendar
 * answers from a fixed clock, and speech dictation plus text-to-speech through Robolectric
 * shadows. setOnline sets the connectivity the search engine sees, and the web test depends on its
 * order: the online searches run first, then the network is switched off.
 */
package com.velrirex.ai

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.velrirex.features.ai.MomoAIMode
import com.velrirex.features.ai.MomoSpeechManager
import com.velrirex.features.ai.MomoTimeEngine
import com.velrirex.features.ai.MomoTtsManager
import com.velrirex.features.ai.MomoWebSearchEngine
import com.velrirex.features.ai.SpeechRecognitionState
import com.velrirex.features.ai.TtsPlaybackState
import com.velrirex.stubs.tls.StubTls
import com.velrirex.stubs.websearch.WebSearchStubServer
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MomoAIAssistTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Going online marks the default network active and gives it INTERNET and VALIDATED
     * capabilities. Going offline only clears the active flag and leaves those capabilities in
     * place.
     */
    private fun setOnline(online: Boolean) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(online)
        if (online) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }

    @Test
    fun webQuestionGetsCitationsFromTheServerAndOfflineSaysSo() = runBlocking {
        // use closes the stub server when the block ends, even if an assertion fails.
        WebSearchStubServer.start().use {
            StubTls.trust()
            setOnline(true)
            val question = "Qui est Lewis Hamilton ?"
            // The question must first be classified as needing a search.
            assertTrue(MomoWebSearchEngine.requiresInternetSearch(question))
            // The title, URL and extract asserted below come from the stub's reply, so changing
            // the stub's data means changing these expectations.
            val wiki = MomoWebSearchEngine.searchOrFetchContext(context, question, MomoAIMode.AUTOMATIQUE)
            assertEquals(listOf("Lewis Hamilton"), wiki.citations.map { it.title })
            assertEquals("Wikipédia", wiki.citations[0].sourceName)
            assertEquals("https://fr.wikipedia.org/wiki/Lewis_Hamilton", wiki.citations[0].url)
            assertTrue(wiki.extractedContext.contains("sept titres de champion du monde"))

            // Nothing on Wikipédia: DuckDuckGo's instant answer is the fallback.
            val ddg = MomoWebSearchEngine.searchOrFetchContext(context, "C'est quoi Kotlin ?", MomoAIMode.INTERNET)
            // On this path the source name is "Wikipedia" without the accent, unlike the first
            // search.
            assertEquals("Kotlin (programming language)" to "Wikipedia", ddg.citations.single().let { it.title to it.sourceName })

            // The request phrasing is dropped and only the topic word is kept.
            assertEquals("volcans", MomoWebSearchEngine.extractSearchKeywords("Cherche des informations sur les volcans"))
            // A pasted page on a host that resolves to this machine is refused (SSRF guard).
            assertNull(MomoWebSearchEngine.fetchWebPage("https://fr.wikipedia.org/wiki/Volcan"))
            // So is one that resolves to an IPv6 unique-local address (fd00::/8).
            assertFalse(MomoWebSearchEngine.isSafePublicHost("intranet.example"))

            setOnline(false)
            // The same question now gives an offline result with no citations instead of throwing.
            val offline = MomoWebSearchEngine.searchOrFetchContext(context, question, MomoAIMode.AUTOMATIQUE)
            assertTrue(offline.isOffline)
            assertTrue(offline.citations.isEmpty())
        }
    }

    @Test
    fun dateQuestionIsAnsweredByTheTimeEngine() {
        // The instant is in UTC and the zone is Paris, so 16:45Z must read as 18h45. A fixed clock
        // keeps every answer deterministic.
        val clock = Clock.fixed(Instant.parse("2026-05-31T16:45:00Z"), ZoneId.of("Europe/Paris"))
        assertEquals("Aujourd'hui, nous sommes dimanche 31 mai 2026.", MomoTimeEngine.resolveCalendarQuestion("Quel jour sommes-nous ?", clock))
        // The first day of the month is written as "1", with no ordinal suffix.
        assertEquals("Demain, nous serons lundi 1 juin 2026.", MomoTimeEngine.resolveCalendarQuestion("Demain, c'est quel jour ?", clock))
        assertEquals("Il est actuellement 18h45 (fuseau horaire : Europe/Paris).", MomoTimeEngine.resolveCalendarQuestion("Quelle heure est-il ?", clock))
        // Calendar questions are answered locally and are never sent to web search.
        assertFalse(MomoWebSearchEngine.requiresInternetSearch("Quel jour sommes-nous ?"))
    }

    @Test
    fun dictationDeliversRecognizedTextAndTtsReportsPlayingThenIdle() {
        // Registers a service for RecognitionService.SERVICE_INTERFACE, so recognition counts as
        // available in the shadowed package manager.
        val service = ComponentName("com.example.voice", "com.example.voice.RecognizerService")
        shadowOf(context.packageManager).addServiceIfNotPresent(service)
        shadowOf(context.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val speech = MomoSpeechManager(context)
        val heard = mutableListOf<String>()
        speech.onFinalResult = { heard += it }
        speech.startListening()
        // The state is already LISTENING right after startListening returns.
        assertEquals(SpeechRecognitionState.LISTENING, speech.currentState)
        // There are two candidates, and the assertions below expect only the first one, trimmed.
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" Quelle heure est-il ", "Quel heure")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        // Idling the main looper runs the callbacks that the shadow posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Quelle heure est-il"), heard)
        assertEquals(SpeechRecognitionState.IDLE, speech.currentState)

        val tts = MomoTtsManager(context)
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Init success is fired by hand, before the listener is set.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        val states = mutableListOf<TtsPlaybackState>()
        tts.onStateChanged = { state, _ -> states += state }
        // The bold markers and the token-count line are stripped before speaking.
        tts.speak("m1", "**Paris** est la capitale.\n⚡ 12 tokens")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Paris est la capitale.", engine.lastSpokenText)
        // dropWhile removes any IDLE states before playback, and distinct collapses repeated
        // states.
        assertEquals(listOf(TtsPlaybackState.PLAYING, TtsPlaybackState.IDLE), states.dropWhile { it == TtsPlaybackState.IDLE }.distinct())
        assertEquals(TtsPlaybackState.IDLE, tts.playbackState)

        // A request that the engine refuses (here, once shut down) gets no callback: it ends in ERROR.
        ShadowTextToSpeech.getLastTextToSpeechInstance().shutdown()
        tts.speak("m2", "Bonjour")
        // ERROR is already set when speak returns, with no looper idle in between.
        assertEquals(TtsPlaybackState.ERROR, tts.playbackState)
    }
}
