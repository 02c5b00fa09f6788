/*
 * Runs the app's single activity: it opens the list and vault stores, keeps pending invite and
 * pair links across recreation, and builds the whole UI as one composition. onCreate reads or
 * restores the links, starts openStores and sets content. Once startup is Ready, a chain of
 * conditions picks exactly one screen, in this order: account setup, account deletion, recovery
 * setup, credentials code, other devices, joining, pairing, failed join, settings, and finally the
 * task list. syncHub builds one SyncHub and its services per view model, and bindSync starts and
 * stops that hub with the lifecycle. The composable helpers at file level turn store and hub flows
 * into settings models; they re-read in effects and keep the last value when a read fails. Each
 * phone wipe bumps [opened], which rebuilds the screen under a new key and cancels the jobs
 * started through launchUntilWipe.
 */
package dev.tasks.app

import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.tasks.app.data.Display
import dev.tasks.app.data.DisplayHolder
import dev.tasks.app.data.DisplayStore
import dev.tasks.app.data.FailedList
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.OpenList
import dev.tasks.app.data.OpenOn
import dev.tasks.app.data.PhoneWipe
import dev.tasks.app.data.StartView
import dev.tasks.app.data.Startup
import dev.tasks.app.data.ThemeChoice
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.data.deviceName
import dev.tasks.app.data.displayNames
import dev.tasks.app.data.listTaskCount
import dev.tasks.app.data.startView
import dev.tasks.app.data.unopenedListError
import dev.tasks.app.sync.AccountApi
import dev.tasks.app.sync.AccountDeleter
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.AccountState
import dev.tasks.app.sync.CurrentHubReplacing
import dev.tasks.app.sync.DeletionNotice
import dev.tasks.app.sync.DeletionSteps
import dev.tasks.app.sync.DeletionVault
import dev.tasks.app.sync.DevicePairJoiner
import dev.tasks.app.sync.DeviceRow
import dev.tasks.app.sync.FileTombstoneMisses
import dev.tasks.app.sync.IntentLink
import dev.tasks.app.sync.InviteJoinPort
import dev.tasks.app.sync.InviteJoiner
import dev.tasks.app.sync.InvitePort
import dev.tasks.app.sync.Inviter
import dev.tasks.app.sync.Inviters
import dev.tasks.app.sync.JoinError
import dev.tasks.app.sync.ListJoins
import dev.tasks.app.sync.ListRecoveryHosts
import dev.tasks.app.sync.ListReplacing
import dev.tasks.app.sync.MailboxApi
import dev.tasks.app.sync.NoticeVault
import dev.tasks.app.sync.PairJoinPort
import dev.tasks.app.sync.PairJoiners
import dev.tasks.app.sync.PeoplePort
import dev.tasks.app.sync.Permission
import dev.tasks.app.sync.Recoverer
import dev.tasks.app.sync.RecoveryKeeper
import dev.tasks.app.sync.RelayAuthority
import dev.tasks.app.sync.RelayRevoker
import dev.tasks.app.sync.Remover
import dev.tasks.app.sync.Removers
import dev.tasks.app.sync.RustRecoveryCore
import dev.tasks.app.sync.SetupState
import dev.tasks.app.sync.SyncClient
import dev.tasks.app.sync.SyncConfig
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.SyncPort
import dev.tasks.app.sync.SyncRegistry
import dev.tasks.app.sync.SyncStatus
import dev.tasks.app.sync.UnpairAccount
import dev.tasks.app.sync.UnpairReport
import dev.tasks.app.sync.Unpairer
import dev.tasks.app.sync.VaultReconciler
import dev.tasks.app.sync.VaultRecoveryRelay
import dev.tasks.app.sync.accountBeingDeleted
import dev.tasks.app.sync.files.AttachmentHolder
import dev.tasks.app.sync.files.AttachmentTransfers
import dev.tasks.app.sync.intentLinkOf
import dev.tasks.app.sync.inviteeRegistration
import dev.tasks.app.sync.pairDeviceName
import dev.tasks.app.sync.productionRelayFactory
import dev.tasks.app.sync.relayHostAdmitter
import dev.tasks.app.sync.syncSummary
import dev.tasks.app.ui.JoinFailedScreen
import dev.tasks.app.ui.JoinScreen
import dev.tasks.app.ui.ListView
import dev.tasks.app.ui.PairScreen
import dev.tasks.app.ui.SnackbarMessage
import dev.tasks.app.ui.TasksState
import dev.tasks.app.ui.TasksViewModel
import dev.tasks.app.ui.account.AccountLoading
import dev.tasks.app.ui.account.AccountUi
import dev.tasks.app.ui.account.CredentialsCodePage
import dev.tasks.app.ui.account.DeleteAccountControl
import dev.tasks.app.ui.account.DeleteAccountScreen
import dev.tasks.app.ui.account.MigrationScreen
import dev.tasks.app.ui.account.SignInScreen
import dev.tasks.app.ui.account.SignUpScreen
import dev.tasks.app.ui.account.WelcomeScreen
import dev.tasks.app.ui.account.WordsRecoveryScreen
import dev.tasks.app.ui.account.confirmCode
import dev.tasks.app.ui.account.secureCodeText
import dev.tasks.app.ui.account.unpairCodeText
import dev.tasks.app.ui.list.StoreErrorScreen
import dev.tasks.app.ui.list.TaskListScreen
import dev.tasks.app.ui.list.UpdateOffer
import dev.tasks.app.ui.recovery.OtherDevicesScreen
import dev.tasks.app.ui.recovery.RecoverySetupScreen
import dev.tasks.app.ui.recovery.SensitiveClipboard
import dev.tasks.app.ui.recovery.isAfterUnpair
import dev.tasks.app.ui.recovery.recoveryShown
import dev.tasks.app.ui.recovery.setupStepShows
import dev.tasks.app.ui.settings.AboutUi
import dev.tasks.app.ui.settings.DevicesUi
import dev.tasks.app.ui.settings.ListEnd
import dev.tasks.app.ui.settings.ListRowUi
import dev.tasks.app.ui.settings.ListsUi
import dev.tasks.app.ui.settings.PeopleSheet
import dev.tasks.app.ui.settings.PeopleUi
import dev.tasks.app.ui.settings.SettingsScreen
import dev.tasks.app.ui.settings.deviceRows
import dev.tasks.app.ui.settings.listEnd
import dev.tasks.app.ui.settings.listWrite
import dev.tasks.app.ui.settings.pairingButtons
import dev.tasks.app.ui.settings.unpairBlockers
import dev.tasks.app.ui.settings.unpairMessages
import dev.tasks.app.ui.settings.unreachableMessages
import dev.tasks.app.ui.sheet.AddDeviceSheet
import dev.tasks.app.ui.sheet.InviteSheet
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.resolveDark
import dev.tasks.app.update.LatestVersion
import dev.tasks.app.update.UpdateCheck
import dev.tasks.app.update.UpdateResult
import dev.tasks.app.update.offerAfter
import dev.tasks.app.update.offerOnStart
import dev.tasks.app.update.updatePrefs
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import uniffi.tasks_core.DeletionPick
import uniffi.tasks_core.HostStep
import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.RecoveryView
import uniffi.tasks_core.Role
import uniffi.tasks_core.VaultDevice

/**
 * The app's activity: opens the stores, ties sync to the lifecycle and handles
 * the update, join and pairing callbacks.
 */
class MainActivity : ComponentActivity() {
    /** How opening the stores went; nothing but the error screen shows until they are ready. */
    internal val startup = MutableStateFlow<Startup>(Startup.Loading)

    /**
     * The phone-wipe count this activity has seen, seeded with the current
     * count; a change rebuilds the whole screen under a new key.
     */
    internal val opened = MutableStateFlow(PhoneWipe.wipes.value)

    /** An invite link that launched or arrived in the app, until it opens or is declined. */
    internal val inviteLink = MutableStateFlow<String?>(null)

    /**
     * The pair link that launched or arrived in the app, until it opens or is
     * declined. Its owner is the activity rather than the composition, like the
     * invite: it arrives over onNewIntent. A second link replaces the first.
     */
    private val pairLink = MutableStateFlow<String?>(null)

