package uk.co.mivelia.companion

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Plain HTTP client for the display's LAN API. Every request carries the
 * shared token in the X-Display-Token header. Network failures are swallowed
 * and reported as null / false / an empty list.
 */
class LanClient(
    private val host: String, private val token: String,
    socketFactory: SocketFactory? = null,
) {
    // One client reused for the whole session.
    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        // Optional caller-supplied socket factory; the default one is used when null.
        .apply { if (socketFactory != null) socketFactory(socketFactory) }
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(2, 30, TimeUnit.SECONDS))
        .build()

    /** Release the client + its thread pools when the session ends. */
    fun close() { runCatching { http.dispatcher.executorService.shutdown(); http.connectionPool.evictAll() } }

    private val base = "http://$host"

    /** GET /status. Null if unreachable or not successful. */
    fun status(): String? = runCatching {
        val req = Request.Builder().url("$base/status")
            .header("X-Display-Token", token).build()
        http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }.getOrNull()

    /** POST one line to /cmd. Returns the response body. */
    fun command(line: String): String? = runCatching {
        val req = Request.Builder().url("$base/cmd")
            .header("X-Display-Token", token)
            .post(line.toRequestBody("text/plain".toMediaType())).build()
        http.newCall(req).execute().use { it.body?.string() }
    }.getOrNull()

    /** POST a raw frame to /frame (with keep=1 when [keep] is set). Returns success. */
    fun frame(bytes: ByteArray, keep: Boolean = false): Boolean = runCatching {
        val req = Request.Builder().url("$base/frame${if (keep) "?keep=1" else ""}")
            .header("X-Display-Token", token)
            .post(bytes.toRequestBody("application/octet-stream".toMediaType())).build()
        http.newCall(req).execute().use { it.isSuccessful }
    }.getOrDefault(false)

    /** GET the current framebuffer bytes (/fb). */
    fun framebuffer(): ByteArray? = runCatching {
        val req = Request.Builder().url("$base/fb")
            .header("X-Display-Token", token).build()
        http.newCall(req).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
    }.getOrNull()

    private fun q(v: String) = URLEncoder.encode(v, "UTF-8")

    /** POST a media file to the SD card (/sdput). */
    fun sdPut(name: String, bytes: ByteArray): String? = runCatching {
        val req = Request.Builder().url("$base/sdput?name=${q(name)}")
            .header("X-Display-Token", token)
            .post(bytes.toRequestBody("application/octet-stream".toMediaType())).build()
        http.newBuilder().writeTimeout(20, TimeUnit.SECONDS).build()
            .newCall(req).execute().use { if (it.isSuccessful) it.body?.string()?.trim() else null }
    }.getOrNull()

    /** GET a stored card file's raw bytes (/sdimg). */
    fun sdImage(name: String): ByteArray? = runCatching {
        val req = Request.Builder().url("$base/sdimg?name=${q(name)}")
            .header("X-Display-Token", token).build()
        http.newCall(req).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
    }.getOrNull()

    /** List SD card media files (/sd) — one filename per line. */
    fun sdFiles(hidden: Boolean = false): List<String> = runCatching {
        val req = Request.Builder().url("$base/sd${if (hidden) "?h=1" else ""}")
            .header("X-Display-Token", token).build()
        http.newCall(req).execute().use {
            if (!it.isSuccessful) emptyList() else
                (it.body?.string() ?: "").lines().filter { l -> l.isNotBlank() }
        }
    }.getOrDefault(emptyList())

    /**
     * GET the list /msgs, one entry per line. Nonblank lines only, null when
     * the request fails or is not successful. `h=1` reads the hidden copy.
     */
    fun msgs(hidden: Boolean = false): List<String>? = runCatching {
        val req = Request.Builder().url("$base/msgs${if (hidden) "?h=1" else ""}")
            .header("X-Display-Token", token).build()
        http.newCall(req).execute().use {
            if (!it.isSuccessful) null else
                (it.body?.string() ?: "").lines()
                    .map { l -> l.trimEnd('\r') }.filter { l -> l.isNotBlank() }
        }
    }.getOrNull()

    /**
     * POST the list /msgs — one entry per line, in the given order.
     * `h=1` writes the hidden copy. Returns success.
     */
    fun putMsgs(list: List<String>, hidden: Boolean = false): Boolean = runCatching {
        val body = list.joinToString("\n").toRequestBody("text/plain".toMediaType())
        val req = Request.Builder().url("$base/msgs${if (hidden) "?h=1" else ""}")
            .header("X-Display-Token", token).post(body).build()
        http.newCall(req).execute().use { it.isSuccessful }
    }.getOrDefault(false)

    /** GET /scan -> the response lines that start with "AP ". */
    fun scan(): List<String> = runCatching {
        val req = Request.Builder().url("$base/scan")
            .header("X-Display-Token", token).build()
        // longer read timeout for the scan
        http.newBuilder().readTimeout(15, TimeUnit.SECONDS).build()
            .newCall(req).execute().use { r ->
                (r.body?.string() ?: "").lines().filter { it.startsWith("AP ") }
            }
    }.getOrDefault(emptyList())

    /** True if the display answers /status right now. */
    fun reachable(): Boolean = status() != null
}
