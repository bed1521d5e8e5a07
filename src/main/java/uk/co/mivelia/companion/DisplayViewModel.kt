package uk.co.mivelia.companion

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// An SD line from the panel: three numbers, then the rest of the line.
private val SD_LINE = Regex("""^SD (\d+) (\d+) (\d+) (.+)$""")

// ViewModel shared across all screens. Owns the connection and all state.
class DisplayViewModel(app: Application) : AndroidViewModel(app) {

    val ble = BleClient(app)
    val repo = DisplayRepository(app, ble)
    val log = MutableStateFlow<List<String>>(emptyList())

    // Which link the last command went over; the log names it in its row.
    val lastTransport = MutableStateFlow(DisplayRepository.Transport.NONE)

    // When on the same Wi-Fi as the panel, use it. When off, everything goes
    // over Bluetooth.
    val preferLan = MutableStateFlow(true)
    val lanReachable = MutableStateFlow(false)

    // Mirrors of device state, kept in sync from every reply.
    val brightness = MutableStateFlow(40)
    val bold = MutableStateFlow(false)
    val colour = MutableStateFlow(0xFFFFA500.toInt())   // the current text colour
    val panelW = MutableStateFlow(64)             // live panel size
    val panelH = MutableStateFlow(32)
    val rotation = MutableStateFlow(0)            // the panel's rotation, from reports
    val mirrored = MutableStateFlow(false)        // whether the picture is flipped
    // SD listing with keys and sizes, also kept in the repository so it shows
    // before the panel has answered.
    val sdEntries = MutableStateFlow<List<SdEntry>>(emptyList())
    val sdFiles = MutableStateFlow<List<String>>(emptyList())
    private var sdPending = mutableListOf<SdEntry>()

    // Listing lines arrive one at a time; an index of 1 starts a new listing.
    internal fun absorbSdLine(line: String) {
        val m = SD_LINE.find(line.trim()) ?: return
        val (idx, key, size, name) = m.destructured
        // An index that is 0, 1 or too long to parse as an Int starts a new listing, so "1. ..."
        // always drops the previous one, even when no listing was finished.
        if ((idx.toIntOrNull() ?: 1) <= 1) sdPending = mutableListOf()
        sdPending.add(SdEntry(name.trim(), key.toLong(), size.toLong()))
        // The listing is republished after every line, so a long listing shows up row by row
        // instead of waiting for the last line.
        sdEntries.value = sdPending.toList()
        sdFiles.value = sdPending.map { it.name }
        repo.sdListing = sdEntries.value
        rebuildThumbsFromCache()
    }
    // Thumbnails cached by the SD entry's key.
    private val thumbs = ThumbCache(app)
    // The picture the panel is expected to show after the last command.
    val predicted = MutableStateFlow<Bitmap?>(null)
    // Thumbnails of the SD files, by file name.
    val sdThumbs = MutableStateFlow<Map<String, Bitmap>>(emptyMap())
    val sdInfo = MutableStateFlow("")           // latest "sd: ..." report
    val wifiSummary = MutableStateFlow("")      // latest "wifi ..." reply

    val preview = MutableStateFlow<Bitmap?>(null)
    val mirror = MutableStateFlow<Bitmap?>(null)
    data class Net(val ssid: String, val rssi: Int, val open: Boolean)
    val networks = MutableStateFlow<List<Net>>(emptyList())
    val scanning = MutableStateFlow(false)
    val messages = MutableStateFlow(repo.messages)
    val streaming = MutableStateFlow(false)
    val busy = MutableStateFlow<String?>(null)    // label shown while the panel works
    private var stream: Job? = null   // the running frame stream
    private var mirrorJob: Job? = null   // polls the panel's picture over the LAN
    private var mirrorMisses = 0         // LAN reads in a row with no picture back

