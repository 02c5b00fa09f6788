package dev.tasks.app.sync

import dev.tasks.app.data.AndroidKeyVault
import dev.tasks.app.data.CoreKeyFiles
import dev.tasks.app.data.CoreUnlocker
import dev.tasks.app.data.DiskSealedStores
import dev.tasks.app.data.RustVault
import dev.tasks.app.data.StorageKeys
import dev.tasks.app.data.UnlockResult
import java.security.SecureRandom
import dev.tasks.app.AccountUnpairer
import dev.tasks.app.registerRecovery
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import dev.tasks.stubs.AndroidKeyStoreProvider
import dev.tasks.stubs.RelayProcess
import java.io.File
import java.nio.file.Files
import java.util.UUID
import okhttp3.OkHttpClient
import uniffi.tasks_core.TasksCore

/**
 * One relay stand-in for the whole test JVM (its certificate is the JVM's trust store), and devices: each a
 * files directory with its own vault and account journal, wired as AppAccount wires them.
 */
object AccountBed {
    /** The JVM's one relay, started before any client here reads the trust store. */
    val relay: RelayProcess = TestRelay.process

    val url: String get() = "https://relay.tasks.example:${relay.port}"

    val http = OkHttpClient()

    fun email() = "u${UUID.randomUUID().toString().take(12)}@mail.example"

    /** The newest code the relay mailed to [email]. */
    fun code(email: String): String = relay.lastCode(email) ?: error("no code for $email")

    /** [preAccount]: an install whose local lists predate accounts. */
    class Device(val dir: File, preAccount: Boolean = false) {
        val vault = RustVault(TasksCore.openVault(dir.path))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        lateinit var hub: SyncHub
        val recoveryKeeper = RecoveryKeeper(
            vault,
            { emptyList() },
            VaultRecoveryRelay({ vault.syncInfo()?.relayUrl ?: url }, http),
            { list, registration -> registerRecovery(list, registration, vault, http) },
            { list, device -> RelayRevoker(http).revoke(list?.sync ?: vault, device) },
            { hub.pullVault() },
        )
        /** The vault's reconcile pass; these devices hold no lists, so no list is ever admitted. */
        internal val reconciler = VaultReconciler(
            vault, { emptyList() }, ListJoins { dir }, { _, _, _ -> error("no lists here") },
            { hub.pullVault() }, { hub.pullVault() }, { _, _ -> false }, "Phone", keeper = recoveryKeeper,
            hosts = ListRecoveryHosts(vault, { dir }, http, scope),
        )
        init {
            hub = SyncHub(
                scope, MutableStateFlow(emptyList()), { SyncClient(it.sync, productionRelayFactory(it.sync), scope) }, {}, vault,
                reconcile = { reconciler.reconcile() },
            ).also { it.start() }
        }
        val recoverer = Recoverer(vault, VaultRecoveryRelay({ url }, http), RustRecoveryCore, relayHostAdmitter(http, scope), hub, dir)
        val keeper = AccountKeeper(
            vault = vault,
            api = AccountApi(url, http),
            core = RustAccountCore,
            file = SealedAccountFile(File(dir, "account.bin")),
            relayCreator = relayGroupCreator(http),
            recoveryRelay = VaultRecoveryRelay({ vault.syncInfo()?.relayUrl ?: url }, http),
            fallbackRelay = { url },
            recover = { phrase -> recoverer.withPhrase(phrase) },
            freshLocal = { preAccount },
            onReset = {},
            pull = { hub.pullVault() },
        )
        /** Runs after each flush of the unpairer, as other phones' passes may meanwhile. */
        var afterFlush: suspend () -> Unit = {}
        val unpairer = Unpairer(
            vault,
            { emptyList() },
            RelayRevoker(http),
            { recoveryKeeper.pass(vaultPulled = true) },
            AccountUnpairer(keeper, Ref.ObjectRef<SyncHub>().also { it.element = hub }),
            { hub.pullVault().also { afterFlush() } },
        )
    }

    /** A fresh install: its storage key minted as StorageKeys does on a first start. */
    fun device(preAccount: Boolean = false): Device {
        relay
        AndroidKeyStoreProvider.install()
        val dir = Files.createTempDirectory("device").toFile()
        val unlocked = StorageKeys.unlock(AndroidKeyVault, CoreKeyFiles(dir), CoreUnlocker, DiskSealedStores(dir)) {
            ByteArray(32).also { SecureRandom().nextBytes(it) }
        }
        check(unlocked == UnlockResult.Ready) { "storage: $unlocked" }
        return Device(dir, preAccount)
    }

    /** Signs [device] up as [email] with [password], reading the code from the relay's outbox. */
    suspend fun signUp(device: Device, email: String = email(), password: String = "password1"): String {
        check(device.keeper.requestCode(email))
        val ticket = device.keeper.verifySignUpCode(email, code(email)) ?: error("code refused")
        val result = device.keeper.signUpWithTicket(email, ticket, null, password)
        check(result == SignUpResult.Done) { "sign-up: $result" }
        // The vault's reconcile pass registers the recovery devices the phrase opens.
        val report = device.recoveryKeeper.pass(vaultPulled = true)
        check(report.failures.isEmpty()) { "recovery keeper: ${report.failures}" }
        return email
    }
}
