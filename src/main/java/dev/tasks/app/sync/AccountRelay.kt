package dev.tasks.app.sync

import java.io.IOException

/** The relay surface [AccountKeeper] and the ticket and sign-in flows use. */
public interface AccountRelay {
    /** The group document's tombstone read. */
    public suspend fun tombstone(group: String): TombstoneRead

    // ── Account provisioning ─────────────────────────────────────────────────────────────────

    /** Ask the relay to email [email] a one-time code. */
    public suspend fun requestCode(email: String)

    /** Prove the [code] sent to [email] for [purpose]; returns a ticket. */
    public suspend fun accountTicket(
        email: String,
        code: String,
        purpose: CodePurpose
    ): String?

    // ── One-time codes ───────────────────────────────────────────────────────────────────────

    /** Ask the relay to email [email] a code for [purpose], authorized by [proof]. */
    public suspend fun requestAccountCodeByProof(
        auth: AccountAuth,
        proof: KeyProof,
        email: String,
        purpose: CodePurpose
    )

    /** Mint a token for the signed [nonce]. */
    public suspend fun token(nonce: ByteArray, signature: ByteArray): String

    /** Create the account under [ticket]. */
    @Throws(IOException::class)
    public suspend fun createAccount(
        ticket: String,
        publicKey: ByteArray,
        permission: Permission?,
        blinded: List<ByteArray>
    ): CreateResult

    /** A challenge fetched by a phrase-derived [locator]. */
    public suspend fun challengeByLocator(locator: String): ByteArray

    /** A challenge fetched with a [ticket]. */
    public suspend fun challengeByTicket(ticket: String): ByteArray

    /** Redeem the [code] sent to [email] for a ticket. */
    public suspend fun ticket(email: String, code: String): String?

    /** Mark the account deleting. */
    @Throws(IOException::class)
    public suspend fun markDeleting(auth: AccountAuth, ticket: String): Boolean


    /** Finish deleting the account with its [finalLog]. */
    public suspend fun finishDelete(
        auth: AccountAuth,
        finalLog: ByteArray
    )

    /**
     * Erase [group] using [token], naming [onlyMember]. Unlike markDeleting and changeEmail, which
     * return a Boolean, the outcome comes back as an [EraseResult] for the caller to inspect.
     */
    public suspend fun eraseGroup(
        group: String,
        onlyMember: String,
        token: String
    ): EraseResult

    /** True once the account is marked deleting. */
    public suspend fun deleting(auth: AccountAuth): Boolean

    // ── Credentials ──────────────────────────────────────────────────────────────────────────

    /** Sets the account [credentials]. */
    public suspend fun setCredentials(
        auth: AccountAuth,
        credentials: Credentials,
        ticket: String? = null
    ): CredentialsResult

    /** Sets the account [credentials], authorized by [proof]. */
    public suspend fun setCredentialsByProof(
        auth: AccountAuth,
        proof: KeyProof,
        credentials: Credentials,
        ticket: String? = null
    ): CredentialsResult

    /** The password bundle held for [ticket]. */
    @Throws(IOException::class)
    public suspend fun passwordBundle(ticket: String): PasswordBundle?

    /** The relay's pass key. */
    @Throws(IOException::class)
    public suspend fun passKey(): ByteArray

    /** Passes of [kind] for the [blinded] values. */
    @Throws(IOException::class)
    public suspend fun passes(
        auth: AccountAuth,
        kind: PassKind,
        blinded: List<ByteArray>
    ): List<ByteArray>

    // ── Account-email replacement ────────────────────────────────────────────────────────────
    public suspend fun requestAccountCode(
        auth: AccountAuth,
        email: String,
        purpose: CodePurpose
    )

    /** Replaces the account email, proven by [ticket] and [currentTicket]. */
    public suspend fun changeEmail(
        auth: AccountAuth,
        ticket: String,
        currentTicket: String
    ): Boolean
}