    // Commands that blank the panel, and commands that make it draw on its own;
    // both stop the stream and clear the local preview.
    private val BLANKING = setOf("clear", "blank", "off")
    private val HANDS_OVER = setOf("on", "anim", "pat", "pattern",
                                   "solid", "fill", "clock", "load", "selftest")
    // SD subcommands that show something on the panel of their own accord.
    private val SD_SHOWS = setOf("show", "next", "play", "stop")

    // Whether the hidden page is unlocked; persisted in the repository.
    val hidden = MutableStateFlow(repo.hiddenUnlocked)
    // Starting at 0 makes the first tap always open a new window.
    private var tapWindowStart = 0L
    private var taps = 0

    // Does the list below reflect what the panel holds? False means a save or
    // delete did not reach it yet.
    val messagesSynced = MutableStateFlow(true)

    // Hidden messages and pictures, read from the panel by syncHidden().
    val hiddenMessages = MutableStateFlow<List<String>>(emptyList())
    val hiddenImages = MutableStateFlow<List<String>>(emptyList())  // sd names, tag stripped
    val hiddenThumbs = MutableStateFlow<Map<String, Bitmap>>(emptyMap())
    // Whether the panel's firmware supports hidden messages; null until asked.
    val hiddenSupported = MutableStateFlow<Boolean?>(null)

    init {
        // Every Bluetooth line is routed by LogCollector: the log, address and token, Wi-Fi,
        // time, scan, listing and status lines.
        viewModelScope.launch { ble.lines.collect(LogCollector(this@DisplayViewModel)) }
        // Once a Bluetooth link comes up, ConnectedCollector asks for info, wifi, time and bold.
        viewModelScope.launch { ble.connected.collect(ConnectedCollector(this@DisplayViewModel)) }
        // Show the stored listing before the panel answers.
        sdEntries.value = repo.sdListing
        sdFiles.value = sdEntries.value.map { it.name }
        rebuildThumbsFromCache()
        // Adopt a panel we can already reach over the LAN.
        viewModelScope.launch { checkLan() }
        // Re-check reachability periodically while idle.
        viewModelScope.launch {
            while (isActive) {
                // Probe every 30 s while reachable, and every 8 s while not, so a panel that joins
                // the network is picked up quickly.
                delay(if (lanReachable.value) 30_000 else 8_000)
                // No probe while a stream or busy action holds the link.
                if (!streaming.value && busy.value == null) checkLan()
            }
        }
    }

    private fun rebuildThumbsFromCache() {
        sdThumbs.value = sdEntries.value.mapNotNull { e ->
            val bmp = sdThumbs.value[e.name] ?: thumbs.get(e.key)
            bmp?.let { e.name to it }
        }.toMap()
    }

    internal fun parseAp(line: String): Net? {
        val p = line.split(" ", limit = 4)
        if (p.size < 4) return null
        // limit = 4 keeps spaces inside the name. For example, "ap -61 open My Net" gives Net("My
        // Net", -61, true). The first word is ignored, and a non-numeric signal strength rejects
        // the line.
        return Net(p[3], p[1].toIntOrNull() ?: return null, p[2] == "open")
    }

    // Scan via HTTP when reachable; fall back to BLE otherwise.
    fun scanNetworks() = viewModelScope.launch {
        scanning.value = true; networks.value = emptyList()
        // Over Bluetooth, scanning is left true here. Only the LAN path below clears it.
        if (!lanReachable.value) { send("wifi scan"); return@launch } // BLE async; reply lands in results
        // Several access points with one SSID collapse to the first one listed.
        networks.value = repo.scanNetworks().mapNotNull { parseAp(it) }.distinctBy { it.ssid }
        scanning.value = false
    }

    // View-only picture of what the panel is showing, read over the LAN once a
    // second while nothing else is running.
    fun startMirror() {
        // Only one mirror loop runs at a time.
        if (mirrorJob != null) return
        mirrorJob = viewModelScope.launch {
            while (isActive) {
                // Reads are skipped while streaming or busy, so the poll does not compete with
                // them.
                if (lanReachable.value && !streaming.value && busy.value == null) {
                    val f = repo.mirror()?.let { Frames.fromRgb565(it) }
                    // Blank only after several misses in a row, so a single failed
                    // read does not wipe the picture.
                    if (f != null) { mirror.value = f; mirrorMisses = 0 }
                    else if (++mirrorMisses >= 3) mirror.value = null
                }
                delay(1_000)
            }
        }
    }

