package uniffi.tasks_core

// Something that holds resources which must be released explicitly via `destroy`.
interface Disposable {
    fun destroy()
    companion object {
        // Destroys every Disposable argument, and every Disposable element of list, map or iterable arguments.
        fun destroy(vararg args: Any?) {
            // Arguments are handled in order, and an exception from destroy stops the rest from
            // being destroyed.
            for (arg in args) {
                // Null and non-Disposable arguments fall to else and are ignored.
                when (arg) {
                    is Disposable -> arg.destroy()
                    is ArrayList<*> -> {
                        for (idx in arg.indices) {
                            val element = arg[idx]
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Map<*, *> -> {
                        // Only map values are destroyed, and keys are left alone.
                        for (element in arg.values) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Iterable<*> -> {
                        for (element in arg) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    else -> {
                        // This arg isn't Disposable, so there's nothing to do
                    }
                }
            }
        }
    }
}
