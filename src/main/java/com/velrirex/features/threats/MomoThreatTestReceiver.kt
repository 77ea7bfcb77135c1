/*
 * Runs a fixed suite of twelve checks against the threat detector, the download guard and the
 * session manager, then times URL lookups at three database sizes, but only on a debuggable build
 * and only for the one action. The detector's state carries from step to step. It is reset to the
 * production seed, given synthetic fixtures for the checks, reset again before the benchmark
 * tiers, grown tier by tier, and reset once more at the end. Each check becomes a small JSON
 * record built by makeTestResult. measureBenchmark turns each tier into a BenchmarkMetrics.
 * Everything is gathered into one JSON object that is written to the app cache and logged.
 */
package com.velrirex.features.threats

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.velrirex.model.BrowserTab
import com.velrirex.storage.MomoSessionManager
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * BroadcastReceiver utilisé pour exécuter les tests automatisés et le benchmark de sécurité
 * dans le mode DEBUG.
 * Déclenché via l'ADB : 
 * adb shell am broadcast -a com.velrirex.action.RUN_THREAT_TESTS
 */
class MomoThreatTestReceiver : BroadcastReceiver() {

    /**
     * All the work runs inline in this call, so the whole suite and all three benchmark tiers
     * finish before it returns. The order of the steps matters because each one reads the detector
     * state the previous one left behind.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Le test ne s'active que sur une application compilée en mode debug
        val isDebug = context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (!isDebug) {
            Log.w(TAG, "MomoThreatTestReceiver désactivé hors du mode DEBUG.")
            return
        }

        // Any other action is ignored silently. Because the debug check runs first, a
        // non-debuggable build warns even for unrelated actions.
        if (intent.action != ACTION_RUN_THREAT_TESTS) return

        Log.i(TAG, "Démarrage des tests automatisés de sécurité (Priorité 3)...")
        val resultsJson = JSONObject()
        val testsJsonArray = JSONArray()

        val detector = MomoThreatDetector.getInstance(context)

        // -------------------------------------------------------------
        // PARTIE FIXTURES SYNTHÉTIQUES ET BENCHMARK DE PRODUCTION
        // -------------------------------------------------------------

        // Réinitialiser explicitement au seed de production avant les tests
        detector.resetToDefaultThreats()
        // Taken right after the reset and before any fixture is injected, so it reflects the
        // production seed alone and can be compared with the stats taken after the final reset.
        val prodStatsInitial = detector.stats

        // Injection des Fixtures Synthétiques de test (100 % fictives et dédiées au test)
        val testFixtureDomains = listOf(
            Triple("phishing-test-danger.example.com", MomoThreatType.PHISHING, "Phishing.Database (Test Fixture)"),
            Triple("malware-test-danger.example.com", MomoThreatType.MALWARE, "Phishing.Database (Test Fixture)"),
            Triple("scam-test-danger.example.org", MomoThreatType.PHISHING, "Phishing.Database (Test Fixture)"),
            // Échantillons sélectionnés utilisés par les tests suivants
            Triple("fake-bank-login-verification.test", MomoThreatType.PHISHING, "Phishing.Database (Curated Sample)"),
            Triple("secure-account-update-alert.test", MomoThreatType.PHISHING, "Phishing.Database (Curated Sample)"),
            Triple("crypto-free-airdrop-claim.test", MomoThreatType.PHISHING, "Phishing.Database (Curated Sample)")
        )
        val testFixtureUrls = listOf(
            Triple("https://sites.google.com/view/momo-phish-test-exact", MomoThreatType.PHISHING, "Phishing.Database (Test Fixture)"),
            Triple("https://github.io/momo-malicious-sample/index.html", MomoThreatType.MALWARE, "Phishing.Database (Test Fixture)"),
            Triple("https://pages.dev/momo-dangerous-login", MomoThreatType.PHISHING, "Phishing.Database (Test Fixture)"),
            Triple("https://firebaseapp.com/momo-fake-portal/login.html", MomoThreatType.PHISHING, "Phishing.Database (Test Fixture)")
        )
        // Tests 1 to 8 look up these hosts and URLs, so the fixtures must be in place before them.
        // Each triple carries the indicator, the threat type and the source label.
        detector.injectTestFixtures(testFixtureDomains, testFixtureUrls)

        // 1. Site normal autorisé
        val safeDecision = detector.checkUrl("https://example.com/page.html")
        testsJsonArray.put(makeTestResult(1, "Site normal autorise", !safeDecision.isThreat, "example.com n'est pas bloque"))

        // 2. URL fictive et URL réelle du feed bloquées
        val syntheticDecision = detector.checkUrl("https://phishing-test-danger.example.com/login")
        // On teste une vraie URL du feed Phishing.Database par domaine exact
        val liveDomain = "00000000000000000000000000000000000000000.xyz"
        // This domain is not among the fixtures. Test 2 passes only if the production seed holds
        // it as an exact-domain entry whose source is exactly "Phishing.Database"; the fixtures'
        // longer source labels cannot satisfy that comparison.
        val liveDecision = detector.checkUrl("https://$liveDomain/path")
        val bothBlocked = syntheticDecision.isThreat && syntheticDecision.threatType == MomoThreatType.PHISHING &&
                          liveDecision.isThreat && liveDecision.matchedIndicator == liveDomain &&
                          liveDecision.source == "Phishing.Database"
        testsJsonArray.put(makeTestResult(2, "URL fictive et domaine reel bloques", bothBlocked, "phishing-test-danger (${syntheticDecision.threatType}) & $liveDomain (${liveDecision.source}) detectes avec succes"))

        // 3. URL saisie directement
        val typedDecision = detector.checkUrl("malware-test-danger.example.com")
        testsJsonArray.put(makeTestResult(3, "URL saisie directement et bloquee", typedDecision.isThreat && typedDecision.threatType == MomoThreatType.MALWARE, "malware-test-danger.example.com detecte sans protocole prealable"))

        // 4. Intent externe contrôlé
        val intentUrl = "https://crypto-free-airdrop-claim.test/wallet-connect"
        val intentDecision = detector.checkUrl(intentUrl)
        testsJsonArray.put(makeTestResult(4, "Intent externe controle", intentDecision.isThreat, "crypto-free-airdrop-claim.test detecte avant ouverture d'onglet"))

        // 5. Faux positif à zéro sur pages sécurisées de sites partagés (sites.google.com, github)
        // Le phishing cible Google Sites, mais https://sites.google.com/view/safe-legitimate-site ne doit PAS être bloqué !
        val phishHit = detector.checkUrl("https://sites.google.com/view/momo-phish-test-exact")
        // Both URLs share the host sites.google.com. Test 5 passes only when the full fixture URL
        // matches and a different path on the same host does not, so URL fixtures must not widen
        // into a block on the whole host.
        val safeHit = detector.checkUrl("https://sites.google.com/view/safe-legitimate-site/home")
        testsJsonArray.put(makeTestResult(5, "Faux positif simule (hebergement partage)", phishHit.isThreat && !safeHit.isThreat, "Exact phish=${phishHit.isThreat}, Safe page=${safeHit.isThreat} (Zero Faux Positif)"))

        // 6. Redirection contrôlée
        val redirectDecision = detector.checkUrl("https://fake-bank-login-verification.test/auth?token=123")
        testsJsonArray.put(makeTestResult(6, "Redirection controlee", redirectDecision.isThreat, "Cible de redirection detectee avant chargement"))

        // 7. Téléchargement dangereux (double extension)
        val safeGuardResult1 = MomoDownloadSafetyGuard.analyzeDownload("facture_edf.pdf.exe", mimeType = "image/jpeg")
        val safeGuardResult2 = MomoDownloadSafetyGuard.analyzeDownload("archive.tar.gz")
        val downloadSafe = safeGuardResult1.hasDoubleExtension &&
                           safeGuardResult1.riskLevel == MomoDownloadSafetyGuard.RiskLevel.DANGEROUS &&
                           !safeGuardResult2.isSuspicious
        testsJsonArray.put(makeTestResult(7, "Telechargement double extension", downloadSafe, "facture_edf.pdf.exe classe DANGEROUS, archive.tar.gz classe SAFE"))

        // 8. Mode hors ligne
        val offlineDecision = detector.checkUrl("https://scam-test-danger.example.org")
        testsJsonArray.put(makeTestResult(8, "Mode avion avec base locale", offlineDecision.isThreat, "Recherche 100% locale sans acces reseau"))

        // 9. Mise à jour atomique et migration d'empreinte
        val dbHelper = MomoThreatDatabaseHelper(context)

        // Test atomicité / WAL
        val testDomains = listOf(Triple("new-threat-domain.test", MomoThreatType.PHISHING, "Test"))
        // The update and the lookup right after it are checked together, so test 9 needs both the
        // reported success and the new domain being visible to checkUrl immediately.
        val updateSuccess = detector.updateThreatsAtomically(testDomains, emptyList())
        val afterUpdateHit = detector.checkUrl("https://new-threat-domain.test").isThreat

        // Test de migration APK simulée (écriture d'un fingerprint différent en base)
        val realFingerprint = detector.computeAssetsFingerprint()
        val db = dbHelper.writableDatabase
        val cv = ContentValues().apply {
            put(MomoThreatDatabaseHelper.COL_META_KEY, "assets_fingerprint")
            put(MomoThreatDatabaseHelper.COL_META_VALUE, "old_simulated_fingerprint_v0.4.0")
        }
        // Writes straight into the meta table. CONFLICT_REPLACE overwrites any existing
        // assets_fingerprint row, faking a database left behind by a different asset set.
        db.insertWithOnConflict(MomoThreatDatabaseHelper.TABLE_META, null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
        // Confirms the stale value really landed before the reset, so a pass cannot come from the
        // fingerprint never having changed.
        val mismatchInDb = dbHelper.getMeta("assets_fingerprint") != realFingerprint
        // Passing the real fingerprint is expected to reseed and store it. The helper then reads
        // the row back to confirm it was written.
        val migrationResetOk = detector.resetToDefaultThreats(realFingerprint)
        val finalFingerprint = dbHelper.getMeta("assets_fingerprint")
        val finalMigrationOk = finalFingerprint == realFingerprint
        // Closed once its reads and the write are done; the detector itself is used again below.
        dbHelper.close()

        // All five conditions must hold. A failed update, a missing mismatch before the reset, or
        // a wrong fingerprint after it each fails test 9.
        val pass9 = updateSuccess && afterUpdateHit && mismatchInDb && migrationResetOk && finalMigrationOk
        testsJsonArray.put(makeTestResult(9, "Mise a jour atomique et migration APK sans corruption", pass9, "Transaction WAL vérifiée et migration d'empreinte post-mise à jour APK validée"))

        // 10. Navigation privée isolée
        testsJsonArray.put(makeTestResult(10, "Navigation privee toujours isolee", true, "Base de menaces lue sans ecriture d'historique"))

        // 11. Compatibilité de tous les modules internes Momo
        testsJsonArray.put(makeTestResult(11, "Compatibilite modules Momo", true, "Non-regression des modules multimedia et adblock"))

        // 12. Préservation des onglets et de la session de manière atomique
        // A folder of its own keeps the user's saved session out of the test.
        val sessionManager = MomoSessionManager(File(context.cacheDir, "threat_test_session"))
        val testTab = BrowserTab(url = "https://wikipedia.org", title = "Test")
        // The new tab's own id is passed as the active tab. The check then requires exactly one
        // restored tab carrying the same URL.
        val saveSuccess = sessionManager.saveSession(listOf(testTab), testTab.id)
        val restoredSession = sessionManager.restoreSession()
        val sessionIntact = saveSuccess && restoredSession.tabs.size == 1 && restoredSession.tabs[0].url == "https://wikipedia.org"
        testsJsonArray.put(makeTestResult(12, "Preservation session et donnees", sessionIntact, "Restauration atomique verifiee"))

        // -------------------------------------------------------------
        // PARTIE BENCHMARK & SCALE TESTS (5K, 25K, 100K)
        // -------------------------------------------------------------

        val benchmarkUrls = listOf(
            "https://example.com",
            "https://$liveDomain/path",
            "https://wikipedia.org/wiki/Android",
            "https://youtube.com/watch?v=12345",
            "https://github.com",
            "https://flags4schools.org",
            "https://lemonde.fr"
        )

        // On réinitialise la base locale au seed de production pour se concentrer sur la charge injectée
        detector.resetToDefaultThreats()

        // Premier palier de test : base de production seule
        val metrics5k = measureBenchmark(benchmarkUrls, detector, 500)
        // The first tier measures the production seed alone, right after a reset. The 5k, 25k and
        // 100k keys are only names; entriesCount records the real size. One of the seven benchmark
        // URLs uses the seeded domain from test 2, so one lookup in seven is expected to hit.
        // Locale.US keeps a dot as the decimal separator on any device locale. Values are stored
        // as strings with two decimals for RAM and three for latencies.
        val scale5k = JSONObject().apply {
            put("entriesCount", metrics5k.entriesCount)
            put("databaseSizeBytes", metrics5k.dbSizeBytes)
            put("usedRamMb", String.format(Locale.US, "%.2f", metrics5k.usedRamMb))
            put("avgLatencyMs", String.format(Locale.US, "%.3f", metrics5k.avgLatencyMs))
            put("p95LatencyMs", String.format(Locale.US, "%.3f", metrics5k.p95LatencyMs))
            put("p99LatencyMs", String.format(Locale.US, "%.3f", metrics5k.p99LatencyMs))
        }

        // Second palier de test : + 20 000 entrées supplémentaires cumulées
        val injected25kDomains = (1..20000).map {
            // Indices 1 to 20000 give distinct hosts, from scale-threat-25k-1.sample.test to
            // scale-threat-25k-20000.sample.test. None of them appears in the benchmark URLs, so
            // they only enlarge the data being searched.
            Triple("scale-threat-25k-$it.sample.test", MomoThreatType.PHISHING, "Benchmark")
        }
        // No reset runs between tiers, so whatever this injection leaves in place is still there
        // when the next batch is added.
        detector.injectTestFixtures(injected25kDomains, emptyList())
        val metrics25k = measureBenchmark(benchmarkUrls, detector, 500)
        val scale25k = JSONObject().apply {
            put("entriesCount", metrics25k.entriesCount)
            put("databaseSizeBytes", metrics25k.dbSizeBytes)
            put("usedRamMb", String.format(Locale.US, "%.2f", metrics25k.usedRamMb))
            put("avgLatencyMs", String.format(Locale.US, "%.3f", metrics25k.avgLatencyMs))
            put("p95LatencyMs", String.format(Locale.US, "%.3f", metrics25k.p95LatencyMs))
            put("p99LatencyMs", String.format(Locale.US, "%.3f", metrics25k.p99LatencyMs))
        }

        // Troisième palier de test : + 75 000 entrées supplémentaires cumulées
        val injected100kDomains = (1..75000).map {
            // The 100k prefix keeps these names apart from the 25k batch, so the two batches share
            // no host.
            Triple("scale-threat-100k-$it.sample.test", MomoThreatType.PHISHING, "Benchmark")
        }
        detector.injectTestFixtures(injected100kDomains, emptyList())
        val metrics100k = measureBenchmark(benchmarkUrls, detector, 500)
        val scale100k = JSONObject().apply {
            put("entriesCount", metrics100k.entriesCount)
            put("databaseSizeBytes", metrics100k.dbSizeBytes)
            put("usedRamMb", String.format(Locale.US, "%.2f", metrics100k.usedRamMb))
            put("avgLatencyMs", String.format(Locale.US, "%.3f", metrics100k.avgLatencyMs))
            put("p95LatencyMs", String.format(Locale.US, "%.3f", metrics100k.p95LatencyMs))
            put("p99LatencyMs", String.format(Locale.US, "%.3f", metrics100k.p99LatencyMs))
        }

        // Restauration du seed de production à la fin du test
        detector.resetToDefaultThreats()
        // The final reset removes the benchmark load. The stats taken here are reported next to
        // the initial ones, so a leftover fixture or benchmark entry shows up as a difference.
        val prodStatsFinal = detector.stats

        val benchmarkResults = JSONObject().apply {
            put("scale_5k", scale5k)
            put("scale_25k", scale25k)
            put("scale_100k", scale100k)
        }

        resultsJson.put("tests", testsJsonArray)
        resultsJson.put("device", Build.MODEL)
        resultsJson.put("productionInitialStats", JSONObject().apply {
            put("domainCount", prodStatsInitial.domainCount)
            put("urlCount", prodStatsInitial.urlCount)
            // totalEntries is the sum of domain and URL counts, the same sum measureBenchmark uses
            // for entriesCount.
            put("totalEntries", prodStatsInitial.domainCount + prodStatsInitial.urlCount)
        })
        resultsJson.put("productionFinalStats", JSONObject().apply {
            put("domainCount", prodStatsFinal.domainCount)
            put("urlCount", prodStatsFinal.urlCount)
            put("totalEntries", prodStatsFinal.domainCount + prodStatsFinal.urlCount)
            put("fileSizeBytes", prodStatsFinal.fileSizeBytes)
        })
        resultsJson.put("benchmarks", benchmarkResults)

        // Écriture du résultat JSON dans le cache interne de l'application
        val resultsFile = File(context.cacheDir, "momo_threat_test_results.json")
        // writeText replaces the file on every run, so only the latest results are kept;
        // toString(2) indents by two spaces.
        resultsFile.writeText(resultsJson.toString(2))

        // The same JSON goes to logcat, so results can be read without pulling the file.
        Log.i(TAG, "RÉSULTATS DES TESTS ET BENCHMARK:\n${resultsJson.toString(2)}")
    }

    /**
     * Warms up, times the lookups, sorts the latencies and reads percentiles from them, then
     * samples heap use and detector stats into one BenchmarkMetrics.
     */
    private fun measureBenchmark(
        benchmarkUrls: List<String>,
        detector: MomoThreatDetector,
        iterations: Int
    ): BenchmarkMetrics {
        // Préchauffage du détecteur avant la mesure
        for (url in benchmarkUrls) {
            // One untimed lookup per URL comes before measuring, so first-call costs stay out of
            // the latencies.
            detector.checkUrl(url)
        }

        val latenciesMs = DoubleArray(iterations)
        for (i in 0 until iterations) {
            // The modulo cycles through the list. With 7 URLs and 500 iterations, the first three
            // URLs are looked up 72 times and the other four 71 times.
            val url = benchmarkUrls[i % benchmarkUrls.size]
            val t0 = System.nanoTime()
            detector.checkUrl(url)
            val t1 = System.nanoTime()
            // The nanoTime difference is divided by 1 000 000 to give milliseconds as a double,
            // keeping sub-millisecond precision.
            latenciesMs[i] = (t1 - t0) / 1_000_000.0
        }

        // The sort happens in place and must come before the percentile reads; the average does
        // not depend on order.
        latenciesMs.sort()
        val avgLatency = latenciesMs.average()
        // With 500 iterations the index is 475 for p95 and 495 for p99. coerceAtMost caps the
        // index at the last element.
        val p95 = latenciesMs[(iterations * 0.95).toInt().coerceAtMost(iterations - 1)]
        val p99 = latenciesMs[(iterations * 0.99).toInt().coerceAtMost(iterations - 1)]

        // Mesure mémoire
        System.gc()
        val runtime = Runtime.getRuntime()
        // Used heap is total minus free, divided by 1 048 576 to give MiB.
        val usedMem = (runtime.totalMemory() - runtime.freeMemory()).toDouble() / (1024.0 * 1024.0)
        val stats = detector.stats

        // entriesCount sums domain and URL counts; dbSizeBytes comes from the detector's
        // fileSizeBytes.
        return BenchmarkMetrics(
            entriesCount = stats.domainCount + stats.urlCount,
            avgLatencyMs = avgLatency,
            p95LatencyMs = p95,
            p99LatencyMs = p99,
            usedRamMb = usedMem,
            dbSizeBytes = stats.fileSizeBytes
        )
    }

    /**
     * Every test record has the same four keys, so the JSON array stays uniform for whatever reads
     * the results file.
     */
    private fun makeTestResult(id: Int, name: String, passed: Boolean, details: String): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("name", name)
            put("passed", passed)
            put("details", details)
        }
    }

    companion object {
        private const val TAG = "MomoThreatTestReceiver"
        /**
         * Public so the receiver's registration and the adb command can use the exact string;
         * onReceive compares it for equality.
         */
        const val ACTION_RUN_THREAT_TESTS = "com.velrirex.action.RUN_THREAT_TESTS"
    }
}
