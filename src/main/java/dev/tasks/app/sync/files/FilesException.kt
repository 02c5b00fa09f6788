package dev.tasks.app.sync.files

import java.io.IOException

// A files API failure: the status [code] and its [error] string.
class FilesException(
    val code: Int,
    val error: String?,
    what: String,
) : IOException("$what: $code")
