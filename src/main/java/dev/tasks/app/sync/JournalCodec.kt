/*
 * Turns an AccountJournal into flat key=value text and back: a raw version header, then one line
 * per set field, with keys prefixed by section letter. encode writes only what is present. decode
 * splits the lines into a map and rebuilds each section only when that section's required keys are
 * present and parse; otherwise the section comes back null, empty or false. Every value passes
 * through the private e and d helpers, so the two directions must stay paired key by key.
 */
package dev.tasks.app.sync

/**
 * The text codec for an [AccountJournal].
 *
 * Each value is base64'd, so none can contain a newline and the whole journal
 * is readable line by line. List entries are joined on `,`; the base64
 * alphabet has no comma, so the join cannot be ambiguous.
 *
 * A journal of another version reads as an empty one.
 */
object JournalCodec {

    /**
     * Encodes the UTF-8 bytes through AccountApi's base64 helper; d reverses it.
     */
    private fun e(s: String): String = AccountApi.b64(s.toByteArray(Charsets.UTF_8))

    private fun d(s: String): String = String(AccountApi.unb64(s), Charsets.UTF_8)

    fun encode(j: AccountJournal): String {
        // The header is written unencoded, which is why decode compares map["v"] raw rather than
        // through get.
        val out = StringBuilder("v=1\n")
        fun put(key: String, value: String?) {
            // A null value writes no line at all, so decode's get sees a missing key and returns
            // null again.
            if (value != null) out.append(key).append('=').append(e(value)).append('\n')
        }
        fun putList(key: String, values: List<String>?) {
            if (values != null)
                // An empty list still writes "key=" with nothing after it; decode's list turns
                // that back into an empty list, so empty and null lists stay distinct.
                out.append(key).append('=').append(values.joinToString(",") { e(it) }).append('\n')
        }
        j.signup?.let {
            put("s.email", it.email)
            put("s.entropy", it.entropy)
            put("s.passKey", it.passKey)
            putList("s.secrets", it.secrets)
            putList("s.blinded", it.blinded)
            putList("s.passes", it.passes)
            put("s.vaultToken", it.vaultToken)
            put("s.vaultTokenHash", it.vaultTokenHash)
            put("s.vaultPass", it.vaultPass)
            putList("s.refused", it.refused)
            // Booleans go out as the text "true" or "false"; decode treats anything but "true" as
            // false.
            put("s.passesCached", it.passesCached.toString())
            put("s.accountToken", it.accountToken)
            put("s.newToken", it.newToken)
        }
        j.rotation?.let {
            // Stored as decimal text; if toLongOrNull cannot parse it on decode, the whole
            // rotation section is dropped.
            put("r.generation", it.generation.toString())
            put("r.newToken", it.newToken)
            put("r.publicKey", it.publicKey)
            put("r.phraseLocator", it.phraseLocator)
            put("r.passwordLocator", it.passwordLocator)
            put("r.vaultGroup", it.vaultGroup)
            put("r.proof", it.proofPhrase)
        }
        put("i.link", j.invite)
        put("i.pass", j.invitePass)
        // An empty list is left out here, and decode turns the missing key back into an empty list
        // anyway.
        if (j.joinedDuringSignUp.isNotEmpty()) putList("i.joined", j.joinedDuringSignUp)
        // Only true flags get a line; on decode a missing flag reads as false.
        if (j.passwordPending) put("p.pending", "true")
        if (j.migrationRefill) put("m.refill", "true")
        j.migration?.let {
            put("g.email", it.email)
            put("g.step", it.step.toString())
        }
        j.rotationOwed?.let { put("o.owed", it.toString()) }
        put("o.phrase", j.rotationOldPhrase)
        put("o.yielded", j.rotationYielded)
        put("c.row", j.rowChecked)
        put("t.cred", j.credentialsTicket)
        if (j.securingNeeded) put("t.need", "true")
        j.emailChange?.let {
            put("e.email", it.email)
            put("e.ticket", it.ticket)
            put("e.current", it.currentTicket)
        }
        return out.toString()
    }

