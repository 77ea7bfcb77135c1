/*
 * Clears the shared loading flag, marking that loading has finished.
 */
package com.velrirex.reader

import androidx.compose.runtime.MutableState

internal fun publishLoadingDone(isLoading: MutableState<Boolean>) {
    isLoading.value = false
}
