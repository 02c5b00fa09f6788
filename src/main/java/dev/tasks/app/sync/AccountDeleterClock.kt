/*
 * Reads the system wall clock, in milliseconds since the Unix epoch.
 */
package dev.tasks.app.sync

private fun accountDeleterClock(): Long = System.currentTimeMillis()
