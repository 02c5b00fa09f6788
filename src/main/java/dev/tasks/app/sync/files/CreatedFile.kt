package dev.tasks.app.sync.files

// Reply to creating a file: `put` are the chunk PUT URLs; `thumbPut` is the
// thumbnail's PUT URL, or null.
class CreatedFile(
    val created: Boolean,
    val put: List<String>,
    val thumbPut: String?,
)
