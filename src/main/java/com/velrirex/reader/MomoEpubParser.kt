/*
 * Turns an EPUB zip into an EpubBook. container.xml gives the OPF path, and the OPF manifest and
 * spine give the chapter paths in reading order. The nav and NCX documents give titles keyed by
 * resolved path, and each chapter is then parsed for its plain text and its body markup. Every
 * href is normalised by resolve against the folder of the file that contains it, so manifest paths
 * and table-of-contents targets meet as the same string. Each entry is read whole as UTF-8 and
 * parsed by a relaxed pull parser that does not process namespaces.
 */
package com.velrirex.reader

import android.net.Uri
import android.util.Xml
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser

/**
 * Reads an EPUB file: META-INF/container.xml names the OPF package, whose spine lists the XHTML
 * chapters in reading order. Chapter titles come from the table of contents (EPUB 3 nav or
 * EPUB 2 NCX), else from the chapter's first <h1> or its <title>.
 */
object MomoEpubParser {
    /**
     * Feature name of the XmlPullParser relaxed mode, which parserOf turns on for every parser.
     */
    private const val FEATURE_RELAXED = "http://xmlpull.org/v1/doc/features.html#relaxed"
    /**
     * Closing one of these tags inside the body ends a line of plain text; every other tag runs
     * inline with its neighbours.
     */
    private val blockTags = setOf("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "tr", "blockquote", "pre", "section")

    /**
     * Throws IOException when the container names no package or when a required entry is missing;
     * the zip is closed on both return and throw.
     */
    fun parse(file: File): EpubBook {
        ZipFile(file).use { zip ->
            val container = parser(zip, "META-INF/container.xml")
            var opfPath: String? = null
            // The loop stops at the first rootfile that has a full-path, so any later package is
            // ignored.
            while (opfPath == null && container.next() != XmlPullParser.END_DOCUMENT) {
                if (container.eventType == XmlPullParser.START_TAG && localName(container) == "rootfile") {
                    opfPath = container.getAttributeValue(null, "full-path")
                }
            }
            // Reached when no rootfile carried a full-path attribute, or when there was no
            // rootfile at all.
            if (opfPath == null) throw IOException("Aucun paquet OPF dans META-INF/container.xml")
            // Manifest hrefs are relative to the package's folder: for OEBPS/content.opf, href
            // text/ch1.xhtml becomes OEBPS/text/ch1.xhtml.
            val opfDir = dirOf(opfPath)

            // Manifest: item id -> path in the zip. The spine lists item ids in reading order.
            val paths = mutableMapOf<String, String>()
            val spine = mutableListOf<String>()
            var navPath: String? = null
            var ncxId: String? = null
            val opf = parser(zip, opfPath)
            while (opf.next() != XmlPullParser.END_DOCUMENT) {
                if (opf.eventType != XmlPullParser.START_TAG) continue
                when (localName(opf)) {
                    "item" -> {
                        val id = opf.getAttributeValue(null, "id")
                        val href = opf.getAttributeValue(null, "href")
                        if (id != null && href != null) {
                            // A repeated id keeps the last href seen.
                            paths[id] = resolve(opfDir, href)
                            // properties is a space-separated token list, so the navigation
                            // document is found by its nav token, not by its file name.
                            if (opf.getAttributeValue(null, "properties")?.split(' ')?.contains("nav") == true) {
                                navPath = paths[id]
                            }
                        }
                    }
                    "spine" -> ncxId = opf.getAttributeValue(null, "toc")
                    "itemref" -> opf.getAttributeValue(null, "idref")?.let { spine.add(it) }
                }
            }

            // Resolved path to title, filled by both readers. putIfAbsent makes the first title
            // win, so nav titles beat NCX titles, and the first link to a file beats later links
            // to its fragments.
            val tocTitles = mutableMapOf<String, String>()
            navPath?.let { readNav(zip, it, tocTitles) }
            // The spine's toc attribute is a manifest id; an id with no manifest item skips the
            // NCX.
            ncxId?.let { paths[it] }?.let { readNcx(zip, it, tocTitles) }

            // Spine ids missing from the manifest, or pointing at entries absent from the zip, are
            // dropped. Chapter indexes therefore count only readable chapters, stay 0-based and
            // have no gaps.
            val chapterPaths = spine.mapNotNull { paths[it] }.filter { zip.getEntry(it) != null }
            return EpubBook(chapterPaths.mapIndexed { i, path -> readChapter(zip, path, i, tocTitles[path]) })
        }
    }

    /**
     * Walks the chapter's events once and uses flags to fill three buffers: the body text, the
     * first body h1 and the head title. It then cuts the raw body markup out by string search
     * rather than from the parser, so the markup reaches the WebView unchanged.
     */
    private fun readChapter(zip: ZipFile, path: String, index: Int, tocTitle: String?): EpubChapter {
        val raw = read(zip, path)
        val p = parserOf(raw)
        val text = StringBuilder()
        val titleText = StringBuilder()
        val h1Text = StringBuilder()
        var inTitle = false
        var inH1 = false
        var h1Done = false
        var inBody = false
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            when (p.eventType) {
                XmlPullParser.START_TAG -> when (val name = localName(p)) {
                    "title" -> inTitle = true
                    "body" -> inBody = true
                    "br" -> if (inBody) text.append('\n')
                    else -> if (name == "h1" && inBody && !h1Done) inH1 = true
                }
                XmlPullParser.END_TAG -> {
                    val name = localName(p)
                    if (name == "title") inTitle = false
                    // Only the first h1 inside the body is captured; h1Done stops any later h1
                    // from adding to the title.
                    if (name == "h1" && inH1) { inH1 = false; h1Done = true }
                    // A block end inside the body adds a line break, so paragraphs and list items
                    // stay on separate lines.
                    if (name in blockTags && inBody) text.append('\n')
                }
                XmlPullParser.TEXT -> {
                    // Runs of whitespace, including line breaks in the source, become one space,
                    // so only br and block ends make lines.
                    val chunk = p.text.replace(Regex("\\s+"), " ")
                    if (inTitle) titleText.append(chunk)
                    if (inH1) h1Text.append(chunk)
                    if (inBody) text.append(chunk)
                }
            }
        }
        // The body's inner markup is kept as it stands for the WebView.
        val bodyTag = raw.indexOf("<body", ignoreCase = true)
        // Skips past the '>' of the opening body tag, attributes included. If there is no '>',
        // indexOf gives -1 and bodyStart becomes 0, which the check below treats as having no
        // body.
        val bodyStart = if (bodyTag < 0) -1 else raw.indexOf('>', bodyTag) + 1
        val bodyEnd = raw.lastIndexOf("</body>", ignoreCase = true)
        // Without a usable body pair the whole file is kept, head included.
        val content = if (bodyStart > 0 && bodyEnd >= bodyStart) raw.substring(bodyStart, bodyEnd).trim() else raw
        // Title order: table of contents, then the first body h1, then the head title, else blank.
        val title = tocTitle?.takeIf { it.isNotBlank() }
            ?: h1Text.toString().trim().takeIf { it.isNotEmpty() }
            ?: titleText.toString().trim()
        // Edge spaces and empty lines are dropped: "\n  Hello \n\n world" gives "Hello\nworld".
        val plainText = text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        return EpubChapter(index = index, title = title, plainText = plainText, content = content)
    }

