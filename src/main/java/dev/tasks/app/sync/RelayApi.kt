package dev.tasks.app.sync

import java.io.Closeable
import java.io.IOException
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import uniffi.tasks_core.Role

/**
 * HTTP client for the relay's group routes, same bearer on every call.
 * [baseUrl] is the relay's base URL.
 */
open class RelayApi(
  baseUrl: String,
  private val groupId: String,
  private val token: String,
  private val client: OkHttpClient,
) {
  /** Path-composed, not string-concatenated. */
  private val base = baseUrl.toHttpUrl()

  private fun url(vararg tail: String) =
    groupsUrl(base, groupId, *tail)

  private fun builder(url: HttpUrl) = Request.Builder()
    .url(url)
    .header("Authorization", "Bearer $token")

  /** POST, answer JSON with a `seq` — both writes are that shape. */
  private suspend fun postSeq(route: String, bytes: ByteArray): Long =
    client.await(
      builder(url(route).build()).post(bytes.toRequestBody(OCTETS)).build()
    ).use { response ->
      if (!response.isSuccessful) throw failure(response, "POST $route")
      // The first "seq" in the body is used. Only digits match, so a negative seq is never read. A
      // number too long for a Long makes toLong throw NumberFormatException rather than
      // IOException.
      SEQ.find(response.body!!.string())?.groupValues?.get(1)?.toLong()
        ?: throw IOException("POST $route: no seq in the response")
    }

  /** Returns the assigned seq, from the response body, not a header. */
  open suspend fun postBlob(bytes: ByteArray): Long = postSeq("blobs", bytes)

  /** Returns the assigned seq. Same route shape as [postBlob]. */
  open suspend fun postLog(bytes: ByteArray): Long = postSeq("log", bytes)

  /**
   * One page of blobs after [after].
   *
   * [Page.Gone] on a 410 — returned rather than thrown, unless the relay
   * says the account itself is gone.
   */
  open suspend fun page(after: Long): Page {
    return client.await(
      builder(url("blobs").addQueryParameter("after", after.toString()).build()).get().build(),
    ).use { response ->
      when {
        // The failure is built, not thrown, to learn whether this 410 means the account. Only that
        // case escapes.
        response.code == 410 -> when (val e = failure(response, "GET blobs")) {
          /** Removed is its own label, not a relay floor to snapshot around. */
          is AccountGoneException -> throw e
          else -> Page.Gone
        }
        !response.isSuccessful -> throw failure(response, "GET blobs")
        else -> Page.Frames(
          bytes = response.body!!.bytes(),
          snapshotCovers = response.header("X-Snapshot-Covers")?.toLongOrNull(),
          more = response.header("X-More") == "1",
        )
      }
    }
  }

  /** The relay's snapshot, or null when there is none. */
  open suspend fun snapshot(): RelaySnapshot? =
    client.await(builder(url("snapshot").build()).get().build()).use { response ->
      when {
        /** No snapshot is a normal answer. Anything else isn't. */
        response.code == 404 -> null
        // Runs after the 404 check, so a 404 never lands here.
        !response.isSuccessful -> throw failure(response, "GET snapshot")
        else -> RelaySnapshot(
          covers = response.header("X-Snapshot-Covers")?.toLongOrNull()
            ?: throw IOException("GET snapshot: no X-Snapshot-Covers"),
          at = response.header("X-Snapshot-At")?.toLongOrNull() ?: 0L,
          bytes = response.body!!.bytes(),
        )
      }
    }

  /** The log after [after], and whether the relay has more of it. */
  open suspend fun log(after: Long): Pair<ByteArray, Boolean> =
    client.await(
      builder(url("log").addQueryParameter("after", after.toString()).build()).get().build(),
    ).use { response ->
      if (!response.isSuccessful) throw failure(response, "GET log")
      // Only an X-More of exactly "1" means more. A missing header or any other value means none.
      response.body!!.bytes() to (response.header("X-More") == "1")
    }

  /** Publish one. False when the relay refuses it with a 409. */
  open suspend fun putSnapshot(covers: Long, bytes: ByteArray, signature: ByteArray): Boolean {
    /** Unpadded url-safe base64. */
    val sig = Base64.getUrlEncoder().withoutPadding().encodeToString(signature)
    // covers travels as a query parameter, and the signature as a header.
    val request = builder(url("snapshot").addQueryParameter("covers", covers.toString()).build())
      .header("X-Snapshot-Signature", sig)
      .put(bytes.toRequestBody(OCTETS))
      .build()
    return client.await(request).use { response ->
      when {
        /** Refused by the relay: an answer, not an error. */
        response.code == 409 -> false
        !response.isSuccessful -> throw failure(response, "PUT snapshot")
        else -> true
      }
    }
  }

  /** A second device joining the group. */
  open suspend fun addDevice(deviceId: String, deviceKey: ByteArray, tokenHash: ByteArray, member: String) {
    val request = builder(url("devices").build())
      .post(deviceJson(deviceId, deviceKey, tokenHash, member))
      .build()
    client.await(request).use { response ->
      if (!response.isSuccessful) throw failure(response, "POST devices")
    }
  }

  open suspend fun members(): List<RelayMember> {
    val request = builder(url("members").build()).get().build()
    return client.await(request).use { response ->
      if (!response.isSuccessful) throw failure(response, "GET members")
      val parsed = parseMembers(response.body!!.string())
      parsed
    }
  }

  /** Ownership can't be given here; that goes through [transferOwner]. */
  open suspend fun setRole(member: String, role: Role) {
    // This throws IllegalArgumentException before any request is sent.
    require(role != Role.OWNER) { "ownership moves by transferOwner" }
    // roleName yields fixed lowercase words, so no escaping is needed.
    val body = """{"role":"${roleName(role)}"}""".toRequestBody(JSON)
    val request = builder(url("members", member).build()).put(body).build()
    client.await(request).use { response ->
      if (!response.isSuccessful) throw failure(response, "PUT members")
    }
  }

  open suspend fun transferOwner(member: String) {
    val body = """{"member":"${jsonSafe(member)}"}""".toRequestBody(JSON)
    val request = builder(url("owner").build()).post(body).build()
    client.await(request).use { response ->
      if (!response.isSuccessful) throw failure(response, "POST owner")
    }
  }

  /** Unknown-device (404) is a SUCCESS here: we want them locked out, and they are. */
  open suspend fun revoke(groupId: String, deviceId: String) {
    // The groupId argument shadows the property, so the revoke can target a group other than this
    // client's.
    val request = builder(groupsUrl(base, groupId, "devices", deviceId, "revoke").build())
      .post(ByteArray(0).toRequestBody(null))
      .build()
    client.await(request).use { response ->
      if (!response.isSuccessful && response.code != 404) {
        throw failure(response, "POST revoke")
      }
    }
  }

  /** Opens the relay's websocket; closing the result cancels it. */
  open fun socket(listener: (Long) -> Unit, onClosed: () -> Unit, onOpen: () -> Unit = {}): Closeable {
    val open = builder(url("ws").build()).build()
    // Either onClosed or onFailure can report the end. This flag makes the caller's onClosed run
    // at most once.
    val done = AtomicBoolean(false)
    val ws = client.newWebSocket(
      open,
      object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
          onOpen.invoke()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
          // Frames that aren't a number after trimming are dropped. For example, " 42\n" gives 42
          // and "ping" gives nothing.
          text.trim().toLongOrNull()?.let(listener)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
          if (done.compareAndSet(false, true)) onClosed.invoke()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
          if (done.compareAndSet(false, true)) onClosed.invoke()
        }
      },
    )
    return Closeable { ws.cancel() }
  }

  companion object {
    private const val PASS_HEADER = "X-Group-Pass"
    private val OCTETS = "application/octet-stream".toMediaType()
    private val JSON = "application/json".toMediaType()
    private val SEQ = Regex("\"seq\"\\s*:\\s*(\\d+)")
    private val GROUP = Regex("\"group_id\"\\s*:\\s*\"([^\"]+)\"")
    private val MEMBER_OBJECT = Regex("\\{[^{}]*\\}")
    /**
     * A name containing a quote or backslash does not match, and the entry fails with "no member".
     */
    private val MEMBER_FIELD = Regex("\"member\"\\s*:\\s*\"([^\"\\\\]+)\"")
    private val ROLE_FIELD = Regex("\"role\"\\s*:\\s*\"([a-z]+)\"")

    /**
     * Builds base/v1/groups/<groupId>/<tail...>. A null groupId stops at v1/groups for creation.
     * Each piece is one percent-encoded segment, so a slash in an id stays inside it.
     */
    private fun groupsUrl(
      base: HttpUrl,
      groupId: String?,
      vararg tail: String,
    ): HttpUrl.Builder = base
      .newBuilder()
      .addPathSegment("v1")
      .addPathSegment("groups")
      .apply { if (groupId != null) addPathSegment(groupId) }
      .apply { tail.forEach { addPathSegment(it) } }

    /**
     * The mask maps a signed byte to 0..255, so -1 becomes "ff". The output is two lowercase
     * digits per byte.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Backslashes are escaped before quotes. The other order would double the backslash added for
     * each quote. For example, a"b becomes a\"b.
     */
    private fun jsonSafe(value: String) = value.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun deviceJson(
      deviceId: String,
      deviceKey: ByteArray,
      tokenHash: ByteArray,
      member: String,
    ): RequestBody =
      """{${"\"device_id\":\"${jsonSafe(deviceId)}\",\"device_key\":\"${hex(deviceKey)}\",\"token_hash\":\"${hex(tokenHash)}\""},"member":"${jsonSafe(member)}"}"""
        .toRequestBody(JSON)

    /** Role -> its name on the wire. */
    private fun roleName(role: Role) = when (role) {
      Role.OWNER -> "owner"
      Role.ADMIN -> "admin"
      Role.MEMBER -> "member"
    }

    /** GET members answers a JSON list of objects, each with a `member` and a `role`. */
    internal fun parseMembers(json: String): List<RelayMember> {
      // A body of "[]" yields an empty list. Only flat objects match MEMBER_OBJECT, so an entry
      // with nested braces is not found.
      if (!json.trimStart().startsWith("[")) throw IOException("GET members: not a list")
      return MEMBER_OBJECT.findAll(json).map { entry ->
        val member = MEMBER_FIELD.find(entry.value)?.groupValues?.get(1)
          ?: throw IOException("GET members: no member")
        // An unknown or missing role fails the whole list rather than skipping that entry.
        val role = when (ROLE_FIELD.find(entry.value)?.groupValues?.get(1)) {
          "owner" -> Role.OWNER
          "admin" -> Role.ADMIN
          "member" -> Role.MEMBER
          else -> throw IOException("GET members: no role")
        }
        RelayMember(member, role)
      }.toList()
    }

    /** Creates a group on the relay and returns its id. */
    suspend fun createGroup(
      baseUrl: String,
      deviceId: String,
      deviceKey: ByteArray,
      tokenHash: ByteArray,
      member: String,
      client: OkHttpClient,
      pass: String?,
    ): String {
      // No bearer header here, unlike every instance call. The pass header is sent only when pass
      // is non-null.
      val request = Request.Builder()
        .url(groupsUrl(baseUrl.toHttpUrl(), null).build())
        .post(deviceJson(deviceId, deviceKey, tokenHash, member))
        .apply { if (pass != null) header(PASS_HEADER, pass) }
        .build()
      // && binds tighter than ||, so the body is read only for a 401. The success branch can still
      // read it, because a 409 or 401 never reaches that branch.
      return client.await(request).use { response ->
        when {
          // A 409, or a 401 whose body matches the signup answer, means the
          // pass was refused.
          response.code == 409 || response.code == 401 && SIGNUP_BODY.containsMatchIn(response.body?.string().orEmpty()) ->
            throw PassRefused(response.code, "POST groups: pass refused")
          !response.isSuccessful -> throw RelayException(response.code, "POST groups: ${response.code}")
          else -> GROUP.find(response.body!!.string())?.groupValues?.get(1)
            ?: throw IOException("POST groups: no group_id in the response")
        }
      }
    }
  }
}

