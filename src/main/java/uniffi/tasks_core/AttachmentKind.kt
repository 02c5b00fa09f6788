/*
 * Marks whether an attachment holds a file or text.
 */
package uniffi.tasks_core

enum class AttachmentKind {
    FILE,
    TEXT;
    companion object
}
