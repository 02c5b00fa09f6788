/*
 * Mutable data record; generation is unsigned 64-bit, and migrationStep holds only 0 to 255.
 */
package uniffi.tasks_core

data class AccountRecord (
    var `emailDisplay`: kotlin.String , 
    var `token`: kotlin.String , 
    var `generation`: kotlin.ULong , 
    var `wordsConfirmed`: kotlin.Boolean , 
    var `migrationStep`: kotlin.UByte 
) {
    companion object
}
