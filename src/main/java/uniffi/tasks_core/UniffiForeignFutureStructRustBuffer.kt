/*
 * Pairs an embedded RustBuffer result with a call status in one JNA structure; because both
 * members are by-value structures, their fields sit inline in this record's memory rather than as
 * pointers.
 */
package uniffi.tasks_core

import com.sun.jna.Structure

/**
 * Result struct handed to UniffiForeignFutureCompleteRustBuffer: returnValue first, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructRustBuffer(
    @JvmField internal var `returnValue`: RustBuffer.ByValue = RustBuffer.ByValue(),
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        `returnValue`: RustBuffer.ByValue = RustBuffer.ByValue(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructRustBuffer(`returnValue`,`callStatus`,), Structure.ByValue

   /**
    * Takes other's buffer and status objects by assignment.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructRustBuffer) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }

}
