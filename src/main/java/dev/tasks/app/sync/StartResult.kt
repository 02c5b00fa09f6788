package dev.tasks.app.sync

/** Outcome of starting a sync session. */
enum class StartResult {
    /**
     * These outcomes carry no data, unlike the sign-in results, so an enum suffices.
     */
    Started,
    WrongPassword,
    WrongCode,
    NeedNewCode,
    TooMany,
    Offline,
}
