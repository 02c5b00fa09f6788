package uniffi.tasks_core

/**
 * Stateless marker singleton.
 */
internal object NoPointer
