/*
 * Picks the list that new tasks go to by default, and totals a list's open tasks.
 */
package dev.tasks.app.ui.list

import dev.tasks.app.ui.ListSummary
import uniffi.tasks_core.TaskList

/**
 * Uses lastList when it matches an id in lists, otherwise the first list, and returns null when
 * lists is empty.
 */
fun defaultAddList(lists: List<ListSummary>, lastList: String?): String? =
    lists.firstOrNull { it.id == lastList }?.id ?: lists.firstOrNull()?.id

fun openCount(list: TaskList): Int =
    list.sections.sumOf { it.openCount.toInt() }
