package dev.tasks.app.data

/**
 * One list this phone holds, as [ListOpener.openAll] found it.
 *
 * [list] is the opened list; [error] names a list kept but not opened this run. Exactly one of the two is set.
 */
class Opening(
    /** The list's id, set even when the list's open failed ([error] set). */
    val id: String,
    val list: OpenList?,
    val error: String?,
)
