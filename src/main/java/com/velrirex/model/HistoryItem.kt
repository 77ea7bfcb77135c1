/*
 * One visited page; the visit time defaults to the moment of construction.
 */
package com.velrirex.model

data class HistoryItem(
    val url: String,
    val title: String,
    val visitedAt: Long = System.currentTimeMillis()
)