    /** A link tapped while the app was already running; [onCreate] reads the one that launched it. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity's intent means a later read of `intent`, for example during a
        // recreation without saved state, sees this newest intent and not the one that launched
        // the activity.
        setIntent(intent)
        // Each link kind has its own flow, so an invite never displaces a pending pair link or the
        // reverse. A second link of the same kind overwrites the first, and whatever screen
        // collects that flow recomposes with the new link.
        when (val link = linkOf(intent)) {
            is IntentLink.Invite -> inviteLink.value = link.link
            is IntentLink.Pair -> pairLink.value = link.link
            // An intent that carries no sync link leaves both pending links as they were, so a
            // plain relaunch does not discard an invite that is still waiting.
            null -> Unit
        }
    }

    /** The sensitive clipboard is told whenever the window regains focus. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only a gain of focus is reported. Losing focus does nothing here.
        if (hasFocus) SensitiveClipboard.onFocus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only links that are present get written. A key that is missing reads back as null in
        // onCreate, so a link cleared before the save also stays cleared after the restore.
        pairLink.value?.let { outState.putString(PAIR_LINK_KEY, it) }
        inviteLink.value?.let { outState.putString(INVITE_LINK_KEY, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the window draws behind the system bars, the root Box below applies
        // safeDrawingPadding so that content stays clear of the bars and cutouts.
        enableEdgeToEdge()
        // A saved link is newer than whatever launched the activity, so the
        // launch intent is read only when there is none to restore.
        if (savedInstanceState == null) {
            // On a cold start, the launching intent is the only source of a link. An intent with
            // no recognised link leaves both flows at null.
            when (val link = linkOf(intent)) {
                is IntentLink.Invite -> inviteLink.value = link.link
                is IntentLink.Pair -> pairLink.value = link.link
                null -> { }
            }
        } else {
            // Bundle.getString returns null for a key that was never written, which is how a link
            // that was absent at save time comes back as absent.
            pairLink.value = savedInstanceState.getString(PAIR_LINK_KEY)
            inviteLink.value = savedInstanceState.getString(INVITE_LINK_KEY)
        }
        // The stores open asynchronously. Until openStores publishes a result, [startup] stays
        // Loading and the content draws nothing but the background.
        openStores()

        // Every phone wipe opens the stores again and bumps [opened], which keys the whole screen.
        lifecycleScope.launch {
            // The collector lives in lifecycleScope, so it stops collecting when the activity is
            // destroyed. A new activity starts its own collector.
            PhoneWipe.wipes.collect(OpenedCollector(this@MainActivity))
        }
        // The composition gets a read-only view, so only openStores can publish a startup result.
        val open = startup.asStateFlow()
        // The holder comes from the application context, so it is not tied to this activity
        // instance and keeps its display settings across recreation.
        val displayHolder = DisplayHolder.get(applicationContext)
        setContent {
            // Every change to the display settings recomposes the theme and both of the
            // system-appearance effects below.
            val display by displayHolder.display.collectAsStateWithLifecycle()
            // Keeps the system's night mode for this app in step with the chosen theme.
            LaunchedEffect(display.theme) {
                // setApplicationNightMode exists only from API 31 (S). On older releases this
                // effect does nothing and the app's own theme resolution is all that applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The chosen theme is resolved once for each system state. For example, a
                    // theme that yields false when the system is light and true when it is dark
                    // depends on the system, so the mode becomes MODE_NIGHT_AUTO. Two true answers
                    // give YES and two false answers give NO.
                    val inLight = resolveDark(display.theme, false)
                    val inDark = resolveDark(display.theme, true)
                    val mode = when {
                        inLight != inDark -> UiModeManager.MODE_NIGHT_AUTO
                        inDark -> UiModeManager.MODE_NIGHT_YES
                        else -> UiModeManager.MODE_NIGHT_NO
                    }
                    // The safe call skips the update if the UiModeManager service is not
                    // available.
                    getSystemService(UiModeManager::class.java)?.setApplicationNightMode(mode)
                }
            }
            // Unlike the effect above, this resolution uses the system's current night setting, so
            // switching the system between light and dark recomposes with a new value of dark.
            val dark = resolveDark(display.theme, isSystemInDarkTheme())
            // The system bars' icons follow the resolved theme.
            LaunchedEffect(dark) {
                // A light status bar or navigation bar appearance asks for dark icons, so icons
                // turn dark exactly when the resolved theme is light.
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars = !dark
                controller.isAppearanceLightNavigationBars = !dark
            }
            TasksTheme(display) {
                // The wipe count keys everything inside. A new value throws away all remembered
                // and saveable state below, including the view model key and the sync hub.
                val wiped by opened.collectAsStateWithLifecycle()
                key(wiped) {
                    val state by open.collectAsStateWithLifecycle()
                    // The State object is kept as well as the delegate so that
                    // handleRecoveredDevices and the deletion checks can close settings from
                    // outside this block. Because it is saveable, open settings survive a
                    // recreation.
                    val onSettings = rememberSaveable { mutableStateOf(false) }
                    var settingsOpen by onSettings
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(TasksTheme.colors.ground)
                            .safeDrawingPadding()
                    ) {
                        when (val s = state) {
                            // Stores that are still opening show an empty background and no
                            // spinner.
                            Startup.Loading -> Unit
                            is Startup.Failed -> StoreErrorScreen(s.error)
                            is Startup.Ready -> {
                                // Keyed by the wipe count, so a wipe gets a fresh model.
                                val model: TasksViewModel = viewModel(
                                    key = "tasks-$wiped",
                                    factory = TasksViewModel.Factory(ListsHolder.lists, view = coldStartView(displayHolder), others = ListsHolder.others),
                                )
                                // The owner is captured here so that bindSync attaches its
                                // observer to the lifecycle that hosts this composition.
                                val lifecycleOwner = LocalLifecycleOwner.current
                                // Remembered without keys, so one UpdateCheck serves this wipe
                                // key's whole composition, and its prefs-backed dismissal record
                                // is the one offerOnStart consults.
                                val updater = remember {
                                    UpdateCheck(
                                        "https://tasks.example/latest.json",
                                        OkHttpClient(),
                                        updatePrefs(applicationContext),
                                        10,
                                        System::currentTimeMillis,
                                    )
                                }
                                // The newer release offered on the task list, if any.
                                var offered by remember { mutableStateOf(offerOnStart(updater.known(), 10, updater::isDismissed)) }
                                // Only the About screen's check button sets this value. Until then
                                // the About screen receives null.
                                var updateResult by remember { mutableStateOf<UpdateResult?>(null) }
                                // Runs once per updater. The offer is recomputed only when
                                // checkIfDue reports true; otherwise the offer made at first
                                // composition stays as it is.
                                LaunchedEffect(updater) {
                                    if (updater.checkIfDue()) {
                                        offered = offerOnStart(updater.known(), 10, updater::isDismissed)
                                    }
                                }
                                // Keyed by the model, so the hub and every service wired around it
                                // are built again only when the model changes, which happens after
                                // a wipe.
                                val sync = remember(model) { syncHub(model) }
                                val hub = sync.hub
                                // A change to the owner, the model or the hub disposes the
                                // previous binding first, which stops the old hub, before the new
                                // hub is bound.
                                DisposableEffect(lifecycleOwner, model, hub) { bindSync(model, hub, lifecycleOwner) }
                                // Bumped to re-read the recovery record.
                                val recoveryTickState = remember { mutableIntStateOf(0) }
                                var recoveryTick by recoveryTickState
                                val otherDevicesState = rememberSaveable { mutableStateOf(false) }
                                var otherDevices by otherDevicesState
                                // Only remember is used here, not rememberSaveable, so device rows
                                // are lost on recreation while the flags around them survive.
                                val deviceRowsState = remember { mutableStateOf<List<DeviceRow>?>(null) }
                                var deviceRows by deviceRowsState
                                val removingOthersState = rememberSaveable { mutableStateOf(false) }
                                var removingOthers by removingOthersState
                                // The record is read again whenever the tick or the open state of
                                // settings changes, as well as on vault and unpair changes.
                                val recovery = recoveryRecord(hub, sync.unpairer, recoveryTick, settingsOpen)
                                // A non-null setupRecovery outranks settings and everything after
                                // it in the screen chain below.
                                val setupRecovery = recovery?.takeIf { setupStepShows(it) }
                                // Back closes settings only while settings are open and the
                                // recovery setup step is not showing. Otherwise the system's
                                // default back handling applies.
                                BackHandler(settingsOpen && setupRecovery == null) { settingsOpen = false }
                                // The State object is passed to inviteWhenLinked so it can read
                                // the live link rather than a copy captured at this composition.
                                val inviteNow = inviteLink.collectAsStateWithLifecycle()
                                val invite by inviteNow
                                val joiner = sync.joiner
                                val waiting by joiner.waiting.collectAsStateWithLifecycle()
                                val failed by joiner.failed.collectAsStateWithLifecycle()
                                // These are the mailbox ids the user has declined. Being saveable,
                                // the list survives recreation, but a wipe clears it through the
                                // key above.
                                var dismissedPorts by rememberSaveable { mutableStateOf(emptyList<String>()) }
                                // The first waiting invite the user has not set aside.
                                val port = waiting.firstOrNull { it.mailboxId !in dismissedPorts }
                                var invitingList by rememberSaveable { mutableStateOf<String?>(null) }
                                var addingDevice by rememberSaveable { mutableStateOf(false) }
                                var pairingOpen by rememberSaveable { mutableStateOf(false) }
                                val pairUrl by pairLink.collectAsStateWithLifecycle()
                                val pairJoiner = sync.pairJoiner
                                val inviter = rememberVaultInviter(sync, hub)
                                // With no inviter yet, a shared empty map is collected, so
                                // hostSteps always has a value for the effect below.
                                val hostSteps = (inviter?.steps ?: noSteps).collectAsStateWithLifecycle()
                                // The add-device sheet is drawn only inside settings, so the host
                                // counts as visible only when both flags are true.
                                val showingAddDevice = addingDevice && settingsOpen
                                LaunchedEffect(hostSteps.value, showingAddDevice) {
                                    // When a device shows its code but the add-device host is not
                                    // on screen, the user is told once instead. This runs again
                                    // whenever either input changes.
                                    PairNoticeLambda(showingAddDevice, model, hostSteps)(this)
                                }
                                // Shared by the task list's button and the pair-request snackbar.
                                // Both end up on the settings screen with the add-device sheet on
                                // top.
                                val openAddDevice = {
                                    settingsOpen = true
                                    addingDevice = true
                                }
                                var peopleFor by rememberSaveable { mutableStateOf<String?>(null) }
                                val deleter = sync.deleter
                                val deleteOpen = rememberSaveable { mutableStateOf(false) }
                                var deleting by deleteOpen
                                // Built once per deleter and null when there is no deleter. The
                                // email lambda reads the account state when it is called, and
                                // falls back to an empty string when the account is not Ready.
                                val deleteControl = remember(deleter) {
                                    deleter?.let {
                                        deleteControl(it, lifecycleScope) {
                                            (sync.account?.state?.value as? AccountState.Ready)?.email ?: ""
                                        }
                                    }
                                }
                                // A join shows either for a link that has arrived or for a waiting
                                // invite port that has not been set aside.
                                val joining = invite != null || port != null
                                val account = sync.account
                                // Without an account, a flow fixed at AccountState.None is
                                // collected, so the state is never null.
                                val accountStateNow = (account?.state ?: noAccount).collectAsStateWithLifecycle()
                                val accountState by accountStateNow
                                // False until the account has been looked at; nothing account-related shows before.
                                val accountSettledState = remember(account) { mutableStateOf(account == null) }
                                var accountSettled by accountSettledState
                                // The screen starts at the welcome screen. Any value the
                                // when-chain does not recognise also shows the welcome screen.
                                val accountScreenNow = rememberSaveable { mutableStateOf<String?>("welcome") }
                                var accountScreen by accountScreenNow
                                // Whose code the credentials page shows: a device name, or "\u0000account" for the account itself.
                                val codeForState = rememberSaveable { mutableStateOf<String?>(null) }
                                var codeFor by codeForState
                                val securing by (account?.securing ?: noSecuring).collectAsStateWithLifecycle()
                                // Runs once for each account object. The flag is set only after
                                // load returns, so the account screens wait for the first loaded
                                // state.
                                LaunchedEffect(account) {
                                    if (account != null) {
                                        account.load()
                                        accountSettled = true
                                    }
                                }
                                // Keyed on readiness as a Boolean rather than on the state itself,
                                // so it runs again when the account enters or leaves Ready and not
                                // on every state change. The account is refreshed only while an
                                // invite is pending and the account is Ready.
                                LaunchedEffect(account, invite, accountState is AccountState.Ready) {
                                    if (invite != null && accountState is AccountState.Ready) account?.refresh()
                                    // An invite that comes before the account is ready is held on it.
                                    inviteWhenLinked(account, inviteNow, accountStateNow)
                                }
                                // The link is cleared at once so the join screen leaves on the
                                // next recomposition. The cleanup and the list refresh run in
                                // lifecycleScope, so they finish even after that screen is gone.
                                val inviteDone = {
                                    inviteLink.value = null
                                    lifecycleScope.launch {
                                        clearInviteWhenDone()
                                        ListsHolder.refreshAll()
                                    }
                                }
                                // Starts as null, so the first run of the effect below can never
                                // read as a sign-out.
                                val wasSignedInState = remember(account) { mutableStateOf<Boolean?>(null) }
                                var wasSignedIn by wasSignedInState
                                // A bound SigningUp counts as signed in. It sits between sign-up
                                // and Ready, during the recovery-words step.
                                val signedIn = accountState is AccountState.Ready ||
                                    (accountState as? AccountState.SigningUp)?.bound == true
                                LaunchedEffect(accountSettled, signedIn) {
                                    // Only a true-to-false change after settling counts as a
                                    // sign-out. For example, wasSignedIn true and signedIn false
                                    // clears the code page, settings and the other-devices flow,
                                    // while the first run from null clears nothing.
                                    if (accountSettled && wasSignedIn == true && !signedIn) {
                                        codeFor = null
                                        settingsOpen = false
                                        deviceRows = null
                                        removingOthers = false
                                        otherDevices = false
                                    } else if (signedIn) {
                                        // Being signed in bumps the tick, so the recovery record
                                        // is read again for the new account.
                                        recoveryTick++
                                    }
                                    // Signed in after being signed out: a recovery or sign-in that
                                    // found other devices asks about them.
                                    handleRecoveredDevices(
                                        signedIn, account, hub, accountSettledState, wasSignedInState, codeForState,
                                        recoveryTickState, onSettings, deviceRowsState, removingOthersState, otherDevicesState,
                                    )
                                    // Recorded after handleRecoveredDevices has run, so that call
                                    // still sees the value from before this change.
                                    wasSignedIn = signedIn
                                }
                                LaunchedEffect(deleter, accountState is AccountState.Ready) {
                                    // Leaving Ready while a deleter exists closes both the delete
                                    // screen and settings, so neither stays open over the account
                                    // screens.
                                    if (deleter != null && accountState !is AccountState.Ready) {
                                        deleting = false
                                        settingsOpen = false
                                    }
                                    // A deletion carried here or asked about opens the delete
                                    // screen; looked at again after each vault sync, so one started
                                    // on another phone comes up by itself.
                                    hub.vaultStatus.collect { checkDeletionInProgress(deleter, accountStateNow, onSettings, deleteOpen) }
                                }
                                val notice = sync.notice
                                // Without a notice, a shared flow fixed at false is collected, so
                                // unreachable always has a value.
                                val unreachableOf = (notice?.unreachable ?: noUnreachable).collectAsStateWithLifecycle()
                                val unreachable by unreachableOf
                                LaunchedEffect(deleter, notice, accountState is AccountState.Ready, unreachable) {
                                    // As in the effect above, an unreachable account that is not
                                    // Ready closes the delete screen and settings before polling
                                    // starts.
                                    if (notice != null && unreachable != null && accountState !is AccountState.Ready) {
                                        deleting = false
                                        settingsOpen = false
                                    }
                                    pollDeletionNotice(deleter, notice, accountStateNow, unreachableOf, onSettings, deleteOpen)
                                }
                                LaunchedEffect(accountState is AccountState.Ready) {
                                    // Reaching Ready resets the sign-in flow, so a later sign-out
                                    // starts at the welcome screen. The hub looks again (a new
                                    // account's vault is configured only now), and a migration
                                    // fetches the passes its lists wait for.
                                    migrateAccount(hub, account, accountStateNow, accountScreenNow)
                                }
                                // A vault without an account keeps the app on the error screen
                                // rather than showing account or task screens.
                                if (account == null) {
                                    StoreErrorScreen(IllegalStateException("the vault holds no account"))
                                } else if (!accountSettled) {
                                    // Nothing is drawn until the account has loaded, so the
                                    // welcome screen never flashes before a Ready account.
                                    Unit
                                } else if (accountState !is AccountState.Ready) {
                                    val current = accountState
                                    if (current is AccountState.NeedsMigration) {
                                        // The screen leaves as soon as the account is Ready, so
                                        // what it hands on runs in the activity's scope.
                                        MigrationScreen(account, {
                                            // The permission is resolved each time the screen
                                            // asks, so an invite pass that arrives in the meantime
                                            // is picked up.
                                            signupPermission(account, joiner)
                                        }, { code -> lifecycleScope.launch { saveSignupCode(code) } }, {
                                            lifecycleScope.launch {
                                                // Both steps run one after the other in a single
                                                // coroutine, so invite joins resume only after the
                                                // migration has returned.
                                                account.migrate()
                                                joiner.resume()
                                            }
                                        })
                                    } else if (current is AccountState.SigningUp && current.bound) {
                                        // The recovery record is read asynchronously, so a bound
                                        // sign-up shows a loading screen until the first read
                                        // lands.
                                        if (recovery == null) {
                                            AccountLoading()
                                        } else {
                                            // Confirming the words bumps the tick, so the record
                                            // is read again and the setup step can give way once
                                            // the vault says it is done.
                                            RecoverySetupScreen(recovery, isAfterUnpair(recovery)) { generation, vaultId ->
                                                account.confirmWords(generation, vaultId)
                                                recoveryTick++
                                            }
                                        }
                                    } else {
                                        // The account screens are routed by plain strings. Each
                                        // screen's back action returns to the welcome screen.
                                        when (accountScreen) {
                                            "sign-up" -> {
                                                val email = (current as? AccountState.SigningUp)?.email ?: ""
                                                val link = invite
                                                // The slot exists only while a link is pending. It
                                                // lets the sign-up screen host the join inline with
                                                // its own done and back callbacks, and null hides
                                                // it.
                                                val inviteSlot: (@Composable (() -> Unit, () -> Unit) -> Unit)? = if (link == null) null else { onDone, onBack ->
                                                    JoinScreen(link, joiner, { list ->
                                                        inviteDone()
                                                        // The joined list is remembered as the last list and
                                                        // selected, so the task list opens on it once
                                                        // sign-up ends.
                                                        displayHolder.setLastList(list.id)
                                                        model.selectView(ListView.One(list.id))
                                                        model.notify("You joined ${list.name}.")
                                                        onDone()
                                                    }, { _ ->
                                                        inviteDone()
                                                        onBack()
                                                    }, null)
                                                }
                                                // As for the migration, what the screen hands on runs
                                                // in the activity's scope.
                                                SignUpScreen(account, email, {
                                                    signupPermission(account, joiner)
                                                }, inviteSlot, { code -> lifecycleScope.launch { saveSignupCode(code) } }, {
                                                    lifecycleScope.launch {
                                                        // As with the migration, joins resume only after
                                                        // sign-up has finished.
                                                        account.finishSignUp()
                                                        joiner.resume()
                                                    }
                                                }, { accountScreen = "welcome" })
                                            }
                                            "sign-in" -> SignInScreen(account, {}, { accountScreen = "welcome" })
                                            "words" -> WordsRecoveryScreen(account, {}, { accountScreen = "welcome" })
                                            else -> WelcomeScreen(
                                                invite != null,
                                                { accountScreen = "sign-up" },
                                                { accountScreen = "sign-in" },
                                                { accountScreen = "words" },
                                            )
                                        }
                                    }
                                } else if (deleting && deleteControl != null) {
                                    // A delete screen requires a control, which exists only when
                                    // the vault supports deletion and an account keeper is
                                    // present.
                                    DeleteAccountScreen(deleteControl) { deleting = false }
                                } else if (setupRecovery != null) {
                                    RecoverySetupScreen(setupRecovery, isAfterUnpair(setupRecovery)) { generation, vaultId ->
                                        account.confirmWords(generation, vaultId)
                                        recoveryTick++
                                    }
                                } else if (codeFor != null) {
                                    // codeFor is non-null in this branch. The fallback to an empty
                                    // string only satisfies the type.
                                    val target = codeFor ?: ""
                                    val email = (accountState as? AccountState.Ready)?.email ?: ""
                                    CredentialsCodePage(
                                        "Finish securing your account",
                                        email,
                                        { e ->
                                            if (target == "\u0000account") secureCodeText(e) else unpairCodeText(e, target)
                                        },
                                        account::requestSecureCode,
                                        { code, whose ->
                                            account.confirmCode(code, whose).also {
                                                // A confirmed code triggers an immediate sync, so
                                                // the change reaches the other devices without
                                                // waiting for the next pass.
                                                hub.syncNow()
                                            }
                                        },
                                        { codeFor = null },
                                        { codeFor = null },
                                    )
                                } else if (otherDevices && sync.recoverer != null && sync.unpairer != null) {
                                    // Both services were checked as non-null in the condition, so
                                    // these locals are never null.
                                    val recoverer = sync.recoverer
                                    val unpairer = sync.unpairer
                                    OtherDevicesScreen(
                                        deviceRows,
                                        recoverer::otherDevices,
                                        recoverer::stillRecovering,
                                        { name ->
                                            unpairer.unpairOthers(name) { device ->
                                                recoveryTick++
                                                codeFor = device
                                            }
                                        },
                                        removingOthers,
                                        { removingOthers = true },
                                        {
                                            // Closing this screen drops the cached rows, so the
                                            // next visit reads the devices afresh.
                                            otherDevices = false
                                            deviceRows = null
                                        },
                                    )
                                } else if (joining) {
                                    // The key is the link, or else the port's mailbox, so a
                                    // different invite starts a JoinScreen with fresh state.
                                    key(invite ?: port?.mailboxId) {
                                        JoinScreen(invite, joiner, { list ->
                                            inviteDone()
                                            displayHolder.setLastList(list.id)
                                            model.selectView(ListView.One(list.id))
                                            model.notify("You joined ${list.name}.")
                                            settingsOpen = false
                                        }, { mailboxId ->
                                            if (invite == null && port != null) {
                                                dismissedPorts = dismissedPorts + port.mailboxId
                                                joiner.decline(port.mailboxId)
                                            } else {
                                                inviteDone()
                                                // A join the link started is backed out of with it.
                                                mailboxId?.let { dismissedPorts = dismissedPorts + it; joiner.decline(it) }
                                            }
                                        }, if (invite == null) port else null)
                                    }
                                } else if (pairJoiner != null && (pairUrl != null || pairingOpen)) {
                                    // Pairing shows when a pair joiner exists and either a pair
                                    // link arrived or the user opened pairing from settings.
                                    PairScreen(pairUrl, pairJoiner, {
                                        // Success clears the link and both flags, so the chain
                                        // falls through to the task list, where the notice shows.
                                        pairLink.value = null
                                        pairingOpen = false
                                        settingsOpen = false
                                        model.notify("This device is paired.")
                                    }, { joined ->
                                        if (joined) {
                                            // A device that already joined is finished in the
                                            // activity's scope, so the work continues after this
                                            // screen leaves the composition; one still waiting
                                            // for approval is cancelled there.
                                            lifecycleScope.launch { pairJoiner.finish() ?: CancelPairJoinLambda(pairJoiner)(this) }
                                        }
                                        // Leaving clears the link and the manual flag whether or
                                        // not a join was under way.
                                        pairLink.value = null
                                        pairingOpen = false
                                    })
                                } else if (failed.isNotEmpty()) {
                                    // Only the first failure shows. Dismissing it removes it from
                                    // the map, and the next one appears under its own key.
                                    val (mailbox, error) = failed.entries.first().toPair()
                                    key(mailbox) {
                                        JoinFailedScreen(error) { joiner.dismiss(mailbox) }
                                    }
                                } else if (settingsOpen) {
                                    // The open-on setting is read from the vault holder, so a
                                    // change made on another device shows up here as well.
                                    val openOn by VaultHolder.openOn.collectAsStateWithLifecycle()
                                    // This scope is cancelled when settings leave the composition,
                                    // unlike lifecycleScope, which the other settings actions use.
                                    val scope = rememberCoroutineScope()
                                    val snackbarHost = remember { SnackbarHostState() }
                                    val tasksState by model.state.collectAsStateWithLifecycle()
                                    // Only pair-request snackbars are handled here. Other snackbar
                                    // messages are left to the task list.
                                    val pairRequest = tasksState.snackbar as? SnackbarMessage.PairRequest
                                    LaunchedEffect(pairRequest) {
                                        PairRequestSnackbarLambda(pairRequest, snackbarHost, model, openAddDevice)(this)
                                    }
                                    // These models are built only while settings show, so their
                                    // flow collection and effects stop when settings close.
                                    val syncUi = syncUi(hub, lifecycleScope, sync.notice)
                                    val listsUi = listsUi(hub, sync.removers, lifecycleScope) { peopleFor = it }
                                    val unpairer = sync.unpairer
                                    // Without an unpairer there is no Devices section.
                                    val devicesUi = if (unpairer == null) {
                                        null
                                    } else {
                                        devicesUi(
                                            hub,
                                            unpairer,
                                            lifecycleScope,
                                            { addingDevice = true },
                                            if (pairJoiner != null) {
                                                { pairingOpen = true }
                                            } else {
                                                null
                                            },
                                            { name -> codeFor = name },
                                        )
                                    }
                                    // The email falls back to an empty string when the account is
                                    // not Ready.
                                    val accountUi = AccountUi(
                                        (accountState as? AccountState.Ready)?.email ?: "",
                                        recovery,
                                        account::requestCode,
                                        account::ticket,
                                        { first, second, third ->
                                            account.changeEmail(first, second, third).also { hub.syncNow() }
                                        },
                                        account::requestCurrentCode,
                                        account::currentTicket,
                                        { first, second, third ->
                                            account.changePassword(first, second, third).also {
                                                hub.syncNow()
                                                recoveryTick++
                                            }
                                        },
                                        account::requestCredentialsCode,
                                        { code, _ -> account.credentialsTicket((accountState as? AccountState.Ready)?.email ?: "", code) },
                                        securing,
                                        { codeFor = "\u0000account" },
                                        account::currentMatches,
                                        { first, second -> account.secure(first, second) },
                                        if (deleteControl != null) {
                                            { deleting = true }
                                        } else {
                                            null
                                        },
                                    )
                                    // After a manual check the offer is recomputed, so an update
                                    // found from About also shows on the task list.
                                    val about = AboutUi("0.4.1", updateResult, { latest: LatestVersion -> openInBrowser(latest) }, {
                                        lifecycleScope.launch {
                                            updateResult = updater.checkNow()
                                            offered = offerOnStart(updater.known(), 10, updater::isDismissed)
                                        }
                                    })
                                    // The settings screen gets the display store's setter
                                    // directly, so display changes take effect through the display
                                    // flow collected at the top.
                                    SettingsScreen(
                                        display,
                                        displayHolder::set,
                                        { settingsOpen = false },
                                        syncUi,
                                        listsUi,
                                        openOn,
                                        { on -> scope.launch { SetOpenOnLambda(on, hub)() } },
                                        devicesUi,
                                        snackbarHost,
                                        accountUi,
                                        about,
                                    )
                                    // The people sheet lies over settings while peopleFor is set,
                                    // and its invite action opens the invite host below.
                                    peopleFor?.let { listId ->
                                        PeopleHost(
                                            listId,
                                            hub,
                                            sync.removers,
                                            sync.inviters,
                                            sync.authority,
                                            lifecycleScope,
                                            { invitingList = it },
                                            { ListsHolder.refresh(listId) },
                                            { peopleFor = null },
                                        )
                                    }
                                    // The invite sheet shows for the list chosen from the people
                                    // sheet. Dismissing it clears the choice.
                                    invitingList?.let { listId ->
                                        InviteHost(listId, sync.inviters, hub) { invitingList = null }
                                    }
                                    // The add-device sheet shows only inside settings. This is why
                                    // openAddDevice sets both flags.
                                    if (addingDevice) {
                                        AddDeviceHost(sync.inviters) { addingDevice = false }
                                    }
                                } else {
                                    // The attachment pipeline comes from the sync bundle, so a
                                    // wipe that rebuilds the hub also rebuilds it.
                                    val attachments = sync.attachments
                                    // Dismissing records the version code, so offerOnStart leaves
                                    // this version out later, and it clears the current offer at
                                    // once.
                                    val offer = offered?.let { version ->
                                        UpdateOffer({ openInBrowser(version) }, {
                                            updater.dismiss(version.versionCode)
                                            offered = null
                                        })
                                    }
                                    // A pasted link goes through the same flow as a tapped one, so
                                    // the join branch takes over on the next recomposition.
                                    TaskListScreen(
                                        model,
                                        { settingsOpen = true },
                                        { pasted -> inviteLink.value = pasted },
                                        openAddDevice,
                                        offer,
                                        attachments,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands [hub] to the view model and the registry, and starts or stops it as [owner]
     * comes to the foreground or leaves it.
     */
    private fun DisposableEffectScope.bindSync(model: TasksViewModel, hub: SyncHub, owner: LifecycleOwner): DisposableEffectResult {
        // The model and the process-wide registry both point at the newest hub.
        model.sync = hub
        SyncRegistry.hub = hub
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                model.onForeground()
                lifecycleScope.launch { ListsHolder.refreshAll() }
                hub.start()
                return@LifecycleEventObserver
            }
            if (event == Lifecycle.Event.ON_STOP) {
                // Going to the background stops the hub. Other events are ignored.
                hub.stop()
            }
        }
        // A newly added observer is brought up to the owner's current state, so binding while the
        // owner is already started delivers ON_START at once and starts the hub.
        owner.lifecycle.addObserver(observer)
        // Disposal stops the hub even when no ON_STOP arrived, and unhooks the observer so a later
        // lifecycle event cannot restart it; a replaced hub is let go by the model and the registry.
        return SyncDisposer(owner, observer, hub, model)
    }

    /** The join screen for [link]; closing it dismisses the invite it was showing. */
    @Composable
    private fun JoinContent(
        link: String,
        joiner: InviteJoiner,
        store: DisplayStore,
        model: TasksViewModel,
        keeper: AccountKeeper,
        close: () -> Unit,
        onJoined: () -> Unit,
        onBack: () -> Unit,
    ) {
        // Keyed by the link, so a different invite starts a fresh screen.
        key(link) {
            // Keyed by the link, so a new invite gets fresh screen state.
            JoinScreen(
                link,
                joiner,
                { list: OpenList -> onListJoined(store, model, close, onJoined, keeper, list) },
                { dismissed: String? ->
                    if (dismissed != null) {
                        // A mailbox id given on leave is dismissed before the screen closes. A
                        // null id skips the dismissal.
                        joiner.dismiss(dismissed)
                    }
                    close()
                    onBack()
                },
            )
        }
    }

    /** Opens the list just joined and lets the account know about it. */
    private fun onListJoined(
        store: DisplayStore,
        model: TasksViewModel,
        close: () -> Unit,
        onJoined: () -> Unit,
        keeper: AccountKeeper,
        list: OpenList,
    ) {
        // The steps run in order: remember the list, select it, announce it, note it with the
        // account in lifecycleScope so that call outlives the screen, then close.
        store.setLastList(list.id)
        model.selectView(ListView.One(list.id))
        model.notify("You joined " + list.name + ".")
        lifecycleScope.launch { keeper.noteJoinedDuringSignUp(list.id) }
        close()
        onJoined()
    }

    /**
     * Closes the invite screen. Without a pending link, the port's mailbox is kept so
     * the invite can still arrive through it.
     */
    private fun onInviteClosed(
        port: InviteJoinPort?,
        joiner: InviteJoiner,
        close: () -> Unit,
        pendingLink: State<String?>,
        mailboxes: MutableState<List<String>>,
        dismissed: String?,
    ) {
        // Without a pending link, the port's mailbox id is added to the list the caller keeps.
        if (pendingLink.value == null && port != null) {
            mailboxes.value = mailboxes.value + port.mailboxId
        }
        // A dismissed mailbox is handed to the joiner only when the screen reported one.
        if (dismissed != null) {
            joiner.dismiss(dismissed)
        }
        close()
    }

    private fun onPairingDone(vm: TasksViewModel, cycle: MutableState<Boolean>, reload: MutableState<Boolean>) {
        // Clearing the link and both flags leaves the pairing branch, and the notice then shows on
        // the next screen.
        pairLink.value = null
        reload.value = false
        cycle.value = false
        vm.notify("Paired. Your lists are on their way.")
    }

    private fun onOpenOnChosen(scope: CoroutineScope, hub: SyncHub, choice: OpenOn) {
        // The open-on change runs in the scope the caller passes in, and is cancelled with it.
        scope.launch { SetOpenOnLambda(choice, hub)() }
    }

    /** Dismisses [version] so it is not offered again. */
    private fun dismissUpdate(check: UpdateCheck, version: LatestVersion, latest: MutableState<LatestVersion?>) {
        // The dismissal is recorded by version code before the offer is cleared.
        check.dismiss(version.versionCode)
        latest.value = null
    }

    /**
     * Opens the list and vault stores, then publishes [startup]: ready with the interim
     * list's tasks, or failed with the first error met.
     */
    internal fun openStores() {
        // Opening runs in lifecycleScope, so it is abandoned if the activity is destroyed first.
        lifecycleScope.launch {
            // The list store opens first. A failure publishes Failed and returns, so the vault
            // store is not opened at all.
            ListsHolder.get(applicationContext).onFailure {
                startup.value = Startup.Failed(it)
                return@launch
            }
            // The vault store opens only after the lists succeed. Its failure also ends the
            // launch.
            VaultHolder.get(applicationContext).onFailure { startup.value = Startup.Failed(it); return@launch }

            // With no interim list, the failure carries the reason of the first failed list. A
            // phone that holds no list yet (a new install) is ready with none.
            startup.value = ListsHolder.interim()?.let { Startup.Ready(it.tasks) }
                ?: ListsHolder.failed.value.firstOrNull()?.let { Startup.Failed(unopenedListError(it.reason)) }
                ?: Startup.Ready(null)
        }
    }

    /**
     * What the "update" button does: hand off to the browser. A failed intent must
     * never bring the screen down.
     */
    private fun openInBrowser(latest: LatestVersion) {
        try {
            // Any activity that handles ACTION_VIEW for the URL can open it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latest.url)))
        } catch (e: ActivityNotFoundException) {
            // Nothing that can open the link. Say nothing rather than crash.
        }
    }

    /**
     * Brings the attachment pipeline up. Two pumps run: one between the transfers and
     * the view model, one between the hub and the transfers.
     */
    private fun attachmentsFor(hub: SyncHub, vm: TasksViewModel): AttachmentTransfers {
        // The transfers come from a holder that uses the application context, so the same instance
        // can serve a model after a wipe.
        val transfers = AttachmentHolder.get(applicationContext)
        // Both pumps live in lifecycleScope and stop with the activity, or at the next phone wipe,
        // when the new model gets pumps of its own.
        launchUntilWipe { collectCommittedAttachments(transfers, vm) }
        launchUntilWipe { collectSyncStatuses(hub, transfers) }
        // The transfers are returned at once, while both pumps keep running in the background.
        return transfers
    }

    /** Runs [block] in lifecycleScope until the wipe count moves past the current one. */
    private fun launchUntilWipe(block: suspend CoroutineScope.() -> Unit) {
        // The current count is captured at call time. For example, with a count of 2, the watcher
        // cancels the job as soon as [opened] reports 3.
        val wipe = opened.value
        // The job runs in lifecycleScope, so destroying the activity cancels it even without a
        // wipe.
        val job = lifecycleScope.launch(block = block)
        lifecycleScope.launch {
            // first suspends until the count changes, and the watcher ends right after it cancels
            // the job.
            opened.first { it != wipe }
            job.cancel()
        }
    }

    /** Builds the sync hub for the opened vault and the services wired around it. */
    private fun syncHub(vm: TasksViewModel): AppSync =
        run {
            // With no vault open, every service built from the vault below is null, while the hub
            // and the list services are still built.
            val opened = VaultHolder.opened()
            // Assigned once every service it depends on exists; the callbacks below read it lazily.
            lateinit var hub: SyncHub
            // The same hub, for the callbacks written as functions of their own.
            val hubRef = Ref.ObjectRef<SyncHub>()
            // One HTTP client is shared by the services built here, apart from the pair joiners,
            // which use pairHttp.
            val http = OkHttpClient()
            // The account keeper exists only with an open vault. Deletion, unpair rotation and
            // recovery claims all depend on it.
            val keeper = opened?.let { AppAccount.get(applicationContext, it) }
            // Missed tombstones are kept in a file under the lists' files directory and shared by
            // the notice and the deleter.
            val misses = FileTombstoneMisses(File(ListsHolder.filesDir(applicationContext), "deletion-misses"))

            // The notice exists only for a vault that implements NoticeVault. Its wipe callback
            // stops the hub as part of the phone wipe.
            val deletionNotice =
                (opened as? NoticeVault)?.let { vault ->
                    DeletionNotice(
                        vault,
                        lifecycleScope,
                        { id -> fetchTombstone(id, vault, http) },
                        { awaitNoGroupCreation(hubRef) },
                        { hub.vaultChanged() },
                        { OpenRustDeletionLists()() },
                        { list, group, second, third -> eraseGroupOf(list, group, second, third, http) },
                        { PhoneWipe.wipe(applicationContext) { hub.stop() } },
                        misses = misses,
                    )
                }

            // The recovery keeper reads the current lists whenever it needs them, and pushes
            // through hubRef, so it works with the hub built later.
            val recoveryKeeper =
                opened?.let { port ->
                    val revoker = RelayRevoker(http)
                    RecoveryKeeper(
                        port,
                        { ListsHolder.lists.value },
                        VaultRecoveryRelay({ relayUrlOf(port) }, http),
                        { list, registration -> registerRecovery(list, registration, port, http) },
                        { list, device -> revokeRelay(revoker, list, port, device) },
                        { list -> pushOpenList(list, hubRef) },
                        { canClaimRecovery(keeper, port) },
                        { isRecoveryUnowned(keeper) },
                    )
                }

            // The account-side rotation is present only when a keeper exists. Without it the
            // unpairer gets null for that step.
            val unpairer =
                opened?.let { port ->
                    val swap =
                        keeper?.let { account ->
                            // The rotation completes before the hub hears of the change.
                            AccountUnpairer(account, hubRef)
                        }
                    Unpairer(
                        port,
                        { ListsHolder.lists.value },
                        RelayRevoker(http),
                        { KeeperPass(recoveryKeeper)() },
                        swap,
                        { list -> VaultPusher(hubRef)(list) },
                    )
                }

            // The reconciler's callbacks reach the hub only when they run, after the hub exists.
            // It also signals the deletion notice when there is one.
            val reconciler =
                opened?.let { port ->
                    VaultReconciler(
                        port,
                        { ListsHolder.lists.value },
                        ListJoins { ListsHolder.filesDir(applicationContext) },
                        { list, request, token -> admitList(list, request, token, http, hubRef) },
                        { pushVaultFlag(hubRef) },
                        { hub.pullVault() },
                        { list, device -> unpairIfPresent(unpairer, list, device) },
                        deviceName(applicationContext),
                        { ListsHolder.failed.value.mapTo(HashSet()) { it.id } },
                        { hub.vaultChanged() },
                        { continueUnpairs(unpairer) },
                        recoveryKeeper,
                        ListRecoveryHosts(port, { ListsHolder.filesDir(applicationContext) }, http, lifecycleScope),
                        HubListReplacing(hubRef),
                        { deletionNotice?.signal() },
                    )
                }

            // The inviters build inviters per list or for the vault on demand, each over this
            // client and hubRef.
            val inviters =
                Inviters(
                    { list -> listInviter(list, http, hubRef) },
                    { port -> portInviter(port, http, hubRef) },
                )
            // The invite joiner comes from a process-level holder, so it is the same object across
            // hub rebuilds.
            val joiner =
                AppJoiner.get(applicationContext)
            // Device pairing exists only for a vault that implements PairJoinPort. A joiner
            // refuses while the account is being deleted.
            val deviceJoiner =
                (opened as? PairJoinPort)
                    ?.let { port ->
                        PairJoiners.forVault(port) { joinPort ->
                            DevicePairJoiner(
                                port = { joinPort },
                                api = { relay -> MailboxApi(relay, pairHttp) },
                                hub = CurrentHubReplacing,
                                deviceName = {
                                    pairDeviceName(deviceName(applicationContext))
                                },
                                refused = { isAccountBeingDeleted(joinPort) },
                            )
                        }
                    }
            // The authority reads the current lists on each call, so it follows lists that are
            // added or removed.
            val authority = RelayAuthority({ ListsHolder.lists.value }, { list -> SyncHubAuthority(http)(list) })
            // A separate revoker serves the removers. The unpairer built its own above.
            val revoker = RelayRevoker(http)
            val removers =
                Removers(
                    { list -> SyncHubRemovers(revoker, hubRef, authority)(list) },
                )

            // Written by the reconcile callback from report.again after every reconcile and read
            // by the hub through a later callback, so the two share one flag.
            val stopping = AtomicBoolean(false)
            // The constructor only stores these callbacks. They run after this function returns,
            // by which time every local they read is set.
            hub =
                SyncHub(
                    lifecycleScope,
                    ListsHolder.lists,
                    { SyncClient(it.sync, productionRelayFactory(it.sync), lifecycleScope) },
                    { listId ->
                        ListsHolder.refresh(listId)
                        ListsHolder.refreshOthers(listId)
                        vm.reload()
                    },
                    opened,
                    {
                        // The vault's client is built with pullFirst set and with hooks for remote
                        // changes and account signals. The signal hook does nothing when there is
                        // no notice.
                        SyncClient(
                            it,
                            productionRelayFactory(it),
                            lifecycleScope,
                            // A deletion pulled from another phone is passed, and acknowledged,
                            // while the app is open.
                            onRemoteChange = { lifecycleScope.launch { passDeletionNotice(deletionNotice) } },
                            pullFirst = true,
                            onAccountSignal = { _ -> deletionNotice?.signal() },
                        )
                    },
                    {
                        // Without a vault the reconciler is null, so the report is null and the
                        // flag becomes false.
                        val report = reconciler?.reconcile()
                        // The hub's follow-up pass comes while the report asks for one. It is
                        // re-evaluated after every reconcile.
                        stopping.set(report?.again == true)
                        // The model is told about each reconcile with the hub itself.
                        vm.reconciled(hub)
                    },
                    { lists -> passInvites(inviters, lists) },
                    { resumeJoins(joiner, deviceJoiner, vm) },
                    { lists -> passRemovals(removers, lists) },
                    { lists -> passAuthority(authority, lists) },
                    { passVault(opened, inviters) },
                    { opened?.let { openMailboxIds(it) } ?: emptySet() },
                    { stopping.get() },
                    { list -> enableSyncFor(list, http, @Suppress("UNCHECKED_CAST") (hubRef as Ref.ObjectRef<SyncHub?>)) },
                    { canStartAccountSync(keeper, deletionNotice) },
                    { !PhoneWipe.wiping },
                )
            // From here on, callbacks that read hubRef find the hub.
            hubRef.element = hub
            // One initial pass of the deletion notice runs at build time, before any remote change
            // has arrived.
            deletionNotice?.let { notice -> lifecycleScope.launch { passDeletionNotice(notice) } }
            // Each time the vault syncs, the notice hears that the account is reachable.
            deletionNotice?.let { notice ->
                launchUntilWipe { collectVaultStatus(@Suppress("UNCHECKED_CAST") (hubRef as Ref.ObjectRef<SyncHub?>), notice) }
            }

            // The recoverer takes the hub directly, so it can only be built after the hub exists.
            val recoverer =
                opened?.let { port ->
                    Recoverer(
                        port,
                        VaultRecoveryRelay({ relayUrl() }, http),
                        RustRecoveryCore,
                        relayHostAdmitter(http, lifecycleScope),
                        hub,
                        ListsHolder.filesDir(applicationContext),
                    )
                }
            // The recoverer is published on AppAccount, and is set to null when no vault is open.
            AppAccount.recoverer = recoverer
            // Deletion needs a vault that implements DeletionVault and an account keeper.
            // Otherwise the deleter is null and the delete screen is never offered.
            val deleter =
                (opened as? DeletionVault)
                    ?.takeIf { keeper != null }
                    ?.let { vault ->
                        val api = AccountApi(SyncConfig.relayUrl, http)
                        // The steps read the hub through a lambda and get this activity for the
                        // work they do.
                        val steps = SyncHubDeletionSteps({ hub }, authority, removers, this@MainActivity)
                        val notMe = PrefsNotMeStore(applicationContext)
                        AccountDeleter(
                            vault,
                            { OpenRustDeletionLists()() },
                            api,
                            { AccountAuthLookup(keeper)() },
                            steps,
                            eraseRelay = { list -> AccountRelayLookup(api, http)(list) },
                            unopenedLists = { unopenedListNamesAfterSync(hubRef, vault) },
                            tombstoneMissingSince = { day -> missesSince(misses, day) },
                            passwordMatches = { password -> keeperPasswordMatches(keeper, password) },
                            notMeStore =
                                notMe,
                        )
                    }

            val activeHub = hub
            val attachments = attachmentsFor(activeHub, vm)
            // Everything that depends on the vault may be null in this bundle. Hub, inviters,
            // joiner, removers, authority and attachments are always present.
            AppSync(activeHub, unpairer, inviters, joiner, removers, deviceJoiner, recoveryKeeper, recoverer, authority, attachments, keeper, deleter, deletionNotice)
        }

    companion object {
        /** Stores the About screen's check result. */
        internal fun setAboutResult(state: MutableState<UpdateResult?>, result: UpdateResult) {
            // This only writes the state. Compose then redraws the About screen.
            state.value = result
        }

        internal fun setAccountScreen(state: MutableState<String?>, screen: String) {
            state.value = screen
        }

        internal fun setAccountRead(state: MutableState<Boolean>, read: Boolean) {
            state.value = read
        }

        /**
         * Offers [result] as the latest version, unless it was dismissed. A fresh check that
         * finds an update clears the earlier dismissal first.
         */
        internal fun noteUpdate(check: UpdateCheck, latest: MutableState<LatestVersion?>, result: UpdateResult, fresh: Boolean) {
            // A fresh check that finds an update clears old dismissals. For example, a version
            // dismissed earlier is offered again once a fresh check reports Available.
            if (fresh && result is UpdateResult.Available) {
                check.clearDismissed()
            }
            // offerAfter decides from the current offer, the result, the dismissal record and
            // freshness, and its answer replaces the offer.
            latest.value = offerAfter(latest.value, result, check::isDismissed, fresh)
        }
    }
}

