package dev.tasks.app.ui.settings

data class ListsUi(val visible: List<ListRowUi>, val deleted: List<ListRowUi>,
    val failed: List<String>, val taskCount: suspend (String) -> Int,
    val rename: suspend (String, String) -> Result<Unit>,
    val delete: suspend (String) -> Result<Unit>,
    val restore: suspend (String) -> Result<Unit>, val people: ((String) -> Unit)? = null,
    val leave: suspend (String) -> Result<Unit> = { Result.failure(UnsupportedOperationException()) })
