/*
 * Shows a full-screen scanner with a back row on top, the camera view in the middle and a message
 * line below. Each text that QrScanner decodes goes through routeScan with this screen's target.
 * An Accept hands the raw text and the parsed link to onScan. A Message only sets the shown text,
 * so scanning keeps running and a later refused code can replace it. The system back and the arrow
 * both call onDismiss, so both leave the screen the same way.
 */
package dev.tasks.app.ui.qr

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing
import uniffi.tasks_core.ParsedLink

/**
 * Full-screen scanner opened for [target]. A code of the right kind goes to [onScan] with its
 * raw text and parsed link; any other code shows why it isn't taken, and scanning goes on.
 */
@Composable
internal fun ScanScreen(
    target: ScanTarget,
    onScan: (String, ParsedLink) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = TasksTheme.colors
    // Holds the text of the last refused code and is null until a code is refused. Only a Message
    // result writes it, so it stays until another refusal replaces it.
    var message by remember { mutableStateOf<String?>(null) }
    // Makes the system back press leave the screen the same way as the arrow button.
    BackHandler(onBack = onDismiss)
    Column(Modifier.fillMaxSize().background(colors.ground).testTag("scan-screen")) {
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp).padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 50dp square is the touch target for the arrow; focusRing comes before clickable
            // so keyboard focus shows around it.
            Box(
                modifier = Modifier.size(50.dp).focusRing().clickable(role = Role.Button, onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = colors.ink)
            }
            Text(text = "Scan a code", color = colors.ink, style = TasksType.title)
        }
        // weight(1f) gives the scanner all the height that the title row and the message leave, so
        // the scanner shrinks once a message appears below it.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Every decoded text is routed again on each scan; only the ScanResult decides between
            // leaving through onScan and showing a message.
            QrScanner { text ->
                when (val routed = routeScan(text, target)) {
                    is ScanResult.Accept -> onScan(text, routed.link)
                    is ScanResult.Message -> message = routed.text
                }
            }
        }
        // Drawn below the scanner only after a code has been refused.
        message?.let {
            Text(
                text = it,
                modifier = Modifier.padding(16.dp).testTag("scan-message"),
                color = colors.danger,
                style = TasksType.body,
            )
        }
    }
}
