/*
 * Talks to the relay's per-group files endpoints over OkHttp, writing request bodies with string
 * templates and reading replies with regexes. Group calls build their path with files() and add
 * the bearer token with request(). put and get instead use advertised chunk URLs resolved against
 * the base URL, and they send no token. Every response is closed via use. Failing statuses become
 * FilesException through failure(), except where a method maps 404 or 409 to a result. create
 * hands back chunk PUT URLs, put sends each chunk, and finish reports Done or what is still
 * missing.
 */
package dev.tasks.app.sync.files

import dev.tasks.app.sync.await
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import uniffi.tasks_core.RelayFile

// A file id is 32 lowercase hex characters.
fun isFileId(s: String): Boolean = s.length == 32 && s.all { it in '0'..'9' || it in 'a'..'f' }

/**
 * Client for this group's `/files` collection on the relay. Bodies are built
 * and parsed with small regexes rather than a JSON library.
 */
open class FilesApi(
    baseUrl: String,
    private val groupId: String,
    private val token: String,
    private val client: OkHttpClient,
) {
    /**
     * Parsed once at construction; toHttpUrl throws IllegalArgumentException on a malformed base
     * URL.
     */
    private val base = baseUrl.toHttpUrl()

    /**
     * Each tail element becomes its own encoded path segment, e.g. files(id, "urls") gives
     * base/v1/groups/{groupId}/files/{id}/urls.
     */
    private fun files(vararg tail: String): HttpUrl = base.newBuilder()
        .addPathSegment("v1")
        .addPathSegment("groups")
        .addPathSegment(groupId)
        .addPathSegment("files")
        .apply { tail.forEach { addPathSegment(it) } }
        .build()

    /**
     * Only the group's own endpoints go through here, so only they carry the bearer token.
     */
    private fun request(url: HttpUrl): Request.Builder =
        Request.Builder().url(url).header("Authorization", "Bearer $token")

    /**
     * A failed body read falls back to an empty string, so error becomes null while the status
     * code is kept.
     */
    private fun failure(r: Response, what: String) = FilesException(
        r.code,
        runCatching { r.body?.string().orEmpty() }.getOrDefault("")
            .let { ERROR.find(it)?.groupValues?.get(1) },
        what,
    )

    /** Advertised URLs may be relative; they are resolved against the base URL. */
    internal fun resolve(url: String): HttpUrl = base.resolve(url)
        ?: throw IOException("bad file URL")

    /** POST /v1/groups/{g}/files — 200 and 201 are both accepted. */
    open suspend fun create(fileId: String, chunkBytes: List<Long>, thumb: Pair<String, Long>?): CreatedFile {
        val json = buildString {
            // Ids are inserted without escaping, so they must already be JSON-safe; chunkBytes
            // [10, 20] gives "chunks":2,"chunk_bytes":[10,20].
            append("""{"file_id":"$fileId","chunks":${chunkBytes.size},"chunk_bytes":[""")
            append(chunkBytes.joinToString(","))
            append("]")
            if (thumb != null) append(""","thumb":{"file_id":"${thumb.first}","bytes":${thumb.second}}""")
            append("}")
        }
        val response = client.await(request(files()).post(json.toRequestBody(JSON)).build())
        response.use { r ->
            if (r.code != 200 && r.code != 201) throw failure(r, "POST files")
            val body = r.body!!.string()
            // created is true only for 201; a 200 still returns the parsed put URLs, and an absent
            // thumb_put gives null.
            return CreatedFile(
                r.code == 201,
                strings(body, "put"),
                string(body, "thumb_put"),
            )
        }
    }

    /** POST /files/{file_id}/urls — per-chunk URLs for the given operation. */
    open suspend fun urls(fileId: String, op: String, chunks: List<Int>, thumb: Boolean): FileUrls {
        // op is inserted raw as a JSON string and thumb prints as true or false; chunks [0, 2]
        // gives "chunks":[0,2].
        val json = """{"op":"$op","chunks":[${chunks.joinToString(",")}],"thumb":$thumb}"""
        val response = client.await(
            request(files(fileId, "urls"))
                .post(json.toRequestBody(JSON))
                .build()
        )
        response.use { r ->
            if (!r.isSuccessful) throw failure(r, "POST urls")
            val body = r.body!!.string()
            // Absent keys yield an empty list and a null thumb rather than an error.
            return FileUrls(strings(body, "urls"), string(body, "thumb"))
        }
    }

    /**
     * POST /files/{file_id}/finish — 404 gives [FinishResult.NotFound]; a 409
     * with error "incomplete" gives [FinishResult.Missing], any other 409 throws.
     */
    open suspend fun finish(fileId: String): FinishResult {
        val response = client.await(
            request(files(fileId, "finish"))
                .post(ByteArray(0).toRequestBody(null))
                .build()
        )
        response.use { r ->
            when {
                r.code == 404 -> return FinishResult.NotFound
                // The 409 body is read here rather than through failure because both the error
                // code and the missing list come from it.
                r.code == 409 -> {
                    val error = r.body?.string().orEmpty()
                    val code = ERROR.find(error)?.groupValues?.get(1)
                    if (code != "incomplete") throw FilesException(409, code, "POST finish")
                    // {"error":"incomplete","missing":[1, 3],"thumb_missing":true} gives
                    // Missing([1, 3], true).
                    return FinishResult.Missing(
                        ints(error, "missing"),
                        THUMB_MISSING.containsMatchIn(error),
                    )
                }
                // This branch comes after the 404 and 409 checks, so those statuses become results
                // instead of exceptions.
                !r.isSuccessful -> throw failure(r, "POST finish")
                else -> return FinishResult.Done
            }
        }
    }

    /** GET /v1/groups/{g}/files — entries without a file id are skipped. */
    open suspend fun list(): List<RelayFile> {
        val response = client.await(request(files()).get().build())
        response.use { r ->
            if (!r.isSuccessful) throw failure(r, "GET files")
            // ENTRY matches each brace-free {...} span, so the fields of each flat file object are
            // searched only within that object.
            return ENTRY.findAll(r.body!!.string())
                .mapNotNull { m ->
                    val id = FILE_ID.find(m.value)?.groupValues?.get(1) ?: return@mapNotNull null
                    // finished_on is null when absent; deleting is true only for a literal true.
                    RelayFile(
                        id,
                        FINISHED_ON.find(m.value)?.groupValues?.get(1),
                        DELETING.containsMatchIn(m.value),
                    )
                }
                .toList()
        }
    }

    /** DELETE /files/{file_id} — a 404 counts as success. */
    open suspend fun delete(fileId: String) {
        val response = client.await(request(files(fileId)).delete().build())
        // A 404 counts as already deleted, so repeating a delete succeeds.
        response.use { r ->
            if (!r.isSuccessful && r.code != 404) throw failure(r, "DELETE file")
        }
    }

    /** POST /files/{file_id}/restore — returns false on 404, true on success. */
    open suspend fun restore(fileId: String): Boolean {
        val response = client.await(
            request(files(fileId, "restore"))
                .post(ByteArray(0).toRequestBody(null))
                .build()
        )
        response.use { r ->
            return when {
                // false tells the caller there was no file to restore.
                r.code == 404 -> false
                !r.isSuccessful -> throw failure(r, "POST restore")
                else -> true
            }
        }
    }

    /** PUT one chunk to an advertised URL, without the Authorization header. */
    open suspend fun put(url: String, bytes: ByteArray) {
        // Built without request(), so the bearer token is not sent, even when an absolute
        // advertised URL points at another host.
        val request = Request.Builder()
            .url(resolve(url))
            .put(bytes.toRequestBody(OCTETS))
            .build()
        val response = client.await(request)
        response.use { r ->
            if (!r.isSuccessful) throw failure(r, "PUT chunk")
        }
    }

    /** GET one chunk from an advertised URL; null on 404. */
    open suspend fun get(url: String): ByteArray? {
        val response = client.await(
            Request.Builder()
                .url(resolve(url))
                .get()
                .build()
        )
        // Returning null lets callers tell a missing chunk apart from server or transport errors,
        // which throw.
        response.use { r ->
            if (r.code == 404) return null
            if (!r.isSuccessful) throw failure(r, "GET chunk")
            return r.body!!.bytes()
        }
    }

    /**
     * Media types and patterns are shared by all instances.
     */
    private companion object {
        val JSON = "application/json".toMediaType()
        val OCTETS = "application/octet-stream".toMediaType()

        val ERROR = Regex(""""error"\s*:\s*"([^"]*)"""")
        val THUMB_MISSING = Regex(""""thumb_missing"\s*:\s*true""")
        val ENTRY = Regex("""\{[^{}]*\}""")
        val FILE_ID = Regex(""""file_id"\s*:\s*"([^"]*)"""")
        val FINISHED_ON = Regex(""""finished_on"\s*:\s*"([^"]*)"""")
        val DELETING = Regex(""""deleting"\s*:\s*true""")
        /**
         * Backslash escapes are allowed, so an escaped quote does not end the match; group 1 is
         * the still-escaped content.
         */
        val STRING = Regex(""""((?:[^"\\]|\\.)*)"""")
        val ESCAPE = Regex("""\\(u[0-9a-fA-F]{4}|.)""")

        fun unescape(s: String): String = ESCAPE.replace(s) { m ->
            val e = m.groupValues[1]
            // A length of 5 means the u-plus-four-hex form.
            if (e.length == 5) e.substring(1).toInt(16).toChar().toString() else e
        }

        /**
         * The key goes into the pattern unescaped, so callers pass plain keys; the array ends at
         * the first ], e.g. "put":["a","b"] gives [a, b].
         */
        fun strings(json: String, key: String): List<String> =
            Regex(""""$key"\s*:\s*\[([^\]]*)\]""").find(json)
                ?.groupValues?.get(1)
                ?.let { STRING.findAll(it).map { m -> unescape(m.groupValues[1]) }.toList() }
                ?: emptyList()

        /**
         * Takes the first string value for key; a null or non-string value gives null.
         */
        fun string(json: String, key: String): String? =
            Regex(""""$key"\s*:\s*"((?:[^"\\]|\\.)*)"""").find(json)?.groupValues?.get(1)
                ?.let(::unescape)

        /**
         * Entries that are not integers are dropped, e.g. "missing":[1, x, 3] gives [1, 3].
         */
        fun ints(json: String, key: String): List<Int> =
            Regex(""""$key"\s*:\s*\[([^\]]*)\]""").find(json)?.groupValues?.get(1)
                ?.split(',')
                ?.mapNotNull { it.trim().toIntOrNull() }
                ?: emptyList()
    }
}
