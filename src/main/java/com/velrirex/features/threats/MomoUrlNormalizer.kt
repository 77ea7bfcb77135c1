package com.velrirex.features.threats

import java.net.IDN
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * MoMo Browser - URL Normalizer (Threat Intel)
 *
 * Purpose:
 * - Convert an input URL into a canonical structure that is stable for hashing and matching.
 * - Normalization is deterministic: same input => same output.
 * - NEVER fetch the URL. This is pure string + java.net.URI parsing.
 *
 * Notes:
 * - We also compute "candidateDomains" for parent-domain fallback, with deny-list guardrails
 *   to avoid false positives on shared hosting providers.
 */
object MomoUrlNormalizer {

    /**
     * Domains that are considered "shared hosting" or "user-generated content" hosting.
     * For these domains, do NOT walk to parent domains for fallback matching.
     */
    val SHARED_HOSTING_DOMAINS: Set<String> = setOf(
        "sites.google.com",
        "drive.google.com",
        "docs.google.com",
        "storage.googleapis.com",
        "github.io",
        "gitlab.io",
        "pages.dev",
        "workers.dev",
        "vercel.app",
        "netlify.app",
        "web.app",
        "firebaseapp.com",
        "",
        "blogspot.com",
        "wordpress.com",
        "wixsite.com",
        "weebly.com",
        "azurewebsites.net",
        "s3.amazonaws.com",
        "dropbox.com",
        "notion.site",
        "glitch.me",
        "render.com"
    )

    /**
     * Normalize a raw URL string into a canonical structure.
     *
     * @return null when:
     * - the input is blank
     * - the scheme is not http/https
     * - the host cannot be parsed
     */
    fun normalize(rawUrl: String?): NormalizedUrl? {
        if (rawUrl.isNullOrBlank()) return null
        val trimmed = rawUrl.trim()

        // Guard against extremely long inputs.
        if (trimmed.length > 4096) return null

        try {
            // Reject weird schemes quickly; only http/https is normalized.
            val schemeMatch = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")
                .find(trimmed)
                ?.value
                ?.removeSuffix(":")
                ?.lowercase(Locale.US)
            if (schemeMatch != null && schemeMatch != "http" && schemeMatch != "https") return null

            // Ensure scheme exists so java.net.URI can parse.
            val withScheme =
                if (trimmed.startsWith("http://", ignoreCase = true) ||
                    trimmed.startsWith("https://", ignoreCase = true)
                ) {
                    trimmed
                } else {
                    "https://$trimmed"
                }

            // Remove fragment, always.
            val noFragment = withScheme.substringBefore('#')

            // java.net.URI (unlike URL) does not accept "[", "]", "|", "^", or raw spaces,
            // so we sanitize the URI-string, then parse with java.net.URI (raw, non-decoding API).
            val sanitizedForUri = sanitizeUriString(noFragment)
            val uri = URI(sanitizedForUri)

            val scheme = uri.scheme?.lowercase(Locale.US) ?: "https"
            if (scheme != "http" && scheme != "https") return null

            var host = uri.host
            if (host.isNullOrBlank()) host = noFragment
                .substringAfter("://")
                .substringBefore('/')
                .substringBefore('?')
                .substringBefore(':')

            if (host.isBlank()) return null

            host = host.trim().lowercase(Locale.US).trimEnd('.')
            try {
                host = IDN.toASCII(host) // punycode conversion
            } catch (_: Exception) {
                // Keep the host we have if IDN conversion fails.
            }

            val port = when {
                uri.port == -1 -> null // use default
                // Default ports normalize to null for matching stability (80/443 are common defaults)
                scheme == "http" && uri.port == 80 -> null
                scheme == "https" && uri.port == 443 -> null
                else -> uri.port
            }

            // Path normalization
            // - If empty => "/"
            // - Otherwise decode percent-encoded chars ONLY for unreserved characters (A-Z a-z 0-9 - _ . ~)
            //   and resolve "." / ".." segments.
            val rawPath = uri.rawPath ?: ""
            var path: String
            if (rawPath.isBlank()) {
                path = "/"
            } else {
                path = rawPath.replace(Regex("/{2,}"), "/")
                path = decodeUnreservedPercent(path)
                path = resolvePathDots(path)
                if (!path.startsWith("/")) path = "/$path"
            }

            // Query is preserved exactly as provided (no reordering).
            val query = uri.rawQuery?.takeIf { it.isNotBlank() }

            val portPart = if (port != null) ":$port" else ""

            val fullNormalized = buildString {
                append(scheme)
                append("://")
                append(host)
                append(portPart)
                append(path)
                if (query != null) {
                    append("?")
                    append(query)
                }
            }

            val withoutQuery = "$scheme://$host$portPart$path"

            val isShared = isSharedHosting(host)

            return NormalizedUrl(
                originalUrl = rawUrl,
                scheme = scheme,
                host = host,
                port = port,
                path = path,
                query = query,
                fullNormalized = fullNormalized,
                withoutQuery = withoutQuery,
                isSharedHost = isShared
            )
        } catch (e: Exception) {
            // Treat any parse error as "not normalizable".
            return null
        }
    }

