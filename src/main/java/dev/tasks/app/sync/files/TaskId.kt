package dev.tasks.app.sync.files

/** The id of a task, as the core spells it. */
typealias TaskId = String
