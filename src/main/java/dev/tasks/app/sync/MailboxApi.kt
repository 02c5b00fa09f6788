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
import uniffi.tasks_core.MailboxSlots

/**
 * The `/v1` mailbox endpoints — a typed client over the relay that builds the URLs, JSON bodies and error
 * mapping. Bodies/responses are tiny JSON, parsed with small regexes (the fields are fixed). A non-2xx
 * response becomes a [MailboxException] or a [RelayException].
 */
class MailboxApi(baseUrl: String, private val client: OkHttpClient) {
    private val base: HttpUrl = baseUrl.toHttpUrl()

    /**
     * Each part goes in through addPathSegment, so a "/" in an id is percent-encoded and stays one
     * segment.
     */
    private fun mailbox(id: String, vararg tail: String): HttpUrl = base.newBuilder()
        .addPathSegment("v1").addPathSegment("mailboxes").addPathSegment(id)
        .run { tail.forEach(::addPathSegment); build() }

    private fun Request.Builder.auth(token: String) = header("Authorization", "Bearer $token")

    /** POST /groups/:g/mailboxes — create the group's mailbox. */
    suspend fun create(token: String, groupId: String, mailboxId: String, writeHash: ByteArray, mode: String = LINK) {
        val url = base.newBuilder().addPathSegment("v1").addPathSegment("groups").addPathSegment(groupId)
            .addPathSegment("mailboxes").build()
        // The mode field is sent only when it differs from LINK; the relay's default covers the
        // rest.
        val body = """{"mailbox_id":"${mailboxId.jsonSafe()}","write_hash":"${writeHash.hex()}"${
            if (mode == LINK) "" else ",\"mode\":\"${mode.jsonSafe()}\""
        }}"""
            .toRequestBody(JSON)
        client.await(Request.Builder().url(url).auth(token).post(body).build()).use {
            it.check("POST mailboxes")
        }
    }

    /** POST /mailboxes/:id/nameplate — allocate a fresh nameplate (then claim it). */
    suspend fun allocateNameplate(token: String, mailboxId: String, writeToken: String): String {
        val body = """{"write_token":"${writeToken.jsonSafe()}"}""".toRequestBody(JSON)
        client.await(Request.Builder().url(mailbox(mailboxId, "nameplate")).auth(token).post(body).build()).use { r ->
            if (r.code == 503) throw MailboxException.Busy("POST nameplate: 503")
            r.check("POST nameplate")
            return NAMEPLATE.find(r.body!!.string())?.groupValues?.get(1)
                ?: throw IOException("POST nameplate: no nameplate in the response")
        }
    }

    /**
     * Claim an offer's nameplate on the relay at [relayUrl] — public (no token) — returning the mailbox id
     * and the write-token it was given. Throws on a non-2xx.
     */
    suspend fun claimNameplate(relayUrl: String, nameplate: String): Claim {
        val url = relayUrl.toHttpUrl().newBuilder().addPathSegment("v1").addPathSegment("nameplates")
            .addPathSegment(nameplate).addPathSegment("claim").build()
        // OkHttp requires a body for POST, so an empty one with no content type is sent. No
        // Authorization header goes to this relay.
        client.await(Request.Builder().url(url).post(ByteArray(0).toRequestBody(null)).build()).use { r ->
            r.check("POST claim")
            val body = r.body!!.string()
            val mailboxId = MAILBOX_ID.find(body)?.groupValues?.get(1)
                ?: throw IOException("POST claim: no mailbox_id")
            val writeToken = WRITE_TOKEN.find(body)?.groupValues?.get(1)
                ?: throw IOException("POST claim: no write_token")
            return Claim(mailboxId, writeToken)
        }
    }

    /** PUT a slot's opaque bytes. */
    suspend fun putSlot(token: String, mailboxId: String, slot: MailboxSlot, bytes: ByteArray) {
        val req = Request.Builder().url(mailbox(mailboxId, "slots", slot.path)).auth(token)
            .put(bytes.toRequestBody(OCTETS)).build()
        client.await(req).use { it.check("PUT ${slot.path}") }
    }

    /** GET the mailbox — its slots (null ⇒ not present), the absolute `expires_at`, and the optional
     *  `signup` slot. */
    suspend fun get(token: String, mailboxId: String): Mailbox {
        val req = Request.Builder().url(mailbox(mailboxId)).auth(token).get().build()
        client.await(req).use { r ->
            r.check("GET mailbox")
            return parseMailbox(r.body!!.string())
        }
    }

    /** POST /hold → the new absolute `expires_at`. */
    suspend fun hold(token: String, mailboxId: String): Long {
        val req = Request.Builder().url(mailbox(mailboxId, "hold")).auth(token).post(ByteArray(0).toRequestBody(null)).build()
        client.await(req).use { r ->
            r.check("POST hold")
            return EXPIRES.find(r.body!!.string())?.groupValues?.get(1)?.toLong()
                ?: throw IOException("POST hold: no expires_at in the response")
        }
    }

    /** DELETE the mailbox. */
    suspend fun delete(token: String, mailboxId: String) {
        val req = Request.Builder().url(mailbox(mailboxId)).auth(token).delete().build()
        client.await(req).use { it.check("DELETE mailbox") }
    }

