/*
 * JNA structure holding a Short returnValue followed by a by-value UniffiRustCallStatus, in the
 * order FieldOrder fixes; the nested UniffiByValue subclass marks it for passing by value.
 */
package uniffi.tasks_core

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructI16(
    @JvmField internal var `returnValue`: Short = 0.toShort(),
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        `returnValue`: Short = 0.toShort(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructI16(`returnValue`,`callStatus`,), Structure.ByValue

   /**
    * callStatus is copied as an object reference, not field by field, so both structs then share
    * one status object.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructI16) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }

}
