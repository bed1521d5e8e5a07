/*
 * Checks that losing the Wi-Fi network makes the repository replace its LAN client while commands
 * still get replies. With Wi-Fi present, WifiBinding must give a socket factory for the panel's
 * address; after the shadow removes that network it must give null, and lan() must then return a
 * different object.
 */
package uk.co.mivelia.companion

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WifiBindingTest : PanelAppTest() {

    @Test
    fun whenTheWifiNetworkGoesAwayLanRebuildsTheClientAndCommandsStillArrive() {
        launch()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Robolectric's default: mobile data is the default network, a Wi-Fi network exists.
        val wifi = cm.allNetworks.single { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
        assertNotNull(WifiBinding.socketFactoryFor(app, panel.address))
        val bound = vm.repo.lan()
        assertEquals("bri 41%", runBlocking { vm.repo.send("bright 41", true) }.reply)

        shadowOf(cm).removeNetwork(wifi)
        assertNull(WifiBinding.socketFactoryFor(app, panel.address))
        val rebuilt = vm.repo.lan()
        assertNotSame(bound, rebuilt)
        // Sending 42 rather than 41 gives an expected reply that differs from the one received
        // before the network was removed.
        assertEquals("bri 42%", runBlocking { vm.repo.send("bright 42", true) }.reply)
    }
}
