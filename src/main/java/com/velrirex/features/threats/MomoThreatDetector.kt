package com.velrirex.features.threats

import android.content.Context
import android.util.Log
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Détecteur de menaces léger et performant.
 */
class MomoThreatDetector private constructor(
    private val context: Context
) {
    private val dbHelper = MomoThreatDatabaseHelper(context)
    private val isInitialized = AtomicBoolean(false)

    // Overrides en mémoire pour les sites contournés par l'utilisateur durant la session
    private val sessionOverrides = ConcurrentHashMap.newKeySet<String>()

    /**
     * Vérifie si la bibliothèque doit recharger ses indicateurs depuis les assets (base vide ou assets modifiés).
     */
    fun ensureInitialized(): Boolean {
        // Only the first call runs the check. Every later call, including one made while the first
        // is still running, returns false without touching the base.
        if (isInitialized.compareAndSet(false, true)) {
            try {
                val stats = dbHelper.getStats(context)
                val storedFingerprint = dbHelper.getMeta("assets_fingerprint")
                val currentFingerprint = computeAssetsFingerprint()

                // An empty base is reloaded even when the fingerprint could not be computed.
                val isEmpty = stats.domainCount == 0L && stats.urlCount == 0L
                // A null fingerprint, meaning an asset could not be read, never counts as a
                // change, so a failed read alone does not trigger a reload.
                val assetsChanged = currentFingerprint != null && currentFingerprint != storedFingerprint

                if (isEmpty || assetsChanged) {
                    Log.i(TAG, "Mise à jour des menaces depuis les assets (vide=$isEmpty, assets_changes=$assetsChanged)")
                    return resetToDefaultThreats(currentFingerprint)
                }
                return true
            } catch (e: Exception) {
                Log.e(TAG, "Erreur lors de l'initialisation de la base de menaces: ${e.message}")
                return false
            }
        }
        return false
    }

    /**
     * Calcule une empreinte digitale SHA-256 des fichiers d'assets de menaces pour détecter les changements.
     */
    fun computeAssetsFingerprint(): String? {
        val ASSET_DOMAINS = "threats/threat_domains.txt"
        val ASSET_URLS = "threats/threat_urls.txt"
        val ASSET_METADATA = "threats/threat_metadata.json"
        val assets = listOf(ASSET_DOMAINS, ASSET_URLS, ASSET_METADATA)

        return try {
            // The three files feed one digest in a fixed order, so a change in any file changes
            // the result. A single missing file makes the whole result null.
            val md = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(8192)
            for (asset in assets) {
                context.assets.open(asset).use { stream ->
                    var read: Int
                    while (stream.read(buffer).also { read = it } != -1) {
                        md.update(buffer, 0, read)
                    }
                }
            }
            // The 32 digest bytes become 64 lowercase hex characters.
            md.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Vérifie une URL brute à la recherche de menaces.
     */
    fun checkUrl(rawUrl: String?): MomoThreatDecision {
        val startNs = System.nanoTime()
        if (rawUrl.isNullOrBlank()) {
            return MomoThreatDecision(isThreat = false, checkDurationNs = System.nanoTime() - startNs)
        }

        // Permettre les schémas internes sans filtrage
        if (rawUrl.startsWith("momo://", ignoreCase = true) || rawUrl.startsWith("about:", ignoreCase = true)) {
            return MomoThreatDecision(isThreat = false, checkDurationNs = System.nanoTime() - startNs)
        }

        // A URL that the normalizer rejects is reported as not a threat rather than blocked.
        val normalized = MomoUrlNormalizer.normalize(rawUrl) ?: return MomoThreatDecision(isThreat = false, checkDurationNs = System.nanoTime() - startNs)

        // Vérifier si l'utilisateur a contourné l'avertissement pour cet URL durant la session
        if (isOverridden(normalized)) {
            return MomoThreatDecision(isThreat = false, checkDurationNs = System.nanoTime() - startNs)
        }

        try {
            // 1. Vérifier si l'hôte ou l'un de ses domaines parents se trouve dans la liste des domaines
            val applicableHosts = MomoUrlNormalizer.candidateDomains(normalized.host)
            // Candidates are tried in the order candidateDomains returns them and the first hit
            // wins. Any domain hit takes priority over both URL hash checks.
            for (hostCandidate in applicableHosts) {
                val record = dbHelper.findDomain(hostCandidate)
                if (record != null) {
                    val durationNs = System.nanoTime() - startNs
                    return MomoThreatDecision(
                        isThreat = true,
                        threatType = record.threatType,
                        matchedIndicator = record.indicator,
                        isDomainIndicator = true,
                        source = record.source,
                        checkDurationNs = durationNs
                    )
                }
            }

            // 2. Vérifier le hash SHA-256 de l'URL complète normalisée
            val fullUrlHash = MomoUrlNormalizer.sha256Hex(normalized.fullNormalized)
            // The full URL is tried before the query-less form, so an exactly listed URL reports
            // its own indicator.
            val urlRecord = dbHelper.findUrlByHash(fullUrlHash, normalized.fullNormalized)
            if (urlRecord != null) {
                val durationNs = System.nanoTime() - startNs
                return MomoThreatDecision(
                    isThreat = true,
                    threatType = urlRecord.threatType,
                    matchedIndicator = urlRecord.indicator,
                    isDomainIndicator = false,
                    source = urlRecord.source,
                    checkDurationNs = durationNs
                )
            }

            // 3. Vérifier le hash SHA-256 de l'URL sans paramètres de requête (si l'URL contient une requête)
            if (normalized.query != null) {
                // This lookup is skipped when the URL has no query.
                val urlWithoutQueryHash = MomoUrlNormalizer.sha256Hex(normalized.withoutQuery)
                val urlWithoutQueryRecord = dbHelper.findUrlByHash(urlWithoutQueryHash, normalized.withoutQuery)
                if (urlWithoutQueryRecord != null) {
                    val durationNs = System.nanoTime() - startNs
                    return MomoThreatDecision(
                        isThreat = true,
                        threatType = urlWithoutQueryRecord.threatType,
                        matchedIndicator = urlWithoutQueryRecord.indicator,
                        isDomainIndicator = false,
                        source = urlWithoutQueryRecord.source,
                        checkDurationNs = durationNs
                    )
                }
            }

            val durationNs = System.nanoTime() - startNs
            return MomoThreatDecision(isThreat = false, checkDurationNs = durationNs)
        } catch (e: Exception) {
            // Fail-open : ne bloque jamais en cas d'erreur de vérification
            Log.e(TAG, "Erreur lors de la vérification de menace (Fail-Open): ${e.message}")
            // Any lookup error reports no threat, so a failing base lets every page load.
            val durationNs = System.nanoTime() - startNs
            return MomoThreatDecision(isThreat = false, checkDurationNs = durationNs)
        }
    }

    /**
     * Autorise le chargement d'un site à risque pour la durée de la session.
     */
    fun allowOverride(rawUrl: String) {
        val normalized = MomoUrlNormalizer.normalize(rawUrl) ?: return
        sessionOverrides.add(normalized.fullNormalized)
        sessionOverrides.add(normalized.withoutQuery)
        // Storing the host makes the override cover every URL on that host, not just the one the
        // user accepted.
        sessionOverrides.add(normalized.host)
    }

    private fun isOverridden(normalized: MomoUrlNormalizer.NormalizedUrl): Boolean {
        if (sessionOverrides.contains(normalized.fullNormalized)) return true
        if (sessionOverrides.contains(normalized.withoutQuery)) return true
        if (sessionOverrides.contains(normalized.host)) return true
        return false
    }

    /**
     * Efface tous les contournements temporaires.
     */
    fun clearOverrides() {
        // Overrides live only in this instance's memory, so clearing them or restarting the
        // process brings the warnings back.
        sessionOverrides.clear()
    }

    /**
     * Remplace atomiquement les domaines et URLs en base.
     */
    fun updateThreatsAtomically(
        domains: List<Triple<String, MomoThreatType, String>>,
        urls: List<Triple<String, MomoThreatType, String>>
    ): Boolean {
        return dbHelper.atomicReplaceAll(domains, urls)
    }

    /**
     * Récupère les statistiques de la base de données locale.
     */
    val stats: MomoThreatDatabaseHelper.DatabaseStats get() {
        return dbHelper.getStats(context)
    }

    /**
     * Réinitialise la base de menaces locale et recharge les indicateurs depuis les assets embarqués.
     */
    fun resetToDefaultThreats(fingerprint: String? = computeAssetsFingerprint()): Boolean {
        // Every asset line becomes a PHISHING record with the same source, whichever list it comes
        // from. Blank lines and lines starting with # are skipped.
        val domainRecords = mutableListOf<Triple<String, MomoThreatType, String>>()
        val urlRecords = mutableListOf<Triple<String, MomoThreatType, String>>()

        // 1. Charger threat_domains.txt
        try {
            context.assets.open("threats/threat_domains.txt").bufferedReader().use { reader ->
                reader.lineSequence().forEach { line ->
                    val d = line.trim()
                    if (d.isNotEmpty() && !d.startsWith("#")) {
                        domainRecords.add(Triple(d, MomoThreatType.PHISHING, "Phishing.Database"))
                    }
                }
            }
        } catch (e: Exception) {
            // A missing or unreadable file leaves its list empty, and the replace below still runs
            // with whatever was read.
            Log.w(TAG, "Impossible de charger threats/threat_domains.txt: ${e.message}")
        }

        // 2. Charger threat_urls.txt
        try {
            context.assets.open("threats/threat_urls.txt").bufferedReader().use { reader ->
                reader.lineSequence().forEach { line ->
                    val u = line.trim()
                    if (u.isNotEmpty() && !u.startsWith("#")) {
                        urlRecords.add(Triple(u, MomoThreatType.PHISHING, "Phishing.Database"))
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Impossible de charger threats/threat_urls.txt: ${e.message}")
        }

        // Storing the fingerprint with the data lets ensureInitialized see the assets as unchanged
        // next time and skip the reload.
        return dbHelper.atomicReplaceAll(domainRecords, urlRecords, fingerprint = fingerprint)
    }

    /**
     * Utilisé uniquement pour les tests unitaires.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun injectTestFixtures(
        domains: List<Triple<String, MomoThreatType, String>>,
        urls: List<Triple<String, MomoThreatType, String>>
    ) {
        // These are two separate calls, each stamped with its own current time.
        dbHelper.insertDomainsAtomically(domains, System.currentTimeMillis())
        dbHelper.insertUrlsAtomically(urls, System.currentTimeMillis())
    }


    private fun seedDefaultThreats() {
        // Rechargement depuis les assets
        resetToDefaultThreats()
    }

    companion object {
        private const val TAG = "MomoThreatDetector"

        @Volatile
        private var instance: MomoThreatDetector? = null

        fun getInstance(context: Context): MomoThreatDetector {
            // This is double-checked locking. The volatile field lets the unsynchronized read see
            // a fully published instance.
            return instance ?: synchronized(this) {
                // The application context is kept so that the singleton never holds an activity.
                instance ?: MomoThreatDetector(context.applicationContext).also {
                    // Initialisation runs once, inside the lock, when the instance is first
                    // created, and before it is published to the unlocked read above.
                    it.ensureInitialized()
                    instance = it
                }
            }
        }
    }
}
