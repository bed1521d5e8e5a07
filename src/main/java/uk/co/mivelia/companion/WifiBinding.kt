package uk.co.mivelia.companion

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import javax.net.SocketFactory

/**
 * Routes the panel's HTTP client over Wi-Fi. The panel's own network has no internet, so Android
 * keeps its default route on mobile data, where the panel can't be reached.
 */
object WifiBinding {

    // The Wi-Fi network to bind to: one exists and the default network is not it.
    @Suppress("DEPRECATION")   // allNetworks: every network, not only the default
    private fun wifi(context: Context): Network? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        fun isWifi(n: Network?) =
            n != null && cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        if (isWifi(cm.activeNetwork)) return null
        return cm.allNetworks.firstOrNull { isWifi(it) }
    }

    /** The Wi-Fi network's socket factory, or null for OkHttp's default route. */
    fun socketFactoryFor(context: Context, host: String): SocketFactory? = wifi(context)?.socketFactory

    /** Names the route to [host] in use now, so a change of network rebuilds the client. */
    fun routeKey(context: Context, host: String): String = wifi(context)?.let { "wifi:$it" } ?: "default"
}
