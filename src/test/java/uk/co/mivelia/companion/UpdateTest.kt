/*
 * Tests the update path against a feed served from a temporary folder. Each test writes a release
 * file and its properties, starts the feed, then launches the app and watches the update card. A
 * newer release is downloaded, checked against its checksum and handed to the installer as a
 * content URI. A file that fails the check is removed and never handed over, and an equal release
 * reports up to date.
 */
package uk.co.mivelia.companion

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.UpdateFeedStub

class UpdateTest : PanelAppTest() {
    private val folder = Files.createTempDirectory("release").toFile()
    private val apk = File(folder, "app-1.1.apk")
    private var feed: UpdateFeedStub? = null

    private fun release(versionCode: Int) {
        // Each byte is (i * 7) truncated to a byte, so the downloaded copy can be compared byte
        // for byte.
        apk.writeBytes(ByteArray(5000) { (it * 7).toByte() })
        File(folder, "release.properties").writeText(
            "versionCode=$versionCode\nversionName=1.$versionCode\nnotes=Faster clock\nfile=${apk.name}\n")
        feed = UpdateFeedStub(folder.toPath(), 8090).start()
        // Installs are allowed by default; the first test turns this off again before launch.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun stopFeed() { feed?.stop() }

    @Test
    fun aNewerReleaseIsDownloadedAndHandedToTheInstaller() {
        release(2)
        // Turned off before launch, so the card first asks for permission to install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        launch(onWifi = false)
        until { shown("Update available") }
        compose.onNodeWithText("1.0  ->  1.2").assertExists()
        compose.onNodeWithText("Faster clock").assertExists()
        // Installs allowed in the system settings: back on the card, the download is offered.
        tap("Allow installs from here")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Moving back to resumed lets the card read the permission again and offer the download.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        tap("Download and install")
        var started: Intent? = null
        // installer() uses up the started activities, so the first result that is not null is
        // kept.
        until { installer()?.also { started = it } != null }
        assertEquals("content://uk.co.mivelia.companion.files/updates/update.apk", started!!.data.toString())
        assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(started!!.data!!)!!.readBytes())
    }

    @Test
    fun aFileThatDoesNotMatchItsChecksumIsNotInstalled() {
        release(2)
        launch(onWifi = false)
        until { shown("Update available") }
        // The feed has already given the old file's checksum, so these zeroed bytes no longer
        // match it.
        apk.writeBytes(ByteArray(5000))   // replaced after the feed was read
        tap("Download and install")
        until { shown("Download failed, or the file did not match its checksum. Nothing was installed.") }
        assertNull(installer())
        // The cached download is gone after the failed check.
        assertEquals(false, File(app.cacheDir, "updates/update.apk").exists())
    }

    @Test
    fun withNothingNewerSetupSaysUpToDate() {
        // A release numbered 1 is not newer than the installed 1.0, so nothing is offered.
        release(1)
        launch()
        tab("Setup")
        until { shown("Version 1.0, up to date") }
        assertEquals(false, shown("Update available"))
    }

    // The next activity started for the system installer, if any (the permission request is not).
    private fun installer(): Intent? = generateSequence { shadowOf(app as android.app.Application).nextStartedActivity }
        .firstOrNull { it.action == Intent.ACTION_VIEW }
}
