/*
 * Defines a sealed exception hierarchy where each failure kind is a nested subclass, so a `when`
 * over CoreException can cover every case. Only Corrupt, Io, RecoveryWord and DevicesNotReady
 * carry data, and their message shows it as name=value text. Every other variant reports an empty
 * message. The companion ErrorHandler turns an error buffer into one of these variants by handing
 * it to FfiConverterTypeCoreError.lift.
 */
package uniffi.tasks_core

sealed class CoreException: kotlin.Exception() {
    
    // Each variant is a nested class
    class Corrupt(
        val `detail`: kotlin.String
    ) : CoreException() {
        /**
         * Example: Corrupt("bad header") gives the message "detail=bad header"; Io builds its
         * message the same way.
         */
        override val message
            get() = "detail=${ `detail` }"
    }
    
    class Io(
        val `detail`: kotlin.String
    ) : CoreException() {
        override val message
            get() = "detail=${ `detail` }"
    }
    
    /**
     * Variants without fields still have an empty constructor, so each throw creates its own
     * instance, and their message is an empty string rather than null.
     */
    class InvalidTitle()  : CoreException() {
        override val message
            get() = ""
    }
    
    class InvalidDate()  : CoreException() {
        override val message
            get() = ""
    }
    
    class BadPairing()  : CoreException() {
        override val message
            get() = ""
    }
    
    class NotConfigured()  : CoreException() {
        override val message
            get() = ""
    }
    
    class Locked()  : CoreException() {
        override val message
            get() = ""
    }
    
    class RecoveryUnlock()  : CoreException() {
        override val message
            get() = ""
    }
    
    class InvalidInput()  : CoreException() {
        override val message
            get() = ""
    }
    
    class BadName()  : CoreException() {
        override val message
            get() = ""
    }
    
    class InvalidName()  : CoreException() {
        override val message
            get() = ""
    }
    
    class NotFound()  : CoreException() {
        override val message
            get() = ""
    }
    
    class WrongKind()  : CoreException() {
        override val message
            get() = ""
    }
    
    class NotAllowed()  : CoreException() {
        override val message
            get() = ""
    }
    
    class HasTasks()  : CoreException() {
        override val message
            get() = ""
    }
    
    class NotAdmin()  : CoreException() {
        override val message
            get() = ""
    }
    
    class NotOwner()  : CoreException() {
        override val message
            get() = ""
    }
    
    class WrongList()  : CoreException() {
        override val message
            get() = ""
    }
    
    class ListExists()  : CoreException() {
        override val message
            get() = ""
    }
    
    class RecoveryWord(
        val `index`: kotlin.UInt, 
        val `word`: kotlin.String
    ) : CoreException() {
        /**
         * The UInt prints in decimal, so RecoveryWord(3u, "apple") gives "index=3, word=apple".
         */
        override val message
            get() = "index=${ `index` }, word=${ `word` }"
    }
    
    class RecoveryLength()  : CoreException() {
        override val message
            get() = ""
    }
    
    class DevicesNotReady(
        val `deviceIds`: List<kotlin.String>
    ) : CoreException() {
        /**
         * The list is printed with its default toString, so ids "a" and "b" give "deviceIds=[a,
         * b]", and an empty list gives "deviceIds=[]".
         */
        override val message
            get() = "deviceIds=${ `deviceIds` }"
    }
    
    class RecoveryRetired()  : CoreException() {
        override val message
            get() = ""
    }
    
    class UnpairInProgress()  : CoreException() {
        override val message
            get() = ""
    }
    
    class VaultHasDevices()  : CoreException() {
        override val message
            get() = ""
    }
    
    class VaultUnpairUnfinished()  : CoreException() {
        override val message
            get() = ""
    }
    
    class NotReady()  : CoreException() {
        override val message
            get() = ""
    }
    
    class BadInvite()  : CoreException() {
        override val message
            get() = ""
    }
    
    /**
     * As a companion object, it can be passed simply as CoreException wherever a
     * UniffiRustCallStatusErrorHandler<CoreException> is expected.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CoreException> {
        /**
         * This method adds no logic of its own; choosing the variant and reading its fields from
         * the buffer is left to FfiConverterTypeCoreError.
         */
        override fun lift(error_buf: RustBuffer.ByValue): CoreException = FfiConverterTypeCoreError.lift(error_buf)
    }

}