    fun stopMirror() { mirrorJob?.cancel(); mirrorJob = null }

    // Learn the device's settings from its replies. Also updates the panel size
    // used by Frames.
    internal fun absorbStatus(line: String) {
        Regex("\\bbri (\\d+)%").find(line)?.let { brightness.value = it.groupValues[1].toInt() }
        Regex("\\bbrightness (\\d+)%").find(line)?.let { brightness.value = it.groupValues[1].toInt() }
        Regex("^bold (on|off)").find(line)?.let { bold.value = it.groupValues[1] == "on" }
        // Only the first WxH in the line counts, and only if both sides are 8..128. So "64x32"
        // resizes the panel, and "1920x1080" is ignored.
        Regex("\\b(\\d+)x(\\d+)\\b").find(line)?.let {
            val w = it.groupValues[1].toInt(); val h = it.groupValues[2].toInt()
            if (w in 8..128 && h in 8..128) {
                panelW.value = w; panelH.value = h
                Frames.setPanelSize(w, h)
            }
        }
        // Rotation arrives two ways: an explicit confirmation when changed, and a
        // suffix on every "on ..."/"off ..." line.
        Regex("rotation (\\d+) degrees").find(line)?.let { rotation.value = it.groupValues[1].toInt() }
        if (line.startsWith("mirror ")) mirrored.value = line.startsWith("mirror on")
        // Only an "on ..." or "off ..." line with no "| rot" suffix means 0 degrees. Other lines
        // without the suffix leave the rotation alone.
        when {
            line.contains("| rot 90") -> rotation.value = 90
            line.contains("| rot 180") -> rotation.value = 180
            line.contains("| rot 270") -> rotation.value = 270
            line.startsWith("on ") || line.startsWith("off ") -> rotation.value = 0
        }
        // On status lines, the lack of "| mirrored" means the picture is not flipped.
        if (line.startsWith("on ") || line.startsWith("off ")) mirrored.value = line.contains("| mirrored")
        if (line.startsWith("sd: ")) sdInfo.value = line
        // Text colour from the panel's "rgb R,G,B" report.
        Regex("\\brgb (\\d+),(\\d+),(\\d+)").find(line)?.let {
            val (r, g, b) = it.destructured
            // Packs the values as opaque ARGB. For example, "rgb 255,165,0" gives 0xFFFFA500.
            colour.value = (0xFF shl 24) or (r.toInt() shl 16) or (g.toInt() shl 8) or b.toInt()
        }
    }

    // Re-probe whether the panel is reachable over the LAN.
    fun checkLan() = viewModelScope.launch {
        lanReachable.value = repo.reachable()
    }

    // Send a command over the LAN when preferred and reachable, otherwise over
    // Bluetooth, and log the reply and the command.
    fun send(line: String): Job {
        // Update the local preview for what this command will show.
        previewFor(line)
        return viewModelScope.launch {
            // The LAN is used only when it is both preferred and reachable. Otherwise the
            // repository decides the Bluetooth path.
            val r = repo.send(line, preferLan.value && lanReachable.value)
            lastTransport.value = r.transport
            r.reply?.takeIf { it.isNotBlank() }?.let {
                // The reply is logged before the command row below, and the log keeps the newest
                // 200 entries.
                log.value = (log.value + it).takeLast(200)
                if (repo.absorbInfo(it)) checkLan()
                if (it.startsWith("wifi ")) wifiSummary.value = it
                absorbStatus(it)
            }
            // Name the link in the row.
            val tag = when (r.transport) {
                DisplayRepository.Transport.LAN -> "   [wifi]"
                DisplayRepository.Transport.BLE -> "   [bluetooth]"
                DisplayRepository.Transport.NONE -> "   [no link]"
            }
            log.value = (log.value + "> $line$tag").takeLast(200)
        }
    }

