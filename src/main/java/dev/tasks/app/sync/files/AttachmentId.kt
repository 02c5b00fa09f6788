package dev.tasks.app.sync.files

/** The id of an attachment, as the core spells it. */
typealias AttachmentId = String
