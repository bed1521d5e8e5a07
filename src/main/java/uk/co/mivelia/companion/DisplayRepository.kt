package uk.co.mivelia.companion

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DisplayRepository(context: Context, val ble: BleClient) {

    private val app = context.applicationContext
    private val prefs = context.getSharedPreferences("thedisplay", Context.MODE_PRIVATE)

    var lanHost: String?
        get() = prefs.getString("host", null)
        /**
         * Only absorbInfo and adoptLan write this. A null value passed to putString removes the
         * entry.
         */
        private set(v) { prefs.edit().putString("host", v).apply() }
    var lanToken: String?
        get() = prefs.getString("token", null)
        private set(v) { prefs.edit().putString("token", v).apply() }

    private var lanClient: LanClient? = null
    private var lanKey: String? = null

    @Synchronized
    fun lan(): LanClient? {
        val host = lanHost ?: return null
        val token = lanToken ?: return null
        // Rebuild the client whenever the host, the token or the current Wi-Fi
        // route changes, so its socket factory matches the route in use.
        val key = host + "|" + token + "|" + WifiBinding.routeKey(app, host)
        if (key != lanKey || lanClient == null) {
            // The old client is closed before it is replaced.
            lanClient?.close()
            lanClient = LanClient(
                host, token, WifiBinding.socketFactoryFor(app, host)
            )
            lanKey = key
        }
        return lanClient
    }

    @Synchronized
    fun forgetLan() {
        lanClient?.close()
        lanClient = null
        lanKey = null
        prefs.edit().remove("host").remove("token").apply()
    }

    fun absorbInfo(line: String): Boolean {
        // Both ip and token must appear in the line, otherwise nothing is stored. The ip pattern
        // does not check octet ranges. Only lowercase hex matches the token.
        val ip = Regex("""\bip\s+(\d+\.\d+\.\d+\.\d+)""").find(line) ?: return false
        val token = Regex("""\btoken\s+([0-9a-f]{32})\b""").find(line) ?: return false
        // The live client is not closed here. The next lan() call sees a new key and rebuilds it.
        lanHost = ip.groupValues[1]
        lanToken = token.groupValues[1]
        return true
    }

    // Adopt a LAN host + token entered by hand. Validates both before storing
    // them and drops the current client.
    @Synchronized
    fun adoptLan(host: String, token: String): Boolean {
        val ip = host.trim()
        // Lowercasing first lets uppercase hex tokens pass the check below.
        val tok = token.trim().lowercase()
        if (!ip.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$"""))) return false
        // Each part has at most three digits, so toInt() cannot overflow.
        if (ip.split(".").any { it.toInt() > 255 }) return false
        if (!tok.matches(Regex("""^[0-9a-f]{32}$"""))) return false
        lanHost = ip
        lanToken = tok
        lanClient?.close()
        lanClient = null
        lanKey = null
        return true
    }

    data class Sent(val transport: Transport, val reply: String?)
    enum class Transport { LAN, BLE, NONE }

    // One LAN request at a time.
    private val lanLock = Mutex()

    suspend fun send(line: String, preferLan: Boolean): Sent =
        withContext(Dispatchers.IO) {
            if (preferLan) {
                // The lock covers only the LAN call. A null reply (no stored host or token, or a
                // failed command) falls through to BLE.
                val reply = lanLock.withLock { lan()?.command(line) }
                if (reply != null) return@withContext Sent(Transport.LAN, reply.trim())
            }
            // BLE writes give no reply, so reply is always null here.
            if (ble.connected.value && ble.send(line)) Sent(Transport.BLE, null)
            else Sent(Transport.NONE, null)
        }

    // Push a decoded frame via BLE. Chunks the raw bytes into `fdat` lines
    // (base64), sleeping while the BLE write queue is deep (`pending() > 8`).
    //   keep = true  → `fend`
    //   keep = false → `fend nokeep`
    suspend fun sendFrameBle(bytes: ByteArray, keep: Boolean = true): Boolean =
        withContext(Dispatchers.IO) {
            if (!ble.connected.value) return@withContext false
            if (!ble.send("fbeg")) return@withContext false
            // bytes per fdat chunk; base64 grows ×4/3, + "fdat " + newline ≤ maxPayload
            val chunk = (((ble.maxPayload - 8).coerceAtLeast(24) / 4) * 3).coerceAtLeast(3)
            var off = 0
            while (off < bytes.size) {
                val end = minOf(off + chunk, bytes.size)
                val b64 = Base64.encodeToString(
                    bytes.copyOfRange(off, end), Base64.NO_WRAP
                )
                if (!ble.send("fdat $b64")) return@withContext false
                off = end
                // Wait while too many lines are still queued for writing.
                while (ble.pending() > 8) delay(15)
            }
            // A failed end-of-frame send leaves the frame uncommitted, so it returns false too.
            if (!ble.send(if (keep) "fend" else "fend nokeep")) return@withContext false
            // Drain the in-flight queue before returning.
            while (ble.pending() > 0) delay(20)
            true
        }

    suspend fun sendFrame(bytes: ByteArray, keep: Boolean = false): Boolean =
        withContext(Dispatchers.IO) { lanLock.withLock { lan()?.frame(bytes, keep) } ?: false }

    suspend fun reachable(): Boolean =
        withContext(Dispatchers.IO) { lanLock.withLock { lan()?.reachable() } ?: false }
    suspend fun mirror(): ByteArray? =
        withContext(Dispatchers.IO) { lanLock.withLock { lan()?.framebuffer() } }
    // Upload bytes to the SD card under `name`. Returns the panel's reply, or null
    // when there is no LAN connection.
    suspend fun sdPut(name: String, bytes: ByteArray): String? =
        withContext(Dispatchers.IO) { lanLock.withLock { lan()?.sdPut(name, bytes) } }
    suspend fun sdImage(name: String): ByteArray? =
        withContext(Dispatchers.IO) { lanLock.withLock { lan()?.sdImage(name) } }
    // The SD listing lines parsed into entries; unparsable lines are skipped.
    suspend fun sdEntries(): List<SdEntry> =
        withContext(Dispatchers.IO) { lanLock.withLock { lan()?.sdFiles() } ?: emptyList() }
            .mapNotNull { SdEntry.parse(it) }

    /**
     * These are the raw listing lines. sdEntries parses them into entries.
     */
    suspend fun sdFiles(): List<String> =
        withContext(Dispatchers.IO) { lanLock.withLock { lan()?.sdFiles() } ?: emptyList() }

    suspend fun scanNetworks(): List<String> =
        withContext(Dispatchers.IO) { lanLock.withLock { lan()?.scan() } ?: emptyList() }

    // The messages stored on the panel. null when the panel is unreachable.
    suspend fun fetchMessages(hidden: Boolean = false): List<String>? =
        withContext(Dispatchers.IO) { lanLock.withLock { lan()?.msgs(hidden) } }

    // Writes the whole list in one request. false when the panel is unreachable
    // or refused it.
    suspend fun pushMessages(list: List<String>, hidden: Boolean = false): Boolean =
        withContext(Dispatchers.IO) { lanLock.withLock { lan()?.putMsgs(list, hidden) } ?: false }

    // Whether the firmware's status reports hidden-message support. null when
    // the panel is unreachable.
    suspend fun supportsHidden(): Boolean? = withContext(Dispatchers.IO) {
        // This is a plain substring test on the status text. It is null when the panel is
        // unreachable.
        lanLock.withLock { lan()?.status() }?.contains("\"hidden\":1")
    }

    // The hidden SD image listing.
    suspend fun fetchHiddenSd(): List<String> = withContext(Dispatchers.IO) {
        lanLock.withLock { lan()?.sdFiles(hidden = true) } ?: emptyList()
    }

    // Whether this app has pushed messages to the panel.
    var messagesPushed: Boolean
        get() = prefs.getBoolean("msgspushed", false)
        set(v) { prefs.edit().putBoolean("msgspushed", v).apply() }

    // The last-known SD listing, stored locally as "<name>|<bytes>|<mtime>" lines.
    var sdListing: List<SdEntry>
        get() = prefs.getString("sdlist", null)
            ?.split("\n")
            ?.mapNotNull { SdEntry.parse(it) }
            .orEmpty()
        set(v) {
            prefs.edit().putString(
                "sdlist", v.joinToString("\n") { "${it.name}|${it.bytes}|${it.mtime}" }
            ).apply()
        }

    // Whether the hidden space has been unlocked; persisted in preferences.
    var hiddenUnlocked: Boolean
        get() = prefs.getBoolean("hidden", false)
        set(v) { prefs.edit().putBoolean("hidden", v).apply() }

    // The locally stored messages, or the default set when none are saved.
    var messages: List<String>
        get() = prefs.getString("messages", null)
            ?.split("\u0000")
            ?.filter { it.isNotBlank() }
            ?: DEFAULT_MESSAGES
        set(v) { prefs.edit().putString("messages", v.joinToString("\u0000")).apply() }

    companion object {
        // The default message set.
        val DEFAULT_MESSAGES = listOf(
            "HELLO", "BACK IN|5 MINS", "ON AIR", "DO NOT|DISTURB", "WELCOME|HOME",
        )
    }
}