    // Set when a caller has already put up the prediction for the next command,
    // so previewFor() leaves it in place once.
    private var predictionClaimed = false
    private fun claimPrediction() { predictionClaimed = true }

    // Cancel the running frame stream, if any.
    fun stopStream() { stream?.cancel(); stream = null; streaming.value = false }

    // Work out whether the command about to be sent puts a picture of its own on
    // the panel, and update the local preview and prediction to match.
    private fun previewFor(line: String) {
        // The claim is used up by the very next command, whatever that command is. It is not
        // carried over to a later one.
        val claimed = predictionClaimed
        predictionClaimed = false
        val l = line.trim()
        val cmd = l.substringBefore(' ').lowercase()
        val arg = l.substringAfter(' ', "")
        // For example, "sd show x" and "sd play 5" hand over, while "sd list" does not.
        val handsOver = cmd in HANDS_OVER ||
            (cmd == "sd" && arg.substringBefore(' ').lowercase() in SD_SHOWS)
        when {
            cmd == "text" || cmd == "t" || cmd == "scroll" || cmd == "s" -> {
                // Text made only of spaces and '|' changes nothing locally. The stream, mirror and
                // prediction all stay.
                if (arg.any { !it.isWhitespace() && it != '|' }) {
                    // Text takes the panel over: stop whatever was playing.
                    stopStream(); mirror.value = null; preview.value = null
                    predictText(arg)
                }
            }
            cmd in BLANKING || handsOver -> {
                // Blanking or handing over: clear the preview. A claimed
                // prediction stays, because it describes what this command shows.
                stopStream(); mirror.value = null; preview.value = null
                // Without a claim, the old prediction would describe a picture the panel no longer
                // shows.
                if (!claimed) predicted.value = null
            }
        }
    }

    // Show a still picture on the panel.
    fun sendStill(bmp: Bitmap) {
        stopStream()
        preview.value = bmp
        predicted.value = bmp
        viewModelScope.launch { SendStill(bmp, this@DisplayViewModel).run() }
    }

    fun setBrightness(percent: Int) {
        // The value is clamped and shown locally before any reply. For example, 0 becomes 1 and
        // 150 becomes 100.
        brightness.value = percent.coerceIn(1, 100)
        send("bright ${brightness.value}")
    }
    fun setBold(on: Boolean) = send("bold ${if (on) "on" else "off"}")
    // join() makes "stat" follow the rotation, so its reply carries the new "| rot" suffix.
    fun setRotation(deg: Int) = viewModelScope.launch { send("rotate $deg").join(); send("stat") }
    fun setMirror(on: Boolean) = send("mirror ${if (on) "on" else "off"}")

    fun refreshSd() = viewModelScope.launch {
        // join() lets the "sd: ..." report land before the listing is read.
        send("sd").join()
        if (!lanReachable.value) {
            send("sd list")        // BLE: names only, no thumbnails
        } else {
            refreshSdList()
            prefetchSdThumbs()
        }
    }

    // Rebuild the index from the card, with a busy label while it reads.
    fun rescanSd() = viewModelScope.launch {
        busy.value = "Reading the card..."
        send("sd rescan").join()
        // Without the LAN, only names come back, so busy is cleared here and the thumbnails are
        // not touched.
        if (!lanReachable.value) { send("sd list").join(); busy.value = null; return@launch }
        // Every cached thumbnail is dropped, so the grid is refetched from the rebuilt index.
        sdThumbs.value = emptyMap()
        thumbs.clear()
        refreshSdList()
        busy.value = null
        prefetchSdThumbs()
    }

    fun showSdFile(name: String) = viewModelScope.launch {
        // Claim the prediction so previewFor(), which treats "sd show" as handing over, does not
        // wipe this thumbnail.
        sdThumbs.value[name]?.let { predicted.value = it; claimPrediction() }
        send("sd show $name")
    }

