package com.velrirex.features.ai

// Citation d'une source web : title / url / snippet,
// avec sourceName (nom de la source affiché sous le message).
data class WebCitation(
    val title: String,
    val url: String,
    val snippet: String,
    val sourceName: String
)
