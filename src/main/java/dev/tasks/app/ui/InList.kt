/*
 * Pairs a list id with an id; data-class equality compares both fields.
 */
package dev.tasks.app.ui

data class InList(val listId: String, val id: String)
