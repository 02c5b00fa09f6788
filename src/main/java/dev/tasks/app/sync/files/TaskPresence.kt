package dev.tasks.app.sync.files

/** Task existence as seen by the core: visible, present but hidden, or gone. */
enum class TaskPresence { Visible, Hidden, Gone }
