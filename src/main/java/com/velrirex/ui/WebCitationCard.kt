/*
 * Shows one web citation as a full-width row: a tappable column with a globe icon, the title and
 * the URL, followed by a small bordered copy button. Tapping the column passes the URL to the
 * optional onOpenUrl callback. The button puts the URL on the clipboard and confirms with a short
 * toast. The caller supplies the clipboard manager and context, so the card keeps no state of its
 * own.
 */
package com.velrirex.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrirex.features.ai.WebCitation
import com.velrirex.ui.theme.MomoBlue
import com.velrirex.ui.theme.MomoLine
import com.velrirex.ui.theme.MomoMuted

@Composable
internal fun WebCitationCard(
    citation: WebCitation,
    onOpenUrl: ((String) -> Unit)?,
    clipboardManager: ClipboardManager,
    context: Context,
) {
    // Local helper used only by the copy button; the toast repeats the full URL so the user sees
    // what was copied.
    fun copyUrl() {
        clipboardManager.setText(AnnotatedString(citation.url))
        Toast.makeText(context, "Lien copié : ${citation.url}", Toast.LENGTH_SHORT).show()
    }

    // The column's weight(1f) takes whatever width is left after the spacer and button, so the
    // button keeps its size and long text is cut instead.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When onOpenUrl is null the column still accepts taps, but the safe call turns them into
        // no-ops.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable { onOpenUrl?.invoke(citation.url) },
        ) {
            // Title line; the icon has a null content description because the title text carries
            // the meaning.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Rounded.Public,
                    contentDescription = null,
                    tint = MomoBlue,
                    modifier = Modifier.size(13.dp),
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Held to one line with an ellipsis, so a long title never pushes the URL down.
                Text(
                    text = citation.title,
                    color = MomoBlue,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Smaller, muted second line; also ellipsized, so long URLs show only their start.
            Text(
                text = citation.url,
                color = MomoMuted,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Fixed gap so the copy button never touches the text column.
        Spacer(modifier = Modifier.width(6.dp))

        // Copies the citation URL to the clipboard
        Surface(
            color = Color.White,
            shape = RoundedCornerShape(6.dp),
            border = BorderStroke(1.dp, MomoLine),
            onClick = { copyUrl() },
        ) {
            // The 6dp padding around the 14dp icon gives a 26dp square tap target.
            Icon(
                Icons.Rounded.ContentCopy,
                contentDescription = "Copier le lien",
                tint = MomoMuted,
                modifier = Modifier.padding(6.dp).size(14.dp),
            )
        }
    }
}