    /** Determine whether the given host (or its suffix) matches a shared hosting domain. */
    fun isSharedHosting(host: String): Boolean {
        val h = host.lowercase(Locale.US)
        return SHARED_HOSTING_DOMAINS.any { h == it || h.endsWith(".$it") }
    }

    /**
     * Candidate domains for parent-domain fallback.
     * - Return the exact host first
     * - Walk parents while safe (only for non-shared domains, and only while the parent has 2+ labels)
     */
    fun candidateDomains(host: String): List<String> {
        val h = host.lowercase(Locale.US).trimEnd('.')

        val parts = h.split('.')
        if (parts.size < 2) return listOf(h)

        val candidates = mutableListOf(h)

        var current = h
        while (true) {
            val parent = current.substringAfter('.', missingDelimiterValue = "")
            if (parent.isBlank()) break
            if (!parent.contains('.')) break // avoid TLD-only fallback
            if (isSharedHosting(parent)) break // GUARDRAIL: do not walk into shared hosting domains
            candidates.add(parent)
            current = parent
        }

        return candidates
    }

    @Throws(NoSuchAlgorithmException::class)
    fun sha256Hex(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(input.toByteArray(StandardCharsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) sb.append(String.format(Locale.US, "%02x", b.toInt() and 0xff))
        return sb.toString()
    }

    // -------------------- helpers --------------------

    private fun decodeUnreservedPercent(path: String): String {
        // Decode an escape only when the decoded char is one of: A-Z a-z 0-9 - _ . ~
        return try {
            Regex("%([0-9A-Fa-f]{2})").replace(path) { match ->
                val code = match.groupValues[1].toInt(16)
                val c = code.toChar()
                val unreserved =
                    (c in 'A'..'Z') ||
                            (c in 'a'..'z') ||
                            (c in '0'..'9') ||
                            c == '-' || c == '_' || c == '.' || c == '~'

                if (unreserved) c.toString() else match.value
            }
        } catch (_: Exception) {
            path
        }
    }

    private fun resolvePathDots(path: String): String {
        // Very small, deterministic dot-resolution for "." and ".."
        val parts = path.split('/')
        val out = mutableListOf<String>()

        for (p in parts) {
            when (p) {
                "", "." -> continue
                ".." -> {
                    if (out.isNotEmpty()) out.removeAt(out.size - 1)
                }
                else -> out.add(p)
            }
        }

        return "/" + out.joinToString("/")
    }

    private fun sanitizeUriString(url: String): String {
        // Replace the characters that break URI parsing ("[", "]", "|", "^"), plus raw spaces.
        val s = url
            .replace("[", "%5B")
            .replace("]", "%5D")
            .replace("|", "%7C")
            .replace("^", "%5E")
            .replace(" ", "%20")

        return s.replace(Regex("%(?![0-9A-Fa-f]{2})"), "%25")
    }

    /** Output of normalization */
    data class NormalizedUrl(
        val originalUrl: String,
        val scheme: String,          // "http" / "https"
        val host: String,            // lowercase, punycode
        val port: Int?,              // null = default
        val path: String,            // "/", "/path"
        val query: String?,          // null = no query
        val fullNormalized: String,  // scheme://host[:port]path[?query]
        val withoutQuery: String,    // scheme://host[:port]path
        val isSharedHost: Boolean
    )
}
