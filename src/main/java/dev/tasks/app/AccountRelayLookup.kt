package dev.tasks.app

import dev.tasks.app.sync.AccountApi
import dev.tasks.app.sync.AccountRelay
import dev.tasks.app.sync.DeletionList
import okhttp3.OkHttpClient

/** The relay named by the list's sync info, or [accountApi] when it names none. */
class AccountRelayLookup(private val accountApi: AccountApi, private val http: OkHttpClient) {
    suspend operator fun invoke(list: DeletionList): AccountRelay {
        val home = list.syncInfo().relayUrl
        // Each call with a relay URL builds a new AccountApi that shares the same http client.
        return if (home != null) AccountApi(home, http) else accountApi
    }
}