    // Erase the card's images, then look again so the grid empties with it.
    fun clearSd() = viewModelScope.launch {
        busy.value = "Erasing the card's images..."
        send("sd clear").join()
        sdThumbs.value = emptyMap()
        thumbs.clear()
        sdEntries.value = emptyList()   // nothing listed now, so an empty answer empties the grid
        refreshSdList()
        busy.value = null
        send("sd")
    }

    // DESTRUCTIVE: wipe the card's filesystem. The confirmation lives in the UI.
    fun formatSd() = viewModelScope.launch {
        busy.value = "Formatting the card..."
        send("sd format yes").join()
        // Wait after formatting before reading the card again.
        delay(500)
        sdThumbs.value = emptyMap()
        thumbs.clear()
        sdEntries.value = emptyList()
        refreshSdList()
        busy.value = null
        send("sd")
    }

    fun deleteSdFile(name: String) = viewModelScope.launch {
        // Drop the file's cache entry too, so a later file under this name does
        // not inherit its thumbnail.
        sdEntries.value.firstOrNull { it.name == name }?.let { thumbs.remove(it.key) }
        send("sd delete $name").join()
        sdThumbs.value = sdThumbs.value - name
        sdEntries.value = sdEntries.value.filter { it.name != name }
        refreshSdList()
    }

    // One thumbnail on demand: from the cache if there, else read over the LAN.
    fun loadSdThumb(name: String) = viewModelScope.launch {
        if (sdThumbs.value.containsKey(name)) return@launch
        // A name missing from the listing falls back to key 0.
        val e = sdEntries.value.firstOrNull { it.name == name } ?: SdEntry(name, 0, 0)
        thumbs.get(e.key)?.let { sdThumbs.value = sdThumbs.value + (name to it); return@launch }
        if (!lanReachable.value) return@launch
        // Data that cannot be decoded as RGB565 gives no thumbnail instead of failing the
        // coroutine.
        val bmp = repo.sdImage(name)?.let { runCatching { Frames.fromRgb565(it) }.getOrNull() } ?: return@launch
        thumbs.put(e.key, bmp)
        sdThumbs.value = sdThumbs.value + (name to bmp)
    }

    // Fill missing thumbnails one at a time. Files already in the cache cost no
    // network at all.
    fun prefetchSdThumbs() = viewModelScope.launch {
        if (!lanReachable.value) return@launch
        for (e in sdEntries.value) {
            if (sdThumbs.value.containsKey(e.name)) continue
            thumbs.get(e.key)?.let { sdThumbs.value = sdThumbs.value + (e.name to it); continue }
            val bmp = repo.sdImage(e.name)?.let {
                runCatching { Frames.fromRgb565(it) }.getOrNull() } ?: continue
            thumbs.put(e.key, bmp)
            sdThumbs.value = sdThumbs.value + (e.name to bmp)
        }
        // Runs only after the whole loop, with the listing as it stands then.
        thumbs.prune(sdEntries.value.map { it.key })   // drop keys no longer on the card
    }

    private suspend fun refreshSdList() {
        // An empty answer does not replace a listing we already have.
        val list = repo.sdEntries()
        // A listing is only replaced by an empty answer when nothing was listed before.
        if (list.isEmpty() && sdEntries.value.isNotEmpty()) return
        sdEntries.value = list
        sdFiles.value = list.map { it.name }
        repo.sdListing = list
        rebuildThumbsFromCache()
    }

    // The next free imgNN.bmp name, returned without the .bmp.
    fun suggestSdName(): String {
        // The check ignores case. For example, with img01 and IMG02 taken, the result is "img03".
        val taken = sdFiles.value.map { it.lowercase() }.toSet()
        for (i in 1..99) {
            val n = "img%02d.bmp".format(i)
            if (n !in taken) return n.removeSuffix(".bmp")
        }
        // All 99 names are taken, so this falls back to the last five digits of the clock.
        return "img-" + System.currentTimeMillis().toString().takeLast(5)
    }

