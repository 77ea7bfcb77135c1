package com.velrirex.features.threats

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object MomoDownloadSafetyGuard {

    enum class RiskLevel {
        SAFE,
        WARNING,
        DANGEROUS
    }

    /**
     * detectedRisks keeps the order of the checks: Unicode, double extension, executable, then
     * MIME. cleanFileName is the display-safe form of the name.
     */
    data class DownloadSafetyReport(
        val isSuspicious: Boolean,
        val riskLevel: RiskLevel,
        val detectedRisks: List<String>,
        val cleanFileName: String,
        val effectiveExtension: String,
        val hasDoubleExtension: Boolean,
        val isRiskyExecutable: Boolean,
        val hasMimeMismatch: Boolean,
        val hasUnicodeDeception: Boolean,
        val sha256Disclaimer: String = SHA256_DISCLAIMER
    )

    const val SHA256_DISCLAIMER = "L'empreinte SHA-256 permet de vérifier l'intégrité du fichier mais ne constitue pas un antivirus."

    // Lists of file extensions
    val RISKY_EXECUTABLE_EXTENSIONS = setOf(
        "apk", "dex", "so", "sh", "exe", "bat", "cmd", "vbs", "vbe", "js", "jse", "wsf", "wsh", "scr", 
        "pif", "com", "msi", "ps1", "hta", "cpl", "jar"
    )

    val DECOY_EXTENSIONS = setOf(
        "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "jpg", "jpeg", "png", "gif", "webp", 
        "mp3", "mp4", "zip", "rar"
    )

    // Unicode deception characters
    val DANGEROUS_UNICODE_CHARS = listOf(
        '\u202E', // Right-to-Left Override
        '\u202D', // Left-to-Right Override
        '\u202B', // Right-to-Left Embedding
        '\u202A', // Left-to-Right Embedding
        '\u200B', // Zero-Width Space
        '\u200C', // Zero-Width Non-Joiner
        '\u200D', // Zero-Width Joiner
        '\uFEFF'  // Zero-Width No-Break Space
    )

    // Subtle replacements for homoglyphs
    private val HOMOGLYPH_MAP = mapOf(
        '\u0430' to 'a', // Cyrillic 'а' to 'a'
        '\u0435' to 'e', // Cyrillic 'е' to 'e'
        '\u043E' to 'o', // Cyrillic 'о' to 'o'
        '\u0440' to 'p', // Cyrillic 'р' to 'p'
        '\u0441' to 'c', // Cyrillic 'с' to 'c'
        '\u0443' to 'y', // Cyrillic 'у' to 'y'
        '\u0445' to 'x', // Cyrillic 'х' to 'x'
        '\u0410' to 'A', // Cyrillic 'А' to 'A'
        '\u0412' to 'B', // Cyrillic 'В' to 'B'
        '\u0415' to 'E', // Cyrillic 'Е' to 'E'
        '\u041A' to 'K', // Cyrillic 'К' to 'K'
        '\u041C' to 'M', // Cyrillic 'М' to 'M'
        '\u041D' to 'H', // Cyrillic 'Н' to 'H'
        '\u041E' to 'O', // Cyrillic 'О' to 'O'
        '\u0420' to 'P', // Cyrillic 'Р' to 'P'
        '\u0421' to 'C', // Cyrillic 'С' to 'C'
        '\u0422' to 'T', // Cyrillic 'Т' to 'T'
        '\u0425' to 'X', // Cyrillic 'Х' to 'X'
        '\u03B1' to 'a', // Greek 'α' to 'a'
        '\u03BF' to 'o', // Greek 'ο' to 'o'
        '\u03C1' to 'p'  // Greek 'ρ' to 'p'
    )

    fun analyzeDownload(fileName: String, url: String? = null, mimeType: String? = null): DownloadSafetyReport {
        val risks = mutableListOf<String>()

        // 1. Unicode Deception Check
        val hasUnicodeDeception = containsDangerousUnicode(fileName)
        if (hasUnicodeDeception) {
            risks.add("Caractère de masquage Unicode détecté (tentative d'inversion ou de masquage visuel de l'extension).")
        }

        // Extension and double-extension checks run on this sanitized name, so bidi and zero-width
        // characters are gone and homoglyphs are Latin. A name spelled with Cyrillic "ехе" yields
        // the extension "exe".
        val cleanFileName = sanitizeUnicodeForDisplay(fileName)
        val effectiveExtension = getExtension(cleanFileName).lowercase(Locale.US)

        // 2. Double Extension Check
        val hasDoubleExt = isDoubleExtension(cleanFileName)
        if (hasDoubleExt) {
            risks.add("Double extension trompeuse détectée : ce fichier tente d'imiter un document inoffensif pour masquer son format réel (.$effectiveExtension).")
        }

        // 3. Risky Executable Check
        val isRiskyExe = RISKY_EXECUTABLE_EXTENSIONS.contains(effectiveExtension)
        if (isRiskyExe) {
            // Only a few extensions get a specific label; all others share the generic executable
            // wording.
            val typeDesc = when (effectiveExtension) {
                "apk" -> "Application Android (APK)"
                "exe", "msi" -> "Programme exécutable Windows (EXE/MSI)"
                "sh" -> "Script exécutable Shell (SH)"
                "bat", "cmd", "ps1", "vbs", "js" -> "Script d'automatisation ($effectiveExtension)"
                else -> "Fichier exécutable ou binaire ($effectiveExtension)"
            }
            risks.add("Type de fichier exécutable à risque : $typeDesc.")
        }

        // 4. MIME Mismatch Check
        val hasMimeMismatch = checkMimeMismatch(effectiveExtension, mimeType)
        if (hasMimeMismatch) {
            risks.add("Incohérence détectée entre le type déclaré ($mimeType) et l'extension réelle (.$effectiveExtension).")
        }

        // Find the overall security recommendation level
        val finalRiskLevel = when {
            // A homoglyph alone makes the result DANGEROUS, even without a risky extension. One
            // Cyrillic 'а' anywhere in the name is enough.
            hasDoubleExt || hasUnicodeDeception -> RiskLevel.DANGEROUS
            isRiskyExe || hasMimeMismatch -> RiskLevel.WARNING
            else -> RiskLevel.SAFE
        }

        return DownloadSafetyReport(
            isSuspicious = finalRiskLevel != RiskLevel.SAFE,
            riskLevel = finalRiskLevel,
            detectedRisks = risks,
            cleanFileName = cleanFileName,
            effectiveExtension = effectiveExtension,
            hasDoubleExtension = hasDoubleExt,
            isRiskyExecutable = isRiskyExe,
            hasMimeMismatch = hasMimeMismatch,
            hasUnicodeDeception = hasUnicodeDeception
        )
    }

    fun isDoubleExtension(fileName: String): Boolean {
        val clean = sanitizeUnicodeForDisplay(fileName).trim()
        val parts = clean.split('.').filter { it.isNotBlank() }
        // Blank segments are dropped first. "a..pdf.exe" gives [a, pdf, exe] and counts, but
        // ".pdf.exe" gives only [pdf, exe] and returns false.
        if (parts.size < 3) return false // Needs at least "name.ext1.ext2"
        val finalExt = parts.last().lowercase(Locale.US)
        val previousExt = parts[parts.size - 2].lowercase(Locale.US)
        // Order matters: "report.pdf.exe" matches, while "report.exe.pdf" does not.
        return DECOY_EXTENSIONS.contains(previousExt) && RISKY_EXECUTABLE_EXTENSIONS.contains(finalExt)
    }

    fun containsDangerousUnicode(text: String): Boolean {
        for (c in text) {
            if (DANGEROUS_UNICODE_CHARS.contains(c)) return true
            if (HOMOGLYPH_MAP.keys.contains(c)) return true
        }
        return false
    }

    fun sanitizeUnicodeForDisplay(text: String): String {
        val sb = StringBuilder(text.length)
        for (c in text) {
            if (DANGEROUS_UNICODE_CHARS.contains(c)) {
                // Skip bidi override/embedding and zero-width characters
                continue
            }
            // Bidi and zero-width characters are removed before this point, so only homoglyphs are
            // substituted one for one. Length can therefore only shrink.
            val replaced = HOMOGLYPH_MAP[c]
            if (replaced != null) {
                sb.append(replaced)
            } else {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    fun checkMimeMismatch(extension: String, mimeType: String?): Boolean {
        // These generic values are compared before lowercasing, so only their exact lowercase
        // spelling is skipped here.
        if (mimeType.isNullOrBlank() || mimeType == "application/octet-stream" || mimeType == "*/*") {
            return false // missing or generic types cannot contradict the extension
        }
        val lowerMime = mimeType.lowercase(Locale.US)

        // Match text, pdf, images, or audio/video declared MIME with a potentially risky EXE/SH file
        if (RISKY_EXECUTABLE_EXTENSIONS.contains(extension)) {
            if (lowerMime.startsWith("image/") || 
                lowerMime.startsWith("text/") || 
                lowerMime == "application/pdf" ||
                lowerMime.startsWith("audio/") ||
                lowerMime.startsWith("video/")) {
                return true
            }
        }

        // Match APK or Windows executable MIME with a harmless-looking document/media extension
        if (lowerMime == "application/vnd.android.package-archive" || lowerMime == "application/x-msdownload") {
            if (DECOY_EXTENSIONS.contains(extension)) {
                return true
            }
        }

        return false
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun computeSha256(inputStream: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(8192)
        var bytesRead: Int
        // The loop reads until end of stream but never closes it; the caller owns the stream.
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            digest.update(buffer, 0, bytesRead)
        }
        val hashBytes = digest.digest()
        val sb = StringBuilder(hashBytes.size * 2)
        for (b in hashBytes) {
            // The mask turns the signed byte into 0..255, so -1 prints as "ff" rather than
            // "ffffffff". The result is always 64 hex characters.
            sb.append(String.format(Locale.US, "%02x", b.toInt() and 0xff))
        }
        return sb.toString()
    }

    fun computeSha256(file: File): String? {
        // Returns null for a missing or unreadable file and for any read failure, while the stream
        // overload throws instead.
        if (!file.exists() || !file.canRead()) return null
        return try {
            FileInputStream(file).use { stream ->
                computeSha256(stream)
            }
        } catch (e: Exception) {
            null
        }
    }

    // Text after the last dot, or empty when there is no dot or it ends the name
    private fun getExtension(fileName: String): String {
        val idx = fileName.lastIndexOf('.')
        // "archive." and "name" both give "", and ".bashrc" gives "bashrc".
        return if (idx >= 0 && idx < fileName.length - 1) {
            fileName.substring(idx + 1)
        } else {
            ""
        }
    }
}
