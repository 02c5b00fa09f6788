package dev.tasks.app

import android.app.UiModeManager
import android.content.Intent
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.tasks.app.data.DisplayHolder
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.PhoneWipe
import dev.tasks.app.data.Startup
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.sync.AccountState
import dev.tasks.app.sync.DeviceRow
import dev.tasks.app.sync.IntentLink
import dev.tasks.app.ui.JoinFailedScreen
import dev.tasks.app.ui.JoinScreen
import dev.tasks.app.ui.ListView
import dev.tasks.app.ui.PairScreen
import dev.tasks.app.ui.SnackbarMessage
import dev.tasks.app.ui.TasksViewModel
import dev.tasks.app.ui.account.AccountLoading
import dev.tasks.app.ui.account.AccountUi
import dev.tasks.app.ui.account.CredentialsCodePage
import dev.tasks.app.ui.account.DeleteAccountScreen
import dev.tasks.app.ui.account.MigrationScreen
import dev.tasks.app.ui.account.SignInScreen
import dev.tasks.app.ui.account.SignUpScreen
import dev.tasks.app.ui.account.WelcomeScreen
import dev.tasks.app.ui.account.WordsRecoveryScreen
import dev.tasks.app.ui.account.secureCodeText
import dev.tasks.app.ui.account.unpairCodeText
import dev.tasks.app.ui.list.StoreErrorScreen
import dev.tasks.app.ui.list.TaskListScreen
import dev.tasks.app.ui.list.UpdateOffer
import dev.tasks.app.ui.recovery.OtherDevicesScreen
import dev.tasks.app.ui.recovery.RecoverySetupScreen
import dev.tasks.app.ui.recovery.SensitiveClipboard
import dev.tasks.app.ui.recovery.isAfterUnpair
import dev.tasks.app.ui.recovery.setupStepShows
import dev.tasks.app.ui.settings.AboutUi
import dev.tasks.app.ui.settings.SettingsScreen
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.resolveDark
import dev.tasks.app.update.LatestVersion
import dev.tasks.app.update.UpdateCheck
import dev.tasks.app.update.UpdateResult
import dev.tasks.app.update.offerOnStart
import dev.tasks.app.update.updatePrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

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
        // The new intent replaces the launch intent, so later reads of `intent` see the link that
        // just arrived rather than the one that started the activity.
        super.onNewIntent(intent)
        setIntent(intent)
        when (val link = linkOf(intent)) {
            is IntentLink.Invite -> inviteLink.value = link.link
            is IntentLink.Pair -> pairLink.value = link.link
            // An intent without a recognised link leaves any pending invite or pair link in place.
            null -> Unit
        }
    }

    /** The sensitive clipboard is told whenever the window regains focus. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) SensitiveClipboard.onFocus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a pending link is written. On restore an absent key reads back as null, which
        // clears that link.
        pairLink.value?.let { outState.putString(PAIR_LINK_KEY, it) }
        inviteLink.value?.let { outState.putString(INVITE_LINK_KEY, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A saved link is newer than whatever launched the activity, so the
        // launch intent is read only when there is none to restore.
        if (savedInstanceState == null) {
            when (val link = linkOf(intent)) {
                is IntentLink.Invite -> inviteLink.value = link.link
                is IntentLink.Pair -> pairLink.value = link.link
                null -> { }
            }
        } else {
            // Both links are taken from the bundle, even when null, so the launch intent cannot
            // bring back a link that was opened or declined before recreation.
            pairLink.value = savedInstanceState.getString(PAIR_LINK_KEY)
            inviteLink.value = savedInstanceState.getString(INVITE_LINK_KEY)
        }
        openStores()

        // Every phone wipe bumps [opened], which keys the whole screen.
        lifecycleScope.launch {
            PhoneWipe.wipes.collect {
                opened.value = it
            }
        }
        val open = startup.asStateFlow()
        val displayHolder = DisplayHolder.get(applicationContext)
        setContent {
            val display by displayHolder.display.collectAsStateWithLifecycle()
            // Keeps the system's night mode for this app in step with the chosen theme.
            LaunchedEffect(display.theme) {
                // setApplicationNightMode exists only from API 31, so older devices keep the
                // system's own night mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val inLight = resolveDark(display.theme, false)
                    val inDark = resolveDark(display.theme, true)
                    // A theme that resolves differently under a light and a dark system follows
                    // the system, so it maps to AUTO. If the theme is light under a light system
                    // and dark under a dark one, it gives AUTO. If it is dark under both, it gives
                    // YES.
                    val mode = when {
                        inLight != inDark -> UiModeManager.MODE_NIGHT_AUTO
                        inDark -> UiModeManager.MODE_NIGHT_YES
                        else -> UiModeManager.MODE_NIGHT_NO
                    }
                    getSystemService(UiModeManager::class.java).setApplicationNightMode(mode)
                }
            }
            val dark = resolveDark(display.theme, isSystemInDarkTheme())
            // The system bars' icons follow the resolved theme.
            LaunchedEffect(dark) {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                // A "light" bar appearance means dark icons, so a dark theme asks for light icons.
                controller.isAppearanceLightStatusBars = !dark
                controller.isAppearanceLightNavigationBars = !dark
            }
            TasksTheme(display) {
                val wiped by opened.collectAsStateWithLifecycle()
                // Everything composed below, including rememberSaveable state, is thrown away when
                // the wipe count changes. A wipe therefore returns every screen flag to its
                // initial value.
                key(wiped) {
                    val state by open.collectAsStateWithLifecycle()
                    var settingsOpen by rememberSaveable { mutableStateOf(false) }
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(TasksTheme.colors.ground)
                            .safeDrawingPadding()
                    ) {
                        when (val s = state) {
                            // Nothing but the ground colour is drawn while the stores are still
                            // opening.
                            Startup.Loading -> Unit
                            is Startup.Failed -> StoreErrorScreen(s.error)
                            is Startup.Ready -> {
                                // Keyed by the wipe count, so a wipe gets a fresh model.
                                val model: TasksViewModel = viewModel(
                                    key = "tasks-$wiped",
                                    factory = TasksViewModel.Factory(ListsHolder.lists, view = coldStartView(displayHolder), others = ListsHolder.others),
                                )
                                val lifecycleOwner = LocalLifecycleOwner.current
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
                                var updateResult by remember { mutableStateOf<UpdateResult?>(null) }
                                // The check runs once per updater. The offer is recomputed only
                                // when a check was actually due and ran.
                                LaunchedEffect(updater) {
                                    if (updater.checkIfDue()) {
                                        offered = offerOnStart(updater.known(), 10, updater::isDismissed)
                                    }
                                }
                                // A new model, which comes after a wipe, gets a new sync bundle.
                                // Everything below that reads `sync` follows it.
                                val sync = remember(model) { syncHub(model) }
                                val hub = sync.hub
                                // Adding an observer to a lifecycle that has already started
                                // replays ON_START. A sync therefore runs as soon as this effect
                                // attaches, and again on every return to the foreground. Removing
                                // the observer on dispose keeps a replaced hub from being asked to
                                // sync.
                                DisposableEffect(lifecycleOwner, model, hub) {
                                    val observer = LifecycleEventObserver { _, event ->
                                        if (event == Lifecycle.Event.ON_START) hub.syncNow()
                                    }
                                    lifecycleOwner.lifecycle.addObserver(observer)
                                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                                }
                                // Bumped to re-read the recovery record.
                                var recoveryTick by remember { mutableIntStateOf(0) }
                                var otherDevices by rememberSaveable { mutableStateOf(false) }
                                var deviceRows by remember { mutableStateOf<List<DeviceRow>?>(null) }
                                var removingOthers by rememberSaveable { mutableStateOf(false) }
                                // Bumping the tick, or opening or closing settings, makes the
                                // recovery record be read again.
                                val recovery = recoveryRecord(hub, sync.unpairer, recoveryTick, settingsOpen)
                                val setupRecovery = recovery?.takeIf { setupStepShows(it) }
                                // Back closes settings only while no recovery setup step is
                                // showing. The setup step is checked before settings in the screen
                                // order below, so it is never dismissed this way.
                                BackHandler(settingsOpen && setupRecovery == null) { settingsOpen = false }
                                val invite by inviteLink.collectAsStateWithLifecycle()
                                val joiner = sync.joiner
                                val waiting by joiner.waiting.collectAsStateWithLifecycle()
                                val failed by joiner.failed.collectAsStateWithLifecycle()
                                var dismissedPorts by rememberSaveable { mutableStateOf(emptyList<String>()) }
                                // The first waiting invite the user has not set aside.
                                val port = waiting.firstOrNull { it.mailboxId !in dismissedPorts }
                                var invitingList by rememberSaveable { mutableStateOf<String?>(null) }
                                var addingDevice by rememberSaveable { mutableStateOf(false) }
                                var pairingOpen by rememberSaveable { mutableStateOf(false) }
                                val pairUrl by pairLink.collectAsStateWithLifecycle()
                                val pairJoiner = sync.pairJoiner
                                val inviter = rememberVaultInviter(sync, hub)
                                val hostSteps by (inviter?.steps ?: noSteps).collectAsStateWithLifecycle()
                                // The add-device host is drawn only inside the settings branch, so
                                // the flag alone does not make it visible.
                                val showingAddDevice = addingDevice && settingsOpen
                                LaunchedEffect(hostSteps, showingAddDevice) {
                                    // When a device is waiting but the add-device host is not on
                                    // screen, the user is told instead. This runs again whenever
                                    // either input changes.
                                    if (!showingAddDevice && hostSteps.isNotEmpty()) {
                                        model.notify("A device is waiting to be added.")
                                    }
                                }
                                // Both flags are set because adding a device only shows while
                                // settings are open.
                                val openAddDevice = {
                                    settingsOpen = true
                                    addingDevice = true
                                }
                                var peopleFor by rememberSaveable { mutableStateOf<String?>(null) }
                                val deleter = sync.deleter
                                var deleting by rememberSaveable { mutableStateOf(false) }
                                val deleteControl = remember(deleter) {
                                    deleter?.let {
                                        // The email is read at call time, not when the control is
                                        // built. It is empty unless the account is Ready.
                                        deleteControl(it, lifecycleScope) {
                                            (sync.account?.state?.value as? AccountState.Ready)?.email ?: ""
                                        }
                                    }
                                }
                                val joining = invite != null || port != null
                                val account = sync.account
                                val accountState by (account?.state ?: noAccount).collectAsStateWithLifecycle()
                                // False until the account has been looked at; nothing account-related shows before.
                                var accountSettled by remember(account) { mutableStateOf(account == null) }
                                var accountScreen by rememberSaveable { mutableStateOf("welcome") }
                                // Whose code the credentials page shows: a device name, or "\u0000account" for the account itself.
                                var codeFor by rememberSaveable { mutableStateOf<String?>(null) }
                                val securing by (account?.securing ?: noSecuring).collectAsStateWithLifecycle()
                                LaunchedEffect(account) {
                                    if (account != null) {
                                        account.load()
                                        // The account counts as settled only after load returns.
                                        // Until then no account screen is chosen.
                                        accountSettled = true
                                    }
                                }
                                LaunchedEffect(account, invite, accountState is AccountState.Ready) {
                                    // A pending invite with a Ready account triggers a refresh.
                                    // The effect keys on readiness, so it runs again when the
                                    // account becomes Ready while an invite waits.
                                    if (invite != null && accountState is AccountState.Ready) account?.refresh()
                                }
                                val inviteDone = {
                                    inviteLink.value = null
                                    lifecycleScope.launch { ListsHolder.refresh() }
                                }
                                // This starts as null, so the first pass records the state without
                                // treating it as a sign-out.
                                var wasSignedIn by remember(account) { mutableStateOf<Boolean?>(null) }
                                // A sign-up bound to an account already counts as signed in.
                                val signedIn = accountState is AccountState.Ready ||
                                    (accountState as? AccountState.SigningUp)?.bound == true
                                LaunchedEffect(accountSettled, signedIn) {
                                    // Only a transition from signed in to signed out clears the
                                    // account-related screens. A user who was never signed in
                                    // keeps them.
                                    if (accountSettled && wasSignedIn == true && !signedIn) {
                                        codeFor = null
                                        settingsOpen = false
                                        deviceRows = null
                                        removingOthers = false
                                        otherDevices = false
                                    } else if (signedIn) {
                                        // Any pass while signed in re-reads the recovery record.
                                        recoveryTick++
                                    }
                                    wasSignedIn = signedIn
                                }
                                LaunchedEffect(deleter, accountState is AccountState.Ready) {
                                    // Leaving the Ready state ends any delete flow and closes
                                    // settings, so neither is left over the sign-in screens.
                                    if (deleter != null && accountState !is AccountState.Ready) {
                                        deleting = false
                                        settingsOpen = false
                                    }
                                }
                                val notice = sync.notice
                                val unreachable by (notice?.unreachable ?: noUnreachable).collectAsStateWithLifecycle()
                                LaunchedEffect(deleter, notice, accountState is AccountState.Ready, unreachable) {
                                    // The same happens when the server is reported unreachable
                                    // while the account is not Ready.
                                    if (notice != null && unreachable != null && accountState !is AccountState.Ready) {
                                        deleting = false
                                        settingsOpen = false
                                    }
                                }
                                LaunchedEffect(accountState is AccountState.Ready) {
                                    // Reaching Ready resets the sign-in flow, so a later sign-out
                                    // starts at the welcome screen.
                                    if (accountState is AccountState.Ready) accountScreen = "welcome"
                                }
                                // The order of these branches decides which screen wins when
                                // several apply. The order is: account states, then delete,
                                // recovery setup, the code page, other devices, joining, pairing,
                                // failed joins, settings, and finally the task list.
                                if (account == null) {
                                    StoreErrorScreen(IllegalStateException("the vault holds no account"))
                                } else if (!accountSettled) {
                                    // The account is still loading, so nothing is drawn.
                                    Unit
                                } else if (accountState !is AccountState.Ready) {
                                    val current = accountState
                                    if (current is AccountState.NeedsMigration) {
                                        MigrationScreen(account, {
                                            account.migrate()
                                            // Waiting joins resume only after the migration call.
                                            joiner.resume()
                                        }, { })
                                    } else if (current is AccountState.SigningUp && current.bound) {
                                        if (recovery == null) {
                                            // A bound sign-up waits for its recovery record before
                                            // the setup step can show.
                                            AccountLoading()
                                        } else {
                                            RecoverySetupScreen(recovery, isAfterUnpair(recovery)) { _, _ ->
                                                recoveryTick++
                                            }
                                        }
                                    } else {
                                        when (accountScreen) {
                                            "sign-up" -> {
                                                val email = (current as? AccountState.SigningUp)?.email ?: ""
                                                val link = invite
                                                // The sign-up screen gets an invite slot only when
                                                // an invite link is pending.
                                                val inviteSlot: (@Composable (() -> Unit, () -> Unit) -> Unit)? = if (link == null) null else { onBack, onDone ->
                                                    JoinScreen(link, joiner, { list ->
                                                        inviteDone()
                                                        displayHolder.setLastList(list.id)
                                                        model.selectView(ListView.One(list.id))
                                                        model.notify("You joined ${list.name}.")
                                                        onDone()
                                                    }, { _ ->
                                                        inviteDone()
                                                        onBack()
                                                    }, null)
                                                }
                                                SignUpScreen(account, email, {
                                                    account.finishSignUp()
                                                    // Waiting joins resume only after sign-up finishes.
                                                    joiner.resume()
                                                }, inviteSlot, { }, {}, { accountScreen = "welcome" })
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
                                    DeleteAccountScreen(deleteControl) { deleting = false }
                                } else if (setupRecovery != null) {
                                    RecoverySetupScreen(setupRecovery, isAfterUnpair(setupRecovery)) { _, _ ->
                                        recoveryTick++
                                    }
                                } else if (codeFor != null) {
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
                                            account.confirmCode(code, whose)
                                            // A sync runs right after a confirmed code, so the
                                            // change reaches the server without waiting for the
                                            // next start.
                                            hub.syncNow()
                                        },
                                        { codeFor = null },
                                        { codeFor = null },
                                    )
                                } else if (otherDevices && sync.recoverer != null && sync.unpairer != null) {
                                    // Both are read into locals that the lambdas capture, so the
                                    // null checks in the branch condition hold inside them.
                                    val recoverer = sync.recoverer
                                    val unpairer = sync.unpairer
                                    OtherDevicesScreen(
                                        deviceRows,
                                        recoverer::listDevices,
                                        recoverer::forget,
                                        { name ->
                                            unpairer.unpairOthers(name)
                                            // Unpairing the others changes the recovery record, so
                                            // it is read again. The code page then opens for the
                                            // named device.
                                            recoveryTick++
                                            codeFor = name
                                        },
                                        removingOthers,
                                        { removingOthers = true },
                                        {
                                            otherDevices = false
                                            deviceRows = null
                                        },
                                    )
                                } else if (joining) {
                                    // Each invite or waiting mailbox gets its own join screen
                                    // state. Moving to the next one starts that screen fresh.
                                    key(invite ?: port?.mailboxId) {
                                        JoinScreen(invite, joiner, { list ->
                                            inviteDone()
                                            displayHolder.setLastList(list.id)
                                            model.selectView(ListView.One(list.id))
                                            model.notify("You joined ${list.name}.")
                                            settingsOpen = false
                                        }, { _ ->
                                            if (invite == null && port != null) {
                                                dismissedPorts = dismissedPorts + port.mailboxId
                                                joiner.decline(port.mailboxId)
                                            } else {
                                                inviteDone()
                                            }
                                        }, if (invite == null) port else null)
                                    }
                                } else if (pairJoiner != null && (pairUrl != null || pairingOpen)) {
                                    PairScreen(pairUrl, pairJoiner, {
                                        pairLink.value = null
                                        pairingOpen = false
                                        settingsOpen = false
                                        model.notify("This device is paired.")
                                    }, { joined ->
                                        if (joined) {
                                            // A device that already joined is finished in the
                                            // activity's scope, so the work continues after this
                                            // screen leaves the composition.
                                            lifecycleScope.launch { pairJoiner.finish() }
                                        }
                                        // Closing the pair screen clears both the link and the
                                        // manual open, so neither brings it back.
                                        pairLink.value = null
                                        pairingOpen = false
                                    })
                                } else if (failed.isNotEmpty()) {
                                    // Only the first failed join shows at a time. Keying by
                                    // mailbox gives the next failure a fresh screen once this one
                                    // is dismissed.
                                    val (mailbox, error) = failed.entries.first().toPair()
                                    key(mailbox) {
                                        JoinFailedScreen(error) { joiner.dismiss(mailbox) }
                                    }
                                } else if (settingsOpen) {
                                    val openOn by VaultHolder.openOn.collectAsStateWithLifecycle()
                                    val scope = rememberCoroutineScope()
                                    val snackbarHost = remember { SnackbarHostState() }
                                    val tasksState by model.state.collectAsStateWithLifecycle()
                                    val pairRequest = tasksState.snackbar as? SnackbarMessage.PairRequest
                                    // A pair request raised while settings are open shows as a
                                    // snackbar here. The message is dismissed whatever the user
                                    // picks. Taking the action opens the add-device host.
                                    LaunchedEffect(pairRequest) {
                                        if (pairRequest != null) {
                                            val result = snackbarHost.showSnackbar(pairRequest.text, actionLabel = "Add")
                                            model.dismissSnackbar()
                                            if (result == SnackbarResult.ActionPerformed) openAddDevice()
                                        }
                                    }
                                    val syncUi = syncUi(hub, lifecycleScope, sync.notice)
                                    val listsUi = listsUi(hub, sync.removers, lifecycleScope) { peopleFor = it }
                                    val unpairer = sync.unpairer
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
                                    val accountUi = AccountUi(
                                        (accountState as? AccountState.Ready)?.email ?: "",
                                        recovery,
                                        account::requestEmailChange,
                                        account::confirmEmailChange,
                                        { first, second, third ->
                                            account.finishEmailChange(first, second, third)
                                            hub.syncNow()
                                        },
                                        account::requestPasswordChange,
                                        account::confirmPasswordChange,
                                        { first, second, third ->
                                            account.finishPasswordChange(first, second, third)
                                            hub.syncNow()
                                            // A password change also re-reads the recovery record.
                                            recoveryTick++
                                        },
                                        account::requestRecoveryWords,
                                        account::confirmRecoveryWords,
                                        securing,
                                        { codeFor = "\u0000account" },
                                        account::requestSecure,
                                        { first, second -> account.secure(first, second) },
                                        if (deleteControl != null) {
                                            { deleting = true }
                                        } else {
                                            null
                                        },
                                    )
                                    val about = AboutUi("0.4.1", updateResult, { latest: LatestVersion -> openInBrowser(latest) }, {
                                        // A manual check updates both the About result and the
                                        // offer on the task list.
                                        lifecycleScope.launch {
                                            updateResult = updater.checkNow()
                                            offered = offerOnStart(updater.known(), 10, updater::isDismissed)
                                        }
                                    })
                                    SettingsScreen(
                                        display,
                                        displayHolder::setTheme,
                                        { settingsOpen = false },
                                        syncUi,
                                        listsUi,
                                        openOn,
                                        { on -> scope.launch { hub.setOpenOn(on) } },
                                        devicesUi,
                                        snackbarHost,
                                        accountUi,
                                        about,
                                    )
                                    // These hosts are drawn over settings and close by clearing
                                    // their own state.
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
                                    invitingList?.let { listId ->
                                        InviteHost(listId, sync.inviters, hub) { invitingList = null }
                                    }
                                    if (addingDevice) {
                                        AddDeviceHost(sync.inviters) { addingDevice = false }
                                    }
                                } else {
                                    val attachments = sync.attachments
                                    // With nothing offered, the task list shows no update offer.
                                    val offer = offered?.let { version ->
                                        UpdateOffer({ openInBrowser(version) }, {
                                            // The dismissed version is recorded with the updater,
                                            // whose isDismissed check is passed to offerOnStart,
                                            // so later offers can skip it.
                                            updater.dismiss(version)
                                            offered = null
                                        })
                                    }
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
}

/** Where the pending links are kept across process death. */
private const val PAIR_LINK_KEY = "dev.tasks.app.pairLink"
/**
 * These keys must stay stable. A renamed key drops any link that was saved under the old one.
 */
private const val INVITE_LINK_KEY = "dev.tasks.app.inviteLink"
