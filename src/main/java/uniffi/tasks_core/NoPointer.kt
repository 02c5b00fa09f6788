package uniffi.tasks_core

/**
 * Stateless marker singleton.
 */
object NoPointer
