package dev.tasks.app.sync

/**
 * What gates joining a locked group: a static access `pass`, or a `code`.
 * Both keep their secret out of [toString].
 */
sealed interface Permission {
    /**
     * Equality and hashing still compare the secret; only the printed form hides it.
     */
    data class Pass(val pass: String) : Permission {
        override fun toString(): String = "Permission.Pass(<redacted>)"
    }

    data class Code(val code: String) : Permission {
        override fun toString(): String = "Permission.Code(<redacted>)"
    }
}
