/*
 * Models a native result record as a JNA structure: a 32-bit Int followed by an embedded call
 * status, in the order the annotation fixes, with a by-value subclass for passing the record
 * inline.
 */
package uniffi.tasks_core

import com.sun.jna.Structure

/**
 * Result struct handed to UniffiForeignFutureCompleteI32: returnValue first, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructI32(
    @JvmField internal var `returnValue`: Int = 0,
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        `returnValue`: Int = 0,
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructI32(`returnValue`,`callStatus`,), Structure.ByValue

   /**
    * Copies both fields from other by plain assignment.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructI32) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }

}
