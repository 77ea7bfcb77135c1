/*
 * Builds French date and time text from a java.time Clock and answers a small set of French
 * calendar questions locally. resolveCalendarQuestion normalizes the question, reads the clock
 * once, then tries its detectors in a fixed order: time, after-tomorrow, tomorrow,
 * before-yesterday, yesterday, today, timezone. The first detector that matches returns a sentence
 * built with formatDateFr or formatTimeFr. getSystemTimeContext combines the same formatters into
 * one line. The object holds only read-only lookup tables, and passing a fixed Clock makes every
 * result reproducible.
 */
package com.velrirex.features.ai

import java.time.Clock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.Locale

/**
 * MomoTimeEngine — Moteur temporel synchronisé avec l'appareil.
 * <p>
 * Utilise java.time et l'horloge système pour refléter la date, l'heure
 * et le fuseau horaire configurés sur l'appareil.
 */
object MomoTimeEngine {

    /**
     * Covers all seven DayOfWeek values, so the lowercase-enum-name fallback in formatDateFr is
     * not reached for any LocalDate.
     */
    private val DAYS_FR = mapOf(
            DayOfWeek.MONDAY to "lundi",
            DayOfWeek.TUESDAY to "mardi",
            DayOfWeek.WEDNESDAY to "mercredi",
            DayOfWeek.THURSDAY to "jeudi",
            DayOfWeek.FRIDAY to "vendredi",
            DayOfWeek.SATURDAY to "samedi",
            DayOfWeek.SUNDAY to "dimanche"
    )

    /**
     * Index 0 is an empty placeholder so that monthValue 1..12 indexes the array directly; for
     * example, monthValue 5 gives "mai".
     */
    private val MONTHS_FR = arrayOf(
            "", "janvier", "février", "mars", "avril", "mai", "juin", "juillet", "août", "septembre", "octobre", "novembre", "décembre"
    )

    /**
     * Retourne la date et l'heure actuelle selon l'horloge donnée.
     */
    fun now(clock: Clock = Clock.systemDefaultZone()): ZonedDateTime {
        // Both the instant and the zone come from the clock; the default clock uses the device's
        // default zone.
        return ZonedDateTime.now(clock)
    }

    /**
     * Formate la date en français : "dimanche 31 mai 2026".
     */
    fun formatDateFr(date: LocalDate): String {
        val dayName = DAYS_FR[date.dayOfWeek] ?: date.dayOfWeek.name.lowercase()
        // monthValue is always 1..12 and the array indices are 0..12, so the array branch is the
        // one taken.
        val monthName = if (date.monthValue in MONTHS_FR.indices) MONTHS_FR[date.monthValue] else date.month.name.lowercase()
        // The day of month is not zero-padded: 2026-06-01 gives "lundi 1 juin 2026".
        return "$dayName ${date.dayOfMonth} $monthName ${date.year}"
    }

    /**
     * Formate l'heure en français : "18h45".
     */
    fun formatTimeFr(time: LocalTime): String {
        // Locale.ROOT keeps ASCII digits whatever the device locale. Both fields are padded to two
        // digits and seconds are dropped, so 7:05:59 gives "07h05".
        return String.format(Locale.ROOT, "%02dh%02d", time.hour, time.minute)
    }

    /**
     * Génère la ligne de contexte temporel à injecter dans les prompts système.
     * Exemple : "Date actuelle : dimanche 31 mai 2026. Heure actuelle : 18h45. Fuseau horaire : Europe/Paris. Langue : Français."
     */
    fun getSystemTimeContext(clock: Clock = Clock.systemDefaultZone()): String {
        // The clock is read once so that the date, time and zone all come from the same instant;
        // separate reads around midnight could disagree.
        val now = now(clock)
        val dateStr = formatDateFr(now.toLocalDate())
        val timeStr = formatTimeFr(now.toLocalTime())
        // This is a region id such as Europe/Paris for region zones, or an offset form such as
        // "+02:00" for a fixed-offset clock.
        val zoneId = now.zone.id

        return "Date actuelle : $dateStr. Heure actuelle : $timeStr. Fuseau horaire : $zoneId. Langue : Français."
    }

