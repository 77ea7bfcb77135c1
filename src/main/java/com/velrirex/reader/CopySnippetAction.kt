/*
 * Copies a match's snippet to the clipboard and confirms with a toast; being a () -> Unit, it can
 * be passed directly as a callback.
 */
package com.velrirex.reader

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

    internal class CopySnippetAction(
        private val context: Context,
        private val match: MomoSearchMatch,
    ) : () -> Unit {
        override fun invoke() {
            val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The first argument only labels the clip; the copied text is match.snippet.
            cb.setPrimaryClip(ClipData.newPlainText("Extrait MOMO Reader", match.snippet))
            Toast.makeText(context, "Extrait copié", Toast.LENGTH_SHORT).show()
        }
    }
