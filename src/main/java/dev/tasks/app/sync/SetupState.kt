/*
 * Holds two setup states, Waiting and Failed, carrying no extra data.
 */
package dev.tasks.app.sync

enum class SetupState { Waiting, Failed }