/** Where the pending links are kept across process death. */
private const val PAIR_LINK_KEY = "dev.tasks.app.pairLink"
private const val INVITE_LINK_KEY = "dev.tasks.app.inviteLink"

private const val ACCOUNT_WORDS = "words"
private const val ACCOUNT_SIGN_IN = "sign-in"
private const val ACCOUNT_SIGN_UP = "sign-up"
private const val ACCOUNT_WELCOME = "welcome"

/**
 * The interval recoveryRecord waits between reads while the setup step shows, 3,000 ms.
 */
private const val RECOVERY_REREAD_MS = 3_000L

internal const val NOTICE_RECHECK_MS = 60_000L

private const val SECURE_ACCOUNT = "\u0000account"

/**
 * Shared flows that no one writes. They give collectors a value when the real source is absent.
 */
private val noSecuring = MutableStateFlow(false)

private val noAccount: StateFlow<AccountState> = MutableStateFlow(AccountState.None)

/**
 * A single client at file level serves every pair joiner, so rebuilding the hub does not create
 * new ones.
 */
private val pairHttp = OkHttpClient()

private val noSteps: StateFlow<Map<String, HostStep>> = MutableStateFlow(emptyMap())

/**
 * Held at file level, so it lasts for the process and outlives activity recreation and wipes.
 */
