package uniffi.tasks_core

/**
 * Guest-side outcome of one pass over the mailbox slots. Wire tags: 1 Waiting, 2 PostReveal,
 * 3 ShowCode, 4 Ready.
 */
sealed class JoinStep {
    
    object Waiting : JoinStep()
    
    /**
     * The reveal the guest must put into the mailbox before stepping again.
     */
    data class PostReveal(
        val `bytes`: kotlin.ByteArray
    ) : JoinStep() {
        companion object
    }
    
    /**
     * The short code to compare with the one the host shows.
     */
    data class ShowCode(
        val `code`: kotlin.String
    ) : JoinStep() {
        companion object
    }
    
    object Ready : JoinStep()
    
    companion object
}
