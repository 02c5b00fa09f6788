/*
 * Serializes a RecoveryStale as its reupload list of Upload values followed by its delete list of
 * UploadedBlob values, each through a sequence converter. The lists sit back to back, so read can
 * find the second list only after fully consuming the first.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeRecoveryStale: FfiConverterRustBuffer<RecoveryStale> {
    override fun read(buf: ByteBuffer): RecoveryStale {
        return RecoveryStale(
            FfiConverterSequenceTypeUpload.read(buf),
            FfiConverterSequenceTypeUploadedBlob.read(buf),
        )
    }

    override fun allocationSize(value: RecoveryStale) = (
            FfiConverterSequenceTypeUpload.allocationSize(value.`reupload`) +
            FfiConverterSequenceTypeUploadedBlob.allocationSize(value.`delete`)
    )

    override fun write(value: RecoveryStale, buf: ByteBuffer) {
            FfiConverterSequenceTypeUpload.write(value.`reupload`, buf)
            FfiConverterSequenceTypeUploadedBlob.write(value.`delete`, buf)
    }
}