    fun decode(text: String): AccountJournal {
        // Lines without '=' are skipped. The key is the text before the first '=' and the value is
        // everything after it, so trailing base64 padding stays in the value. If a key repeats,
        // associate keeps the last line.
        val map = text.lineSequence()
            .filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }

        // Any other or absent version gives the all-default journal, discarding every field.
        if (map["v"] != "1") return AccountJournal()

        fun get(key: String) = map[key]?.let { d(it) }
        fun list(key: String): List<String>? =
            map[key]?.let { if (it.isEmpty()) emptyList() else it.split(',').map(::d) }

        // Signup exists only if both email and entropy are present; passKey falls back to "", most
        // lists to empty, while passes stays nullable.
        val signup = get("s.email")?.let { email ->
            get("s.entropy")?.let { entropy ->
                SignupJournal(
                    email = email, entropy = entropy,
                    passKey = get("s.passKey") ?: "",
                    secrets = list("s.secrets") ?: emptyList(),
                    blinded = list("s.blinded") ?: emptyList(),
                    passes = list("s.passes"),
                    vaultToken = get("s.vaultToken"),
                    vaultTokenHash = get("s.vaultTokenHash"),
                    vaultPass = get("s.vaultPass"),
                    refused = list("s.refused") ?: emptyList(),
                    passesCached = get("s.passesCached") == "true",
                    accountToken = get("s.accountToken"),
                    newToken = get("s.newToken"),
                )
            }
        }

        // If any of the five required fields is missing, rotation is null; only the proof is
        // optional.
        val rotation = get("r.generation")?.toLongOrNull()?.let { generation ->
            // Each field is read only once the one before it was found.
            val newToken = get("r.newToken")
            val publicKey = newToken?.let { get("r.publicKey") }
            val phraseLocator = publicKey?.let { get("r.phraseLocator") }
            val passwordLocator = phraseLocator?.let { get("r.passwordLocator") }
            val vaultGroup = passwordLocator?.let { get("r.vaultGroup") }
            if (newToken != null && publicKey != null && phraseLocator != null &&
                passwordLocator != null && vaultGroup != null
            ) RotationJournal(
                generation, newToken, publicKey, phraseLocator, passwordLocator, vaultGroup,
                get("r.proof"),
            ) else null
        }

        val invite = get("i.link")
        val invitePass = get("i.pass")
        val joinedDuringSignUp = list("i.joined") ?: emptyList()
        val passwordPending = get("p.pending") == "true"
        val migrationRefill = get("m.refill") == "true"

        // Migration needs both an email and a step that parses as an Int.
        val migration = get("g.email")?.let { email ->
            get("g.step")?.toIntOrNull()?.let { MigrationJournal(email, it) }
        }

        val rotationOwed = get("o.owed")?.toLongOrNull()
        val rotationOldPhrase = get("o.phrase")
        val rotationYielded = get("o.yielded")
        val rowChecked = get("c.row")
        val credentialsTicket = get("t.cred")
        val securingNeeded = get("t.need") == "true"

        // An email change is rebuilt only when all three keys are present.
        val emailChange = get("e.email")?.let { email ->
            get("e.ticket")?.let { ticket ->
                get("e.current")?.let { current -> EmailChangeJournal(email, ticket, current) }
            }
        }

        return AccountJournal(
            signup = signup,
            rotation = rotation,
            invite = invite,
            invitePass = invitePass,
            joinedDuringSignUp = joinedDuringSignUp,
            passwordPending = passwordPending,
            migrationRefill = migrationRefill,
            migration = migration,
            rotationOwed = rotationOwed,
            rotationOldPhrase = rotationOldPhrase,
            rotationYielded = rotationYielded,
            rowChecked = rowChecked,
            credentialsTicket = credentialsTicket,
            securingNeeded = securingNeeded,
            emailChange = emailChange,
        )
    }
}
