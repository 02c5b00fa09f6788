package dev.tasks.app.sync

import dev.tasks.app.data.OpenList

/** Default open-list listener: does nothing. */
internal val ConsumeOpenListsFirst: suspend (List<OpenList>) -> Unit = {}
