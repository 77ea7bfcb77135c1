/*
 * Lists the threat categories a decision can carry, each pairing a short French label with a
 * longer French explanation for the user.
 */
package com.velrirex.features.threats

/**
 * Types de menaces détectées par le navigateur MoMo.
 */
enum class MomoThreatType(val label: String, val description: String) {
    /**
     * Every indicator loaded from the bundled asset lists by the detector's reset is tagged with
     * this type.
     */
    PHISHING(
        "Site trompeur (Phishing)",
        "Ce site tente probablement d'usurper l'identité d'un service légitime pour dérober vos mots de passe ou coordonnées bancaires."
    ),
    MALWARE(
        "Site malveillant (Logiciel malveillant)",
        "Ce site est suspecté d'héberger ou de distribuer des logiciels malveillants dangereux pour votre appareil."
    ),
    SUSPICIOUS_DOWNLOAD(
        "Téléchargement suspect ou trompeur",
        "Ce fichier présente des caractéristiques trompeuses (double extension, type exécutable à risque ou extension masquée)."
    ),
    /**
     * Worded to cover either a site or a file without naming a specific category.
     */
    UNKNOWN(
        "Menace non spécifiée",
        "Ce site ou fichier a été signalé comme dangereux par les listes de sécurité."
    )
}
