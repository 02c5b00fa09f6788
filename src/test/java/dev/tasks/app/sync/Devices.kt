// Shared setup of the sync, invite and pairing tests: one relay stand-in for the whole JVM, and app instances
// ("devices"), each with its own files directory, storage key, core stores and account, joined as MainActivity
// joins them (hub, inviters, joiners), against that one relay.
package dev.tasks.app.sync

import dev.tasks.app.data.AndroidKeyVault
import dev.tasks.app.data.CoreKeyFiles
import dev.tasks.app.data.CoreUnlocker
import dev.tasks.app.data.DiskSealedStores
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.OpenList
import dev.tasks.app.data.RustListOpener
import dev.tasks.app.data.RustVault
import dev.tasks.app.data.StorageKeys
import dev.tasks.app.data.UnlockResult
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.HubListReplacing
import dev.tasks.app.admitList
import dev.tasks.app.enableSyncFor
import dev.tasks.stubs.AndroidKeyStoreProvider
import dev.tasks.stubs.RelayProcess
import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import uniffi.tasks_core.TasksCore

/** The relay stand-in, started once for the JVM (its certificate is the JVM's trust store). */
object TestRelay {
    val process: RelayProcess by lazy {
        val dir = File(System.getProperty("test.relay.dir", "target/test-relay"))
        // A fresh relay state each run; the certificate stays, as the JVM trusts it.
        File(dir, "state.bin").delete()
        RelayProcess(dir, echo = ::println).start().also {
            SyncConfig.override(url(it))
            AndroidKeyStoreProvider.install()
        }
    }
    val url: String get() = url(process)
    private fun url(p: RelayProcess) = "https://relay.tasks.example:${p.port}"
}

/**
 * One app instance: its own files directory and stores, wired like MainActivity.syncHub. With [holder], its lists
 * are the process's ListsHolder (where vault-driven list joins land); one such device at a time.
 */
class Device(name: String, private val holder: Boolean = false) : AutoCloseable {
    val relay = TestRelay.url
    val dir: File = Files.createTempDirectory("device-$name").toFile()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val http = OkHttpClient()

    init {
        val unlocked = StorageKeys.unlock(AndroidKeyVault, CoreKeyFiles(dir), CoreUnlocker, DiskSealedStores(dir)) {
            ByteArray(32).also { SecureRandom().nextBytes(it) }
        }
        check(unlocked == UnlockResult.Ready) { "storage of $name stays locked" }
    }

    val vault = RustVault(TasksCore.openVault(dir.path))
    private val own = MutableStateFlow<List<OpenList>>(emptyList())
    val lists: StateFlow<List<OpenList>> = if (holder) ListsHolder.lists.also { ListsHolder.reset(dir) } else own
    private val hubRef = Ref.ObjectRef<SyncHub?>()
    val hub: SyncHub get() = hubRef.element!!

    val keeper = AccountKeeper(
        vault, AccountApi(relay, http), RustAccountCore, SealedAccountFile(File(dir, "account.bin")),
        relayGroupCreator(http), VaultRecoveryRelay({ relay }, http), { relay }, { RecoverResult.Offline },
        { false }, {}, { hub.pullVault() },
    )

    val inviters = Inviters(
        { list ->
            Inviter(
                list, MailboxApi(relay, http), inviteeRegistration(list.sync, http),
                { hub.pushNow(list.id) ?: false }, { hub.localChange(list.id) }, {},
                { vault.signupCode() }, { keeper.signupPassForInvite() }, { false }, { false },
            )
        },
        { port ->
            Inviter.forVault(
                port, MailboxApi(relay, http), inviteeRegistration(port, http),
                { hub.pushVault() ?: false }, { hub.vaultChanged() }, { false },
            )
        },
    )

    val authority = RelayAuthority({ lists.value }, { list -> dev.tasks.app.SyncHubAuthority(http)(list) })

    @Suppress("UNCHECKED_CAST")
    val removers = Removers(dev.tasks.app.SyncHubRemovers(RelayRevoker(http), hubRef as Ref.ObjectRef<SyncHub>, authority)::invoke)

    val joiner = InviteJoiner(
        dir, { base -> MailboxApi(base, http) },
        adopt = { core -> RustListOpener.wrap(core).also { adopt(it) } },
        joined = { info -> vault.recordList(info); hub.vaultChanged() },
    )

    val pairJoiner = DevicePairJoiner(
        { vault }, { base -> MailboxApi(base, http) }, object : VaultReplacing {
            override suspend fun <T> replacingVault(join: suspend () -> T): T = hub.replacingVault(join)
        }, { relay }, { "Phone of $name" },
    )

    /** The recovery keeper as MainActivity.syncHub builds it, run by the vault's reconcile pass. */
    @Suppress("UNCHECKED_CAST")
    val recoveryKeeper = RecoveryKeeper(
        vault, { lists.value }, VaultRecoveryRelay({ relay }, http),
        { list, registration -> dev.tasks.app.registerRecovery(list, registration, vault, http) },
        { list, device -> dev.tasks.app.revokeRelay(RelayRevoker(http), list, vault, device) },
        { list -> dev.tasks.app.pushOpenList(list, hubRef as Ref.ObjectRef<SyncHub>) },
    )

