package dev.tasks.app.data

private const val MAX_NAMES_IN_LABEL = 2

/**
 * The label to show for each list, by id.
 *
 * Names are compared trimmed and ignoring case; deleted lists never count as twins.
 * A list whose name is shared by another live list is told apart by who else is in
 * it when [others] has an entry for it, or else by the first four characters of its id.
 * When two labels would still read the same, the id prefix is appended as well.
 *
 * Unambiguous names are left untouched.
 */
fun displayNames(
    lists: List<OpenList>,
    others: Map<String, List<String>> = emptyMap(),
): Map<String, String> {
    // Only live lists are counted, so a deleted list never makes a live one a twin. Example:
    // "Home" and " home " count 2 under "home".
    val byName = lists.filterNot { it.deleted }.groupingBy { it.name.trim().lowercase() }.eachCount()
    val plain =
        lists.associate { list ->
            val name = list.name.trim()
            // A deleted list shows its trimmed name only, even when live lists share it.
            val twin = !list.deleted && (byName[name.lowercase()] ?: 0) > 1
            list.id to
                when {
                    !twin -> name
                    others[list.id] != null -> "$name · ${who(others[list.id]!!)}"
                    else -> "$name · ${list.id.take(4)}"
                }
        }
    // Labels are counted exactly, case included, after the first pass.
    val shown = plain.values.groupingBy { it }.eachCount()
    return lists.associate { list ->
        val base = plain.getValue(list.id)
        val twin = !list.deleted && (byName[list.name.trim().lowercase()] ?: 0) > 1
        list.id to
            // A twin labeled by its members still gets the id prefix when its label is not unique.
            if (twin && list.id in others && (shown[base] ?: 0) > 1) "$base · ${list.id.take(4)}" else base
    }
}

/** Who else is in a list: up to two names, then how many more. */
private fun who(others: List<String>): String {
    if (others.isEmpty()) return "just you"
    val named = others.filterNotNull().take(MAX_NAMES_IN_LABEL)
    // Example: ["A", "B", "C"] gives "with A, B +1", and [] gives "just you".
    if (named.isEmpty()) return if (others.size == 1) "with 1 member" else "with ${others.size} members"
    val rest = others.size - named.size
    return "with ${named.joinToString(", ")}" + if (rest > 0) " +$rest" else ""
}

/**
 * Where a fresh open lands: the last list if that was asked for and it is still
 * among [visibleIds], otherwise all lists.
 */
fun startView(
    openOn: OpenOn,
    lastList: String?,
    visibleIds: Set<String>,
): StartView =
    when {
        // Any value other than LAST, or no stored list, opens all lists.
        openOn != OpenOn.LAST || lastList == null -> StartView.All
        lastList in visibleIds -> StartView.One(lastList)
        else -> StartView.All
    }

/** The confirmation shown before deleting a list, with its task count spelled out. */
fun deleteListConfirm(
    name: String,
    taskCount: Int,
): String {
    val tasks =
        when (taskCount) {
            // Zero reads "its tasks" rather than "its 0 tasks".
            0 -> "its tasks"
            1 -> "its 1 task"
            else -> "its $taskCount tasks"
        }
    return "Delete $name and $tasks?"
}

/** The task count summed over every category of the list. */
suspend fun listTaskCount(tasks: Tasks): Int = tasks.categories().sumOf { tasks.categoryTaskCount(it.id).toInt() }