const val RELAY_BUSY_TEXT = "The relay is busy. Try again in a minute."

const val RELAY_FULL_TEXT = "The relay is full. Tell the person who runs it."

/** The relay's full or busy answers, shown in place of a bare failure. */
fun relayLimitText(e: Throwable): String? {
    // Walks the cause chain, at most 8 deep, so a wrapped RelayException still maps and a looping
    // chain ends.
    for (c in generateSequence(e) { it.cause }.take(8)) {
        if (c is RelayException) {
            when (c.code) {
                429 -> return RELAY_BUSY_TEXT
                507 -> return RELAY_FULL_TEXT
            }
        }
    }
    // Null means no 429 or 507 in the chain, so the caller keeps its own text.
    return null
}

// Flags the relay sets in the body of an error response.
private val REVOKED_BODY = Regex("\"revoked\"\\s*:\\s*true")
private val AUTHORITY_BODY = Regex("\"authority\"\\s*:\\s*true")

private val ACCOUNT_DELETED_BODY = Regex("\"account_deleted\"\\s*:\\s*true")

internal val SIGNUP_BODY = Regex("\"signup\"\\s*:\\s*true")

internal fun failure(resp: Response, what: String): RelayException {
    // Only these codes carry body flags; a failed read counts as empty, so the plain status
    // exception is returned.
    val body = if (resp.code == 401 || resp.code == 403 || resp.code == 410)
        runCatching { resp.body?.string().orEmpty() }.getOrDefault("") else ""
    // 410 naming a deleted account: the account is gone.
    if (resp.code == 410 && ACCOUNT_DELETED_BODY.containsMatchIn(body))
        return AccountGoneException(what)
    // 403 naming authority: the request was refused, not the session.
    if (resp.code == 403 && AUTHORITY_BODY.containsMatchIn(body))
        return AuthorityRefused("$what: 403")
    // revoked is set only for a 401 with the flag; a 403 or 410 without its flag stays plain.
    return RelayException(resp.code, "$what: ${resp.code}", revoked = resp.code == 401 && REVOKED_BODY.containsMatchIn(body))
}

/**
 * Runs an OkHttp call as a cancellable suspend: cancelling the coroutine
 * cancels the call, and a result that arrives after cancellation is dropped.
 */
internal suspend fun OkHttpClient.await(req: Request): Response = suspendCancellableCoroutine { cont ->
    val call = newCall(req)
    cont.invokeOnCancellation { call.cancel() }
    call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            if (!cont.isCancelled) cont.resumeWithException(e)
        }
        override fun onResponse(call: Call, response: Response) {
            // Read the body fully and close the response, so the returned
            // copy stays usable after it leaves the callback.
            val detached = try {
                response.use { r ->
                    val body = r.body?.let { it.bytes().toResponseBody(it.contentType()) }
                    r.newBuilder().body(body).build()
                }
            } catch (e: IOException) {
                if (!cont.isCancelled) cont.resumeWithException(e); return
            }
            // The response is already read and closed, so dropping it after cancellation leaks
            // nothing.
            if (cont.isCancelled) return
            cont.resume(detached)
        }
    })
}
