package uk.co.mivelia.companion

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Once the link is up, sends the info, wifi, time and bold commands, paced apart. */
class ConnectedCollector(private val model: DisplayViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(connected: Boolean) {
        if (connected) {
            // Only a change to connected sends anything; commands go 700 ms after, then 300 ms
            // apart.
            delay(700)
            model.send("info")
            delay(300)
            model.send("wifi")
            delay(300)
            model.send("time")
            delay(300)
            model.send("bold")
        }
    }
}