    // Write a bitmap to the SD card, then refresh the listing and keep the
    // written bitmap as the file's thumbnail.
    fun uploadToSd(name: String, bmp: Bitmap) = viewModelScope.launch {
        busy.value = "Writing $name to the card..."
        stopStream(); stopMirror()
        // Later lookups use the name the repository reports as stored, not the requested one.
        val stored = repo.sdPut(name, Frames.toRgb565(bmp))
        // Let the card settle before reading from it again.
        delay(200)
        busy.value = null
        if (stored == null) {
            note("could not write to the card - is one in the slot?")
            startMirror()
            return@launch
        }
        // Drop the old name's cache entry and shown thumbnail first. Otherwise
        // rebuildThumbsFromCache() in refreshSdList() would bring back the overwritten picture.
        val old = sdEntries.value.firstOrNull { it.name == stored }
        old?.let { thumbs.remove(it.key) }
        sdThumbs.value = sdThumbs.value - stored
        refreshSdList()
        // We hold the written bitmap: cache it under the new entry's key.
        val entry = sdEntries.value.firstOrNull { it.name == stored }
        // If the relisting has no entry for the name, the bitmap is shown but not cached.
        entry?.let { thumbs.put(it.key, bmp) }
        sdThumbs.value = sdThumbs.value + (stored to bmp)
        note("saved $stored")
        startMirror()
    }

    // Play a built-in animation and watch it through the mirror.
    fun playAnim(n: Int, opt: Int? = null) {
        stopStream(); predicted.value = null; preview.value = null; mirror.value = null
        send(if (opt == null) "anim $n" else "anim $n $opt")
        startMirror()
    }

    // The card's own images, cycled by the panel.
    fun playSd(secs: Int) = send("sd play $secs")
    fun stopSd() = send("sd stop")

    // Save (or clear) the panel's startup image, then report the boot state.
    fun saveBoot(clear: Boolean = false) = viewModelScope.launch {
        busy.value = if (clear) "Clearing the startup image..." else "Saving the startup image..."
        stopStream(); stopMirror()
        // This goes through repo.send() directly, so there is no preview change, no log row and no
        // lastTransport update for this command.
        repo.send(if (clear) "boot clear" else "boot save", preferLan.value && lanReachable.value)
        delay(400)
        busy.value = null
        // The "boot" reply, logged by send(), reports the new boot state.
        send("boot")
        startMirror()
    }

    fun startStream(fps: Int, render: (Long) -> Bitmap) {
        stopStream()
        streaming.value = true
        // For example, 10 fps gives 100 ms, and 30 fps gives 33 ms, raised to 40 ms. So frames
        // never go faster than 25 per second.
        val period = (1000L / fps).coerceAtLeast(40)
        stream = viewModelScope.launch { StreamLoop(render, this@DisplayViewModel, period).run(this) }
    }

    // Surface a failed action in the log.
    internal fun note(msg: String) {
        log.value = (log.value + "! $msg").takeLast(200)
    }

    // -----------------------------------------------------------------------
    // Hidden page: five taps on the live preview within five seconds unlocks it.
    // -----------------------------------------------------------------------
    fun tapPreview() {
        if (hidden.value) return   // already unlocked
        val now = System.currentTimeMillis()
        // Start the count over after a long gap.
        if (now - tapWindowStart > 5_000) { tapWindowStart = now; taps = 0 }
        if (++taps >= 5) {
            taps = 0
            repo.hiddenUnlocked = true   // persisted; hidePage() clears it
            hidden.value = true
        }
    }

    // Leave the hidden page: lock it again, forget what it showed and blank
    // the panel.
    fun hidePage() {
        taps = 0
        repo.hiddenUnlocked = false
        hidden.value = false
        hiddenMessages.value = emptyList(); hiddenImages.value = emptyList()
        hiddenThumbs.value = emptyMap()
        blankPanel()
    }

