package uk.co.mivelia.companion

/** One SD-card entry parsed from a name|size|mtime line. The key combines all three,
 *  so a file that changes gets a new key. */
data class SdEntry(val name: String, val bytes: Long, val mtime: Long) {
    val key get() = "$name|$bytes|$mtime"

    companion object {
        fun parse(line: String): SdEntry? {
            // A blank line or an empty name gives null. The name stops at the first '|', and
            // fields after the third are ignored.
            val parts = line.trim().takeIf { it.isNotEmpty() }?.split("|") ?: return null
            val name = parts[0].trim().ifEmpty { return null }
            // A missing or non-numeric size or mtime becomes 0.
            return SdEntry(name, parts.getOrNull(1)?.trim()?.toLongOrNull() ?: 0,
                parts.getOrNull(2)?.trim()?.toLongOrNull() ?: 0)
        }
    }
}
