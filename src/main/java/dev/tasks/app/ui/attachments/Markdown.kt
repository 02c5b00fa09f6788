package dev.tasks.app.ui.attachments

import java.util.Locale
import kotlin.math.min

// Markdown-lite parser for a deliberately small subset: paragraphs with
// inline code, links, bold and italic; headings, bullet and numbered
// lists as a flat stream with clamped indentation levels; block quotes,
// rules and fenced code blocks. A link with an unsafe target renders as
// plain text, and any input worse than the bounds below renders as ONE
// plain paragraph (never a broken partial structure).

/** Max source length. */
const val MarkdownMaxChars = 200_000

/** Max line length before we give up on structure. */
const val MarkdownMaxLine = 10_000

/** Max blocks produced; more degrades to plain text. */
const val MarkdownMaxBlocks = 2_000

/** Max inline nesting depth; deeper renders the span as plain text. */
private const val MaxDepth = 3

/** Max distance between an opener and its closer. */
private const val LookAhead = 500

/** Max length of a link's text. */
private const val LinkTextMax = 500

/** Max length of a link's target. */
private const val LinkUrlMax = 2000

/** Deepest list indentation level. */
private const val MaxListDepth = 4

/** True when the source must be rendered whole-in-one plain paragraph. */
fun tooBigForMarkdown(source: String): Boolean {
    if (source.length > MarkdownMaxChars) return true
    var run = 0
    for (c in source) {
        // Length counts characters since the last CR or LF, so a 10,001-character line with no
        // break trips this.
        if (c == '\n' || c == '\r') run = 0 else if (++run > MarkdownMaxLine) return true
    }
    return false
}

/**
 * Hostile characters for rendered output: controls, the bidi format set
 * and invisible characters (ZWSP/ZWNJ/ZWJ/word-joiner/BOM/soft-hyphen).
 */
private fun isHostile(c: Char): Boolean =
    c < ' ' || c in '\u007F'..'\u009F' || c in '\u202A'..'\u202E' ||
        c in '\u2066'..'\u2069' || c == '\u200E' || c == '\u200F' ||
        c == '\u061C' || c == '\u200B' || c == '\u200C' ||
        c == '\u200D' || c == '\u2060' || c == '\uFEFF' || c == '\u00AD'

/** Only mailto links and http(s) links with a plain host and optional port pass. */
fun isSafeLink(url: String): Boolean {
    if (url.isEmpty() || url.any(::isHostile)) return false
    val lower = url.lowercase(Locale.ROOT)
    // At least one character must follow the seven-character `mailto:` prefix.
    if (lower.startsWith("mailto:")) return lower.length in 8..327
    val rest = when {
        lower.startsWith("https://") -> lower.substring(8)
        lower.startsWith("http://") -> lower.substring(7)
        else -> return false
    }
    val authority = rest.takeWhile { it != '/' && it != '?' && it != '#' }
    // With `@` rejected, no text can stand before the host as userinfo.
    if (authority.isEmpty() || '@' in authority ||
        '\\' in authority || '%' in authority
    ) return false
    if (authority.length > 259) return false
    val (host, port) = splitAuthority(authority) ?: return false
    if (host.isEmpty() || host.length > MaxHost) return false
    // A trailing colon with no digits, as in `host:`, gives an empty port and fails here.
    return port == null ||
        (port.length in 1..5 && port.all { it in '0'..'9' })
}

/** Split a validated authority into host and optional port. */
private fun splitAuthority(authority: String): Pair<String, String?>? {
    // A bracketed host keeps its brackets. Anything after `]` other than `:port` rejects the
    // authority.
    if (authority.startsWith("[")) {
        val end = authority.indexOf(']')
        if (end < 0) return null
        val after = authority.substring(end + 1)
        if (after.isEmpty()) return authority to null
        if (!after.startsWith(":")) return null
        return authority.substring(0, end + 1) to after.substring(1)
    }
    val colon = authority.indexOf(':')
    return if (colon < 0) {
        authority to null
    } else {
        // Only the first colon splits, so `a:b:c` yields port `b:c`, which then fails the digit
        // check.
        authority.substring(0, colon) to authority.substring(colon + 1)
    }
}

