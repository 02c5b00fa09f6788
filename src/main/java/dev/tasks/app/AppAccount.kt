package dev.tasks.app

import android.content.Context
import dev.tasks.app.data.FreshInstall
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.VaultPort
import dev.tasks.app.sync.AccountApi
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.AccountVault
import dev.tasks.app.sync.DeviceRow
import dev.tasks.app.sync.RecoverResult
import dev.tasks.app.sync.Recoverer
import dev.tasks.app.sync.RustAccountCore
import dev.tasks.app.sync.SealedAccountFile
import dev.tasks.app.sync.SyncConfig
import dev.tasks.app.sync.SyncRegistry
import dev.tasks.app.sync.VaultRecoveryRelay
import dev.tasks.app.sync.relayGroupCreator
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

/** The one kept account for a process, built on first need. */
internal object AppAccount {
    private val http = OkHttpClient()
    /**
     * SupervisorJob keeps one failed refill from cancelling the scope used by later keepers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var keeper: AccountKeeper? = null
    private var forVault: VaultPort? = null
    private var refills: Job? = null

    /** Handles recovery by phrase; while unset, recovery reports offline. */
    @Volatile
    var recoverer: Recoverer? = null

    /** Other devices from the last recovery, handed out once by takeRecovered. */
    @Volatile
    private var recovered: List<DeviceRow> = emptyList()

    /**
     * Hands the list out once; a second call gets an empty list until the next recovery.
     */
    fun takeRecovered(): List<DeviceRow> = recovered.also { recovered = emptyList() }

    /** The kept account if one is built, without building it. */
    @Synchronized fun current(): AccountKeeper? = keeper

    /**
     * The account for this vault, built once per vault.
     * Null when the vault isn't an AccountVault.
     */
    @Synchronized fun get(context: Context, vault: VaultPort): AccountKeeper? {
        // Same vault instance gives the cached keeper, so refills are started once per vault.
        if (vault === forVault) return keeper
        // A vault that isn't an AccountVault returns null and leaves the current keeper and its
        // refills running.
        val v = vault as? AccountVault ?: return null
        // Stops the previous keeper's refills so two refill loops never run against different
        // vaults.
        refills?.cancel()
        val relay = SyncConfig.relayUrl
        val file = ListsHolder.filesDir(context)
        // Declared before it is built because freshLocal reads made; that lambda only runs after
        // the constructor returns.
        lateinit var made: AccountKeeper
        made = AccountKeeper(
            vault = v,
            api = AccountApi(relay, http),
            core = RustAccountCore,
            file = SealedAccountFile(File(ListsHolder.filesDir(context), "account.bin")),
            relayCreator = relayGroupCreator(http),
            recoveryRelay = VaultRecoveryRelay({ v.syncInfo()?.relayUrl ?: relay }, http),
            fallbackRelay = { relay },
            recover = { phrase ->
                val result = recoverer?.withPhrase(phrase) ?: RecoverResult.Offline
                if (result is RecoverResult.Done) recovered = result.otherDevices
                result
            },

            // True when some local list wasn't joined during sign-up, unless this is a fresh install.
            freshLocal = {
                !FreshInstall.marked(file) && run {
                    // Loads the lists first; a load failure is thrown instead of comparing against
                    // empty lists.
                    ListsHolder.get(context).getOrThrow()
                    val joined = made.joinedDuringSignUp()
                    (ListsHolder.lists.value.map { it.id } + ListsHolder.failed.value.map { it.id }).any { it !in joined }
                }
            },
            // Unpauses sync on every open list.
            onReset = {
                ListsHolder.get(context).getOrThrow()
                for (l in ListsHolder.lists.value) { if (l.sync.syncPaused()) l.sync.setSyncPaused(false) }
            },

            // Pulls the vault through the hub, if there is one.
            pull = { SyncRegistry.hub?.pullVault() ?: false },
        )
        keeper = made
        forVault = vault
        refills = made.startRefills(scope = scope)
        return made
    }
}
