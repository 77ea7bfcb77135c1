/*
 * When invoked, makes a search match current: idx becomes the navigation index and the match's
 * unitIndex becomes the current unit, updating both shared states.
 */
package com.velrirex.reader

import androidx.compose.runtime.MutableIntState

    internal class SearchMatchSelectAction(
        private val idx: Int,
        private val match: MomoSearchMatch,
        private val currentMatchNavIndex: MutableIntState,
        private val currentUnitIndex: MutableIntState,
    ) : () -> Unit {
        override fun invoke() {
            currentMatchNavIndex.intValue = idx
            currentUnitIndex.intValue = match.unitIndex
        }
    }
