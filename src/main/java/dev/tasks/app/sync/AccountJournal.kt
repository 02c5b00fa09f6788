package dev.tasks.app.sync

/**
 * What the account keeps on this device between runs: a sign-up, rotation, migration or
 * email change under way, a held invite, and the flags of pending work. [JournalCodec]
 * writes it; an empty journal is the default one. [toString] shows no secrets.
 */
data class AccountJournal(
    val signup: SignupJournal? = null,
    val rotation: RotationJournal? = null,
    /** An invite link held until the account is ready. */
    val invite: String? = null,
    /** A sign-up pass that came with an invite. */
    val invitePass: String? = null,
    /** Lists joined while signing up. */
    val joinedDuringSignUp: List<String> = emptyList(),
    /** A new password is set in the vault but not yet on the relay. */
    val passwordPending: Boolean = false,
    /** Group passes are still to be fetched for the lists a migration brought along. */
    val migrationRefill: Boolean = false,
    val migration: MigrationJournal? = null,
    /** The generation a rotation is owed for. */
    val rotationOwed: Long? = null,
    val rotationOldPhrase: String? = null,
    val rotationYielded: String? = null,
    /** The phrase locator the relay's account row last held, as checked by this device. */
    val rowChecked: String? = null,
    /** The emailed credentials ticket a credentials write goes with. */
    val credentialsTicket: String? = null,
    /** The relay asked for an emailed code before it takes the new credentials. */
    val securingNeeded: Boolean = false,
    val emailChange: EmailChangeJournal? = null,
) {
    override fun toString(): String =
        "AccountJournal(signup=$signup, rotation=$rotation, passwordPending=$passwordPending, " +
            "securingNeeded=$securingNeeded)"
}
