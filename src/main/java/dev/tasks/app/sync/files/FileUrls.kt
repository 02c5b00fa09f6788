package dev.tasks.app.sync.files

// A file's chunk GET URLs and the thumbnail's GET URL, or null.
class FileUrls(
    val urls: List<String>,
    val thumb: String?,
)
