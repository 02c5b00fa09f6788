package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * Encodes each CoreException as a 4-byte Int tag (1 to 28) followed by that variant's fields.
 * read, allocationSize and write must agree on tag numbers and field order, or the other side of
 * the buffer will misread it.
 */
public object FfiConverterTypeCoreError : FfiConverterRustBuffer<CoreException> {
    override fun read(buf: ByteBuffer): CoreException {
        
            // The tag comes first and selects which fields follow. Any tag outside 1..28 throws,
            // so a new variant needs a new number in all three methods.
            return when(buf.getInt()) {
            // Corrupt and Io carry one detail string. Every variant from 3 to 13 has no fields, so
            // only its 4-byte tag is read.
            1 -> CoreException.Corrupt(
                FfiConverterString.read(buf),
                )
            2 -> CoreException.Io(
                FfiConverterString.read(buf),
                )
            3 -> CoreException.NotFound(
                )
            4 -> CoreException.InvalidDate(
                )
            5 -> CoreException.InvalidTitle(
                )
            6 -> CoreException.BadPairing(
                )
            7 -> CoreException.HasTasks(
                )
            8 -> CoreException.NotConfigured(
                )
            9 -> CoreException.WrongList(
                )
            10 -> CoreException.InvalidName(
                )
            11 -> CoreException.NotOwner(
                )
            12 -> CoreException.ListExists(
                )
            13 -> CoreException.Locked(
                )
            // DevicesNotReady carries the list of device ids. Its length and contents are read by
            // the sequence converter.
            14 -> CoreException.DevicesNotReady(
                FfiConverterSequenceString.read(buf),
                )
            15 -> CoreException.WrongKind(
                )
            16 -> CoreException.VaultHasDevices(
                )
            17 -> CoreException.VaultUnpairUnfinished(
                )
            18 -> CoreException.NotAdmin(
                )
            19 -> CoreException.BadName(
                )
            20 -> CoreException.NotAllowed(
                )
            21 -> CoreException.NotReady(
                )
            22 -> CoreException.BadInvite(
                )
            23 -> CoreException.UnpairInProgress(
                )
            24 -> CoreException.RecoveryRetired(
                )
            25 -> CoreException.RecoveryUnlock(
                )
            // Field order is the index (UInt) first, then the word (string), matching write.
            // Swapping them would misread the following bytes.
            26 -> CoreException.RecoveryWord(
                FfiConverterUInt.read(buf),
                FfiConverterString.read(buf),
                )
            27 -> CoreException.RecoveryLength(
                )
            28 -> CoreException.InvalidInput(
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * This must equal the exact number of bytes write produces. A fieldless variant such as
     * NotFound is 4 bytes. Corrupt is 4 plus the encoded size of its detail string. RecoveryWord
     * is 4 plus the UInt size plus the string size.
     */
    override fun allocationSize(value: CoreException): ULong {
        return when(value) {
            is CoreException.Corrupt -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`detail`)
            )
            is CoreException.Io -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`detail`)
            )
            is CoreException.NotFound -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.InvalidDate -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.InvalidTitle -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.BadPairing -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.HasTasks -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.NotConfigured -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.WrongList -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.InvalidName -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.NotOwner -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.ListExists -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.Locked -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.DevicesNotReady -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterSequenceString.allocationSize(value.`deviceIds`)
            )
            is CoreException.WrongKind -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.VaultHasDevices -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.VaultUnpairUnfinished -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.NotAdmin -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.BadName -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.NotAllowed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.NotReady -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.BadInvite -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.UnpairInProgress -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.RecoveryRetired -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.RecoveryUnlock -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.RecoveryWord -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterUInt.allocationSize(value.`index`)
                + FfiConverterString.allocationSize(value.`word`)
            )
            is CoreException.RecoveryLength -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is CoreException.InvalidInput -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
        }
    }

    /**
     * Tag numbers written here must match those read expects. Renumbering or reordering the
     * branches on one side only would decode errors as the wrong variant.
     */
    override fun write(value: CoreException, buf: ByteBuffer) {
        when(value) {
            is CoreException.Corrupt -> {
                // The tag is written before the fields because read needs it to know which fields
                // follow.
                buf.putInt(1)
                Unit
                FfiConverterString.write(value.`detail`, buf)
                Unit
            }
            is CoreException.Io -> {
                buf.putInt(2)
                Unit
                FfiConverterString.write(value.`detail`, buf)
                Unit
            }
            is CoreException.NotFound -> {
                buf.putInt(3)
                Unit
            }
            is CoreException.InvalidDate -> {
                buf.putInt(4)
                Unit
            }
            is CoreException.InvalidTitle -> {
                buf.putInt(5)
                Unit
            }
            is CoreException.BadPairing -> {
                buf.putInt(6)
                Unit
            }
            is CoreException.HasTasks -> {
                buf.putInt(7)
                Unit
            }
            is CoreException.NotConfigured -> {
                buf.putInt(8)
                Unit
            }
            is CoreException.WrongList -> {
                buf.putInt(9)
                Unit
            }
            is CoreException.InvalidName -> {
                buf.putInt(10)
                Unit
            }
            is CoreException.NotOwner -> {
                buf.putInt(11)
                Unit
            }
            is CoreException.ListExists -> {
                buf.putInt(12)
                Unit
            }
            is CoreException.Locked -> {
                buf.putInt(13)
                Unit
            }
            is CoreException.DevicesNotReady -> {
                buf.putInt(14)
                Unit
                FfiConverterSequenceString.write(value.`deviceIds`, buf)
                Unit
            }
            is CoreException.WrongKind -> {
                buf.putInt(15)
                Unit
            }
            is CoreException.VaultHasDevices -> {
                buf.putInt(16)
                Unit
            }
            is CoreException.VaultUnpairUnfinished -> {
                buf.putInt(17)
                Unit
            }
            is CoreException.NotAdmin -> {
                buf.putInt(18)
                Unit
            }
            is CoreException.BadName -> {
                buf.putInt(19)
                Unit
            }
            is CoreException.NotAllowed -> {
                buf.putInt(20)
                Unit
            }
            is CoreException.NotReady -> {
                buf.putInt(21)
                Unit
            }
            is CoreException.BadInvite -> {
                buf.putInt(22)
                Unit
            }
            is CoreException.UnpairInProgress -> {
                buf.putInt(23)
                Unit
            }
            is CoreException.RecoveryRetired -> {
                buf.putInt(24)
                Unit
            }
            is CoreException.RecoveryUnlock -> {
                buf.putInt(25)
                Unit
            }
            is CoreException.RecoveryWord -> {
                // Index goes before word, the same order read uses.
                buf.putInt(26)
                Unit
                FfiConverterUInt.write(value.`index`, buf)
                FfiConverterString.write(value.`word`, buf)
                Unit
            }
            is CoreException.RecoveryLength -> {
                buf.putInt(27)
                Unit
            }
            is CoreException.InvalidInput -> {
                buf.putInt(28)
                Unit
            }
        }
    }
}
