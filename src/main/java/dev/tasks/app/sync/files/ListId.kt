package dev.tasks.app.sync.files

/** The id of a list, as the core spells it. */
typealias ListId = String