internal val noticedPairings = HashSet<String>()

internal val LightScrim = Color.argb(0xE6, 0xFF, 0xFF, 0xFF)

internal val DarkScrim = Color.argb(0x80, 0x1B, 0x1B, 0x1B)

private fun deleteControl(
    deleter: AccountDeleter,
    scope: kotlinx.coroutines.CoroutineScope,
    emailOf: () -> String,
) = object : DeleteAccountControl {
    // The control forwards to the deleter. Only email reads the given lambda, and only keepGoing
    // uses the given scope.
    override val state = deleter.state

    override suspend fun inProgress() = deleter.inProgress()

    override suspend fun choices() = deleter.choices()

    override suspend fun passwordIsRight(password: String) = deleter.passwordIsRight(password)

    override suspend fun email() = emailOf()

    override suspend fun sendCode(email: String) = deleter.sendCode(email)

    override suspend fun start(
        picks: List<DeletionPick>,
        password: String,
        email: String,
        code: String,
    ) = deleter.start(picks, password, email, code)

    override suspend fun startedElsewhere() = deleter.startedElsewhere()

    override suspend fun takeOver(password: String) = deleter.takeOver(password)

    override suspend fun notMe() = deleter.notMe()

    override suspend fun pick(picks: List<DeletionPick>) = deleter.pick(picks)

    override suspend fun deleteAnyway() = deleter.deleteAnyway()

    override suspend fun unopened() = deleter.unopened()

    // Continuing runs in the scope passed in, so from the activity it can outlive the delete
    // screen.
    override fun keepGoing() = deleter.keepGoing(scope)
}