    /**
     * Résout si une question est une requête temporelle directe et retourne une réponse naturelle
     * immédiate calculée localement.
     * Retourne null si la question n'est pas reconnue.
     */
    fun resolveCalendarQuestion(rawQuestion: String, clock: Clock = Clock.systemDefaultZone()): String? {
        val q = normalize(rawQuestion)
        
        // Input made only of punctuation, such as "?!", becomes empty after normalization and
        // returns null before the clock is read.
        if (q.isBlank()) return null

        val now = now(clock)
        val today = now.toLocalDate()
        val zoneStr = now.zone.id

        // 1. Questions d'heure
        if (isTimeQuery(q)) {
            val timeStr = formatTimeFr(now.toLocalTime())
            return "Il est actuellement $timeStr (fuseau horaire : $zoneStr)."
        }

        // 2. Questions de date (avant-hier, hier, aujourd'hui, demain, après-demain)
        if (isAfterTomorrowQuery(q)) {
            return "Après-demain, nous serons ${formatDateFr(today.plusDays(2))}."
        }

        if (isTomorrowQuery(q)) {
            return "Demain, nous serons ${formatDateFr(today.plusDays(1))}."
        }

        if (isBeforeYesterdayQuery(q)) {
            return "Avant-hier, nous étions ${formatDateFr(today.minusDays(2))}."
        }

        if (isYesterdayQuery(q)) {
            return "Hier, nous étions ${formatDateFr(today.minusDays(1))}."
        }

        if (isTodayQuery(q)) {
            return "Aujourd'hui, nous sommes ${formatDateFr(today)}."
        }

        // 3. Questions de fuseau horaire
        if (isTimezoneQuery(q)) {
            return "Le fuseau horaire configuré sur votre appareil est $zoneStr."
        }

        // Null tells the caller that no local answer applies.
        return null
    }

