@file:JvmName("AccountKeeperKt")

package dev.tasks.app.sync

import okhttp3.OkHttpClient

/** The real [GroupCreator] over a relay [http] client. */
public fun relayGroupCreator(http: OkHttpClient): GroupCreator = object : GroupCreator {
    // RelayApi.createGroup takes the same values plus [http], which it expects before [pass],
    // so the argument order here differs from this method's.
    override suspend fun create(
        url: String,
        deviceId: String,
        deviceKey: ByteArray,
        tokenHash: ByteArray,
        member: String,
        pass: String,
    ): String = RelayApi.createGroup(
        url, deviceId, deviceKey, tokenHash, member, http, pass
    )
}

/** Cut off by the account's own authenticated log: a non-empty set that omits ourselves. */
internal fun cutOffByLog(me: String, active: List<String>): Boolean =
    active.isNotEmpty() && me !in active
