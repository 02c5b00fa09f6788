package dev.tasks.app.sync.files

/** The id of a file on the relay, as the core spells it. */
typealias FileId = String
