/*
 * Sealed result type with five cases: PostKey carries bytes (data-class equals compares arrays by
 * reference), Confirm carries a name and code, the rest carry nothing.
 */
package uniffi.tasks_core

sealed class HostStep {
    data class PostKey(
        val bytes: kotlin.ByteArray
    ) : HostStep() {
        companion object
    }
    
    data class Confirm(
        val name: kotlin.String, 
        val code: kotlin.String
    ) : HostStep() {
        companion object
    }
    
    object WrongCode : HostStep()
    
    object Done : HostStep()
    
    object Waiting : HostStep()
    
    companion object
}
