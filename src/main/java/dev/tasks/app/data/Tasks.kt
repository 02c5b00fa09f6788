/*
 * Declares the suspending task operations the app calls, using types from the tasks_core bindings.
 * Every member but removed is abstract, so an implementation must supply each of them, and removed
 * returns false unless overridden. Calls that depend on the date take today as a String from the
 * caller instead of reading a clock.
 */
package dev.tasks.app.data

import uniffi.tasks_core.CalendarMonth
import uniffi.tasks_core.CategoryInfo
import uniffi.tasks_core.ListFilter
import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.TaskDetail
import uniffi.tasks_core.TaskEdit
import uniffi.tasks_core.TaskList

/**
 * The task surface.
 */
interface Tasks {
    suspend fun list(today: String, filter: ListFilter): TaskList
    suspend fun calendar(today: String, year: Int, month: Int, mine: Boolean): CalendarMonth
    /**
     * Returns a nullable TaskDetail, so callers must handle the null case for an id.
     */
    suspend fun task(id: String): TaskDetail?
    suspend fun defaultDue(today: String): String
    suspend fun addTask(title: String, categoryId: String?, due: String?, parentId: String?, today: String): String
    suspend fun complete(id: String, today: String)
    suspend fun reopen(id: String)
    suspend fun delete(id: String)
    suspend fun restore(id: String)
    suspend fun updateTask(id: String, edit: TaskEdit)
    suspend fun setTaskAssignee(id: String, memberId: String?)
    suspend fun setTaskDue(id: String, due: String?)
    suspend fun categories(): List<CategoryInfo>
    suspend fun addCategory(name: String): String
    suspend fun renameCategory(id: String, name: String)
    suspend fun deleteCategory(id: String)
    suspend fun restoreCategory(id: String)
    suspend fun categoryTaskCount(id: String): Int
    suspend fun members(): List<MemberInfo>
    /**
     * Returns a nullable String and pairs with restoreTaskAssignee below, which takes an expected
     * and a previous member id and reports its outcome as a Boolean.
     */
    suspend fun swapTaskAssignee(id: String, memberId: String?): String?
    suspend fun restoreTaskAssignee(id: String, expected: String, previous: String?): Boolean
    suspend fun removeAttachment(taskId: String, attachmentId: String, now: String)
    /** Whether this device was removed; false unless an implementation says otherwise. */
    suspend fun removed(): Boolean = false
}