/** How many groups still say nobody has set them up. Groups whose sync info fails to load are not counted. */
internal suspend fun waitingForGroups(): Int {
    // For example, among three lists where one is deleted, one reports configured false and one
    // throws on syncInfo, the count is 1.
    var n = 0
    for (list in ListsHolder.lists.value) {
        // Deleted lists are never counted.
        if (list.deleted) continue
        try {
            if (!list.sync.syncInfo().configured) n++
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled caller stops instead of getting a partial
            // count.
            throw e
        } catch (ignored: Exception) {
        }
    }
    return n
}

/** The permission used to sign up: a held or pending invite pass first, else a signup code from the open vault. */
internal suspend fun signupPermission(account: AccountKeeper, joiner: InviteJoiner): Permission? {
    // A failed lookup of the held pass counts as having none, and cancellation is still rethrown.
    val held =
        try {
            account.heldInvitePass()
        } catch (e: CancellationException) {
            throw e
        } catch (ignored: Exception) {
            null
        }
    // The pass the account holds comes before the joiner's signup pass.
    val pass = held ?: joiner.signupPass.value
    // Any pass wins over a vault signup code. For example, with a joiner pass and a vault code
    // both present, the result is Permission.Pass.
    if (pass != null) return Permission.Pass(pass)
    val code =
        try {
            // Without an open vault there is no code. A failed read is treated the same way.
            VaultHolder.opened()?.signupCode()
        } catch (e: CancellationException) {
            throw e
        } catch (ignored: Exception) {
            null
        }
    // Null means neither a pass nor a code was found.
    return if (code != null) Permission.Code(code) else null
}

