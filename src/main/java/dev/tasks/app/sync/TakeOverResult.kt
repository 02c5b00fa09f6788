/*
 * Three outcomes of a take-over: done, wrong password, or gone.
 */
package dev.tasks.app.sync

enum class TakeOverResult { Done, WrongPassword, Gone }
