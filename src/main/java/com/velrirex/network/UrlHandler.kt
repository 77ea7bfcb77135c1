package com.velrirex.network

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object UrlHandler {

    const val HOME_URL = "momo://newtab"
    const val SEARCH_ENGINE = "https://www.google.com/search?q="

    private const val MAX_URL_LENGTH = 8192
    private const val MAX_NAVIGATION_INPUT_LENGTH = 2048

    private val URI_SCHEME_REGEX = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

    private val LOCAL_HOST_INPUT_REGEX = Regex(
        "^(localhost|127(?:\\.\\d{1,3}){3}|\\[::1\\])(?::\\d{1,5})?(?:[/?#]|$)",
        RegexOption.IGNORE_CASE,
    )

    private val HOST_INPUT_REGEX = Regex(
        "^(?:[^\\s./:@]+\\.)+[^\\s./:@]{2,}(?::\\d{1,5})?(?:[/?#]|$)",
        RegexOption.IGNORE_CASE,
    )

    private val IPV4_HOST_INPUT_REGEX = Regex(
        "^(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d{1,5})?(?:[/?#]|$)",
        RegexOption.IGNORE_CASE,
    )

    private val BLOCKED_SCHEMES = listOf(
        "javascript:",
        "data:",
        "file:",
        "blob:",
        "chrome:",
        "devtools:",
        "about:",
        "mailto:",
        "ftp:",
    )

    fun isWebUrl(input: String?): Boolean {
        // Navigation input is already capped at MAX_NAVIGATION_INPUT_LENGTH, so this larger cap
        // mainly limits direct callers.
        if (input.isNullOrBlank() || input.length > MAX_URL_LENGTH) return false
        
        return try {
            val uri = URI(input)
            val scheme = uri.scheme?.lowercase()
            // Autoriser uniquement les schémas HTTP et HTTPS
            if (scheme != "http" && scheme != "https") return false
            val host = uri.host
            !host.isNullOrBlank() && uri.userInfo.isNullOrEmpty()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Convertit l'entrée utilisateur brute (barre d'adresse) en URL absolue de navigation.
     * Distingue automatiquement les URLs (domaine, localhost, IP, scheme HTTP/HTTPS) des requêtes de recherche textuelle.
     */
    fun toNavigationUrl(input: String?): String {
        if (input.isNullOrBlank()) return HOME_URL

        val sanitizedInput = input.trim()
        if (sanitizedInput.isEmpty() || sanitizedInput == HOME_URL) return HOME_URL

        // 1. Laisser passer les URLs internes momo://
        if (sanitizedInput.startsWith("momo://", ignoreCase = true)) return sanitizedInput

        // 2. Bloquer les inputs excessifs
        if (sanitizedInput.length > MAX_NAVIGATION_INPUT_LENGTH) return HOME_URL

        // 3. Détecter un schéma d'URI existant (scheme://)
        val schemeMatch = URI_SCHEME_REGEX.find(sanitizedInput)
        if (schemeMatch != null) {
            return if (isWebUrl(sanitizedInput)) {
                sanitizedInput
            } else {
                // Neutraliser les schémas non-web
                HOME_URL
            }
        }

        // 4. Bloquer les préfixes de schémas explicites sans double slashs
        for (blocked in BLOCKED_SCHEMES) {
            // Input such as "about:blank" or "data: foo" goes home instead of being searched.
            if (sanitizedInput.startsWith(blocked, ignoreCase = true)) {
                return HOME_URL
            }
        }

        // 5. Classifier l'adresse (Local, FQDN, IP)
        val isLocal = LOCAL_HOST_INPUT_REGEX.containsMatchIn(sanitizedInput)
        val isHost = HOST_INPUT_REGEX.containsMatchIn(sanitizedInput)
        val isIpv4 = IPV4_HOST_INPUT_REGEX.containsMatchIn(sanitizedInput)

        if (isLocal || isHost || isIpv4) {
            // Choisir le schéma par défaut : http pour localhost, https pour les domaines/IP
            val scheme = if (isLocal) "http" else "https"
            val candidate = "$scheme://$sanitizedInput"
            if (isWebUrl(candidate)) {
                return candidate
            }
        }

        // 6. Fallback : Requête de recherche dans le moteur de recherche par défaut (Google)
        val encodedQuery = URLEncoder.encode(sanitizedInput, StandardCharsets.UTF_8.toString())
        // URLEncoder encodes spaces as '+', so "hello world" gives "...?q=hello+world".
        return SEARCH_ENGINE + encodedQuery
    }
}
