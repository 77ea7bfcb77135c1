/*
 * Lists three answer modes, each carrying a display label and a short French description.
 */
package com.velrirex.features.ai

enum class MomoAIMode(val label: String, val description: String) {
    LOCAL("Local", "100 % hors-ligne avec le modèle Qwen"),
    INTERNET("Internet", "Recherche systématique d'informations en ligne"),
    AUTOMATIQUE("Automatique", "Recherche en ligne si la question nécessite des faits récents")
}
