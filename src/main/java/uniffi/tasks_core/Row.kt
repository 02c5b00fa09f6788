package uniffi.tasks_core

/**
 * Only preview, opens and hasAttachments have defaults, so every other field, nullable or not,
 * must be passed.
 */
public data class Row (
    var `id`: kotlin.String, 
    var `title`: kotlin.String, 
    var `due`: kotlin.String?, 
    var `overdue`: kotlin.Boolean, 
    var `completed`: kotlin.Boolean, 
    var `repeating`: kotlin.Boolean, 
    var `subtask`: kotlin.Boolean, 
    var `group`: Progress?, 
    var `assignee`: Assignee?, 
    /**
     * Whether this row is a preview rather than part of the normal list.
     */
    var `preview`: kotlin.Boolean = false, 
    /**
     * Where activating this row takes the user, e.g. `"task:<uuid>"`.
     */
    var `opens`: kotlin.String = "", 
    /**
     * Whether this task has any attachments.
     */
    var `hasAttachments`: kotlin.Boolean = false
) {
    public companion object
}
