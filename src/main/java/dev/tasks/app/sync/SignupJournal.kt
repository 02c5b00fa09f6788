package dev.tasks.app.sync

/**
 * Progress of a signup, kept so that it can be resumed. [toString] shows
 * only the number of passes and the cached flag, never the secrets.
 */
data class SignupJournal(
    val email: String,
    val entropy: String,
    val passKey: String = "",
    val secrets: List<String> = emptyList(),
    val blinded: List<String> = emptyList(),
    /** null = no passes yet. */
    val passes: List<String>? = null,
    val vaultToken: String? = null,
    /** Hash of [vaultToken]. */
    val vaultTokenHash: String? = null,
    val vaultPass: String? = null,
    val refused: List<String> = emptyList(),
    val passesCached: Boolean = false,
    val accountToken: String? = null,
    val newToken: String? = null
) {
    /**
     * Replaces the generated toString, which would list email, entropy, keys and tokens. Null
     * passes print "passes=null"; three passes print "passes=3".
     */
    override fun toString(): String =
        "SignupJournal(passes=${passes?.size}, cached=$passesCached)"
}
