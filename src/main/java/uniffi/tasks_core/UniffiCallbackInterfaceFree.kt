package uniffi.tasks_core

// Callback function to allow Rust to free Foreign object
internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    /**
     * Extends JNA Callback so native code can call it through a function pointer with a Long
     * handle.
     */
    fun callback(handle: Long)
}
