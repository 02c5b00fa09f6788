package dev.tasks.app.data

/**
 * The lists catalog, or why it is not available.
 */
sealed interface Startup {
    /**
     * Not yet resolved to Ready or Failed.
     */
    data object Loading : Startup

    /** The phone's openable lists; null tasks while it holds no list yet. */
    data class Ready(val tasks: Tasks?) : Startup

    /** The catalog could not be made ready. */
    data class Failed(val error: Throwable) : Startup
}
