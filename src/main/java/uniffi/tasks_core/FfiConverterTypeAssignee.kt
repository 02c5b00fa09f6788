/*
 * Encodes an Assignee as memberId and then initials, each as a length-prefixed UTF-8 string from
 * FfiConverterString.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeAssignee: FfiConverterRustBuffer<Assignee> {
    override fun read(buf: ByteBuffer): Assignee {
        return Assignee(
            memberId = FfiConverterString.read(buf),
            initials = FfiConverterString.read(buf),
        )
    }

    /**
     * For memberId "m1" and initials "AB", this reserves (3*2+4) + (3*2+4) = 20 bytes.
     */
    override fun allocationSize(value: Assignee): ULong = (
            FfiConverterString.allocationSize(value.memberId) +
            FfiConverterString.allocationSize(value.initials)
    )

    override fun write(value: Assignee, buf: ByteBuffer) {
            FfiConverterString.write(value.memberId, buf)
            FfiConverterString.write(value.initials, buf)
    }
}