    // Make the panel dark now and clear the local pictures.
    fun blankPanel() {
        stopStream(); mirror.value = null; predicted.value = null; preview.value = null
        send("clear")
    }

    // Store the list locally and write it to the panel; the answer decides
    // whether the list counts as synced.
    private fun pushMessages() {
        // The list is captured before launching, so later edits do not change what this push
        // sends.
        val snapshot = messages.value
        repo.messages = snapshot
        viewModelScope.launch {
            val ok = repo.pushMessages(snapshot)
            messagesSynced.value = ok
            // A failed push clears any busy label, so the UI is not left waiting.
            if (!ok) busy.value = null
        }
    }

    fun syncMessages() {
        viewModelScope.launch {
            // A list that never reached the panel is written before reading it back.
            if (!repo.messagesPushed && messages.value.isNotEmpty() && repo.pushMessages(messages.value))
                repo.messagesPushed = true
            // With no answer, the list and the synced flag stay as they were.
            val saved = repo.fetchMessages() ?: return@launch
            messagesSynced.value = true
            messages.value = saved
            repo.messages = saved
        }
    }

    fun loadHiddenThumb(name: String) = viewModelScope.launch {
        // Nothing is fetched until support is confirmed as true. Null, meaning not asked yet,
        // counts as unsupported.
        if (hiddenSupported.value != true || hiddenThumbs.value.containsKey(name)) return@launch
        if (!lanReachable.value) return@launch
        val bmp = repo.sdImage(name)?.let { runCatching { Frames.fromRgb565(it) }.getOrNull() } ?: return@launch
        hiddenThumbs.value = hiddenThumbs.value + (name to bmp)
    }

    // Ask the panel whether it supports hidden messages, then read them and
    // the hidden pictures.
    fun syncHidden() {
        viewModelScope.launch {
            val ok = repo.supportsHidden()
            hiddenSupported.value = ok
            if (ok != true) { hiddenMessages.value = emptyList(); hiddenImages.value = emptyList()
                hiddenThumbs.value = emptyMap(); return@launch }
            repo.fetchMessages(true)?.let { hiddenMessages.value = it }
            hiddenImages.value = repo.fetchHiddenSd()
                .mapNotNull { it.substringBefore('|').takeIf(String::isNotBlank) }
            // Thumbnails of pictures no longer listed are dropped.
            hiddenThumbs.value = hiddenThumbs.value.filterKeys { it in hiddenImages.value }
        }
    }

    private fun pushHidden() {
        // With support unknown or denied, nothing is pushed and the failure is logged.
        if (hiddenSupported.value != true) {
            note("the panel's firmware cannot keep hidden messages yet")
            return
        }
        val snapshot = hiddenMessages.value
        viewModelScope.launch {
            if (!repo.pushMessages(snapshot, true))
                note("could not save - not on the panel's network")
        }
    }

    fun addHiddenMessage(text: String) {
        if (text.isBlank() || hiddenSupported.value != true) return
        // Adding a message already in the list changes nothing, but the list is still pushed.
        hiddenMessages.value = (hiddenMessages.value + text).distinct(); pushHidden()
    }
    fun deleteHiddenMessage(text: String) {
        if (hiddenSupported.value != true) return
        hiddenMessages.value = hiddenMessages.value - text; pushHidden()
    }

    fun uploadHiddenImage(bmp: Bitmap) = viewModelScope.launch {
        if (hiddenSupported.value != true) {
            note("the panel's firmware cannot keep hidden pictures yet")
            return@launch
        }
        // The first free _hNN name.
        val taken = hiddenImages.value.map { it.lowercase() }.toSet()
        // The first free name of "_h01".."_h99". After that, "_h" plus the last four digits of the
        // clock.
        val name = (1..99).firstNotNullOfOrNull { i ->
            "_h%02d.bmp".format(i).let { n -> if (n !in taken) n.removeSuffix(".bmp") else null } }
            ?: "_h" + System.currentTimeMillis().toString().takeLast(4)
        busy.value = "Writing $name to the card..."
        stopStream(); stopMirror()
        val stored = repo.sdPut(name, Frames.toRgb565(bmp))
        busy.value = null
        if (stored == null) { note("could not write to the card") } else {
            hiddenThumbs.value = hiddenThumbs.value - stored   // drop any stale thumbnail
            syncHidden()
        }
    }

