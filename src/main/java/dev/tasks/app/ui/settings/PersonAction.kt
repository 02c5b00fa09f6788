/*
 * Each action carries the fixed English text the menu shows for it.
 */
package dev.tasks.app.ui.settings

/** The per-person menu actions. */
enum class PersonAction(val label: String) {
    MAKE_ADMIN("Make admin"),
    REMOVE_ADMIN("Remove admin"),
    MAKE_OWNER("Make owner"),
    REMOVE("Remove from list"),
    LEAVE("Leave list"),
}
