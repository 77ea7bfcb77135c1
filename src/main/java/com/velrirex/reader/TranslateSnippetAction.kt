/*
 * When invoked, builds a French prompt asking to translate the match's snippet into French, citing
 * its label and the file name, for onOpenAISummary.
 */
package com.velrirex.reader

import java.io.File

    internal class TranslateSnippetAction(
        private val onOpenAISummary: (String) -> Unit,
        private val match: MomoSearchMatch,
        private val file: File,
    ) : () -> Unit {
        override fun invoke() {
            onOpenAISummary("Traduis en français cet extrait de la ${match.label} du document ${file.name} :\n\n${match.snippet}")
        }
    }
