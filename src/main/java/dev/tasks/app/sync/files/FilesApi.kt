package dev.tasks.app.sync.files

// A file id is 32 lowercase hex characters.
fun isFileId(s: String): Boolean = s.length == 32 && s.all { it in '0'..'9' || it in 'a'..'f' }
