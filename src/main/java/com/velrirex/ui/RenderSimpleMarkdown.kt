/*
 * Splits the text into lines and classifies each one by regex as blank, heading, bullet or plain.
 * The content of every non-blank line then goes through simpleMarkdownSpans, which walks the
 * inline matches from left to right and builds one AnnotatedString. The three patterns are shared
 * file-level values, compiled once and reused on every call.
 */
package com.velrirex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.velrirex.ui.theme.MomoChrome
import com.velrirex.ui.theme.MomoInk
import com.velrirex.ui.theme.MomoNavy

/**
 * The pattern is anchored and needs whitespace after at most six hashes, so "#title" and a line of
 * seven hashes fall through to plain text.
 */
private val MarkdownHeading = Regex("^(#{1,6})\\s+(.*)$")
/**
 * Leading spaces are allowed, so indented bullets render with the same marker. A lone "-" is not a
 * bullet, because it has no whitespace after it.
 */
private val MarkdownBullet = Regex("^\\s*[-*•]\\s+(.*)$")
/**
 * Bold is tried before italic at each position, so "**a**" becomes bold "a" and not italic "*a*".
 * The lazy quantifiers stop at the first closing marker.
 */
private val MarkdownInline = Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`|\\*(.+?)\\*")

/**
 * Renders the simple Markdown of the assistant's replies, line by line: "#" headings, "-", "*" or
 * "•" bullets, **gras**, *italique* and `code`. Any other text is shown as written.
 */
@Composable
fun RenderSimpleMarkdown(text: String, fontSize: TextUnit) {
    Column {
        // The text is split on '\n' only, and trimEnd then drops the '\r' that "\r\n" leaves
        // behind.
        text.split('\n').forEach { rawLine ->
            val line = rawLine.trimEnd()
            val heading = MarkdownHeading.find(line)
            // Both patterns run on every line, and the order of the branches sets precedence.
            // "**bold** text" is not a bullet, because its second character is '*' and not
            // whitespace.
            val bullet = MarkdownBullet.find(line)
            when {
                line.isBlank() -> Spacer(Modifier.height(4.dp))
                // A "#" heading gets 1.25 times the size and levels 2 to 6 get 1.1 times, so 16sp
                // becomes 20sp or 17.6sp.
                heading != null -> Text(
                    text = simpleMarkdownSpans(heading.groupValues[2]),
                    fontSize = fontSize * (if (heading.groupValues[1].length == 1) 1.25f else 1.1f),
                    fontWeight = FontWeight.Bold,
                    color = MomoNavy
                )
                bullet != null -> Row {
                    Text("•  ", fontSize = fontSize, color = MomoInk)
                    Text(simpleMarkdownSpans(bullet.groupValues[1]), fontSize = fontSize, color = MomoInk)
                }
                else -> Text(simpleMarkdownSpans(line), fontSize = fontSize, color = MomoInk)
            }
        }
    }
}

/** Turns the inline markers of one line into styles and drops the markers themselves. */
internal fun simpleMarkdownSpans(line: String): AnnotatedString = buildAnnotatedString {
    var pos = 0
    for (match in MarkdownInline.findAll(line)) {
        append(line.substring(pos, match.range.first))
        when {
            // groups is checked instead of groupValues, which returns "" for a group that did not
            // match.
            match.groups[1] != null -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(match.groupValues[1]) }
            match.groups[2] != null -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = MomoChrome)) {
                append(match.groupValues[2])
            }
            else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(match.groupValues[3]) }
        }
        // range.last is inclusive, hence the +1.
        pos = match.range.last + 1
    }
    // Unmatched markers stay as literal text: "a **b** c *d" gives "a ", bold "b", then " c *d".
    append(line.substring(pos))
}
