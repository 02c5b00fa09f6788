/*
 * Plain data for a list's sync state: its identifiers, a configured flag, an optional relay URL
 * and group, and an unsigned cursor.
 */
package uniffi.tasks_core

data class SyncInfo (
    var `listId`: kotlin.String, 
    var `listName`: kotlin.String, 
    var `deviceId`: kotlin.String, 
    var `configured`: kotlin.Boolean, 
    var `relayUrl`: kotlin.String?, 
    var `groupId`: kotlin.String?, 
    var `cursor`: kotlin.ULong

) {
    
    companion object
}
