/*
 * Saved page record; the folder defaults to "Favoris" and the creation time to the moment of
 * construction.
 */
package com.velrirex.model

data class Bookmark(
    val url: String,
    val title: String,
    val folder: String = "Favoris",
    val createdAt: Long = System.currentTimeMillis()
)
