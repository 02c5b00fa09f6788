/*
 * Carries a native address result plus a call status in a JNA structure; returnValue defaults to
 * null, which JNA writes as a null pointer.
 */
package uniffi.tasks_core

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Result struct handed to UniffiForeignFutureCompletePointer: returnValue first, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructPointer(
    @JvmField internal var `returnValue`: Pointer? = null,
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        `returnValue`: Pointer? = null,
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructPointer(`returnValue`,`callStatus`,), Structure.ByValue

   /**
    * Replaces both fields from other; the address itself is copied, not the memory it points to.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructPointer) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }

}
