/*
 * Writes a Deletion as its picks sequence followed by its done string sequence, with no tag or
 * header of its own, so read, allocationSize and write must keep this field order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeDeletion: FfiConverterRustBuffer<Deletion> {
    override fun read(buf: ByteBuffer): Deletion {
        return Deletion(
            FfiConverterSequenceTypeDeletionPick.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: Deletion): ULong {
        // The size is just the sum of the two sequences.
        return (
            FfiConverterSequenceTypeDeletionPick.allocationSize(value.`picks`) +
            FfiConverterSequenceString.allocationSize(value.`done`)
        )
    }

    override fun write(value: Deletion, buf: ByteBuffer) {
        FfiConverterSequenceTypeDeletionPick.write(value.`picks`, buf)
        FfiConverterSequenceString.write(value.`done`, buf)
    }
}
