package uniffi.tasks_core

/**
 * Methods that JoiningList exposes, so callers can depend on this interface instead of the class.
 */
interface JoiningListInterface {
    fun `cancel`()
    fun `join`(`payload`: kotlin.String): TasksCore
    fun `joinOverCutOff`(`payload`: kotlin.String, `cutOffDevice`: kotlin.String): TasksCore
    fun `joinRequest`(): kotlin.String
    /**
     * An empty companion lets extension functions be added on the type.
     */
    companion object
}
