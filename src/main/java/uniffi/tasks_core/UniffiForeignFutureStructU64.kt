/*
 * A JNA struct that pairs a 64-bit return value with a call status. The field order annotation
 * fixes how JNA lays the fields out in native memory. The ByValue subclass lets the same layout be
 * passed as a value instead of a pointer.
 */
package uniffi.tasks_core

import com.sun.jna.Structure

/**
 * Result struct handed to UniffiForeignFutureCompleteU64: returnValue first, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU64(
    @JvmField internal var `returnValue`: Long = 0.toLong(),
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * This subclass has the same fields; implementing Structure.ByValue is what makes JNA pass it
     * by value in native calls.
     */
    class UniffiByValue(
        `returnValue`: Long = 0.toLong(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructU64(`returnValue`,`callStatus`,), Structure.ByValue

   /**
    * Copies both fields from another instance; the status object is then shared by the two
    * structs, not copied.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructU64) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }

}
