package com.velrirex.features.ai

/**
 * Callback de streaming, appelé pour chaque token généré.
 */
fun interface LlamaTokenCallback {
    /**
     * As a fun interface, it accepts a Kotlin lambda; it is called once per generated token.
     */
    fun onToken(token: String)
}
