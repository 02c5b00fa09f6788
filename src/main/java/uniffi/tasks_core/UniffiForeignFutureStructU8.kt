/*
 * A JNA struct that pairs an 8-bit return value with a call status, laid out in the annotated
 * order. The ByValue subclass is the form passed by value across native calls.
 */
package uniffi.tasks_core

import com.sun.jna.Structure

/**
 * Result struct handed to UniffiForeignFutureCompleteU8: returnValue first, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU8(
    @JvmField internal var `returnValue`: Byte = 0.toByte(),
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * Kotlin's Byte is signed, so an unsigned native value above 127 reads as negative here; for
     * example, 200 reads as -56.
     */
    class UniffiByValue(
        `returnValue`: Byte = 0.toByte(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructU8(`returnValue`,`callStatus`,), Structure.ByValue

   /**
    * Assigns both fields from another instance, sharing its status object.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructU8) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }

}
