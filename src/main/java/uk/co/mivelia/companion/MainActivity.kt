/*
 * On launch, asks for the runtime permissions that fit the device's API level, then shows AppRoot
 * in a full-size Material surface without waiting for the answer.
 */
package uk.co.mivelia.companion

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {

    // Ask for the Bluetooth (or, before API 31, location) permissions.
    // The result is ignored.
    private val askPermissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 31 brought the separate Bluetooth scan and connect permissions; older versions tie
        // Bluetooth scanning to fine location instead.
        val perms = if (Build.VERSION.SDK_INT >= 31)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // The request is asynchronous, so the UI below is built whether or not anything has been
        // granted.
        askPermissions.launch(perms)
        setContent { MaterialTheme { Surface(Modifier.fillMaxSize()) { AppRoot() } } }
    }
}
