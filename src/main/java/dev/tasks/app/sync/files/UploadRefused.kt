package dev.tasks.app.sync.files

/** Reason an upload was refused. */
enum class UploadRefused { TooBig, ListFull, ServerFull, NoSync }
