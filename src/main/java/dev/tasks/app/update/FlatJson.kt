/*
 * Parses one flat JSON object with string or integer values into a map, moving a shared cursor
 * through small helpers. Any malformed input throws IllegalStateException or
 * NumberFormatException, and parse catches both and returns null.
 */
package dev.tasks.app.update

// Minimal parser for a flat {"key": <string|number>, …} object. Returns null on any malformation.
internal class FlatJson(private val s: String) {
    /**
     * The cursor is never reset, so each instance parses only once.
     */
    private var i = 0

    fun parse(): Map<String, Any>? = try {
        val out = HashMap<String, Any>()
        ws(); expect('{'); ws()
        if (peek() != '}') {
            while (true) {
                ws(); val key = string(); ws(); expect(':'); ws()
                // A duplicate key keeps its last value.
                out[key] = if (peek() == '"') string() else number()
                ws()
                // After a comma the loop needs a quoted key, so a trailing comma before '}' fails.
                if (peek() == ',') i++ else break
            }
            expect('}')
        } else i++ // consume '}'
        ws()
        // Anything left after the closing brace, such as "{}x", returns null.
        if (i != s.length) null else out
    } catch (e: IllegalStateException) {
        null
    } catch (e: NumberFormatException) {
        null
    }

    /**
     * At end of input this returns a space, which every expect call rejects.
     */
    private fun peek() = if (i < s.length) s[i] else ' '
    private fun ws() {
        while (i < s.length && s[i].isWhitespace()) i++
    }
    private fun expect(c: Char) {
        check(i < s.length && s[i] == c); i++
    }
    private fun number(): Long {
        val start = i
        if (peek() == '-') i++
        while (i < s.length && s[i] in '0'..'9') i++
        val end = i
        // A lone "-" passes this check and then fails in toLong().
        check(end > start && end - start <= 12) // cap digits to rule out overflow
        return s.substring(start, end).toLong()
    }
    private fun string(): String {
        expect('"')
        val b = StringBuilder()
        while (true) {
            check(i < s.length)
            val c = s[i++]
            if (c == '"') return b.toString()
            if (c != '\\') {
                b.append(c)
                continue
            }
            check(i < s.length)
            when (val e = s[i++]) {
                'n' -> b.append('\n')
                't' -> b.append('\t')
                'r' -> b.append('\r')
                'b' -> b.append('\b')
                'f' -> b.append('\u000C')
                'u' -> {
                    check(i + 4 <= s.length)
                    b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4
                }
                '"', '/', '\\' -> b.append(e)
                else -> error("bad escape")
            }
        }
    }
}