    @Suppress("UNCHECKED_CAST")
    private val reconciler = VaultReconciler(
        vault, { lists.value }, ListJoins { dir },
        { list, request, token -> admitList(list, request, token, http, hubRef as Ref.ObjectRef<SyncHub>) },
        { hub.pushVault() ?: false }, { hub.pullVault() }, { _, _ -> false }, "Phone of $name",
        vaultChanged = { hub.vaultChanged() },
        keeper = recoveryKeeper,
        replacing = HubListReplacing(hubRef as Ref.ObjectRef<SyncHub>),
    )

    init {
        hubRef.element = SyncHub(
            scope, lists, { SyncClient(it.sync, productionRelayFactory(it.sync), scope) }, {},
            vault,
            reconcile = { reconciler.reconcile() },
            invites = { inviters.passAll(it) },
            resumeJoins = { joiner.resumeAll() },
            removals = { removers.passAll(it) },
            authority = { dev.tasks.app.passAuthority(authority, it) },
            vaultPairings = { inviters.passVault(vault) },
            groupSetup = { list ->
                // The app's own turn-on, reading the passes of the vault open in this "process".
                VaultHolder.cached = vault
                enableSyncFor(list, http, hubRef)
            },
            mayCreateGroups = { true },
        )
    }

    suspend fun adopt(list: OpenList) {
        if (holder) ListsHolder.adopt(list) else own.update { held -> held.filter { it.id != list.id } + list }
    }

    /** Signs up [email] through the keeper, reading the emailed code from the relay's outbox. */
    suspend fun signUp(email: String) {
        check(keeper.requestCode(email))
        val code = TestRelay.process.lastCode(email) ?: error("no code for $email")
        val ticket = keeper.ticket(email, code) as TicketResult.Ticket
        assertEquals(SignUpResult.Done, keeper.signUpWithTicket(email, ticket.ticket, null, "correct horse"))
    }

    /** A new list on this device, with its sync turned on by the hub (group made with a pass). */
    suspend fun createSyncedList(name: String): OpenList {
        val list = RustListOpener.create(dir, name)
        adopt(list)
        hub.start()
        until("sync on for $name") { list.sync.syncInfo().configured }
        return list
    }

    override fun close() {
        hub.stop()
        scope.cancel()
        if (holder) ListsHolder.reset(null)
        if (VaultHolder.cached === vault) VaultHolder.cached = null
        dir.deleteRecursively()
    }
}

private var emails = 0

/** A fresh address for each account of the JVM. */
fun newEmail(): String = "user${++emails}.${System.nanoTime()}@tasks.example"

/** Waits (polling) until [done] holds, failing after [ms]. */
suspend fun until(what: String, ms: Long = 20_000, done: suspend () -> Boolean) {
    try {
        withTimeout(ms) { while (!done()) delay(100) }
    } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
        throw AssertionError("timed out waiting for: $what")
    }
}

/**
 * The invite jobs end to end: [host] invites to [list], [guest] joins from the link with [name], both
 * sides compare the code, the host approves; returns the list as the guest holds it.
 */
suspend fun share(host: Device, list: OpenList, guest: Device, name: String = "Bea", link: String? = null): OpenList {
    val inviter = host.inviters.forList(list)
    val invite = link?.let { l -> inviter.open().first { it.link == l } } ?: inviter.create()
    val join = guest.joiner.start(invite.link, name)
    var joined: OpenList? = null
    var approved = false
    until("${guest.dir.name} joined ${list.name}") {
        when (val p = guest.joiner.pass(join)) {
            is JoinProgress.Joined -> joined = p.list
            is JoinProgress.ShowCode -> {
                val step = inviter.pass()[invite.mailboxId]
                if (step is uniffi.tasks_core.HostStep.Confirm && !approved) {
                    assertEquals(name, step.name)
                    assertEquals(p.code, step.code)
                    inviter.approve(invite.mailboxId).getOrThrow()
                    approved = true
                }
            }
            JoinProgress.Waiting -> inviter.pass()
        }
        joined != null
    }
    return joined!!
}

/** Runs [block] with the relay's clock [seconds] ahead (its `clock-skew` file), for expiry rules. */
suspend fun <T> relayClockAhead(seconds: Long, block: suspend () -> T): T {
    val skew = File(TestRelay.process.dir, "clock-skew")
    skew.writeText("$seconds")
    try {
        return block()
    } finally {
        skew.delete()
    }
}

/**
 * What the camera reads off the QR code of [link]: the code drawn into luminance frames at slightly different
 * distances, as a held phone sees it from frame to frame, decoded as the scanner decodes each frame, until one reads.
 */
fun scanned(link: String): String {
    val matrix = dev.tasks.app.ui.qr.qrMatrix(link)!!
    for (step in 0 until 38) {
        // Whole-pixel modules first, then the uneven ones a camera gives.
        val module = if (step < 8) 2.0 + step else 3.3 + (step - 8) * 0.17
        val shift = step % 5
        val width = (matrix.width * module).toInt() + shift
        val height = (matrix.height * module).toInt() + shift
        val luma = ByteArray(width * height) { 0xFF.toByte() }
        for (y in shift until height) for (x in shift until width) {
            val mx = ((x - shift) / module).toInt()
            val my = ((y - shift) / module).toInt()
            if (mx < matrix.width && my < matrix.height && matrix.get(mx, my)) luma[y * width + x] = 0
        }
        dev.tasks.app.ui.qr.decodeQr(luma, width, height, width)?.let { return it }
    }
    throw AssertionError("no frame of the code decoded")
}