/**
 * Keeps the last [keep] characters of [host] (at least one), with an
 * ellipsis marking the cut; short enough input is returned unchanged.
 */
fun tailText(host: String, keep: Int): String {
    if (keep >= host.length) return host
    // A non-positive keep still keeps one character. tailText("example.com", 3) is "…com".
    return "…" + host.takeLast(keep.coerceAtLeast(1))
}

/** Host part of a link for display; the address for mailto links. */
fun linkHost(url: String): String {
    val lower = url.trim().lowercase(Locale.ROOT)
    return if (lower.startsWith("mailto:")) {
        url.trim().substring("mailto:".length)
    } else {
        // Without `//` the whole trimmed text is used. The prefix test ignores case, but the
        // result keeps the original case.
        url.trim().substringAfter("//", url.trim())
            .takeWhile { it != '/' && it != '?' && it != '#' }
    }
}

private fun within(
    s: String,
    what: String,
    from: Int,
): Int {
    // Clamping end keeps startsWith within bounds. When from is past it, the range is empty and
    // the result is -1.
    val end = min(s.length - what.length, from + LookAhead)
    return (from..end).firstOrNull { s.startsWith(what, it) } ?: -1
}

/** A closer within the look-ahead: first unescaped, undoubled occurrence of [c]. */
private fun findCloser(
    s: String,
    c: Char,
    from: Int,
): Int {
    var k = from
    val end = min(s.length, from + LookAhead)
    while (k < end) {
        when {
            s[k] == '\\' -> k += 2
            // A doubled delimiter is skipped as a pair, so `**` inside an italic span never closes
            // it.
            s[k] == c && k + 1 < s.length && s[k + 1] == c -> k += 2
            s[k] == c -> return k
            else -> k++
        }
    }
    return -1
}

/** `[text](url)` at [i] (`s[i] == '['`): text, url, end exclusive. */
private fun linkAt(
    s: String,
    i: Int,
): Triple<String, String, Int>? {
    val textEnd = min(s.length, i + 1 + LinkTextMax)
    var close = i + 1
    // The first `]` ends the text, so brackets cannot nest inside link text.
    while (close < textEnd && s[close] != ']') close++
    if (close >= textEnd || close + 1 >= s.length || s[close + 1] != '(') return null
    var j = close + 2
    val end = min(s.length, close + 2 + LinkUrlMax)
    while (j < end && s[j] != ')' && !s[j].isWhitespace()) j++
    if (j >= end || s[j] != ')' || j == close + 2) return null
    return Triple(s.substring(i + 1, close), s.substring(close + 2, j), j + 1)
}

/** Inline spans with the given style stack; depth caps the recursion. */
fun parseInline(
    s: String,
    base: Span = Span(""),
    depth: Int = 0,
): List<Span> {
    // At the depth cap the text, markers included, becomes one span in the current style.
    if (depth >= MaxDepth) return s.takeIf(String::isNotEmpty)?.let { listOf(base.copy(text = it)) }
        ?: emptyList()
    val out = mutableListOf<Span>()
    val buf = StringBuilder()
    fun flush() {
        if (buf.isNotEmpty()) out += base.copy(text = buf.toString())
        buf.clear()
    }
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            // Escaped ASCII punctuation is literal text, anything else
            // is a literal backslash.
            c == '\\' && i + 1 < s.length && s[i + 1] in "\\`*_[]()#>-+.!" -> {
                buf.append(s[i + 1])
                i += 2
            }

            // Backtick code span; an unclosed backtick stays literal.
            c == '`' -> {
                val end = within(s, "`", i + 1)
                if (end > i + 1) {
                    flush()
                    out += base.copy(text = s.substring(i + 1, end), code = true)
                    i = end + 1
                } else {
                    buf.append(c)
                    i++
                }
            }

            c == '[' -> {
                val link = linkAt(s, i)
                if (link != null) {
                    flush()
                    val (text, url, after) = link
                    if (isSafeLink(url)) {
                        out += parseInline(text, base.copy(link = url), depth + 1)
                            .ifEmpty { listOf(base.copy(text = url, link = url)) }
                    } else {
                        // Unsafe target: the whole construct stays literal text.
                        out += base.copy(text = s.substring(i, after))
                    }
                    i = after
                } else {
                    buf.append(c)
                    i++
                }
            }

            // Strong emphasis first so `**` is never read as two em;
            // without a strong closer the run is tried as italic.
            c == '*' || c == '_' -> {
                val delim = "" + c + c
                // A strong span needs non-empty content, so `****` is not bold and falls through
                // to the italic test.
                val strongEnd = if (i + 1 < s.length && s[i + 1] == c) within(s, delim, i + 2) else -1
                if (strongEnd > i + 2) {
                    flush()
                    out += parseInline(
                        s.substring(i + 2, strongEnd),
                        base.copy(bold = true),
                        depth + 1,
                    )
                    i = strongEnd + 2
                } else {
                    val end = findCloser(s, c, i + 1)
                    // `_` inside a word stays literal (snake_case).
                    val midword = c == '_' && (
                        i > 0 && s[i - 1].isLetterOrDigit() ||
                            end > 0 && end + 1 < s.length && s[end + 1].isLetterOrDigit()
                    )
                    // end is -1 when no closer is found, and end == i + 1 means empty content.
                    // Both stay literal, as do markers with whitespace just inside them.
                    if (end <= i + 1 || midword ||
                        s[i + 1].isWhitespace() || s[end - 1].isWhitespace()
                    ) {
                        buf.append(c)
                        i++
                    } else {
                        flush()
                        out += parseInline(
                            s.substring(i + 1, end),
                            base.copy(italic = true),
                            depth + 1,
                        )
                        i = end + 1
                    }
                }
            }

            else -> {
                buf.append(c)
                i++
            }
        }
    }
    flush()
    return out
}

