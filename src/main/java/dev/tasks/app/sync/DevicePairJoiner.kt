package dev.tasks.app.sync

/** Map a relay failure to a pairing error. */
fun pairErrorOfRelay(e: Throwable): PairError {
    // Matches the exact message text; any other or changed wording falls back to OFFLINE.
    return when (relayLimitText(e)) {
        "The relay is busy. Try again in a minute." -> PairError.BUSY
        "The relay is full. Tell the person who runs it." -> PairError.FULL
        else -> PairError.OFFLINE
    }
}

/**
 * The device's label: trimmed, "Android device" when blank, and clipped from the end
 * until it fits in 64 UTF-8 bytes.
 */
fun pairDeviceName(raw: String?): String {
    var name = raw?.trim().orEmpty().ifEmpty { "Android device" }
    // Measures UTF-8 bytes: a 70-letter ASCII name clips to 64, then trailing spaces drop.
    while (name.toByteArray(Charsets.UTF_8).size > 64) {
        name = name.dropLast(1).trimEnd()
    }
    return name
}
