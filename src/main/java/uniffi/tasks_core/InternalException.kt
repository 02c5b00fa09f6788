package uniffi.tasks_core

/**
 * @suppress
 */
class InternalException(message: String) : kotlin.Exception(message)
