package uk.co.mivelia.companion

import android.graphics.Bitmap

/**
 * Sends one still frame, over Wi-Fi when the panel is reachable there and otherwise over Bluetooth.
 */
class SendStill(private val bmp: Bitmap, private val model: DisplayViewModel) {

    suspend fun run() {
        val bytes = Frames.toRgb565(bmp)
        // A failed Wi-Fi send falls through to Bluetooth rather than giving up.
        if (model.lanReachable.value && model.repo.sendFrame(bytes, true)) return
        if (!model.ble.connected.value) {
            model.note("no link to the panel")
            return
        }
        model.busy.value = "Sending the picture over Bluetooth..."
        val ok = model.repo.sendFrameBle(bytes, true)
        // Cleared before the failure note, so the busy message never outlives the attempt.
        model.busy.value = null
        if (!ok) model.note("could not send the picture")
    }
}
