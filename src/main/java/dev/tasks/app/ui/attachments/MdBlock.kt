package dev.tasks.app.ui.attachments

/** One block of parsed Markdown, as [parseMarkdown] gives it and the text viewer draws it. */
sealed class MdBlock {
    /** A `#` heading; [level] is the count of `#`. */
    data class Heading(val level: Int, val spans: List<Span>) : MdBlock()

    data class Paragraph(val spans: List<Span>) : MdBlock()

    /** A list item with its [marker] ("•" or "3.") and nesting [depth]. */
    data class Item(val marker: String, val depth: Int, val spans: List<Span>) : MdBlock()

    data class Quote(val spans: List<Span>) : MdBlock()

    /** A fenced code block, shown verbatim. */
    data class Code(val text: String) : MdBlock()

    /** A horizontal rule. */
    data object Rule : MdBlock()
}
