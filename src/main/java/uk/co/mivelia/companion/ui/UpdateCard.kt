/*
 * Shows an update offer for this app, built from the release that UpdateChecker reports. A
 * one-time check fills `release` and clears `checking`. With no newer release the card shows only
 * a status line, or nothing at all. Otherwise it shows the version change and notes, then the next
 * step: first the install permission, then the download and install. `canInstall` is refreshed on
 * each resume, while `working` and `failed` follow each download attempt started from the button.
 */
package uk.co.mivelia.companion.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.launch
import uk.co.mivelia.companion.UpdateChecker

/**
 * Checks for a newer release and, if there is one, offers to download and
 * install it. With `showStatus`, a line is shown while checking and when the
 * installed version is already up to date.
 */
@Composable
fun UpdateCard(showStatus: Boolean = false) {
    val context = LocalContext.current
    // This scope belongs to the composition, so a download still running is cancelled if the card
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // `release` stays null while the check runs and when nothing newer exists.
    var release by remember { mutableStateOf<UpdateChecker.Release?>(null) }
    // Starts true so the first frames say "Checking…" and not "up to date" before `latest`
    // returns.
    var checking by remember { mutableStateOf(true) }
    // Set only when a download yields null, and cleared again when the next attempt starts.
    var failed by remember { mutableStateOf(false) }
    // While true, a spinner replaces the button, so a second download cannot start on top of a
    // running one.
    var working by remember { mutableStateOf(false) }
    // Read again on each resume, so coming back from the system settings with the permission
    // granted offers the download.
    var canInstall by remember { mutableStateOf(UpdateChecker.canInstall(context)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { canInstall = UpdateChecker.canInstall(context) }

    // Keyed on Unit, so the check runs once per entry into composition and recompositions do not
    // repeat it.
    LaunchedEffect(Unit) {
        release = UpdateChecker.latest(context)
        checking = false
    }

    // Copied into a local so the null check below smart-casts; a delegated var cannot be
    // smart-cast.
    val rel = release
    val installed = UpdateChecker.installedVersionName(context)
    // Null means either still checking or nothing newer, and `checking` decides which text is
    // shown.
    if (rel == null) {
        if (showStatus) {
            Text(
                text = if (checking) "Checking for updates…" else "Version $installed, up to date",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        return
    }

    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = "Update available", style = MaterialTheme.typography.titleMedium)
            Text(
                text = "$installed  ->  ${rel.versionName}",
                style = MaterialTheme.typography.bodyMedium,
            )
            // A blank notes string adds neither the spacer nor the text.
            if (rel.notes.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(text = rel.notes, style = MaterialTheme.typography.bodySmall)
            }

            if (!canInstall) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Android needs permission to install apps from here.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                // Opens the system screen for this package only; the result comes back through the
                // resume effect, not through a callback.
                Button(onClick = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${context.packageName}"),
                        )
                    )
                }) { Text("Allow installs from here") }
                // Stops here, so the download button is only offered once installing is allowed.
                return@Column
            }

            // Shown above the button, so the user can simply try again.
            if (failed) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Download failed, or the file did not match its checksum. " +
                        "Nothing was installed.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(Modifier.height(12.dp))
            if (working) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(10.dp))
                    Text("Downloading…", style = MaterialTheme.typography.bodySmall)
                }
            } else {
                // Both flags change before the coroutine starts, so the spinner shows at once and
                // an earlier error disappears.
                Button(onClick = {
                    working = true
                    failed = false
                    scope.launch {
                        val apk = UpdateChecker.download(context, rel)
                        // Cleared before `install` is called, so the button is back if the user
                        // returns to the card.
                        working = false
                        // Only a non-null file is installed; null covers every failed download,
                        // which is why the message says nothing was installed.
                        if (apk == null) failed = true else UpdateChecker.install(context, apk)
                    }
                }) { Text("Download and install") }
            }
        }
    }
}
