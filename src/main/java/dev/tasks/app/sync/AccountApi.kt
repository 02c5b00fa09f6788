/*
 * Sends account, sign-in, credential, pass and group requests to a relay over HTTP and turns the
 * replies into Kotlin values or exceptions. Each public method builds its JSON body by string
 * templates, attaches headers through auth() or a key proof, awaits the call on the shared
 * OkHttpClient and closes the response inside use. Status codes and regex matches on the raw body
 * pick among result types, null or false, or a thrown RelayException, IOException or a more
 * specific exception. The companion holds the header names, body matchers and the small encoders
 * and JSON readers that every method relies on.
 */
package dev.tasks.app.sync

import java.io.IOException
import java.util.Base64
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** The relay client for account endpoints; result shapes live in `AccountRelay`. */
class AccountApi(
    baseUrl: String, private val client: OkHttpClient,
) : AccountRelay {
    /**
     * Parsed once at construction, so a malformed base URL throws IllegalArgumentException here
     * rather than on the first request.
     */
    private val base = baseUrl.toHttpUrl()

    /**
     * Each part goes through addPathSegment, which percent-encodes it, so url("v1", "groups",
     * "a/b") ends in /groups/a%2Fb and stays one segment.
     */
    private fun url(vararg path: String): HttpUrl {
        val builder = base.newBuilder()
        path.forEach { builder.addPathSegment(it) }
        return builder.build()
    }

    /**
     * Returns the builder unbuilt so callers can still add headers, as auth() does, before calling
     * build().
     */
    private fun post(url: HttpUrl, json: String) = Request.Builder().url(url).post(json.toRequestBody(JSON))

    /** Stamps an account request with its account token, the vault device and the device token. */
    private fun auth(builder: Request.Builder, account: AccountAuth) = builder
        .header(ACCOUNT_TOKEN, account.token)
        .header(VAULT_DEVICE, "${account.vaultGroup}:${account.vaultDevice}")
        .header("Authorization", "Bearer ${account.deviceToken}")

    /**
     * Declared as Nothing so it can end a when branch or expression; the exception carries the
     * HTTP status for callers to inspect.
     */
    private fun fail(r: Response, what: String): Nothing = throw RelayException(r.code, "$what: ${r.code}")

    override suspend fun requestCode(email: String) {
        // Unlike requestAccountCode, this sends no purpose and no auth headers, and any non-2xx
        // status fails without checking for a deleting account.
        client.await(post(url("v1", "account", "codes"), """{"email":${str(email)}}""").build()).use { r ->
            if (!r.isSuccessful) fail(r, "POST codes")
        }
    }

    /**
     * Shares tickets() with accountTicket; this body differs only in having no purpose field.
     */
    override suspend fun ticket(email: String, code: String): String? = tickets(
        """{"email":${str(email)},"code":${str(code)}}""",
    )

    override suspend fun requestAccountCode(auth: AccountAuth, email: String, purpose: CodePurpose) =
        codes(auth(Request.Builder(), auth), codesBody(email, purpose))

    /**
     * Same headers as auth() except that the account token is replaced by a proof of the form
     * nonce.signature, both base64url.
     */
    override suspend fun requestAccountCodeByProof(auth: AccountAuth, proof: KeyProof, email: String, purpose: CodePurpose) =
        codes(
            Request.Builder()
                .header(ACCOUNT_PROOF, "${b64(proof.nonce)}.${b64(proof.signature)}")
                .header(VAULT_DEVICE, "${auth.vaultGroup}:${auth.vaultDevice}")
                .header("Authorization", "Bearer ${auth.deviceToken}"),
            codesBody(email, purpose),
        )

    /**
     * Shared by both code-request variants; the caller's builder already carries the auth or proof
     * headers.
     */
    private suspend fun codes(builder: Request.Builder, body: String) {
        val request = builder.url(url("v1", "account", "codes")).post(body.toRequestBody(JSON)).build()
        client.await(request).use { r ->
            if (r.code == 403 && DELETING.containsMatchIn(r.body?.string().orEmpty()))
                throw AccountDeletingException("POST codes")
            if (!r.isSuccessful) fail(r, "POST codes")
        }
    }

    override suspend fun accountTicket(email: String, code: String, purpose: CodePurpose): String? = tickets(
        """{"email":${str(email)},"code":${str(code)},"purpose":"${purpose.wire}"}""",
    )

    /**
     * A 400 means the email and code were not accepted and yields null; the return leaves the
     * inline use block, which still closes the response.
     */
    private suspend fun tickets(body: String): String? {
        val request = post(url("v1", "account", "tickets"), body).build()
        return client.await(request).use { r ->
            if (r.code == 400) return null
            if (!r.isSuccessful) fail(r, "POST tickets")
            // A successful reply with no readable ticket string is treated as a transport failure,
            // not as null.
            field(r.body!!.string(), "ticket") ?: throw IOException("POST tickets: no ticket")
        }
    }

    override suspend fun createAccount(
        ticket: String, publicKey: ByteArray, permission: Permission?, blinded: List<ByteArray>,
    ): CreateResult {
        // The permission is optional and left out of the body when absent.
        val expire = when (permission) {
            // With no permission the fragment is empty; Permission.Code with code "ab" gives
            // ,"permission":{"code":"ab"} spliced after the public key.
            null -> ""
            is Permission.Code -> ""","permission":{"code":${str(permission.code)}}"""
            is Permission.Pass -> ""","permission":{"pass":${str(permission.pass)}}"""
        }
        // The public key is sent as lowercase hex while the blinded values are base64url strings
        // in a JSON array.
        val json = """{"ticket":${str(ticket)},"public_key":"${hex(publicKey)}"$expire,"blinded":${b64List(blinded)}}"""
        val request = post(url("v1", "accounts"), json).build()
        return client.await(request).use { r ->
            val text = r.body?.string().orEmpty()
            when {
                // Both 200 and 201 count as created, and the body must contain a signatures array
                // or b64Array throws.
                r.code == 200 || r.code == 201 ->
                    CreateResult.Created(b64Array(text, "signatures"))
                // Branch order matters: a 401 flagged signup is a refused permission, and only an
                // unflagged 401 means the ticket was refused.
                r.code == 409 && EXISTS.containsMatchIn(text) -> CreateResult.Exists
                r.code == 401 && SIGNUP.containsMatchIn(text) -> CreateResult.PermissionRefused
                r.code == 401 -> CreateResult.TicketRefused
                else -> fail(r, "POST accounts")
            }
        }
    }

    /**
     * Both challenge variants hit the same endpoint and differ only in whether a ticket or a
     * locator identifies the account.
     */
    override suspend fun challengeByTicket(ticket: String): ByteArray =
        challenge("""{"ticket":${str(ticket)}}""")

    override suspend fun challengeByLocator(locator: String): ByteArray =
        challenge("""{"locator":${str(locator)}}""")

    private suspend fun challenge(body: String): ByteArray {
        val request = post(url("v1", "account", "challenge"), body).build()
        return client.await(request).use { r ->
            if (!r.isSuccessful) fail(r, "POST challenge")
            // The nonce arrives as base64url text and is decoded before returning.
            unb64(field(r.body!!.string(), "nonce") ?: throw IOException("POST challenge: no nonce"))
        }
    }

    /**
     * Exchanges a signed challenge nonce for a token; both byte arrays travel as unpadded
     * base64url.
     */
    override suspend fun token(nonce: ByteArray, signature: ByteArray): String {
        val json = """{"nonce":"${b64(nonce)}","signature":"${b64(signature)}"}"""
        val request = post(url("v1", "account", "token"), json).build()
        return client.await(request).use { r ->
            if (!r.isSuccessful) fail(r, "POST token")
            field(r.body!!.string(), "token") ?: throw IOException("POST token: no token")
        }
    }

    /**
     * The ticket travels in a header because this is a GET with no body.
     */
    override suspend fun passwordBundle(ticket: String): PasswordBundle? {
        val request = Request.Builder()
            .url(url("v1", "account", "password-bundle"))
            .header(TICKET, ticket)
            .get().build()
        return client.await(request).use { r ->
            when {
                // 404 means no bundle exists and gives null rather than an exception.
                r.code == 404 -> null
                !r.isSuccessful -> fail(r, "GET password-bundle")
                else -> PasswordBundle(
                    locator = r.header(PASSWORD_LOCATOR)?.trim()?.takeIf { it.isNotEmpty() }
                        ?: throw IOException("GET password-bundle: no locator"),
                    bytes = r.body!!.bytes(),
                )
            }
        }
    }

    /**
     * Both credential setters go through putCredentials and differ only in authorizing by account
     * token or by key proof.
     */
    override suspend fun setCredentials(auth: AccountAuth, credentials: Credentials, ticket: String?): CredentialsResult =
        putCredentials(auth(Request.Builder(), auth), credentials, ticket)

    override suspend fun setCredentialsByProof(
        auth: AccountAuth, proof: KeyProof, credentials: Credentials, ticket: String?,
    ): CredentialsResult = putCredentials(
        Request.Builder()
            .header(ACCOUNT_PROOF, "${b64(proof.nonce)}.${b64(proof.signature)}")
            .header(VAULT_DEVICE, "${auth.vaultGroup}:${auth.vaultDevice}")
            .header("Authorization", "Bearer ${auth.deviceToken}"),
        credentials,
        ticket,
    )

    private suspend fun putCredentials(builder: Request.Builder, credentials: Credentials, ticket: String?): CredentialsResult {
        // The ticket header is added only when a ticket is given.
        if (ticket != null) builder.header(TICKET, ticket)
        val request = builder.url(url("v1", "account", "credentials"))
            .put(credentialsBody(credentials).toRequestBody(JSON)).build()
        return client.await(request).use { r ->
            if (r.isSuccessful) return CredentialsResult.Ok
            val text = r.body?.string().orEmpty()
            // A 428 is checked before any body matching, so it always throws
            // CredentialsTicketNeeded whatever the body holds.
            if (r.code == 428) throw CredentialsTicketNeeded("PUT credentials")
            val current = GENERATION.find(text)
            when {
                // A 409 whose body has "generation": 7 yields Stale(7), the relay's current
                // generation; a 409 without a number falls to fail().
                r.code == 409 && current != null -> CredentialsResult.Stale(current.groupValues[1].toLong())
                r.code == 403 && DELETING.containsMatchIn(text) ->
                    throw AccountDeletingException("PUT credentials")
                else -> fail(r, "PUT credentials")
            }
        }
    }

    /**
     * Returns false on 409 without reading the body; any other 2xx counts as success.
     */
    override suspend fun changeEmail(auth: AccountAuth, ticket: String, currentTicket: String): Boolean {
        val json = """{"ticket":${str(ticket)},"current_ticket":${str(currentTicket)}}"""
        val request = auth(post(url("v1", "account", "email"), json), auth).build()
        return client.await(request).use { r ->
            when {
                r.code == 409 -> false
                r.code == 403 && DELETING.containsMatchIn(r.body?.string().orEmpty()) ->
                    throw AccountDeletingException("POST email")
                !r.isSuccessful -> fail(r, "POST email")
                else -> true
            }
        }
    }

    /**
     * Returns one signature per element of the signatures array, in the order the relay lists
     * them.
     */
    override suspend fun passes(auth: AccountAuth, kind: PassKind, blinded: List<ByteArray>): List<ByteArray> {
        val json = """{"purpose":"${kind.wire}","blinded":${b64List(blinded)}}"""
        val request = auth(post(url("v1", "account", "passes"), json), auth).build()
        return client.await(request).use { r ->
            if (!r.isSuccessful) fail(r, "POST passes")
            b64Array(r.body!!.string(), "signatures")
        }
    }

    /**
     * Needs no auth headers; an absent or empty key string is rejected before decoding.
     */
    override suspend fun passKey(): ByteArray {
        val request = Request.Builder().url(url("v1", "passes", "key")).get().build()
        return client.await(request).use { r ->
            if (!r.isSuccessful) fail(r, "GET passes/key")
            unb64(
                field(r.body!!.string(), "key")?.takeIf { it.isNotEmpty() }
                    ?: throw IOException("GET passes/key: no key"),
            )
        }
    }

    /** Whether the relay reports the legacy window as open. */
    suspend fun legacyWindowOpen(): Boolean {
        // Any non-2xx status throws, and only a body containing "open": true returns true.
        val request = Request.Builder().url(url("v1", "legacy-window")).get().build()
        return client.await(request).use { r ->
            if (!r.isSuccessful) fail(r, "GET legacy-window")
            LEGACY_OPEN.containsMatchIn(r.body?.string().orEmpty())
        }
    }

    /**
     * A 401 whose body reports the ticket as refused gives false; any other failure throws.
     */
    override suspend fun markDeleting(auth: AccountAuth, ticket: String): Boolean {
        val request = auth(
            post(url("v1", "account", "deleting"), """{"ticket":${str(ticket)}}"""), auth,
        ).build()
        return client.await(request).use { r ->
            when {
                r.isSuccessful -> true
                r.code == 401 && TICKET_REFUSED.containsMatchIn(r.body?.string().orEmpty()) -> false
                else -> fail(r, "POST deleting")
            }
        }
    }

    /**
     * True only when the body carries "deleting": true.
     */
    override suspend fun deleting(auth: AccountAuth): Boolean {
        val request = auth(Request.Builder().url(url("v1", "account", "deleting")), auth).get().build()
        return client.await(request).use { r ->
            if (!r.isSuccessful) fail(r, "GET deleting")
            DELETING.containsMatchIn(r.body?.string().orEmpty())
        }
    }

    /**
     * The final log is sent base64url-encoded; a successful reply is not read.
     */
    override suspend fun finishDelete(auth: AccountAuth, finalLog: ByteArray) {
        val json = """{"final_log":"${b64(finalLog)}"}"""
        val request = auth(post(url("v1", "account", "finish-delete"), json), auth).build()
        client.await(request).use { r ->
            if (!r.isSuccessful) fail(r, "POST finish-delete")
        }
    }

    /**
     * Authorizes with the caller's bearer directly rather than an AccountAuth.
     */
    override suspend fun eraseGroup(group: String, onlyMember: String, bearer: String): EraseResult {
        val request = Request.Builder()
            .url(url("v1", "groups", group))
            .header("Authorization", "Bearer $bearer")
            .delete("""{"only_member":${str(onlyMember)}}""".toRequestBody(JSON))
            .build()
        return client.await(request).use { r ->
            if (r.isSuccessful) return EraseResult.Erased
            val text = r.body?.string().orEmpty()
            val members = MEMBERS.find(text)
            when {
                // A 409 carrying a member count, for example "members": 3, becomes Members(3).
                r.code == 409 && members != null -> EraseResult.Members(members.groupValues[1].toInt())
                // A 403 flagged vault is reported as a result value rather than thrown.
                r.code == 403 && VAULT.containsMatchIn(text) -> EraseResult.Vault
                else -> fail(r, "DELETE group")
            }
        }
    }

    override suspend fun tombstone(group: String): TombstoneRead {
        val request = Request.Builder().url(url("v1", "groups", group, "tombstone")).get().build()
        return client.await(request).use { r ->
            if (r.code == 404) return TombstoneRead.None
            val text = r.body?.string().orEmpty()
            when {
                r.code == 410 && DELETED.containsMatchIn(text) ->
                    TombstoneRead.Deleted(unb64(field(text, "log") ?: throw IOException("GET tombstone: no log")))
                else -> fail(r, "GET tombstone")
            }
        }
    }

    /**
     * The header names are public constants.
     */
    companion object {
        const val ACCOUNT_PROOF = "X-Account-Proof"
        const val ACCOUNT_TOKEN = "X-Account-Token"
        const val PASSWORD_LOCATOR = "X-Password-Locator"
        const val TICKET = "X-Ticket"
        const val VAULT_DEVICE = "X-Vault-Device"

        /**
         * Each matcher finds its key anywhere in the body, tolerating whitespace around the colon,
         * without parsing the JSON.
         */
        private val JSON = "application/json".toMediaType()
        private val EXISTS = """"exists"\s*:\s*true""".toRegex()
        private val SIGNUP = """"signup"\s*:\s*true""".toRegex()
        private val VAULT = """"vault"\s*:\s*true""".toRegex()
        private val DELETED = """"account_deleted"\s*:\s*true""".toRegex()
        private val DELETING = """"deleting"\s*:\s*true""".toRegex()
        private val TICKET_REFUSED = """"ticket"\s*:\s*"refused"""".toRegex()
        private val LEGACY_OPEN = """"open"\s*:\s*true""".toRegex()
        private val GENERATION = """"generation"\s*:\s*(\d+)""".toRegex()
        private val MEMBERS = """"members"\s*:\s*(\d+)""".toRegex()

        /**
         * URL-safe alphabet without padding, so the single byte 0xFB encodes as "-w".
         */
        internal fun b64(bytes: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /**
         * Trims surrounding whitespace and turns a decode failure into IOException, the same
         * failure type the callers use for bad replies.
         */
        internal fun unb64(text: String): ByteArray = try {
            Base64.getUrlDecoder().decode(text.trim())
        } catch (_: IllegalArgumentException) {
            throw IOException("not base64url")
        }

        /**
         * Masks each signed byte to 0..255 first, so -1 prints as "ff" and 10 as "0a".
         */
        internal fun hex(bytes: ByteArray): String =
            bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

        /** Request body for PUT credentials. */
        fun credentialsBody(c: Credentials): String =
            """{"generation":${c.generation},"public_key":"${hex(c.publicKey)}","phrase_locator":${str(c.phraseLocator)},""" +
                """"password_locator":${str(c.passwordLocator)},"vault_group":${str(c.vaultGroup)},"token_hash":${str(c.tokenHash)}}"""

        /** Request body for POST codes. */
        fun codesBody(email: String, purpose: CodePurpose): String =
            """{"email":${str(email)},"purpose":"${purpose.wire}"}"""

        /** JSON string literal, escaping quotes, backslashes and control characters. */
        internal fun str(s: String): String = buildString {
            // Output always includes the surrounding quotes, so callers splice it in as a complete
            // JSON value.
            append('"')
            for (c in s) when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }

        /**
         * An empty list yields [].
         */
        private fun b64List(items: List<ByteArray>): String =
            items.joinToString(",", "[", "]") { "\"${b64(it)}\"" }

        /**
         * Returns the first "name": "value" pair anywhere in the text, nested or not, and only
         * matches a value with no quote or backslash; a missing key or non-string value gives
         * null.
         */
        internal fun field(json: String, name: String): String? =
            """"$name"\s*:\s*"([^"\\]*)"""".toRegex().find(json)?.groupValues?.get(1)

        internal fun b64Array(json: String, name: String): List<ByteArray> {
            // Takes the text between the array's opening bracket and the first closing bracket,
            // and throws if the key is absent.
            val body = """"$name"\s*:\s*\[([^\]]*)]""".toRegex().find(json)?.groupValues?.get(1)
                ?: throw IOException("no $name")
            // Each quoted base64url token is decoded in order, so ["AQ","Ag"] gives the byte
            // arrays [1] and [2], and an empty array gives an empty list.
            return """"([A-Za-z0-9_-]*)"""".toRegex().findAll(body).map { unb64(it.groupValues[1]) }.toList()
        }
    }
}
