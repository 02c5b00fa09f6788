/*
 * Bundles the lists screen's rows and the suspend actions that settings helpers call on them.
 */
package dev.tasks.app.ui.settings

/**
 * Without a shared action, leaving a list fails with UnsupportedOperationException.
 */
data class ListsUi(val active: List<ListRowUi>, val deleted: List<ListRowUi>,
    val needsPushNames: List<String>, val countTasksIn: suspend (String) -> Int,
    val renameInCore: suspend (String, String) -> Result<Unit>,
    val deleteLocal: suspend (String) -> Result<Unit>,
    val restoreInCore: suspend (String) -> Result<Unit>, val onManagePeople: ((String) -> Unit)? = null,
    val shared: suspend (String) -> Result<Unit> = { Result.failure(UnsupportedOperationException()) })
