package uk.co.mivelia.companion

import android.graphics.Bitmap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Streams frames from [render] to the panel, one every [period] ms, until the scope ends or three
 * sends in a row fail.
 */
class StreamLoop(
    private val render: (Long) -> Bitmap,
    private val model: DisplayViewModel,
    private val period: Long,
) {
    suspend fun run(scope: CoroutineScope) {
        var tick = 0L
        var failures = 0
        while (scope.isActive) {
            val frame = render(tick)
            model.preview.value = frame
            // The frame is shown as both preview and predicted before the send result is known.
            model.predicted.value = frame
            tick++
            val ok = model.repo.sendFrame(Frames.toRgb565(frame))
            // Any success resets the count, so only consecutive failures stop the stream.
            failures = if (ok) 0 else failures + 1
            // Three misses in a row: give up and stop the stream.
            if (failures >= 3) {
                model.note("lost the panel - frames need Wi-Fi")
                model.stopStream()
                return
            }
            // The wait comes after rendering and sending, so frames arrive a little slower than
            // one per period.
            delay(period)
        }
    }
}
