package dev.tasks.app.data

/**
 * The view a list opens on.
 *
 * [stored] is the value kept for each choice: [ALL] opens on every tab, [LAST] on wherever the previous visit left off.
 */
enum class OpenOn(val stored: String) {
    /**
     * Each stored string is the value kept for that choice.
     */
    ALL("all"),
    LAST("last");
}