// State readers and writers used by the onCreate composition.
private fun readInt(state: State<Int>): Int = state.value

private fun readStartup(state: State<Startup>): Startup = state.value

private fun setLatestVersion(state: MutableState<LatestVersion?>, value: LatestVersion?) {
    state.value = value
}

private fun setUpdateResult(
    state: MutableState<UpdateResult?>,
    value: UpdateResult?,
) {
    state.value = value
}

private fun setCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setDevices(
    state: MutableState<List<DeviceRow>>,
    value: List<DeviceRow>,
) {
    state.value = value
}

private fun readString(state: State<String>): String = state.value

private fun readInviteJoinPorts(state: State<List<InviteJoinPort>>): List<InviteJoinPort> = state.value

private fun readJoinErrors(state: State<Map<String, JoinError>>): Map<String, JoinError> = state.value

private fun setPendingNames(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun setInputText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readText(state: State<String>): String = state.value

private fun readHostSteps(state: State<Map<String, HostStep>>): Map<String, HostStep> = state.value

private fun setStatusText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readAccountState(state: State<AccountState>): AccountState = state.value

private fun setErrorText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setMessageText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readFlag(state: State<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEnabled(state: State<Boolean>): Boolean = state.value

private fun readOpenOn(state: State<OpenOn>): OpenOn = state.value

private fun readTasksState(state: State<TasksState>): TasksState = state.value

private fun readDisplay(state: State<Display>): Display = state.value

private val noReport: kotlinx.coroutines.flow.StateFlow<UnpairReport> =
    kotlinx.coroutines.flow.MutableStateFlow(UnpairReport())

/**
 * The vault's recovery record, passed through [recoveryShown]. It is re-read whenever the vault,
 * its sync status, the unpair report, [reads] or [onSettings] change; a failed read keeps the
 * previous record. Null while no vault is open.
 */
@Composable
internal fun recoveryRecord(
    hub: SyncHub,
    unpairer: Unpairer?,
    reads: Int,
    onSettings: Boolean,
): RecoveryView? {
    // With no vault open, no state is read and the function returns null right away.
    val vault = VaultHolder.opened() ?: return null
    val status by hub.vaultStatus.collectAsStateWithLifecycle()
    val report by (unpairer?.report ?: noReport).collectAsStateWithLifecycle()
    // The record survives recomposition, so a failed read leaves the last good record showing.
    val kept = remember { mutableStateOf<RecoveryView?>(null) }
    suspend fun read() {
        // recoveryShown combines the recovery view with the vault's removed flag. An exception
        // keeps the previous record.
        kept.value = try {
            recoveryShown(vault.recovery(), vault.removed())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            kept.value
        }
    }
    // Any of these keys changing starts a new read and cancels one still running.
    LaunchedEffect(vault, status, report, reads, onSettings) { read() }
    // Poll every three seconds while the one-time setup step shows.
    val awaitingFace = setupStepShows(kept.value)
    LaunchedEffect(vault, awaitingFace) {
        // The loop ends when the effect restarts with awaitingFace false, and the restart cancels
        // the old loop.
        while (awaitingFace) {
            kotlinx.coroutines.delay(RECOVERY_REREAD_MS)
            read()
        }
    }
    return kept.value
}

/** Builds an Inviter for the given vault; throws IOException if sync is off. */
internal suspend fun vaultInviterFor(
    vault: SyncPort,
    http: okhttp3.OkHttpClient,
    hub: () -> dev.tasks.app.sync.SyncHub,
): Inviter {
    // A vault without a relay URL has sync off, and the IOException reports that.
    val relay = vault.syncInfo().relayUrl
        ?: throw IOException("vault sync is off")
    // The invitee registration is resolved before the Inviter is built, so an error there also
    // aborts the build.
    val registration = inviteeRegistration(vault, http)
    return Inviter.forVault(
        vault,
        MailboxApi(relay, http),
        registration,
        // Pushes the vault now; false when the push gives no result.
        { hub().pushVault() ?: false },
        // Announces the vault change to the hub.
        { hub().vaultChanged() },
        // True while the account is being deleted.
        { accountBeingDeleted(vault) },
    )
}

/**
 * Remember the [Inviter] for the open vault, or null while no vault is open,
 * sync is off, or it could not be built. It is built at most once per
 * [AppSync.inviters].
 */
@Composable
internal fun rememberVaultInviter(sync: AppSync, hub: SyncHub): Inviter? {
    val inviters = sync.inviters
    // Any status other than Off counts as enabled.
    val enabled = hub.vaultStatus.collectAsStateWithLifecycle().value != SyncStatus.Off
    // Keyed on inviters, so a new inviters object discards the old inviter.
    var inviter by remember(inviters) { mutableStateOf<Inviter?>(null) }
    LaunchedEffect(inviters, enabled) {
        val vault = VaultHolder.opened() ?: return@LaunchedEffect
        // Building is skipped while sync is off or once an inviter exists. A failed build leaves
        // null, so it is tried again when enabled changes.
        if (!enabled || inviter != null) return@LaunchedEffect
        inviter = try {
            // Only cancellation escapes. Every other failure leaves inviter at null.
            inviters.forVault(vault)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
    return inviter
}

/** The sync deep link carried by an Intent; a null intent reads as having
 *  neither an action nor data. */
internal fun linkOf(intent: Intent?): IntentLink? =
    intentLinkOf(intent?.action, intent?.dataString, false)

/** Build an [Inviter] for an open list over its relay mailbox, with the
 * invitee registration for the list's sync.
 *
 * Throws [IOException] when sync is off for the list. */
internal suspend fun inviterFor(
    list: OpenList,
    http: OkHttpClient,
    hub: () -> SyncHub,
): Inviter {
    // A list without a relay URL has sync off and throws before anything else is built.
    val relay = list.sync.syncInfo().relayUrl
        ?: throw IOException("sync is off for this list")
    val invitee = inviteeRegistration(list.sync, http)
    val transport = MailboxApi(relay, http)
    // The callbacks reach the hub, vault and account only when the inviter calls them, so it
    // always sees the current ones.
    return Inviter(
        list, transport, invitee,
        // Pushes the list now; no result counts as not pushed.
        { hub().pushNow(list.id) ?: false },
        { hub().localChange(list.id) },
        { ListsHolder.refreshOthers(list.id) },
        { VaultHolder.opened()?.signupCode() },
        { AppAccount.current()?.signupPassForInvite() },
        { accountBeingDeleted(VaultHolder.opened()) },
        { AccountApi(relay, http).legacyWindowOpen() },
    )
}

private fun peopleHostMembers(state: MutableState<List<MemberInfo>>): List<MemberInfo> = state.value

private fun peopleHostRole(state: MutableState<Role>): Role = state.value

private val peopleHostFlag = { state: MutableState<Boolean> -> state.value }

private val setPeopleHostFlag = { state: MutableState<Boolean> ->
    { value: Boolean -> state.value = value }
}

private val peopleHostBusy = { state: MutableState<Boolean> -> state.value }

private val setPeopleHostBusy = { state: MutableState<Boolean> ->
    { value: Boolean -> state.value = value }
}

private val peopleHostCount = { state: MutableIntState -> state.intValue }

private val peopleHostRemover = { state: MutableState<Remover?> -> state.value }

/// Run a people-list write chained off the local-change notice, then bump
/// the host's counter when the write succeeded.
private suspend fun peopleHostWrite(
    onMembersChanged: suspend () -> Unit,
    hub: SyncHub,
    listId: String,
    count: MutableIntState,
    block: suspend () -> Unit,
): Result<Unit> {
    // The local change runs as part of the write. The counter is bumped only after a success,
    // which makes PeopleHost read the roster again.
    val result = listWrite(block, { hub.localChange(listId) }, onMembersChanged)
    if (result.isSuccess) peopleHostLambda21(count, peopleHostCount(count) + 1)
    return result
}

/// Run a removal through [peopleHostWrite], then, if it succeeded and a
/// remover is active, hand the removal to it in the given scope. The
/// write's result is returned either way.
private fun peopleHostRemoval(
    onMembersChanged: suspend () -> Unit,
    hub: SyncHub,
    listId: String,
    count: MutableIntState,
    scope: CoroutineScope,
    remover: MutableState<Remover?>,
    block: suspend () -> Unit,
): suspend () -> Result<Unit> =
    {
        peopleHostWrite(onMembersChanged, hub, listId, count, block).also {
            // The remover is read at call time, so a remover resolved after the lambda was built
            // is still used.
            val active = peopleHostRemover(remover)
            // A failed write or a missing remover skips the handoff. The write's result is
            // returned unchanged in both cases.
            if (it.isSuccess && active != null) scope.launch { passRemoval(active, count) }
        }
    }

/// Pass authority for the list to the relay once the local result
/// succeeded. Best effort: failures other than cancellation are ignored.
private fun peopleHostToRelay(
    scope: CoroutineScope,
    authority: RelayAuthority,
    listId: String,
    result: Result<Unit>,
): Result<Unit> {
    // A failed local write never reaches the relay.
    if (result.isSuccess) {
        scope.launch {
            try {
                // The relay handoff runs in the given scope, so the caller gets the local result
                // without waiting for it.
                authority.pass(listId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
    }
    // The result returned is the local one whatever the relay does.
    return result
}

/**
 * Shows the Add Device sheet for the opened vault. Renders nothing while no vault is
 * open or the [Inviter] is still loading; dismisses itself if loading the [Inviter] fails.
 */
@Composable
private fun AddDeviceHost(inviters: Inviters, onDismiss: () -> Unit) {
  // Without an open vault, nothing is drawn and no inviter is built.
  val vault = VaultHolder.opened() ?: return
  var inviter by remember { mutableStateOf<Inviter?>(null) }
  var failed by remember { mutableStateOf(false) }
  // Keyed by the vault, so a different vault builds a new inviter.
  LaunchedEffect(vault) {
    try {
      inviter = inviters.forVault(vault as SyncPort)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      failed = true
    }
  }
  // Dismissal runs from an effect rather than during composition, and only once after a failure.
  LaunchedEffect(failed) {
    if (failed) {
      onDismiss()
    }
  }
  // Nothing is drawn until the inviter is ready.
  val current = inviter ?: return
  AddDeviceSheet(current, onDismiss)
}

private fun syncUiLambda21(scope: CoroutineScope, hub: SyncHub, state: State<List<OpenList>>, id: String) {
    // The list is looked up when the action runs. The restore then runs in the given scope.
    scope.launch { restoreList(listsUiPort(state, id), hub) }
}

/**
 * Null means the sync info could not be read. Callers compare with true, so null counts as not
 * configured.
 */
private suspend fun isConfigured(list: OpenList): Boolean? =
    try {
        list.sync.syncInfo().configured
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        null
    }

/// Apply the chosen night mode to the whole app (API 31+ only); SYSTEM clears the
/// override back to the device setting.
fun ComponentActivity.setAppNightMode(theme: ThemeChoice) {
    // 31 is Android 12 (S), the first release with setApplicationNightMode.
    if (Build.VERSION.SDK_INT < 31) return
    val mode =
        when (theme) {
            ThemeChoice.DARK -> UiModeManager.MODE_NIGHT_YES
            // The AUTO mode hands the choice back to the system's night setting.
            ThemeChoice.SYSTEM -> UiModeManager.MODE_NIGHT_AUTO
            ThemeChoice.LIGHT -> UiModeManager.MODE_NIGHT_NO
        }
    // A missing service is skipped by the safe call.
    getSystemService(UiModeManager::class.java)?.setApplicationNightMode(mode)
}

/// Restore a trashed list, then emit a local change for it. Emits the change on
/// success only; any failure is returned as a failed Result.
suspend fun restoreList(list: OpenList, hub: SyncHub): Result<Unit> =
    try {
        // The local change is reported only after the restore returns without throwing.
        list.lists.restore()
        hub.localChange(list.id)
        Result.success(Unit)
    } catch (ce: CancellationException) {
        // Cancellation is rethrown instead of being turned into a failed Result.
        throw ce
    } catch (e: Exception) {
        Result.failure(e)
    }

private fun recoveryRecordLambda0(state: State<out SyncStatus>): SyncStatus = state.value

private fun recoveryRecordLambda1(state: State<UnpairReport>): UnpairReport = state.value

private fun recoveryRecordLambda4(state: MutableState<RecoveryView>, view: RecoveryView) {
    state.value = view
}

private fun rememberVaultInviterLambda2(
    state: MutableState<Inviter>,
    inviter: Inviter,
) {
    state.value = inviter
}

private fun peopleHostLambda0(state: State<out List<OpenList>>): List<OpenList> = state.value

/**
 * The cast only drops the wildcard variance; the same map object is returned.
 */
private fun peopleHostLambda1(state: State<out Map<String, out List<String>>>): Map<String, List<String>> =
    state.value as Map<String, List<String>>

private fun peopleHostLambda6(state: State<out Map<String, out SyncStatus>>): Map<String, SyncStatus> =
    state.value as Map<String, SyncStatus>

private fun peopleHostLambda9(state: MutableState<List<MemberInfo>>, list: List<MemberInfo>) {
    state.value = list
}

private fun peopleHostLambda12(state: MutableState<Role>, role: Role) {
    state.value = role
}

fun peopleHostLambda21(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun peopleHostLambda24(state: MutableState<Remover>, remover: Remover) {
    state.value = remover
}

private fun peopleHostLambda26(state: State<Boolean>): Boolean = state.value

private fun inviteHostLambda0(state: State<out List<OpenList>>): List<OpenList> = state.value

private fun inviteHostLambda1(state: State<out Map<String, out List<String>>>): Map<String, List<String>> =
    state.value as Map<String, List<String>>

private fun inviteHostLambda6(
    state: MutableState<Inviter>,
    inviter: Inviter,
) {
    state.value = inviter
}

private fun addDeviceHostLambda3(
    state: MutableState<Inviter>,
    inviter: Inviter,
) {
    state.value = inviter
}

private fun devicesUiLambda2(state: State<out SyncStatus>): SyncStatus = state.value

private fun devicesUiLambda3(state: State<UnpairReport>): UnpairReport = state.value

fun devicesUiLambda6(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun devicesUiLambda9(state: MutableState<List<VaultDevice>>, list: List<VaultDevice>) {
    state.value = list
}

private fun devicesUiLambda15(state: MutableState<Map<String, String>>, map: Map<String, String>) {
    state.value = map
}

private fun devicesUiLambda18(state: MutableState<Boolean?>, b: Boolean?) {
    state.value = b
}

private fun devicesUiLambda21(state: MutableState<Boolean?>, b: Boolean?) {
    state.value = b
}

private fun listsUiLambda0(state: State<out List<OpenList>>): List<OpenList> = state.value

private fun listsUiLambda1(state: State<out List<FailedList>>): List<FailedList> = state.value

private fun listsUiLambda2(state: State<out Map<String, out List<String>>>): Map<String, List<String>> =
    state.value as Map<String, List<String>>

private fun listsUiLambda3(state: State<out Map<String, out SyncStatus>>): Map<String, SyncStatus> =
    state.value as Map<String, SyncStatus>

fun listsUiLambda7(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun listsUiLambda10(state: MutableState<Map<String, ListEnd>>, map: Map<String, ListEnd>) {
    state.value = map
}

private fun syncUiLambda0(state: State<Boolean>): Boolean = state.value

fun syncUiLambda1(state: State<out List<OpenList>>): List<OpenList> = state.value

private fun syncUiLambda2(state: State<out Map<String, out SyncStatus>>): Map<String, SyncStatus> =
    state.value as Map<String, SyncStatus>

private fun syncUiLambda3(state: State<out Map<String, out SetupState>>): Map<String, SetupState> =
    state.value as Map<String, SetupState>

private fun syncUiLambda4(state: State<out SyncStatus>): SyncStatus = state.value

private fun syncUiLambda5(state: State<out Map<String, out List<String?>>>): Map<String, List<String>> =
    state.value as Map<String, List<String>>

private fun syncUiLambda8(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

/**
 * A flow fixed at false, collected when a list has no remover, so removeArmed always has a value.
 */
private val noPrompt: StateFlow<Boolean> = MutableStateFlow(false)

/**
 * The "People" sheet for [listId]: members, roles and the member actions.
 * Renders nothing for a list whose sync has no people port.
 * See `PeopleSheet` for the rendering.
 */
@Composable
private fun PeopleHost(
    listId: String,
    hub: SyncHub,
    removers: Removers,
    inviters: Inviters,
    authority: RelayAuthority,
    scope: CoroutineScope,
    onInvite: (String) -> Unit,
    onMembersChanged: suspend () -> Unit,
    onDismiss: () -> Unit,
) {
    val lists by ListsHolder.lists.collectAsStateWithLifecycle()
    val others by ListsHolder.others.collectAsStateWithLifecycle()
    // Deleted lists are skipped, so a list in the trash counts as gone for this sheet.
    val list = lists.firstOrNull { it.id == listId && !it.deleted }
    // A removed local list resolves to no row: close the sheet — it is gone.
    LaunchedEffect(list == null) { if (list == null) onDismiss() }
    // The return comes after the effect, so the effect is in the composition and can close the
    // sheet.
    if (list == null) return
    // A list whose sync is not a PeoplePort shows nothing, and here the sheet does not close
    // itself.
    val port = list.sync as? PeoplePort ?: return
    // The roster uses the same merged display name as the list screen.
    val names = displayNames(lists, others.mapValues { it.value.filterNotNull() })
    val statuses by hub.statuses.collectAsStateWithLifecycle()
    var members by remember(listId) { mutableStateOf<List<MemberInfo>>(emptyList()) }
    var myRole by remember(listId) { mutableStateOf<Role?>(null) }
    var synced by remember(listId) { mutableStateOf(false) }
    // Whether the core has made this list read-only; read with the roster.
    var removed by remember(listId) { mutableStateOf(false) }
    // Bumped after each successful write, and it keys the roster reload below.
    val reads = remember { mutableIntStateOf(0) }
    // The resolved remover for this list; its prompt drives `removeArmed`.
    // Resolved off the main thread, keyed to the list.
    val removerState = remember(listId) { mutableStateOf<Remover?>(null) }
    // The remover is resolved in an effect keyed on the list id and removers. A failed lookup
    // leaves null, which turns the removal actions off.
    LaunchedEffect(listId, removers) {
        removerState.value = try {
            removers.forList(list)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
    val remover = removerState.value
    // Without a remover, the shared false flow is collected.
    val removeArmed by (remover?.prompt ?: noPrompt).collectAsStateWithLifecycle()
    // Refresh when the list identity, its sync status, a write, or the prompt changes.
    LaunchedEffect(listId, statuses[listId], reads.intValue, removeArmed) {
        // A failed read keeps the previous values; cancellation still propagates.
        try {
            // The four reads run in order. An exception stops the remaining ones, so values read
            // before it are kept and later ones keep their old values.
            members = port.members()
            myRole = port.myRole()
            synced = list.sync.syncInfo().configured
            removed = port.removed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }
    // A read-only list renders no write surface here.
    val writable = synced && !removed
    // Removal controls need a resolved remover on a writable list.
    val rem = if (writable) remover else null

    // Role changes are written, then relayed through `toRelay`.
    val setRole: (suspend (String, Role) -> Result<Unit>)? =
        if (!writable) null else
        remember(listId, port, hub, onMembersChanged, scope, authority) {
            { name: String, role: Role ->
                peopleHostToRelay(scope, authority, listId, peopleHostWrite(onMembersChanged, hub, listId, reads) {
                    setRole(port, name, role)
                })
            }
        }

    // Transfer by name, written and relayed like role changes.
    val transfer: (suspend (String) -> Result<Unit>)? =
        if (!writable) null else
        remember(listId, port, hub, onMembersChanged, scope, authority) {
            { key: String ->
                peopleHostToRelay(scope, authority, listId, peopleHostWrite(onMembersChanged, hub, listId, reads) {
                    transferOwner(port, key)
                })
            }
        }

    // Removes a member through `removal`.
    val remove: (suspend (String) -> Result<Unit>)? =
        if (rem == null) null else
        remember(hub, listId, onMembersChanged, removerState, scope, port) {
            { name: String ->
                peopleHostRemoval(onMembersChanged, hub, listId, reads, scope, removerState) {
                    // The removal is built and run at once, so a success both bumps the roster
                    // and, when a remover exists, hands the removal on.
                    removeMember(port, name)
                }.invoke()
            }
        }

    // Leaves the list through `removal`.
    val leave: (suspend () -> Result<Unit>)? =
        if (rem == null) null else {
            // Remembered per port, so the leave block stays the same object while the port does.
            val leaveList: suspend () -> Unit = remember(port) { { port.leaveList() } }
            peopleHostRemoval(onMembersChanged, hub, listId, reads, scope, removerState, leaveList)
        }

    // Rotates the key; a false result means the change was not pushed.
    val changeKey: (suspend () -> Result<Unit>)? =
        if (rem == null) null else
        remember(rem) {
            {
                try {
                    // False means the new key was not pushed, which is reported as a failed Result
                    // with an IOException.
                    if (rem.changeKey()) Result.success(Unit)
                    else Result.failure(IOException("not pushed"))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
        }

    // Written by name without relaying.
    val sync: suspend (String) -> Result<Unit> = remember(listId, port, onMembersChanged, hub) {
        { name: String ->
            peopleHostWrite(onMembersChanged, hub, listId, reads) { setMyName(port, name) }
        }
    }

    // The invite affordance is offered only for a writable list.
    val invite: (() -> Unit)? =
        if (writable) remember(listId, onInvite) { { onInvite(listId) } } else null
    // The title prefers the merged display name and falls back to the list's own name.
    PeopleSheet(
        names[listId] ?: list.name,
        PeopleUi(
            members, myRole, sync, setRole, transfer, remove, leave, invite, changeKey,
            removeArmed, removed,
        ),
        onDismiss,
    )
}

// The InviteHost composable shows the invite sheet for one list and looks up
// the current inviter and the user's own name in that list.
@Composable
private fun InviteHost(listId: String, inviters: Inviters, hub: SyncHub, onDismiss: () -> Unit) {
    val lists by ListsHolder.lists.collectAsStateWithLifecycle()
    val others by ListsHolder.others.collectAsStateWithLifecycle()
    // A list missing from the current lists draws nothing. Deleted lists are not excluded here.
    val list = lists.firstOrNull { it.id == listId } ?: return
    val names = displayNames(lists, others.mapValues { it.value.filterNotNull() })
    // The Inviter is resolved asynchronously; if resolving it fails it stays
    // null and no sheet is shown.
    var inviter by remember(listId) { mutableStateOf<Inviter?>(null) }
    LaunchedEffect(listId) {
        // A failed lookup leaves inviter null, and nothing is drawn.
        inviter = try {
            inviters.forList(list)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
    val inv = inviter ?: return
    // The name lambdas read the list when called. Renaming needs an InvitePort and reports a local
    // change after the write.
    InviteSheet(
        name = names[listId] ?: list.name,
        inviter = inv,
        myName = {
            list.tasks.members().firstOrNull { it.isYou }?.name
        },
        onMyNameChange = { n ->
            val port = list.sync as? InvitePort
                ?: throw IOException("not a core list")
            port.setMyName(n)
            hub.localChange(listId)
        },
        onDismiss = onDismiss,
    )
}

/**
 * Builds the Devices section model for the open vault, or null when no vault is open. Sync,
 * device and list state is re-read whenever the vault status, the unpair report or the refresh
 * counter changes; a failed read keeps the previous value.
 */
@Composable
fun devicesUi(hub: SyncHub, unpairer: Unpairer, scope: CoroutineScope, onAddDevice: (() -> Unit)?, onPair: (() -> Unit)?, onUnpaired: (String) -> Unit = {}): DevicesUi? {
    // With no open vault there is no Devices section.
    val port = VaultHolder.opened() ?: return null
    val context = LocalContext.current
    // Remembered per context, so the device-name value is computed once for that context.
    val deviceRenameHandler = remember(context) { deviceName(context) }
    val vaultStatus by hub.vaultStatus.collectAsStateWithLifecycle()
    val unpairReport by unpairer.report.collectAsStateWithLifecycle()
    // Bumped after an unpair so the vault data is re-read.
    var refresh by remember { mutableIntStateOf(0) }
    var devices by remember { mutableStateOf<List<VaultDevice>>(emptyList()) }
    var removed by remember { mutableStateOf(false) }
    var listNames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Both flags stay null until the first read, so pairingButtons decides without them at first.
    var syncEnabled by remember { mutableStateOf<Boolean?>(null) }
    var lanVisible by remember { mutableStateOf<Boolean?>(null) }
    // Each value is read on its own. A failing read keeps only that value as it was, and the
    // others still update.
    LaunchedEffect(port, vaultStatus, unpairReport, refresh) {
        syncEnabled = try {
            port.syncInfo().configured
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            syncEnabled
        }
        lanVisible = try {
            (port as? PairJoinPort)?.hasOtherDevices()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            lanVisible
        }
        devices = try {
            port.devices()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            devices
        }
        listNames = try {
            port.vaultLists().associate { it.listId to it.name }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            listNames
        }
        removed = try {
            port.removed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            removed
        }
    }
    // Which pairing buttons are offered depends on sync being configured and on other devices
    // being visible.
    val pairing = pairingButtons(syncEnabled, lanVisible)
    val deviceRows = deviceRows(devices, deviceRenameHandler)
    // Unpair messages come first, then the messages for unreachable devices.
    val unpairMessages = unpairMessages(devices, unpairReport) +
        unreachableMessages(devices, unpairReport, listNames)
    return DevicesUi(
        rows = deviceRows,
        messages = unpairMessages,
        unpaired = removed,
        addDevice = onAddDevice.takeIf { pairing.addDevice },
        pairWithOther = onPair.takeIf { pairing.pairWithOther },
        unpair = { deviceId ->
            devices.firstOrNull { it.vaultDeviceId == deviceId }?.let { device ->
                scope.launch {
                    // Only ids in the current device list start an unpair.
                    unpairer.start(device.vaultDeviceId)
                    // The refresh is bumped only after start returns. A start that throws skips
                    // both the refresh and the callback.
                    refresh++
                    onUnpaired(device.name)
                }
            }
        },
        blockers = unpairBlockers(devices, unpairReport),
    )
}

internal fun readDeviceCount(state: MutableIntState): Int = state.intValue

private fun readDevices(state: MutableState<List<VaultDevice>>): List<VaultDevice> =
    state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readNames(state: MutableState<Map<String, String>>): Map<String, String> =
    state.value

private fun readOpenFlag(state: MutableState<Boolean?>): Boolean? = state.value

private fun readBusyFlag(state: MutableState<Boolean?>): Boolean? = state.value

// Tapping a device: report its trimmed name (or the id's first 6 chars), then unpair it in the background.
private fun onDeviceSelected(
    showToast: (String) -> Unit,
    scope: CoroutineScope,
    devices: MutableState<List<VaultDevice>>,
    unpairer: Unpairer,
    refreshTick: MutableIntState,
    id: String,
) {
    // For example, a device named " Tablet " shows "Tablet", while a blank or unknown name falls
    // back to the id's first six characters.
    val name =
        devices
            .value
            .find { it.vaultDeviceId == id }
            ?.name
            ?.trim()
            ?.takeIf { it.isNotEmpty() } ?: id.take(6)
    showToast(name)
    // The unpair runs in the given scope after the name is shown, so the name appears without
    // waiting.
    scope.launch { startUnpairer(unpairer, id, refreshTick) }
}

/** Resolve the launch view from the open-on setting, the last opened list and the non-deleted lists. */
internal fun coldStartView(store: DisplayStore): ListView =
    when (
        val view = startView(
            VaultHolder.openOn.value,
            store.lastList(),
            ListsHolder.lists.value.filter { !it.deleted }.mapTo(HashSet()) { it.id },
        )
    ) {
        // startView decides from the open-on setting, the last list and the ids of the lists that
        // are not deleted.
        StartView.All -> ListView.All
        is StartView.One -> ListView.One(view.listId)
    }

// Gathers the lists, their names, sync ends and the actions on them into one ListsUi.
@Composable
private fun listsUi(hub: SyncHub, removers: Removers, scope: CoroutineScope, onPeople: (String) -> Unit): ListsUi {
    val lists by ListsHolder.lists.collectAsStateWithLifecycle()
    val failed by ListsHolder.failed.collectAsStateWithLifecycle()
    val others by ListsHolder.others.collectAsStateWithLifecycle()
    val statuses by hub.statuses.collectAsStateWithLifecycle()
    val names = displayNames(lists, others.mapValues { it.value.filterNotNull() })
    val reads = remember { mutableIntStateOf(0) }
    val ends = remember { mutableStateOf<Map<String, ListEnd>>(emptyMap()) }

    // first throws for an id not in the current lists. renameInCore and deleteLocal catch that
    // through runCatching.
    fun port(id: String): OpenList = lists.first { it.id == id }

    // Recomputes the end of each live list from its sync state; on failure the last known end stays.
    LaunchedEffect(lists, statuses, reads.intValue) {
        // For example, a list that is not a PeoplePort ends as DELETE. A PeoplePort whose reads
        // fail keeps its last end, or DELETE if it had none.
        ends.value =
            lists.filter { !it.deleted }.associate { list ->
                list.id to
                    ((list.sync as? PeoplePort)
                        ?.let {
                            try {
                                val configured = list.sync.syncInfo().configured
                                // Leaving is allowed only when the list's sync is configured.
                                listEnd(role = it.myRole(), removed = it.removed(), canLeave = configured)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                ends.value[list.id] ?: ListEnd.DELETE
                            }
                        } ?: ListEnd.DELETE)
            }
    }
    return ListsUi(
        active = lists.filter { !it.deleted }.map { ListRowUi(it.id, names.getValue(it.id), ends.value[it.id] ?: ListEnd.DELETE) },
        deleted = lists.filter { it.deleted }.map { ListRowUi(it.id, names.getValue(it.id)) },
        needsPushNames = failed.map { it.id },
        countTasksIn = { listTaskCount(port(it).tasks) },
        renameInCore = { id, title ->
            runCatching {
                // The local change is reported only after the rename returns.
                port(id).lists.rename(title)
                hub.localChange(id)
            }
        },
        deleteLocal = { id ->
            runCatching {
                val list = port(id)
                list.lists.delete()
                hub.localChange(id)
            }
        },
        restoreInCore = { id -> restoreList(port(id), hub) },
        onManagePeople = onPeople,
        shared = { id ->
            val list = port(id)
            val port = list.sync as? PeoplePort
            if (port == null) {
                Result.failure(IOException("not a synced core list"))
            } else {
                // A successful leave hands the list to its remover in the given scope and passes
                // the counter, so the ends are computed again.
                listWrite(
                    block = { leaveList(port) },
                    localChange = { hub.localChange(id) },
                    onMembersChanged = { hub.onApplied(id) },
                ).also { if (it.isSuccess) scope.launch { passListRemover(removers, list, reads) } }
            }
        },
    )
}

/**
 * A flow fixed at false, used when there is no deletion notice.
 */
private val noUnreachable: StateFlow<Boolean> =
    kotlinx.coroutines.flow.MutableStateFlow(false)

private fun listsUiPort(
    state: State<List<OpenList>>,
    id: String
): OpenList {
    val match = { list: OpenList ->
        list.id == id
    }
    // Throws NoSuchElementException when the id is no longer among the lists.
    return listsUiLambda0(state).first { list ->
        match(list)
    }
}

private fun listsUiLambda6(state: MutableIntState): Int {
    return state.intValue
}

private fun listsUiLambda9(state: MutableState<Map<String, ListEnd>>): Map<String, ListEnd> {
    return state.value
}

@Composable
private fun syncUi(
    hub: SyncHub,
    scope: kotlinx.coroutines.CoroutineScope,
    notice: dev.tasks.app.sync.DeletionNotice?
): dev.tasks.app.ui.settings.SyncUi {
    // Without a notice, the account always reads as reachable.
    val unreachable = notice?.unreachable ?: noUnreachable
    val unreachableState = unreachable.collectAsStateWithLifecycle()
    val listsState = dev.tasks.app.data.ListsHolder.lists.collectAsStateWithLifecycle()
    val statuses = hub.statuses.collectAsStateWithLifecycle()
    val setups = hub.setups.collectAsStateWithLifecycle()
    val vaultStatus = hub.vaultStatus.collectAsStateWithLifecycle()
    val others = dev.tasks.app.data.ListsHolder.others.collectAsStateWithLifecycle()
    val names = displayNames(syncUiLambda1(listsState), syncUiLambda5(others))
    val port = dev.tasks.app.data.VaultHolder.opened()
    // The set of configured list ids survives recomposition and is rebuilt by the effect below.
    val configuredState = remember {
        mutableStateOf<Set<String>>(emptySet())
    }
    val vaultConfiguredState = remember { mutableStateOf(false) }

    // Recheck which lists have sync set up whenever the lists, their statuses or their setups change.
    LaunchedEffect(syncUiLambda1(listsState), syncUiLambda2(statuses), syncUiLambda3(setups)) {
        syncUiLambda8(
            configuredState,
            syncUiLambda1(listsState)
                .filter {
                    // Only a confirmed true counts, so a list whose info cannot be read is left
                    // out.
                    isConfigured(
                        it
                    ) == true
                }
                .mapTo(HashSet()) { it.id }
        )
    }

    // Any failure other than cancellation reads as an unconfigured vault.
    LaunchedEffect(port, syncUiLambda4(vaultStatus)) {
        // A null port also gives false, so without a vault no vault line is added.
        syncUiLambda11(
            vaultConfiguredState,
            try {
                port?.syncInfo()?.configured == true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
        )
    }
    // For example, with lists A, B and C where A and B are configured and A reports a status, the
    // summary gets A's status, Off for B, and the vault line when the vault is configured.
    val configuredNow = syncUiLambda1(listsState).filter { it.id in syncUiLambda7(configuredState) }
    // A configured list without a status yet counts as Off.
    val perList = configuredNow.map { syncUiLambda2(statuses)[it.id] ?: SyncStatus.Off }
    val vaultLine = syncUiLambda4(vaultStatus)
    val all = perList + listOfNotNull(vaultLine.takeIf { syncUiLambda10(vaultConfiguredState) })
    // Continuing that example, C is neither deleted, configured nor being set up, so unconfigured
    // counts 1.
    val unconfigured = syncUiLambda1(listsState).count {
        !it.deleted && it.id !in syncUiLambda7(
            configuredState
        ) && it.id !in syncUiLambda3(setups)
    }
    val summary = syncSummary(all, syncUiLambda3(setups).values, unconfigured, syncUiLambda0(unreachableState))
    // Deleted lists go to the restore section under their merged names.
    val deleted = syncUiLambda1(listsState)
        .filter { it.deleted }
        .map { dev.tasks.app.ui.settings.DeletedListUi(it.id, names.getValue(it.id)) }
    return dev.tasks.app.ui.settings.SyncUi(
        summary,
        { syncUiLambda18(scope, hub) },
        deleted,
        { id -> syncUiLambda21(scope, hub, listsState, id) }
    )
}

private fun syncUiLambda7(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun syncUiLambda10(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun syncUiLambda11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun syncUiLambda18(scope: kotlinx.coroutines.CoroutineScope, hub: SyncHub) {
    scope.launch {
        // Launched rather than awaited, so the button returns at once.
        hub.syncAll()
    }
}
