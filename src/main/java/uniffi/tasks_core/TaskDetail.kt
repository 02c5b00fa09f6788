/*
 * Plain data for one task: title, category, completion, subtask count, repeat rule and
 * attachments, with due date, parent, assignee and note each optional.
 */
package uniffi.tasks_core

data class TaskDetail (
    var `id`: kotlin.String, 
    var `title`: kotlin.String, 
    var `categoryId`: kotlin.String, 
    var `due`: kotlin.String?, 
    var `completed`: kotlin.Boolean, 
    var `parentId`: kotlin.String?, 
    var `subtaskCount`: kotlin.UInt, 
    var `assigneeId`: kotlin.String?, 
    var `note`: kotlin.String?, 
    var `repeat`: Repeat, 
    var `attachments`: List<AttachmentInfo>

) {
    
    companion object
}