    /**
     * Nettoie et normalise le texte d'entrée utilisateur pour permettre la détection.
     */
    private fun normalize(text: String): String {
        // Lowercasing runs first so accented capitals are also stripped. Only the listed accents
        // are replaced. Trace: "Quelle heure est-il ?" becomes "quelle heure est il ?" after the
        // hyphen step, then "quelle heure est il" after punctuation removal, whitespace collapse
        // and trim.
        return text.lowercase()
            .replace('é', 'e')
            .replace('è', 'e')
            .replace('ê', 'e')
            .replace('ë', 'e')
            .replace('à', 'a')
            .replace('â', 'a')
            .replace('ô', 'o')
            .replace('û', 'u')
            .replace('ù', 'u')
            .replace('î', 'i')
            .replace('ï', 'i')
            .replace('ç', 'c') // Retirer les accents
            .replace("'", " ")
            .replace("’", " ")
            .replace("-", " ") // Uniformiser les apostrophes et les tirets
            .replace(Regex("[?,.;:!_]"), " ") // Remplacer la ponctuation par un espace
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Exact phrases plus two prefixes. "quelle heure est il a paris" matches through a prefix and
     * is still answered with the device zone.
     */
    private fun isTimeQuery(q: String): Boolean {
        return q == "quelle heure" ||
                q == "quelle heure est il" ||
                q == "il est quelle heure" ||
                q == "l heure" ||
                q == "l heure actuelle" ||
                q == "donne moi l heure" ||
                q == "heure actuelle" ||
                q == "quelle heure il est" ||
                q.startsWith("quelle heure est il") ||
                q.startsWith("il est quelle heure") ||
                q == "tu as l heure" ||
                q == "peux tu me donner l heure"
    }

    private fun isTomorrowQuery(q: String): Boolean {
        // Assurer que ce n'est pas la question sur "après-demain"
        if (q.contains("apres demain")) return false

        // Expressions clés complètes
        val exactMatches = setOf(
            "demain c est quel jour",
            "demain c est quelle date",
            "demain quel jour",
            "demain quelle date",
            "c est quel jour demain",
            "c est quelle date demain",
            "quel jour demain",
            "quelle date demain",
            "quel jour sera demain",
            "quel jour on sera demain",
            "quel jour serons nous demain",
            "quelle date serons nous demain",
            "quelle date on sera demain",
            "quelle est la date de demain",
            "on est quel jour demain",
            "on sera quel jour demain",
            "nous serons quel jour demain",
            "demain on sera quel jour",
            "demain nous serons quel jour"
        )
        // A normalized question must equal an entry exactly; otherwise the looser check below
        // applies.
        if (exactMatches.contains(q)) return true

        // Variantes tolérantes à la grammaire (ex: demain quel jour exactement ?)
        if (q.contains("demain") && (q.contains("quel jour") || q.contains("quelle date") || q.contains("la date de demain"))) {
            val words = q.split(" ")
            if (words.size <= 8) {
                if (!q.contains("cours") && !q.contains("meteo") && !q.contains("travail") && !q.contains("faire")) {
                    return true
                }
            }
        }
        return false
    }

    private fun isAfterTomorrowQuery(q: String): Boolean {
        if (q.contains("apres demain")) {
            // A bare "apres demain" has 2 words and passes through endsWith, so two words are
            // enough to count as a question here.
            if (q.contains("quel jour") || q.contains("quelle date") || q.endsWith("apres demain") || q.startsWith("apres demain")) {
                val words = q.split(" ")
                if (words.size <= 8) return true
            }
        }
        return false
    }

    private fun isYesterdayQuery(q: String): Boolean {
        // Assurer que ce n'est pas la question sur "avant-hier"
        if (q.contains("avant hier")) return false

        val exactMatches = setOf(
            "hier c etait quel jour",
            "hier c etait quelle date",
            "hier quel jour",
            "c etait quel jour hier",
            "quel jour etait hier",
            "quel jour on etait hier",
            "quel jour etions nous hier",
            "quelle date etait hier",
            "quelle etait la date d hier",
            "hier on etait quel jour",
            "on etait quel jour hier"
        )
        if (exactMatches.contains(q)) return true

        // Unlike the tomorrow detector, there is no topic exclusion list; only the 8-word cap
        // limits matches.
        if (q.contains("hier") && (q.contains("quel jour") || q.contains("quelle date") || q.contains("la date d hier"))) {
            val words = q.split(" ")
            if (words.size <= 8) return true
        }
        return false
    }

    private fun isBeforeYesterdayQuery(q: String): Boolean {
        if (q.contains("avant hier")) {
            // This mirrors the after-tomorrow rule: a bare "avant hier" matches as a two-word
            // question.
            if (q.contains("quel jour") || q.contains("quelle date") || q.endsWith("avant hier") || q.startsWith("avant hier")) {
                val words = q.split(" ")
                if (words.size <= 8) return true
            }
        }
        return false
    }

    private fun isTodayQuery(q: String): Boolean {
        val exactMatches = setOf(
            "quel jour sommes nous",
            "quel jour on est",
            "quel jour est on",
            "on est quel jour",
            "c est quel jour aujourd hui",
            "aujourd hui c est quel jour",
            "quel jour aujourd hui",
            "quelle est la date d aujourd hui",
            "quelle est la date du jour",
            "date d aujourd hui",
            "date du jour",
            "quelle date sommes nous",
            "quelle date on est",
            "on est quelle date",
            "c est quelle date aujourd hui",
            "quel jour de la semaine sommes nous",
            "en quel jour sommes nous",
            "nous sommes quel jour"
        )
        if (exactMatches.contains(q)) return true

        // A today marker ("aujourd hui" or "du jour") and a date phrase are both required. "quelle
        // date aujourd hui" has 3 words and returns true, while "quelle est la date" alone is not
        // matched here.
        if ((q.contains("aujourd hui") || q.contains("du jour")) && (q.contains("quel jour") || q.contains("quelle date") || q.contains("la date"))) {
            val words = q.split(" ")
            if (words.size <= 8) return true
        }
        return false
    }

    private fun isTimezoneQuery(q: String): Boolean {
        // Exact matches only, so "fuseau horaire actuel" returns false and the whole resolution
        // falls through to null.
        return q == "quel est mon fuseau horaire" ||
                q == "mon fuseau horaire" ||
                q == "fuseau horaire du telephone" ||
                q == "fuseau horaire"
    }
}
