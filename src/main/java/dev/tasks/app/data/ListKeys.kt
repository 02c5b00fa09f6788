package dev.tasks.app.data

/** The key epochs a list holds, as a seam. */
interface ListKeys {
    /**
     * Epochs are unsigned 64-bit values. Both calls suspend.
     */
    suspend fun heldEpochs(): List<ULong>

    suspend fun installEpoch(
        epoch: ULong,
        key: ByteArray,
    )
}
