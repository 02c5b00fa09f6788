/*
 * Encodes an AccountRecord as its five fields in a fixed order: two strings, a ULong, a Boolean
 * and a UByte, each handled by its own converter. read pulls the fields in the same sequence that
 * write pushes them.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeAccountRecord: FfiConverterRustBuffer<AccountRecord> {
    override fun read(buf: ByteBuffer): AccountRecord {
        return AccountRecord(
            emailDisplay = FfiConverterString.read(buf),
            token = FfiConverterString.read(buf),
            generation = FfiConverterULong.read(buf),
            wordsConfirmed = FfiConverterBoolean.read(buf),
            migrationStep = FfiConverterUByte.read(buf),
        )
    }

    /**
     * For the two strings this is an upper bound, not the exact size. An 8-character emailDisplay
     * counts as 3*8+4 = 28 bytes even if it encodes to fewer.
     */
    override fun allocationSize(value: AccountRecord): ULong = (
            FfiConverterString.allocationSize(value.emailDisplay) +
            FfiConverterString.allocationSize(value.token) +
            FfiConverterULong.allocationSize(value.generation) +
            FfiConverterBoolean.allocationSize(value.wordsConfirmed) +
            FfiConverterUByte.allocationSize(value.migrationStep)
    )

    override fun write(value: AccountRecord, buf: ByteBuffer) {
            FfiConverterString.write(value.emailDisplay, buf)
            FfiConverterString.write(value.token, buf)
            FfiConverterULong.write(value.generation, buf)
            FfiConverterBoolean.write(value.wordsConfirmed, buf)
            FfiConverterUByte.write(value.migrationStep, buf)
    }
}
