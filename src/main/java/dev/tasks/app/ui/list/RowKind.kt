package dev.tasks.app.ui.list

/** How the active list renders a row. */
enum class RowKind {
    ReadOnly,
    Preview,
    Swipeable,
}
