/*
 * Describes one member with a Role, an active flag and an unsigned device count; only name may be
 * null.
 */
package uniffi.tasks_core

public data class MemberInfo (
    var `memberId`: kotlin.String, 
    var `name`: kotlin.String?, 
    var `role`: Role, 
    var `active`: kotlin.Boolean, 
    var `devices`: kotlin.UInt, 
    var `isYou`: kotlin.Boolean)   {
    
    companion object
}