    /**
     * POST /groups/:g/devices/:d/revoke — revoke a device from the group. A 404 is tolerated and not
     * treated as a failure.
     */
    suspend fun revokeDevice(token: String, groupId: String, deviceId: String) {
        val url = base.newBuilder().addPathSegment("v1").addPathSegment("groups").addPathSegment(groupId)
            .addPathSegment("devices").addPathSegment(deviceId).addPathSegment("revoke").build()
        val req = Request.Builder().url(url).auth(token).post(ByteArray(0).toRequestBody(null)).build()
        // A 404 counts as done here; every other non-2xx goes through failure() rather than
        // check().
        client.await(req).use { r -> if (!r.isSuccessful && r.code != 404) throw failure(r, "POST revoke") }
    }

    private fun Response.check(what: String) {
        if (isSuccessful) return
        // 404 and 410 both become Gone, but only a 410 body is read for its reason.
        throw when (code) {
            401, 403 -> MailboxException.Unauthorized(code, "$what: $code")
            413 -> MailboxException.TooLarge("$what: 413")
            409 -> MailboxException.Conflict("$what: 409")
            404, 410 -> MailboxException.Gone(code, "$what: $code", goneReason(this))
            else -> RelayException(code, "$what: $code")
        }
    }

    companion object {
        const val CODE = "code"
        /** The default mailbox mode; it is left out of the create body. */
        const val LINK = "link"

        private val OCTETS = "application/octet-stream".toMediaType()
        private val JSON = "application/json".toMediaType()
        /**
         * The sign is accepted, so a negative expires_at parses rather than failing. The first
         * match anywhere in the body is taken.
         */
        private val EXPIRES = Regex("\"expires_at\"\\s*:\\s*(-?\\d+)")
        /**
         * The nameplate must be exactly three digits; any other shape gives the no-nameplate
         * IOException.
         */
        private val NAMEPLATE = Regex("\"nameplate\"\\s*:\\s*\"(\\d{3})\"")
        /**
         * The value must contain no quote or backslash, so an escaped id fails to match and the
         * claim throws.
         */
        private val MAILBOX_ID = Regex("\"mailbox_id\"\\s*:\\s*\"([^\"\\\\]+)\"")
        private val WRITE_TOKEN = Regex("\"write_token\"\\s*:\\s*\"([^\"\\\\]+)\"")
        private val GONE = Regex("\"gone\"\\s*:\\s*\"([a-z]+)\"")

        /**
         * A 410 body carries a lowercase `gone` reason; `"consumed"` and `"revoked"` are kept, anything else
         * (and any non-410) maps to `"expired"`.
         */
        private fun goneReason(r: Response): String {
            if (r.code != 410) return "expired"
            // Reading the body is best effort: an IOException here yields "" and so the "expired"
            // reason, and the Gone exception is still thrown. This call also consumes the body.
            val code = GONE.find(try { r.body?.string().orEmpty() } catch (_: IOException) { "" })?.groupValues?.get(1)
            return code?.takeIf { it == "consumed" || it == "revoked" } ?: "expired"
        }

        /**
         * The mask turns the signed byte into 0..255, so byte -1 becomes "ff" rather than a
         * negative number.
         */
        private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 0xFF) }

        /** Escape `"`/`\` so a value interpolated into a JSON body can't break out of its string. */
        private fun String.jsonSafe() = replace("\\", "\\\\").replace("\"", "\\\"")

        private fun parseSlot(json: String, name: String, optional: Boolean = false): ByteArray? {
            // A slot is either JSON null or a quoted base64url string without padding. An empty
            // string matches too and decodes to an empty array, not to null. A missing required
            // slot throws instead.
            val m = Regex("\"$name\"\\s*:\\s*(null|\"([A-Za-z0-9_-]*)\")").find(json)
                ?: if (optional) return null else throw IOException("GET mailbox: no $name")
            // Group 1 is the literal null or the quoted form; group 2 holds only the unquoted
            // characters.
            val b64 = if (m.groupValues[1] == "null") null else m.groupValues[2]
            return b64?.let {
                try { Base64.getUrlDecoder().decode(it) } catch (_: IllegalArgumentException) {
                    throw IOException("GET mailbox: $name is not base64url")
                }
            }
        }

        /** Parse a mailbox row. `commit`, `key`, `reveal` and `payload` must be present (possibly null);
         *  `pake_host`, `pake_join` and `signup` may be omitted. A missing `expires_at` is an error. */
        internal fun parseMailbox(json: String): Mailbox {
            // expires_at is required, while the slot fields are parsed separately and may be null
            // or absent.
            val expires = EXPIRES.find(json)?.groupValues?.get(1)?.toLong()
                ?: throw IOException("GET mailbox: no expires_at")
            val slots = MailboxSlots(
                commit = parseSlot(json, "commit"), key = parseSlot(json, "key"),
                reveal = parseSlot(json, "reveal"), payload = parseSlot(json, "payload"),
                pakeHost = parseSlot(json, "pake_host", optional = true), pakeJoin = parseSlot(json, "pake_join", optional = true),
            )
            return Mailbox(slots, expires, signup = parseSlot(json, "signup", optional = true))
        }
    }
}
