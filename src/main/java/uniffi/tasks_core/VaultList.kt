/*
 * Mutable record of a list: its id, its name, byte arrays keyed by unsigned epoch number, and a
 * removed flag that defaults to false.
 */
package uniffi.tasks_core

data class VaultList ( 
    var `listId`: kotlin.String, 
    var `name`: kotlin.String, 
    var `epochs`: Map<kotlin.ULong, kotlin.ByteArray>, 
    var `removed`: kotlin.Boolean = false 
)
{
    companion object
}
