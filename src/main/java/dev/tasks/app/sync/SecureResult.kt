package dev.tasks.app.sync

/**
 * Resultado de acciones con datos sensibles.
 */
enum class SecureResult {
    Done,
    NeedNewCode,
    Offline,
    Deleting
}
