package uk.co.mivelia.companion

import kotlinx.coroutines.flow.FlowCollector

/**
 * Routes every line the panel sends: to the visible log, to the model's network absorber, or to
 * the line's own handler.
 */
class LogCollector(private val model: DisplayViewModel) : FlowCollector<String> {

    override suspend fun emit(line: String) {
        // Keeps only the newest 200 lines, so the visible log cannot grow without bound.
        model.log.value = (model.log.value + line).takeLast(200)
        if (model.repo.absorbInfo(line)) model.checkLan()
        if (line.startsWith("wifi ")) model.wifiSummary.value = line
        if (line.contains("time not set")) model.setPanelTime()
        when {
            line == "SCAN start" -> {
                // A new scan starts from an empty list, so networks from an earlier scan never
                // linger.
                model.networks.value = emptyList()
                model.scanning.value = true
            }
            line == "SCAN end" -> model.scanning.value = false
            line.startsWith("AP ") -> model.parseAp(line)?.let { n ->
                // Dedupe by SSID, keeping the first seen.
                model.networks.value = (model.networks.value + n).distinctBy { it.ssid }
            }
            line.startsWith("SD ") -> model.absorbSdLine(line)
        }
        // Runs for every line after the routing above, whichever branch matched.
        model.absorbStatus(line)
    }
}
