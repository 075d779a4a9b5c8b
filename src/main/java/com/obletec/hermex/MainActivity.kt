/*
 * Hosts the app's single activity and its root composable. The activity renders HermexApp from the
 * view model's state flow, passes incoming view and share intents to the model, and reports start
 * and stop as foreground and background. HermexApp picks one screen from state.destination. The
 * welcome screen shows while there is no server, demo is off and the destination is not chat. Work
 * destinations need a client with demo off; otherwise FeatureGate offers to connect. The server
 * sheet, error dialog and notification permission request are layered over whichever screen is
 * shown, driven by local remembered state.
 */
package com.obletec.hermex

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.ui.ChatScreen
import com.obletec.hermex.system.DeepLinks
import com.obletec.hermex.system.ShareIntentParser
import com.obletec.hermex.ui.HermexTheme
import com.obletec.hermex.ui.HomeScreen
import com.obletec.hermex.ui.ServerSheet
import com.obletec.hermex.ui.SettingsScreen
import com.obletec.hermex.ui.WelcomeScreen
import com.obletec.hermex.ui.features.BotsManageScreen
import com.obletec.hermex.ui.features.EnvironmentScreen
import com.obletec.hermex.ui.features.GitScreen
import com.obletec.hermex.ui.features.KanbanScreen
import com.obletec.hermex.ui.features.MemoryScreen
import com.obletec.hermex.ui.features.ModelsScreen
import com.obletec.hermex.ui.features.PluginsScreen
import com.obletec.hermex.ui.features.ProjectsScreen
import com.obletec.hermex.ui.features.RoomsScreen
import com.obletec.hermex.ui.features.SkillsScreen
import com.obletec.hermex.ui.features.TasksScreen
import com.obletec.hermex.ui.features.UsageScreen
import com.obletec.hermex.ui.features.WorkspaceScreen

/**
 * The launcher: shows [HermexApp] in the app's theme, hands deep links and shares to the view
 * model, and tells it when the app goes to the background and comes back.
 */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so the same instance outlives configuration changes and
     * receives every intent and lifecycle call from this activity.
     */
    private val model: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Appearance is read from the same state as the screens, so a theme change and a
            // screen change recompose together.
            val state by model.state.collectAsState()
            HermexTheme(state.appearance) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { HermexApp(state, model) }
            }
        }
        // A recreated activity has handled its intent already.
        if (savedInstanceState == null) handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps the activity's intent in step with the newest one, so later reads of
        // intent do not return the launch intent.
        setIntent(intent)
        handle(intent)
    }

    override fun onStart() {
        super.onStart()
        model.onForeground()
    }

    override fun onStop() {
        // Paired with onForeground in onStart, so each visible period produces one foreground call
        // and one background call.
        model.onBackground()
        super.onStop()
    }

    private fun handle(intent: Intent?) {
        val uri = intent?.data
        // Only ACTION_VIEW intents whose uri DeepLinks accepts count as links. A link always
        // returns below, so it is never also parsed as a share.
        if (intent?.action == Intent.ACTION_VIEW && DeepLinks.accepts(uri)) {
            // The widget's link opens the latest chat; session and chat links open theirs (and ask
            // for voice themselves).
            if (uri?.host != "latest") DeepLinks.session(uri)?.let(model::acceptLink) else {
                // For a latest link carrying voice=true, the latest chat is opened first and voice
                // is requested after. Any other voice value, or none, skips the request.
                model.openLatest()
                if (uri.getQueryParameter("voice") == "true") model.requestVoice()
            }
            return
        }
        // Non-link intents go to the share parser. A result with blank text and no uris is
        // dropped, so a plain launcher start changes nothing.
        val shared = ShareIntentParser.parse(intent)
        if (shared.text.isNotBlank() || shared.uris.isNotEmpty()) model.acceptShared(shared)
    }
}