    fun deleteHiddenImage(name: String) = viewModelScope.launch {
        hiddenThumbs.value = hiddenThumbs.value - name
        send("sd delete $name").join()
        syncHidden()
    }

    // Show a stored image or message at full brightness.
    fun showHiddenImage(name: String) = viewModelScope.launch {
        // join() makes the brightness change land before the picture is shown.
        send("bright 100").join()
        send("sd show $name")
    }
    fun sendHiddenMessage(text: String) = viewModelScope.launch {
        send("bright 100").join()
        send("text $text")
    }

    // Every change rewrites the list and pushes it whole.
    fun saveMessage(text: String) {
        if (text.isBlank()) return
        messages.value = (messages.value + text).distinct()
        pushMessages()
    }

    fun deleteMessage(text: String) {
        messages.value = messages.value - text
        pushMessages()
    }

    fun moveMessage(from: Int, to: Int) {
        val list = messages.value.toMutableList()
        // Both indices refer to the current list. For example, move(0, 2) on [a, b, c] gives [b,
        // c, a].
        if (from !in list.indices || to !in list.indices) return
        list.add(to, list.removeAt(from))
        messages.value = list
        pushMessages()
    }

    // -----------------------------------------------------------------------
    // Text controls
    // -----------------------------------------------------------------------
    fun showMessage(text: String) { stopStream(); send("text $text") }

    // Render the text locally the way the panel would, in its current colour,
    // size and weight; null if rendering fails.
    fun predictText(text: String) {
        // A failed render clears the prediction instead of leaving a stale one.
        predicted.value = runCatching {
            PanelFont.render(text, colour.value, panelW.value, panelH.value, bold.value)
        }.getOrNull()
    }
    // Give the panel this device's clock (epoch seconds).
    fun setPanelTime() = send("time ${System.currentTimeMillis() / 1000}")

    // -----------------------------------------------------------------------
    // Provisioning
    // -----------------------------------------------------------------------
    fun startScan() { ble.startScan() }
    fun stopScan() { ble.stopScan() }
    fun connect(address: String) { ble.connect(address) }
    // Link to another panel found nearby; its info reply brings its Wi-Fi address and token.
    fun pick(d: BleClient.Panel) = connect(d.device.address)
    fun disconnect() { ble.disconnect() }

    // Quote characters are removed from the SSID and it is wrapped in double quotes, so it can
    // hold spaces. The password follows unchanged.
    private fun q(ssid: String) = "\"" + ssid.replace("\"", "").replace("'", "") + "\""
    // Hand the panel Wi-Fi credentials: join a network, or host its own.
    fun wifiSta(ssid: String, pass: String) = send("wifi home ${q(ssid)} $pass")
    fun wifiAp(ssid: String, pass: String) = send("wifi ap ${q(ssid)} $pass")
    // Marking the LAN unreachable right away sends the next commands over Bluetooth without
    // waiting for a probe. The LAN is forgotten once "wifi off" has gone out, so it can go over it.
    fun wifiOff() {
        val off = send("wifi off")
        lanReachable.value = false
        viewModelScope.launch { off.join(); repo.forgetLan() }
    }
    // Ask for the panel's info and Wi-Fi state, then re-probe reachability once
    // the replies have landed.
    fun refreshInfo() = viewModelScope.launch {
        // The first command waits 2.5 s after the link comes up. The later gaps space the replies
        // out before the LAN probe.
        delay(2500)
        send("info")
        delay(400)
        send("wifi")
        delay(600)
        checkLan()
    }
}