private fun isRule(line: String): Boolean {
    var i = 0
    while (i < line.length && line[i] == ' ') i++
    if (i > 3 || i >= line.length) return false
    val c = line[i]
    if (c != '-' && c != '*' && c != '_') return false
    var n = 0
    for (ch in line) {
        when {
            ch == c -> n++

            ch == ' ' || ch == '\t' -> Unit

            else -> return false
        }
    }
    return n >= 3
}

/** ATX closing hashes need a space before them; `##` alone drops. */
private fun headingText(raw: String): String {
    val t = raw.trimEnd()
    var end = t.length
    while (end > 0 && t[end - 1] == '#') end--
    if (end < t.length && (end == 0 || t[end - 1] == ' ')) {
        return t.substring(0, end).trimEnd()
    }
    return t
}

private val BULLET = Regex("""^(\s*)[-*+]\s+(.*)$""")
private val NUMBERED = Regex("""^(\s*)(\d{1,9})[.)]\s+(.*)$""")
private val HEADING = Regex("""^(#{1,6})\s+(.*)$""")

/**
 * Parse [source] into blocks. The safety net: oversized input (or more
 * than [MarkdownMaxBlocks] blocks) degrades ENTIRELY to a single plain
 * paragraph.
 */
fun parseMarkdown(source: String): List<MdBlock> {
    fun fallback() = listOf(MdBlock.Paragraph(listOf(Span(source))))
    if (tooBigForMarkdown(source)) return fallback()
    val blocks = mutableListOf<MdBlock>()
    val paragraph = mutableListOf<String>()
    fun endParagraph() {
        if (paragraph.isEmpty()) return
        val spans = mutableListOf<Span>()
        paragraph.forEachIndexed { idx, text ->
            if (idx > 0) spans += Span("\n")
            spans += parseInline(text)
        }
        blocks += MdBlock.Paragraph(spans)
        paragraph.clear()
    }

    // CRLF is collapsed first so it does not count as two line breaks.
    val lines = source.replace("\r\n", "\n").replace('\r', '\n').split('\n')
    var i = 0
    while (i < lines.size) {
        val raw = lines[i]
        val line = raw.trim()
        when {
            line.startsWith("```") || line.startsWith("~~~") -> {
                endParagraph()
                val fence = line.take(3)
                val body = mutableListOf<String>()
                i++
                while (i < lines.size && !lines[i].trim().startsWith(fence)) {
                    body += lines[i]
                    i++
                }
                // An unclosed fence runs to the end of the source.
                blocks += MdBlock.Code(body.joinToString("\n"))
            }

            line.isEmpty() -> {
                endParagraph()
            }

            // Rules are tested before lists so `- - -` and `* * *` become a rule rather than a
            // bullet item.
            isRule(raw) -> {
                endParagraph()
                blocks += MdBlock.Rule
            }

            HEADING.matches(line) -> {
                endParagraph()
                val m = HEADING.matchEntire(line)!!
                blocks += MdBlock.Heading(
                    m.groupValues[1].length,
                    parseInline(headingText(m.groupValues[2])),
                )
            }

            line.startsWith(">") -> {
                endParagraph()
                blocks += MdBlock.Quote(parseInline(line.removePrefix(">").trim()))
            }

            BULLET.matches(raw) -> {
                endParagraph()
                val m = BULLET.matchEntire(raw)!!
                // Two leading whitespace characters per level, with a tab counting as one. Four
                // spaces give level 2, and twelve are clamped to 4.
                val level = (m.groupValues[1].length / 2).coerceAtMost(MaxListDepth)
                blocks += MdBlock.Item("•", level, parseInline(m.groupValues[2]))
            }

            NUMBERED.matches(raw) -> {
                endParagraph()
                val m = NUMBERED.matchEntire(raw)!!
                val level = (m.groupValues[1].length / 2).coerceAtMost(MaxListDepth)
                // The number is kept as written, leading zeros included, and a `)` marker is shown
                // as `.`.
                blocks += MdBlock.Item(m.groupValues[2] + ".", level, parseInline(m.groupValues[3]))
            }

            else -> paragraph += line
        }
        // Checked after every line. Exceeding the cap discards every parsed block and returns the
        // whole source as one paragraph.
        if (blocks.size > MarkdownMaxBlocks) return fallback()
        // After a fence, i sits on the closing fence line (or past the end), so this step also
        // skips that line.
        i++
    }
    endParagraph()
    return blocks
}

