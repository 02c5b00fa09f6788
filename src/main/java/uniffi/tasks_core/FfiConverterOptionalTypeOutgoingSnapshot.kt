/*
 * Stores a nullable OutgoingSnapshot as one tag byte, followed by the snapshot's own encoding only
 * when it is present. read, write and allocationSize must all follow this layout.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeOutgoingSnapshot: FfiConverterRustBuffer<OutgoingSnapshot?> {
    override fun read(buf: ByteBuffer): OutgoingSnapshot? {
        // A zero tag is null; any other tag byte is treated as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeOutgoingSnapshot.read(buf)
    }

    override fun allocationSize(value: OutgoingSnapshot?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // For example, a snapshot that encodes to 40 bytes reserves 41 bytes here.
            return 1UL + FfiConverterTypeOutgoingSnapshot.allocationSize(value)
        }
    }

    override fun write(value: OutgoingSnapshot?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeOutgoingSnapshot.write(value, buf)
        }
    }
}
