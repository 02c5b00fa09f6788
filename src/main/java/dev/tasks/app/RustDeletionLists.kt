package dev.tasks.app

import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.RustTasks
import dev.tasks.app.sync.DeletionList
import dev.tasks.app.sync.OpenDeletionList

/** The open Rust-backed lists, each wrapped as a deletion list. */
internal fun rustDeletionLists(): List<DeletionList> =
    ListsHolder.lists.value
        .filter { it.sync is RustTasks }
        .map { OpenDeletionList(it) }
