package dev.tasks.app.ui.sheet

/** The most characters a name on a list may have, as for list names. */
const val MEMBER_NAME_MAX = 80

/** Whether [name] can be someone's name on a list: 1 to 80 characters once trimmed. */
fun isMemberName(name: String): Boolean = name.trim().length in 1..MEMBER_NAME_MAX