@Composable
fun HermexApp(state: AppState, model: AppViewModel) {
    var showSheet by remember { mutableStateOf(false) }
    // onConnect clears this before opening the sheet, while editing from settings passes the
    // chosen config in.
    var serverConfig by remember { mutableStateOf<ServerConfig?>(null) }
    var pendingText by remember { mutableStateOf<String?>(null) }
    // Remembered rather than saved, so the permission prompt fires at most once per composition of
    // HermexApp.
    var askedNotification by remember { mutableStateOf(false) }
    // The result is ignored; the launcher exists only so the system prompt can be shown.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}
    // Reruns each time the connection string changes. The first time it reads "connected" on
    // Android 13 or later, it requests POST_NOTIFICATIONS.
    LaunchedEffect(state.connection) {
        if (!askedNotification && state.connection == "connected" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            askedNotification = true
            notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Enabled only off HOME, so Back on the home screen falls through to the system. Elsewhere it
    // clears pendingText and lets the model step back.
    BackHandler(state.destination != Destination.HOME) {
        pendingText = null
        model.back()
    }
    val onConnect = {
        serverConfig = null
        showSheet = true
    }

    val client = model.client
    // Chat is exempt, so a chat reached with no server and demo off is still shown instead of the
    // welcome screen.
    if (state.server == null && !state.demo && state.destination != Destination.CHAT) {
        WelcomeScreen(onConnect = onConnect, onExplore = model::explore)
    } else {
        when (state.destination) {
            // key rebuilds the home screen, discarding its remembered state, whenever the server
            // id or the demo flag changes.
            Destination.HOME -> key(state.server?.id, state.demo) { HomeScreen(state, model, onConnect) }
            Destination.CHAT -> ChatScreen(state, model)
            // Section names map to destinations. Any name not listed, "plugins" included, goes to
            // PLUGINS.
            Destination.SETTINGS -> SettingsScreen(
                state = state,
                vm = model,
                onEditServer = { serverConfig = it; showSheet = true },
                onMore = { section ->
                    model.navigate(
                        when (section) {
                            "memory" -> Destination.MEMORY; "models" -> Destination.MODELS; "skills" -> Destination.SKILLS
                            "environment" -> Destination.ENVIRONMENT; "bots" -> Destination.BOTS; "rooms" -> Destination.ROOMS
                            "usage" -> Destination.USAGE; else -> Destination.PLUGINS
                        }
                    )
                },
            )
            // Work destinations: real screens when connected, a connect prompt otherwise.
            else -> if (client != null && !state.demo) key(state.server?.id) {
                // The enclosing key on the server id resets each feature screen's remembered state
                // when the server changes.
                when (state.destination) {
                    Destination.WORKSPACE -> WorkspaceScreen(client, state.profile, model::back, state.session?.cwd?.takeIf { it.isNotBlank() })
                    // Git needs a directory, so a missing or blank session cwd becomes ".";
                    // Workspace gets null in that case instead.
                    Destination.GIT -> GitScreen(client, state.profile, state.session?.cwd?.takeIf { it.isNotBlank() } ?: ".", model::back)
                    Destination.TASKS -> TasksScreen(client, state.profile, model::back)
                    Destination.KANBAN -> KanbanScreen(client, state.profile, model::back)
                    Destination.SKILLS -> SkillsScreen(client, state.profile, model::back)
                    Destination.MEMORY -> MemoryScreen(client, state.profile, model::back)
                    Destination.USAGE -> UsageScreen(client, state.profile, model::back)
                    Destination.BOTS -> BotsManageScreen(client, model::back, model::openBot)
                    Destination.ROOMS -> RoomsScreen(client, model::back)
                    Destination.MODELS -> ModelsScreen(client, state.profile, model::back)
                    Destination.ENVIRONMENT -> EnvironmentScreen(client, state.profile, model::back)
                    Destination.PLUGINS -> PluginsScreen(client, model::back)
                    Destination.PROJECTS -> ProjectsScreen(client, state.profile, model::back, model::openSession)
                    else -> {}
                }
            } else FeatureGate(state.destination, model::back, onConnect)
        }
    }

    // The sheet and the error dialog draw over whichever screen the when above chose.
    if (showSheet) ServerSheet(serverConfig, { showSheet = false }, model::saveServer)
    // No dialog is shown on chat or settings, and this code leaves state.notice set there.
    // Dismissing the dialog and pressing OK both clear it through the model.
    if (state.notice != null && state.destination != Destination.CHAT && state.destination != Destination.SETTINGS) {
        AlertDialog(
            onDismissRequest = model::clearError,
            confirmButton = { TextButton(onClick = model::clearError) { Text("OK") } },
            title = { Text("Error") },
            text = { Text(state.notice) },
        )
    }
}

/**
 * Placeholder screen for a work destination when there is no client or demo is on. Back returns
 * through the model, and the button opens the server sheet through onConnect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FeatureGate(destination: Destination, onBack: () -> Unit, onConnect: () -> Unit) {
    // The enum name is lowercased and then its first letter raised, so GIT becomes "Git" and
    // ENVIRONMENT becomes "Environment".
    val label = destination.name.lowercase().replaceFirstChar { it.uppercase() }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(label) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
        )
    }) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Connect a server to use $label.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Button(onClick = onConnect, shape = MaterialTheme.shapes.small) { Text("Connect Server") }
        }
    }
}
