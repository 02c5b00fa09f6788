/*
 * Carries unsigned applied and rejected counts, a changed flag and an unsigned 64-bit lastSeq.
 */
package uniffi.tasks_core

data class ApplyReport (
    var `applied`: kotlin.UInt , 
    var `rejected`: kotlin.UInt , 
    var `changed`: kotlin.Boolean , 
    var `lastSeq`: kotlin.ULong 
) {
    companion object
}
