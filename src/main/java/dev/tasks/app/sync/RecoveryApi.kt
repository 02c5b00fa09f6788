/*
 * Speaks the recovery relay protocol over HTTP, one OkHttp request per call against a base URL
 * parsed once at construction. Put and delete share the group-scoped path from groupBlob and send
 * the group token as a bearer header, while get uses a group-less path and sends no header.
 */
package dev.tasks.app.sync

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RecoveryApi(
  baseUrl: String,
  private val client: OkHttpClient,
) : RecoveryRelay {
  /**
   * toHttpUrl throws IllegalArgumentException for a malformed URL, so a bad base fails when the
   * object is built rather than on the first request.
   */
  private val base: HttpUrl = baseUrl.toHttpUrl()

  /** Splice `v1/groups/{group}/recovery/{locator}` onto the relay base, so a group id is encoded as a single path segment. */
  private fun groupBlob(group: String, locator: String) = base.newBuilder()
    .addPathSegment("v1")
    .addPathSegment("groups")
    .addPathSegment(group)
    .addPathSegment("recovery")
    .addPathSegment(locator)
    .build()

  @Throws(RelayException::class)
  override suspend fun putRecovery(
    group: String,
    token: String,
    locator: String,
    bytes: ByteArray,
  ) {
    // use closes the response after the block, including on the early return for a successful
    // status.
    client
      .await(
        Request.Builder()
          .url(groupBlob(group, locator))
          .header("Authorization", "Bearer $token")
          .put(bytes.toRequestBody(OCTETS))
          .build(),
      ).use { response ->
        if (response.isSuccessful) return
        throw failure(response, "PUT recovery")
      }
  }

  // No group and no token here. A 404 comes back as `Missing` and a 429 as `TooMany`, not as an error.
  @Throws(IOException::class)
  override suspend fun getRecovery(locator: String): RecoveryRead {
    client
      .await(
        Request.Builder()
          .url(
            base
              .newBuilder()
              .addPathSegment("v1")
              .addPathSegment("recovery")
              .addPathSegment(locator)
              .build(),
          ).get()
          .build(),
      ).use { response ->
        return when {
          // This is checked before isSuccessful because a 404 is not successful; with that test
          // first, a 404 would be thrown instead of returning Missing.
          response.code == 404 -> RecoveryRead.Missing
          response.code == 429 -> RecoveryRead.TooMany
          !response.isSuccessful -> throw RelayException(response.code, "GET recovery: ${response.code}")
          // The body is the opaque blob.
          else -> RecoveryRead.Found(response.body!!.bytes())
        }
      }
  }

  override suspend fun deleteRecovery(
    group: String,
    token: String,
    locator: String,
  ) {
    client
      .await(
        Request.Builder()
          .url(groupBlob(group, locator))
          .header("Authorization", "Bearer $token")
          .delete()
          .build(),
      ).use { response ->
        if (response.isSuccessful) return
        throw failure(response, "DELETE recovery")
      }
  }

  private companion object {
    /**
     * Every put body is sent as raw bytes with this type, which is parsed once and shared.
     */
    val OCTETS = "application/octet-stream".toMediaType()
  }
}