/** Trailing punctuation that never ends a bare link. */
private const val TRAILING = ".,;:!?'\"*_"
private const val MaxHost = 253
private val BARE_LINK = Regex("""(?i)\b(?:https?://|www\.)[^\s<>"]+""")

/**
 * Read-only auto-linkification of plain text: every bare `http(s)://` or
 * `www.` target that passes [isSafeLink] becomes a link. Trailing prose
 * punctuation is excluded and so are trailing unmatched closers, so in
 * `(see https://x)` the paren stays outside the link.
 */
fun autoLinks(
    text: String,
    base: Span = Span(""),
): List<Span> {
    val out = mutableListOf<Span>()
    var pos = 0
    for (match in BARE_LINK.findAll(text)) {
        var end = match.range.last + 1
        val start = match.range.first
        // A pathological unbroken run must not hand isSafeLink a huge
        // target: cap the candidate span first.
        if (end - start > LinkUrlMax) continue
        // Closer surplus over the candidate: a trailing closer matched by
        // an opener inside the URL is INTERIOR (wikipedia
        // `_(disambiguation)` keeps its paren), an unmatched one is the
        // NARRATION's own (`(see https://x)` loses it).
        var armour = 0
        var squares = 0
        var braces = 0
        for (k in start until end) {
            when (text[k]) {
                '(' -> armour--
                ')' -> armour++
                '[' -> squares--
                ']' -> squares++
                '{' -> braces--
                '}' -> braces++
            }
        }
        while (end > start) {
            val last = text[end - 1]
            when {
                last in TRAILING -> Unit
                last == ')' && armour > 0 -> armour--
                last == ']' && squares > 0 -> squares--
                last == '}' && braces > 0 -> braces--
                else -> break
            }
            end--
        }
        val raw = text.substring(start, end)
        val url = if (raw.startsWith("www.", ignoreCase = true)) "https://$raw" else raw
        // A bare scheme with nothing after it is no link.
        if (raw.length > 4 && url.length <= LinkUrlMax && isSafeLink(url) &&
            !raw.endsWith("://")
        ) {
            if (start > pos) out += base.copy(text = text.substring(pos, start))
            out += base.copy(text = raw, link = url)
            pos = end
        }
    }
    // Always returns at least one span, so empty input gives one empty-text span.
    if (pos < text.length || out.isEmpty()) out += base.copy(text = text.substring(pos))
    return out
}
