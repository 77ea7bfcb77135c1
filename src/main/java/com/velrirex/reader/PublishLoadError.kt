/*
 * Writes a French load-failure message containing the exception's text into the shared error
 * state.
 */
package com.velrirex.reader

import androidx.compose.runtime.MutableState

internal fun publishLoadError(e: Exception, errorMessage: MutableState<String>) {
    errorMessage.value = "Erreur de chargement : ${e.message}"
}
