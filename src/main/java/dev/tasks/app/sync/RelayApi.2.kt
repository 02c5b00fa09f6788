package dev.tasks.app.sync

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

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
