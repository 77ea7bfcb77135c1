/*
 * When invoked, builds a French prompt asking to explain the match's snippet, citing its label and
 * the file name, and passes it to onOpenAISummary.
 */
package com.velrirex.reader

import java.io.File

    internal class ExplainSnippetAction(
        private val onOpenAISummary: (String) -> Unit,
        private val match: MomoSearchMatch,
        private val file: File,
    ) : () -> Unit {
        override fun invoke() {
            onOpenAISummary("Explique cet extrait de la ${match.label} du document ${file.name} :\n\n${match.snippet}")
        }
    }
