package uk.co.mivelia.companion

// An SD line from the panel: three numbers, then the rest of the line.
private val SD_LINE = Regex("""^SD (\d+) (\d+) (\d+) (.+)$""")
