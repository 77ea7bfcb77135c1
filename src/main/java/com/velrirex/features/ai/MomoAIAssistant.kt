package com.velrirex.features.ai

/**
 * Contrat public du futur assistant IA local de Momo.
 */
class MomoAIAssistant {
    val status: String = "prévu"
    val provider: String = "Local On-Device"
    val catalog: MomoAICatalog = MomoAICatalog
    val prompts: MomoAIPromptBuilder = MomoAIPromptBuilder
    /**
     * Starts false, and the private setter means only this class can change it.
     */
    var isEnabled: Boolean = false
        private set
}