    // EPUB 3 navigation document: the links of its table-of-contents <nav>.
    private fun readNav(zip: ZipFile, path: String, into: MutableMap<String, String>) {
        val dir = dirOf(path)
        val p = parser(zip, path)
        var inToc = false
        var href: String? = null
        val label = StringBuilder()
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            when (p.eventType) {
                XmlPullParser.START_TAG -> when (localName(p)) {
                    "nav" -> inToc = p.getAttributeValue(null, "epub:type")?.contains("toc") ?: true
                    "a" -> if (inToc) {
                        // A link without href leaves href null, so its text is not collected.
                        href = p.getAttributeValue(null, "href")
                        label.setLength(0)
                    }
                }
                // Text in elements nested inside the link, such as spans, is collected as well.
                XmlPullParser.TEXT -> if (href != null) label.append(p.text)
                XmlPullParser.END_TAG -> when (localName(p)) {
                    "nav" -> inToc = false
                    "a" -> href?.let {
                        // Targets are resolved against the nav document's own folder, which can
                        // differ from the package folder.
                        into.putIfAbsent(resolve(dir, it), label.toString().replace(Regex("\\s+"), " ").trim())
                        // Cleared so that text between links is not added to the next label.
                        href = null
                    }
                }
            }
        }
    }

    // EPUB 2 NCX: each navPoint's label, then the chapter it points to.
    private fun readNcx(zip: ZipFile, path: String, into: MutableMap<String, String>) {
        val dir = dirOf(path)
        val p = parser(zip, path)
        var inText = false
        val label = StringBuilder()
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            when (p.eventType) {
                XmlPullParser.START_TAG -> when (localName(p)) {
                    "text" -> { inText = true; label.setLength(0) }
                    "content" -> p.getAttributeValue(null, "src")?.let {
                        // In an NCX the content element comes after the navLabel, so label holds
                        // this navPoint's text at this point.
                        into.putIfAbsent(resolve(dir, it), label.toString().replace(Regex("\\s+"), " ").trim())
                    }
                }
                XmlPullParser.TEXT -> if (inText) label.append(p.text)
                XmlPullParser.END_TAG -> if (localName(p) == "text") inText = false
            }
        }
    }

    private fun read(zip: ZipFile, path: String): String {
        val entry = zip.getEntry(path) ?: throw IOException("Entrée absente de l'EPUB : $path")
        // A leading byte order mark is removed so the parser sees the XML declaration or first tag
        // at once.
        return zip.getInputStream(entry).use { it.readBytes().toString(Charsets.UTF_8) }.removePrefix("\uFEFF")
    }

    private fun parser(zip: ZipFile, path: String): XmlPullParser = parserOf(read(zip, path))

    // Relaxed, so HTML entities such as &nbsp; do not stop the parse.
    private fun parserOf(xml: String): XmlPullParser = Xml.newPullParser().apply {
        setFeature(FEATURE_RELAXED, true)
        setInput(StringReader(xml))
    }

    // Namespaces are not processed, so "opf:item" and "item" are the same element.
    private fun localName(p: XmlPullParser): String = p.name.substringAfter(':').lowercase()

    /**
     * Folder with a trailing slash, or empty for a file at the root: "OEBPS/content.opf" gives
     * "OEBPS/", "toc.ncx" gives "".
     */
    private fun dirOf(path: String): String = path.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }

    // Resolves an href against a folder of the zip, dropping any #fragment.
    private fun resolve(dir: String, href: String): String {
        val parts = ArrayDeque<String>()
        // Percent-escapes are decoded and "." and ".." segments are folded. Dir OEBPS/text/ with
        // href ../images/a%20b.png#x gives OEBPS/images/a b.png. A ".." above the root is dropped,
        // and so is an empty segment from a doubled or leading slash.
        for (segment in (dir + Uri.decode(href.substringBefore('#'))).split('/')) {
            when (segment) {
                "", "." -> {}
                ".." -> parts.removeLastOrNull()
                else -> parts.addLast(segment)
            }
        }
        return parts.joinToString("/")
    }
}
