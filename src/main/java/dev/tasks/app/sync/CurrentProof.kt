package dev.tasks.app.sync

/**
 * The secret that proves the current owner: either the recovery words or the password.
 */
sealed interface CurrentProof {
    /**
     * These are plain classes, so they compare by reference: two proofs with the same secret are
     * not equal.
     */
    class Words(val words: String) : CurrentProof {
        override fun toString() = "CurrentProof.Words" // Secret: never in a log line
    }

    class Password(val password: String) : CurrentProof {
        override fun toString() = "CurrentProof.Password" // Secret: never in a log line
    }
}
