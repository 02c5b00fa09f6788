/*
 * Pairs an id with a display name; data-class equality compares both fields.
 */
package dev.tasks.app.ui

data class ListSummary(val id: String, val displayName: String)
