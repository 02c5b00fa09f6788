package dev.tasks.app.sync

import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.AccountRecord
import uniffi.tasks_core.CoreException

/**
 * The account on this device: signing up with an emailed code and a sign-up permission,
 * signing in with email, code and password, getting back in with the recovery words,
 * migrating an install from before accounts, changing the email and the password, securing
 * the credentials with an emailed code, and keeping the relay's account row in step with the
 * vault's recovery record.
 *
 * The account record (email, token, generation) lives in [vault]; what a flow still has to do
 * lives in the journal in [file], so each flow goes on where it stopped after a restart.
 */
class AccountKeeper(
    internal val vault: AccountVault,
    internal val api: AccountRelay,
    internal val core: AccountCore,
    internal val file: AccountFile,
    /** Makes the vault's relay group at sign-up. */
    private val relayCreator: GroupCreator,
    /** Holds the phrase and password bundles the account row points at. */
    private val recoveryRelay: RecoveryRelay,
    /** The relay for a vault that has none yet. */
    private val fallbackRelay: suspend () -> String,
    /** Recovers this device into its vault from a phrase. */
    private val recover: suspend (String) -> RecoverResult,
    /** True when a local list predates the account, so the install needs a migration. */
    private val freshLocal: suspend () -> Boolean,
    /** Runs once this device is back in its account after a sign-in or a recovery. */
    private val onReset: suspend () -> Unit,
    /** Pulls the vault from the relay; false when it could not. */
    private val pull: suspend () -> Boolean,
) {
    /** The relay asked for an emailed credentials code first. */
    class TicketNeeded(cause: Throwable) : Exception("a credentials ticket is needed", cause)

    /** A recovery that did not end in Done, carried out of [rejoin]. */
    private class NotRejoined(val result: RecoverResult) : Exception("recovery: $result")

    private val _state = MutableStateFlow<AccountState>(AccountState.None)
    val state: StateFlow<AccountState> = _state.asStateFlow()

    private val _securing = MutableStateFlow(false)

    /** True while new credentials wait for an emailed code ("Finish securing your account"). */
    val securing: StateFlow<Boolean> = _securing.asStateFlow()

    /** Guards each read-change-write of the journal. */
    private val lock = Mutex()

    init {
        AccountStore.keeper = this
    }

    // ── State ────────────────────────────────────────────────────────────────────────────────

    /** Reads the journal and the vault's record and publishes the state, without the relay. */
    suspend fun load() {
        _state.value = derive()
    }

    /**
     * Goes on with a sign-up that already holds its account token, reads the relay's legacy
     * window, then publishes and returns the state.
     */
    suspend fun refresh(): AccountState {
        val journal = file.read()
        val signup = journal.signup
        if (journal.migration == null && signup?.accountToken != null) finishBound(signup)
        if (api is AccountApi) {
            try {
                AccountStore.legacyWindowOpen = api.legacyWindowOpen()
            } catch (e: IOException) {
                log("legacy window", e)
            }
        }
        return derive().also { _state.value = it }
    }

    /**
     * Ends a sign-up once its screen is done: one that holds its account token but stopped short
     * goes on, and the state is published. A failure is logged; the next refresh goes on.
     */
    suspend fun finishSignUp() {
        try {
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("finish sign-up", e)
        }
    }

    /** Ends a migration once its screen is done, as [finishSignUp] ends a sign-up. */
    suspend fun migrate() = finishSignUp()

    private suspend fun derive(): AccountState {
        val journal = file.read()
        _securing.value = journal.securingNeeded
        val record = vault.account()
        // A migration under way here or on another phone of the vault holds the account back.
        if (journal.migration != null || (record != null && record.migrationStep.toInt() != 0)) {
            return AccountState.NeedsMigration
        }
        journal.signup?.let { return AccountState.SigningUp(it.email, bound = it.accountToken != null) }
        if (record != null && record.token.isNotEmpty()) return AccountState.Ready(record.emailDisplay)
        return if (freshLocal()) AccountState.NeedsMigration else AccountState.None
    }

    /** True while a sign-up or a migration has not finished. */
    suspend fun signUpUnderWay(): Boolean = file.read().let { it.signup != null || it.migration != null }

    /** The email a sign-up or migration under way was started with. */
    suspend fun pendingEmail(): String? = file.read().let { it.migration?.email ?: it.signup?.email }

    /** The auth of account requests: the account token, the vault device and its relay token. */
    suspend fun accountAuth(): AccountAuth? {
        val record = vault.account() ?: return null
        if (record.token.isEmpty()) return null
        val info = vault.syncInfo() ?: return null
        val group = info.groupId ?: return null
        return AccountAuth(record.token, group, info.deviceId, vault.relayToken())
    }

    /** Whether this device's account is bound, so the recovery record is the account's. */
    suspend fun ownsRecovery(): Boolean = vault.account()?.token?.isNotEmpty() == true

    // ── Codes and tickets ────────────────────────────────────────────────────────────────────

    /** Asks the relay to email a code to [email]; false when the relay could not be reached. */
    suspend fun requestCode(email: String): Boolean = try {
        api.requestCode(email.trim())
        true
    } catch (e: IOException) {
        log("code", e)
        false
    }

    /** Trades the code sent to [email] for a ticket. */
    suspend fun ticket(email: String, code: String): TicketResult = ticketResult { api.ticket(email.trim(), code) }

    /** The ticket for a sign-up code, or null for a wrong or expired one; a relay failure throws. */
    suspend fun verifySignUpCode(email: String, code: String): String? = api.ticket(email.trim(), code)

    /** Emails a code to the account's current address, to prove it before the email changes. */
    suspend fun requestCurrentCode(email: String): ChangeEmailResult = accountCode(email, CodePurpose.CHANGE_EMAIL)

    suspend fun currentTicket(email: String, code: String): TicketResult =
        ticketResult { api.accountTicket(email.trim(), code, CodePurpose.CHANGE_EMAIL) }

    /** Emails the code that lets new credentials through. */
    suspend fun requestCredentialsCode(email: String): ChangeEmailResult = accountCode(email, CodePurpose.CREDENTIALS)

    suspend fun credentialsTicket(email: String, code: String): TicketResult =
        ticketResult { api.accountTicket(email.trim(), code, CodePurpose.CREDENTIALS) }

    /** Emails the code that finishes securing the account, or unpairing a device: a credentials code. */
    suspend fun requestSecureCode(email: String): ChangeEmailResult = requestCredentialsCode(email)

    private suspend fun accountCode(email: String, purpose: CodePurpose): ChangeEmailResult = try {
        val auth = accountAuth() ?: throw IOException("the account is not bound")
        api.requestAccountCode(auth, email.trim(), purpose)
        ChangeEmailResult.Done
    } catch (e: AccountDeletingException) {
        ChangeEmailResult.Deleting
    } catch (e: IOException) {
        log("account code", e)
        ChangeEmailResult.Offline
    }

    private suspend fun ticketResult(get: suspend () -> String?): TicketResult = try {
        get()?.let { TicketResult.Ticket(it) } ?: TicketResult.WrongCode
    } catch (e: RelayException) {
        log("ticket", e)
        if (e.code == 429) TicketResult.TooMany else TicketResult.Offline
    } catch (e: IOException) {
        log("ticket", e)
        TicketResult.Offline
    }

    // ── Sign-up and migration ────────────────────────────────────────────────────────────────

    /**
     * Creates the account for [email] under [ticket] and [permission], with [password] for
     * later sign-ins, and binds this device's vault to it.
     */
    suspend fun signUpWithTicket(email: String, ticket: String, permission: Permission?, password: String): SignUpResult {
        if (password.length < MIN_PASSWORD) return SignUpResult.PasswordTooShort
        val result = try {
            signUp(email.trim(), ticket, permission, password)
        } catch (e: IOException) {
            log("sign-up", e)
            SignUpResult.Offline
        }
        if (result == SignUpResult.Done) _state.value = derive()
        return result
    }

    /**
     * Sets up the account for an install that predates accounts: a sign-up that keeps the local
     * lists. The vault's record shows the migration to the other phones while it runs.
     */
    suspend fun migrateWithTicket(email: String, ticket: String, permission: Permission?, password: String): SignUpResult {
        if (password.length < MIN_PASSWORD) return SignUpResult.PasswordTooShort
        val address = email.trim()
        return try {
            if (file.read().migration == null) {
                edit { it.copy(migration = MigrationJournal(address, STEP_SIGNING_UP)) }
                val record = vault.account() ?: AccountRecord(address, "", 0uL, false, 0u)
                vault.setAccount(record.copy(migrationStep = STEP_SIGNING_UP.toUByte()))
            }
            val result = signUp(address, ticket, permission, password)
            when (result) {
                SignUpResult.Done -> {
                    vault.account()?.let { vault.setAccount(it.copy(migrationStep = 0u)) }
                    edit { it.copy(migration = null, migrationRefill = true) }
                    _state.value = derive()
                }
                // The account was not made: the other phones stop waiting for this one.
                SignUpResult.Exists, SignUpResult.PermissionRefused -> {
                    vault.account()?.let { vault.setAccount(it.copy(migrationStep = 0u)) }
                    edit { it.copy(migration = null) }
                }
                else -> Unit
            }
            result
        } catch (e: IOException) {
            log("migration", e)
            SignUpResult.Offline
        }
    }

    /** Whether another phone of this vault is migrating the account; pulls the vault first. */
    suspend fun otherPhoneMigrating(): Boolean {
        pull()
        val record = vault.account() ?: return false
        return record.migrationStep.toInt() != 0 && file.read().migration == null
    }

    /**
     * Fetches the group passes the [waiting] lists of a finished migration need. Returns how many
     * were added; 0 once done or when no migration asked for it.
     */
    suspend fun refillAfterMigration(waiting: Int): Int {
        if (!file.read().migrationRefill) return 0
        val added = refill(waiting)
        edit { it.copy(migrationRefill = false) }
        return added
    }

    /**
     * The sign-up steps: the account with its first passes, its token, the recovery phrase and
     * password in the vault, then [finishBound]. Each step's result is journaled first.
     */
    private suspend fun signUp(email: String, ticket: String, permission: Permission?, password: String): SignUpResult {
        val started = file.read().signup
        var signup = started?.takeIf { it.email == email } ?: SignupJournal(email, core.newEntropy())
        edit { it.copy(signup = signup) }
        if (signup.passes == null) {
            val key = if (signup.passKey.isEmpty()) api.passKey() else AccountApi.unb64(signup.passKey)
            val requests = List(SIGNUP_PASSES) { core.blind(key, PassKind.GROUP) }
            signup = signup.copy(
                passKey = AccountApi.b64(key),
                secrets = requests.map { AccountApi.b64(it.secret) },
                blinded = requests.map { AccountApi.b64(it.blinded) },
            )
            edit { it.copy(signup = signup) }
            val publicKey = core.publicKeyFromEntropy(signup.entropy)
            when (val created = api.createAccount(ticket, publicKey, permission, requests.map { it.blinded })) {
                is CreateResult.Created -> {
                    val passes = requests.zip(created.signatures).map { (request, signature) ->
                        core.finish(key, request.secret, signature ?: throw IOException("no signature"))
                    }
                    signup = signup.copy(passes = passes)
                    edit { it.copy(signup = signup) }
                }
                CreateResult.Exists -> {
                    edit { it.copy(signup = null) }
                    return SignUpResult.Exists
                }
                CreateResult.TicketRefused -> return SignUpResult.NeedNewCode
                CreateResult.PermissionRefused -> {
                    AccountStore.refused = true
                    return SignUpResult.PermissionRefused
                }
            }
        }
        AccountStore.refused = false
        val token = signup.accountToken ?: run {
            val nonce = api.challengeByTicket(ticket)
            api.token(nonce, core.signWithEntropy(signup.entropy, nonce))
        }
        // Both stay on this device until the relay's row points at them, so a bound sign-up can
        // finish without the password.
        if (vault.recovery() == null) vault.createRecovery()
        vault.setPassword(password)
        signup = signup.copy(accountToken = token)
        edit { it.copy(signup = signup) }
        finishBound(signup)
        return SignUpResult.Done
    }

    /**
     * The steps of a sign-up that holds its account token: the vault's relay group (made with
     * one of the passes), the other passes into the vault, the account record and the relay's
     * account row. The sign-up journal goes once all are done.
     */
    private suspend fun finishBound(start: SignupJournal) {
        var signup = start
        val token = signup.accountToken ?: return
        if (!vault.isConfigured()) {
            val passes = signup.passes.orEmpty()
            val pass = signup.vaultPass ?: passes.firstOrNull() ?: throw IOException("no pass for the vault group")
            // The token minted for the group is kept, so a retry registers the same one.
            val vaultToken = signup.vaultToken
            val vaultTokenHash = signup.vaultTokenHash
            val minted = if (vaultToken == null || vaultTokenHash == null) vault.newToken() else null
            val groupToken = minted?.token ?: vaultToken ?: ""
            val tokenHash = minted?.tokenHash ?: AccountApi.unb64(vaultTokenHash ?: "")
            signup = signup.copy(
                vaultToken = groupToken, vaultTokenHash = AccountApi.b64(tokenHash), vaultPass = pass, passes = passes - pass,
            )
            edit { it.copy(signup = signup) }
            val relay = fallbackRelay()
            val group = relayCreator.create(
                relay,
                vault.deviceId(),
                vault.deviceKey(),
                tokenHash,
                vault.myRelayMember() ?: vault.deviceId(),
                pass,
            )
            vault.configureRelay(relay, group, groupToken)
        }
        if (!signup.passesCached) {
            vault.addPasses(signup.passes.orEmpty())
            signup = signup.copy(passesCached = true)
            edit { it.copy(signup = signup) }
        }
        val record = vault.account() ?: AccountRecord(signup.email, token, 0uL, false, 0u)
        vault.setAccount(record.copy(emailDisplay = signup.email, token = token))
        pushCredentials()
        edit { it.copy(signup = null) }
    }

    // ── Sign-in and recovery ─────────────────────────────────────────────────────────────────

    /**
     * Signs in on this device: the password opens the account's bundle held for [ticket], its
     * phrase brings this device back into the vault, and the ticket's challenge gives a token.
     */
    suspend fun signInWithTicket(email: String, ticket: String, password: String): SignInResult {
        if (password.length < MIN_PASSWORD) return SignInResult.PasswordTooShort
        return try {
            val bundle = api.passwordBundle(ticket) ?: return SignInResult.Unlock
            val phrase = try {
                core.openPasswordBundle(bundle.locator, password, bundle.bytes)
            } catch (e: CoreException) {
                return SignInResult.Unlock
            }
            rejoin(phrase)
            val token = ensureToken(null, phrase, true) { api.challengeByTicket(ticket) }
            if (vault.account() == null) vault.setAccount(AccountRecord(email.trim(), token, 0uL, false, 0u))
            // A sign-up left half done here gives way to the account signed in to.
            edit { it.copy(signup = null, rowChecked = null) }
            back()
            SignInResult.Done
        } catch (e: NotRejoined) {
            signInResult(e.result)
        } catch (e: RelayException) {
            log("sign-in", e)
            when (e.code) {
                401 -> SignInResult.WrongCode
                429 -> SignInResult.TooMany
                else -> SignInResult.Offline
            }
        } catch (e: IOException) {
            log("sign-in", e)
            SignInResult.Offline
        }
    }

    /** Checks the words on this device; null when they make a phrase. */
    suspend fun checkWords(words: String): SignInResult? = try {
        core.phraseLocator(recoveryPhraseText(words))
        null
    } catch (e: CoreException) {
        wordsResult(e)
    }

    /** Gets back in with the recovery [words] and sets [password] as the new one. */
    suspend fun recoverWithWords(words: String, password: String): SignInResult {
        if (password.length < MIN_PASSWORD) return SignInResult.PasswordTooShort
        return try {
            dev.tasks.app.sync.recoverWithWords(this, words, password)
            edit { it.copy(signup = null) }
            back()
            SignInResult.Done
        } catch (e: NotRejoined) {
            signInResult(e.result)
        } catch (e: CoreException) {
            wordsResult(e)
        } catch (e: RelayException) {
            log("recovery", e)
            if (e.code == 429) SignInResult.TooMany else SignInResult.Offline
        } catch (e: IOException) {
            log("recovery", e)
            SignInResult.Offline
        }
    }

    /** Recovers this device into its vault under [phrase]; anything but Done throws. */
    internal suspend fun rejoin(phrase: String) {
        val result = recover(phrase)
        if (result !is RecoverResult.Done) throw NotRejoined(result)
    }

    /**
     * The account token: the record's unless [fresh], else one for the nonce [challenge] gives,
     * signed with [entropy] or else [phrase]. A new token is kept in the record.
     */
    internal suspend fun ensureToken(
        entropy: String?,
        phrase: String?,
        fresh: Boolean,
        challenge: suspend () -> ByteArray,
    ): String {
        val record = vault.account()
        if (!fresh && record != null && record.token.isNotEmpty()) return record.token
        val nonce = challenge()
        val signature = if (entropy != null) {
            core.signWithEntropy(entropy, nonce)
        } else {
            core.signWithPhrase(phrase ?: throw IllegalArgumentException("no key to sign with"), nonce)
        }
        val token = api.token(nonce, signature)
        if (record != null) vault.setAccount(record.copy(token = token))
        return token
    }

    /** Back in the account: the state is read again and the lists' sync goes on. */
    private suspend fun back() {
        _state.value = derive()
        onReset()
    }

    private fun signInResult(result: RecoverResult): SignInResult = when (result) {
        is RecoverResult.Done -> SignInResult.Done
        RecoverResult.Unlock -> SignInResult.Unlock
        RecoverResult.WrongLength -> SignInResult.WrongLength
        is RecoverResult.UnknownWord -> SignInResult.UnknownWord(result.n, result.word)
        RecoverResult.TooMany -> SignInResult.TooMany
        RecoverResult.PairedElsewhere -> SignInResult.PairedElsewhere
        RecoverResult.Offline -> SignInResult.Offline
    }

    /** The core's verdict on a phrase; words count from 1. */
    private fun wordsResult(e: CoreException): SignInResult = when (e) {
        is CoreException.RecoveryLength -> SignInResult.WrongLength
        is CoreException.RecoveryWord -> SignInResult.UnknownWord(e.index.toInt() + 1, e.word)
        else -> SignInResult.Unlock
    }

    // ── Credentials: password, securing, rotation ────────────────────────────────────────────

    /** Whether [proof] is this account's: the recovery words or the password. */
    suspend fun currentMatches(proof: CurrentProof): Boolean = when (proof) {
        is CurrentProof.Password -> passwordMatches(proof.password)
        is CurrentProof.Words -> try {
            core.phraseLocator(recoveryPhraseText(proof.words)) == vault.recoveryUploads().phrase.locator
        } catch (e: CoreException) {
            false
        }
    }

    /** Whether [password] opens the vault's password bundle. */
    suspend fun passwordMatches(password: String): Boolean = try {
        val bundle = vault.recoveryUploads().password
        bundle != null && core.openPasswordBundle(bundle.locator, password, bundle.bytes).isNotEmpty()
    } catch (e: CoreException) {
        false
    }

    /**
     * Sets [password] after [proof] of the current one; [ticket] is an emailed credentials
     * ticket if one was asked for. NeedsCode: the password is saved here and the relay waits for
     * an emailed code.
     */
    suspend fun changePassword(proof: CurrentProof, password: String, ticket: String?): ChangePasswordResult {
        if (password.length < MIN_PASSWORD) return ChangePasswordResult.TooShort
        if (!currentMatches(proof)) return ChangePasswordResult.WrongCurrent
        edit { it.copy(passwordPending = true, credentialsTicket = ticket ?: it.credentialsTicket) }
        vault.setPassword(password)
        return passwordResult()
    }

    /** Goes on with a password change the relay has not taken yet; null when none waits. */
    suspend fun resumePasswordChange(): ChangePasswordResult? =
        if (file.read().passwordPending) passwordResult() else null

    private suspend fun passwordResult(): ChangePasswordResult = try {
        finishPasswordChange()
        ChangePasswordResult.Done
    } catch (e: TicketNeeded) {
        ChangePasswordResult.NeedsCode
    } catch (e: AccountDeletingException) {
        ChangePasswordResult.Deleting
    } catch (e: RelayException) {
        log("password", e)
        ChangePasswordResult.Refused
    } catch (e: IOException) {
        log("password", e)
        ChangePasswordResult.Offline
    }

    /** Puts the vault's current credentials on the relay; throws [TicketNeeded] for a code. */
    internal suspend fun finishPasswordChange() = pushCredentials()

    /** Gives up a pending password change. */
    internal suspend fun dropPasswordChange() {
        edit { it.copy(passwordPending = false, credentialsTicket = null) }
    }

    /** Sends the waiting credentials with the emailed [ticket]. */
    suspend fun finishSecuring(ticket: String): SecureResult = try {
        edit { it.copy(credentialsTicket = ticket) }
        pushCredentials()
        SecureResult.Done
    } catch (e: TicketNeeded) {
        SecureResult.NeedNewCode
    } catch (e: AccountDeletingException) {
        SecureResult.Deleting
    } catch (e: IOException) {
        log("securing", e)
        SecureResult.Offline
    }

    /** Whether the account must follow a rotation of the recovery phrase: it is bound and settled. */
    suspend fun oweRotation(): Boolean =
        ownsRecovery() && file.read().let { it.signup == null && it.migration == null }

    /**
     * Points the relay's account row at the vault's new phrase. NotBound when there is no
     * account or the row already points there; Refused when the relay waits for an emailed code.
     */
    suspend fun resumeRotation(): RotateResult {
        if (!ownsRecovery() || vault.recovery() == null) return RotateResult.NotBound
        val checked = file.read().rowChecked ?: return RotateResult.NotBound
        if (checked == vault.recoveryUploads().phrase.locator) return RotateResult.NotBound
        return rotateResult()
    }

    /** Writes the account row once on a device that has not checked it yet; null otherwise. */
    suspend fun repairRow(): RotateResult? {
        if (!ownsRecovery() || vault.recovery() == null || file.read().rowChecked != null) return null
        return rotateResult()
    }

    /** True unless the relay's row still lags the vault's phrase. */
    suspend fun rotationSettled(): Boolean {
        if (!ownsRecovery() || vault.recovery() == null) return true
        return file.read().rowChecked == vault.recoveryUploads().phrase.locator
    }

    private suspend fun rotateResult(): RotateResult = try {
        pushCredentials()
        RotateResult.Done
    } catch (e: TicketNeeded) {
        RotateResult.Refused
    } catch (e: AccountDeletingException) {
        RotateResult.Deleting
    } catch (e: RelayException) {
        log("rotation", e)
        RotateResult.Refused
    } catch (e: IOException) {
        log("rotation", e)
        RotateResult.Offline
    }

    /**
     * Uploads the vault's phrase and password bundles and writes the account row that points at
     * them, one generation on. A stale generation is taken from the relay and tried once more.
     */
    private suspend fun pushCredentials() {
        val auth = accountAuth() ?: throw IOException("the account is not bound")
        val uploads = vault.recoveryUploads()
        for (upload in listOfNotNull(uploads.phrase, uploads.password)) {
            recoveryRelay.putRecovery(auth.vaultGroup, auth.deviceToken, upload.locator, upload.bytes)
            vault.recordUploaded(upload)
        }
        val ticket = file.read().credentialsTicket
        var record = vault.account() ?: throw IOException("the account is not bound")
        repeat(2) {
            val credentials = Credentials(
                generation = record.generation.toLong() + 1,
                publicKey = vault.accountPublicKey(),
                phraseLocator = uploads.phrase.locator,
                passwordLocator = uploads.password?.locator.orEmpty(),
                vaultGroup = auth.vaultGroup,
                tokenHash = tokenHash(auth.deviceToken),
            )
            val result = try {
                api.setCredentials(auth, credentials, ticket)
            } catch (e: CredentialsTicketNeeded) {
                edit { it.copy(securingNeeded = true) }
                _securing.value = true
                throw TicketNeeded(e)
            }
            when (result) {
                CredentialsResult.Ok -> {
                    vault.setAccount(record.copy(generation = credentials.generation.toULong()))
                    edit {
                        it.copy(
                            rowChecked = uploads.phrase.locator, rotation = null, passwordPending = false,
                            credentialsTicket = null, securingNeeded = false,
                        )
                    }
                    _securing.value = false
                    return
                }
                is CredentialsResult.Stale -> record = record.copy(generation = result.generation.toULong())
            }
        }
        throw IOException("the relay's generation keeps moving")
    }

    // ── Email ────────────────────────────────────────────────────────────────────────────────

    /** Moves the account to [email], proven by its [ticket] and the current address's [currentTicket]. */
    suspend fun changeEmail(email: String, ticket: String, currentTicket: String): ChangeEmailResult {
        edit { it.copy(emailChange = EmailChangeJournal(email.trim(), ticket, currentTicket)) }
        return emailResult()
    }

    /** Goes on with an email change the relay has not taken yet; null when none waits. */
    suspend fun resumeEmailChange(): ChangeEmailResult? =
        if (file.read().emailChange != null) emailResult() else null

    private suspend fun emailResult(): ChangeEmailResult {
        val change = file.read().emailChange ?: return ChangeEmailResult.NeedNewCode
        return try {
            val auth = accountAuth() ?: throw IOException("the account is not bound")
            val changed = api.changeEmail(auth, change.ticket, change.currentTicket)
            edit { it.copy(emailChange = null) }
            if (!changed) return ChangeEmailResult.Taken
            vault.account()?.let { vault.setAccount(it.copy(emailDisplay = change.email)) }
            _state.value = derive()
            ChangeEmailResult.Done
        } catch (e: AccountDeletingException) {
            ChangeEmailResult.Deleting
        } catch (e: RelayException) {
            // The tickets were refused: they expired or were used.
            log("email", e)
            edit { it.copy(emailChange = null) }
            ChangeEmailResult.NeedNewCode
        } catch (e: IOException) {
            log("email", e)
            ChangeEmailResult.Offline
        }
    }

    // ── Recovery words ───────────────────────────────────────────────────────────────────────

    /** Marks the recovery record of [generation] in vault [vaultId] as written down here. */
    suspend fun confirmWords(generation: UInt, vaultId: String) {
        vault.confirmRecovery(generation, vaultId)
        vault.account()?.let { if (!it.wordsConfirmed) vault.setAccount(it.copy(wordsConfirmed = true)) }
    }

    /** Stamps the recovery words of [generation] in vault [vaultId] as read again on this device. */
    suspend fun secure(generation: UInt, vaultId: String) = confirmWords(generation, vaultId)

    // ── Invites ──────────────────────────────────────────────────────────────────────────────

    /** Holds [link] until the account is ready. */
    suspend fun holdInvite(link: String) {
        edit { it.copy(invite = link) }
    }

    suspend fun heldInvite(): String? = file.read().invite

    suspend fun heldInvitePass(): String? = file.read().invitePass

    /** Holds the sign-up [pass] an invite carried, for the sign-up that follows. */
    suspend fun holdInvitePass(pass: String) {
        edit { it.copy(invitePass = pass) }
    }

    /** Drops the held invite and its pass. */
    suspend fun clearInvite() {
        edit { it.copy(invite = null, invitePass = null) }
    }

    /** Records that signing up joined [listId]. */
    suspend fun noteJoinedDuringSignUp(listId: String) {
        edit { if (listId in it.joinedDuringSignUp) it else it.copy(joinedDuringSignUp = it.joinedDuringSignUp + listId) }
    }

    suspend fun joinedDuringSignUp(): List<String> = file.read().joinedDuringSignUp

    /** A fresh sign-up pass to seal into an invite; null while the account is not bound. */
    suspend fun signupPassForInvite(): String? {
        val auth = accountAuth() ?: return null
        val key = api.passKey()
        val request = core.blind(key, PassKind.SIGNUP)
        val signature = api.passes(auth, PassKind.SIGNUP, listOf(request.blinded)).singleOrNull()
            ?: throw IOException("no signature")
        return core.finish(key, request.secret, signature)
    }

    // ── Passes ───────────────────────────────────────────────────────────────────────────────

    /**
     * Keeps the vault's group passes topped up while the account is ready: a pass a new list took is
     * replaced within [REFILL_CHECK_MS], so the next list has one at hand. A failed refill is tried
     * again after a wait that doubles up to [REFILL_MAX_MS].
     */
    fun startRefills(scope: CoroutineScope): Job = scope.launch {
        var wait = REFILL_CHECK_MS
        while (isActive) {
            wait = try {
                if (state.value is AccountState.Ready && vault.passCount() < REFILL_TARGET) refill(REFILL_TARGET)
                REFILL_CHECK_MS
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("refill", e)
                minOf(wait * 2, REFILL_MAX_MS)
            }
            delay(wait)
        }
    }

    /** Fetches group passes until the vault holds [target]; returns how many were added. */
    private suspend fun refill(target: Int): Int {
        val need = target - vault.passCount()
        if (need <= 0) return 0
        val auth = accountAuth() ?: return 0
        val key = api.passKey()
        val requests = List(need) { core.blind(key, PassKind.GROUP) }
        val signatures = api.passes(auth, PassKind.GROUP, requests.map { it.blinded })
        val passes = requests.zip(signatures).map { (request, signature) -> core.finish(key, request.secret, signature) }
        vault.addPasses(passes)
        return passes.size
    }

    // ── Journal ──────────────────────────────────────────────────────────────────────────────

    private suspend fun edit(change: (AccountJournal) -> AccountJournal): AccountJournal =
        lock.withLock { change(file.read()).also { file.write(it) } }

    internal fun log(what: String, e: Throwable) {
        LOG.log(Level.INFO, "$what: ${e.javaClass.simpleName}")
    }

    private companion object {
        val LOG: Logger = Logger.getLogger("AccountKeeper")

        const val MIN_PASSWORD = 8
        /** Group passes asked for with the account: one makes the vault group. */
        const val SIGNUP_PASSES = 4
        const val REFILL_TARGET = 4
        const val REFILL_CHECK_MS = 5_000L
        const val REFILL_MAX_MS = 60_000L
        /** MigrationJournal.step and AccountRecord.migrationStep while the sign-up runs. */
        const val STEP_SIGNING_UP = 1

        /** SHA-256 of the UTF-8 token, lowercase hex. */
        fun tokenHash(token: String): String =
            AccountApi.hex(MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8)))
    }
}
