package dev.tasks.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.tasks.app.data.OpenOn
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType

/** Labels for the lists the app can open on. */
private val OpenOnLabels =
    listOf(
        OpenOn.ALL to "All lists",
        OpenOn.LAST to "Last list used",
    )

/** The DEFAULT VIEW section: which list the app opens on. */
@Composable
fun DefaultViewSection(openOn: OpenOn?, onOpenOn: (OpenOn) -> Unit) {
    val colors = TasksTheme.colors
    Text("DEFAULT VIEW", color = colors.muted, style = TasksType.headerLabel)
    Text("On all your devices", color = colors.muted, style = TasksType.body)
    Spacer(Modifier.height(16.dp))
    // The section keeps no state: the shown choice is always openOn and picks go straight to
    // onOpenOn, so the caller must feed the new value back.
    Choices<OpenOn?>("Open on", OpenOnLabels, openOn) { it?.let(onOpenOn) }
}
