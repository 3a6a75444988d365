// Stand-in for the app's REST backend (the routes of data/networking/TaltazaApi.kt) and for the
// realtime service behind its chat (Pusher): a small HTTP server on 127.0.0.1 built on the JDK's
// HttpServer. Its in-memory state is seeded from stubs/backend/seed.json; every answer is built
// from that state, and every write changes it. Routes live in Routes.kt.
package stubs.backend

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

typealias Obj = MutableMap<String, Any?>

/** An error answer in the app's error shape: {error, error_description, error_code}; errorCode is the app's code (100-104 for accounts). */
class HttpError(val code: Int, val error: String, val description: String? = null, val errorCode: Int = code) : Exception(description ?: error)

class Upload(val filename: String, val type: String, val bytes: ByteArray)

class Session(val id: String, val userId: Long, var access: String, var refresh: String, var expiresAt: Long, var pending2fa: Boolean, var code: String?) {
    val started: Long = System.currentTimeMillis()
}

class Req(
    val method: String, val path: String, val query: Map<String, List<String>>, val form: Map<String, List<String>>,
    val files: Map<String, Upload>, val json: Any?, val cookie: String?, val bearer: String?
) {
    var params: Map<String, String> = emptyMap()
    var session: Session? = null
    var user: Obj? = null

    /** A value from the path, the query string or the body, in that order. */
    fun v(name: String): String? = params[name] ?: query[name]?.firstOrNull() ?: form[name]?.firstOrNull()
    fun id(name: String = "id"): Long = v(name)?.toLongOrNull() ?: throw HttpError(400, "invalid_request", "Missing or bad $name")
    fun all(name: String): List<String> = form[name] ?: query[name] ?: emptyList()
    fun me(): Obj = user ?: throw HttpError(401, "invalid_token", "No session")
    val uid: Long get() = me().long("id")
}

enum class Auth { BEARER, OPTIONAL, PENDING_2FA }

class Route(val method: String, val pattern: List<String>, val auth: Auth, val locked: Boolean, val handler: (Req) -> Any?)

class BackendStandIn(private val seedJson: String) {

    constructor() : this(File(System.getProperty("backend.seed", "stubs/backend/seed.json")).readText())

    private val moshi = Moshi.Builder().build()
    private val jsonAdapter = moshi.adapter(Any::class.java)
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val random = SecureRandom()

    /** The whole state: the seed's collections, changed by every write. */
    lateinit var db: Obj
    val sessions: MutableList<Session> = Collections.synchronizedList(mutableListOf())
    /** Mails the backend "sent": password resets, login codes, invitations. */
    val outbox: MutableList<Obj> = Collections.synchronizedList(mutableListOf())
    /** Push messages published to registered device tokens: {token, data}. */
    val pushes: MutableList<Obj> = Collections.synchronizedList(mutableListOf())
    /** One line per request: "METHOD path status". */
    val requestLog: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val relay = Relay()
    var baseUrl: String = ""
        private set
    var log: Boolean = System.getProperty("backend.log") == "true"

    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 50)
        baseUrl = "http://127.0.0.1:${http.address.port}/"
        db = normalize(jsonAdapter.fromJson(seedJson.replace("{base}", baseUrl))) as Obj
        routes.clear()
        installRoutes()
        executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
        http.executor = executor
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        relay.close()
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** Adds a route; a locked handler runs alone, so handlers never see half-made changes. */
    fun route(method: String, path: String, auth: Auth = Auth.BEARER, locked: Boolean = true, handler: (Req) -> Any?) {
        routes.add(Route(method, path.split("/"), auth, locked, handler))
    }

    /** Makes every issued access token stale, as if its lifetime had run out. */
    fun expireAccessTokens() = synchronized(sessions) { sessions.forEach { it.expiresAt = 0 } }

    // region JSON and state helpers

    fun parse(text: String): Any? = normalize(jsonAdapter.fromJson(text))

    fun toJson(value: Any?): String = jsonAdapter.toJson(value)

    /** Moshi reads every number as a Double; whole numbers become Longs so ids print as 12, not 12.0. */
    private fun normalize(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to normalize(it.value) }
        is List<*> -> value.mapTo(mutableListOf()) { normalize(it) }
        is Double -> if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong() else value
        else -> value
    }

    @Suppress("UNCHECKED_CAST")
    fun list(name: String): MutableList<Obj> = db.getOrPut(name) { mutableListOf<Obj>() } as MutableList<Obj>

    fun find(name: String, id: Long): Obj? = list(name).firstOrNull { it.long("id") == id }

    fun get(name: String, id: Long, what: String = name): Obj = find(name, id) ?: throw HttpError(404, "not_found", "No $what $id")

    fun nextId(name: String): Long = (list(name).maxOfOrNull { it.long("id") } ?: 0L) + 1

    /** A copy without the keys that start with "_", which hold the stand-in's own bookkeeping. */
    fun pub(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.filter { !it.key.toString().startsWith("_") }.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to pub(it.value) }
        is List<*> -> value.map { pub(it) }
        else -> value
    }

    fun now(): String = stamp(Date())

    fun stamp(date: Date): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    fun token(bytes: Int = 24): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun code(): String = (100000 + random.nextInt(900000)).toString()

    fun hmac(secret: String, text: String): String =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            .doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Keeps an upload and returns the URL it is served from. */
    fun store(upload: Upload): String {
        val files = list("_uploads")
        val id = nextId("_uploads")
        files.add(mutableMapOf("id" to id, "upload" to upload))
        return "${baseUrl}files/$id/${upload.filename}"
    }

    // endregion

    // region HTTP

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var body: ByteArray
        var type = "application/json; charset=utf-8"
        var req: Req? = null
        try {
            req = read(exchange)
            val segments = req.path.split("/")
            // Literal segments win over placeholders: manager/newhires/list before manager/newhires/{id}.
            val candidates = routes.filter { matches(it.pattern, segments) != null }.sortedByDescending { r -> r.pattern.count { !it.startsWith("{") } }
            val route = candidates.firstOrNull { it.method == req.method }
                ?: throw HttpError(if (candidates.isEmpty()) 404 else 405, "not_found", "No route for ${req.method} ${req.path}")
            req.params = matches(route.pattern, segments)!!
            synchronized(this) { authenticate(req, route.auth) }
            val result = if (route.locked) synchronized(this) { route.handler(req) } else route.handler(req)
            when (result) {
                is Upload -> { body = result.bytes; type = result.type }
                is Raw -> { body = result.text.toByteArray(); type = result.type }
                else -> body = toJson(pub(result ?: emptyMap<String, Any>())).toByteArray()
            }
        } catch (e: HttpError) {
            status = e.code
            body = toJson(mapOf("error" to e.error, "error_description" to e.description, "error_code" to e.errorCode)).toByteArray()
        } catch (e: Exception) {
            status = 500
            body = toJson(mapOf("error" to "server_error", "error_description" to e.toString(), "error_code" to 500)).toByteArray()
            if (log) e.printStackTrace()
        }
        val line = "${exchange.requestMethod} ${exchange.requestURI} $status" + if (req?.bearer != null) " (bearer)" else ""
        requestLog.add(line)
        if (log) println("backend: $line")
        exchange.responseHeaders.add("Content-Type", type)
        // The app's cookie jar keeps only the cookies of the latest response, so each answer to a
        // known user carries the session cookie again.
        req?.session?.let { exchange.responseHeaders.add("Set-Cookie", "_session=${it.id}; Path=/; HttpOnly") }
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }

    class Raw(val text: String, val type: String)

    private fun matches(pattern: List<String>, segments: List<String>): Map<String, String>? {
        if (pattern.size != segments.size) return null
        val params = HashMap<String, String>()
        for (i in pattern.indices) {
            val p = pattern[i]
            if (p.startsWith("{")) params[p.trim('{', '}')] = segments[i] else if (p != segments[i]) return null
        }
        return params
    }

    private fun authenticate(req: Req, auth: Auth) {
        val now = System.currentTimeMillis()
        if (req.bearer != null) {
            val session = sessions.firstOrNull { it.access == req.bearer }
            if (session == null || session.expiresAt < now) {
                if (auth != Auth.OPTIONAL) throw HttpError(401, "invalid_token", "The access token is unknown or has expired")
            } else {
                req.session = session
            }
        } else if (auth != Auth.OPTIONAL) {
            throw HttpError(401, "invalid_token", "Authorization is required")
        }
        // Routes the app calls without a bearer token know the user by the session cookie.
        if (req.session == null && req.cookie != null) req.session = sessions.firstOrNull { it.id == req.cookie }
        val session = req.session ?: return
        if (session.pending2fa && auth == Auth.BEARER) throw HttpError(403, "two_factor_required", "Enter the login code first")
        req.user = find("users", session.userId)
    }

    private fun read(exchange: HttpExchange): Req {
        val uri = exchange.requestURI
        // A doubled slash ("//users/access_token", as the SSO screen loads it) reads as an authority: keep it in the path.
        val rawPath = if (uri.scheme == null && uri.rawAuthority != null) "/${uri.rawAuthority}${uri.rawPath ?: ""}" else uri.rawPath
        val path = rawPath.trim('/').split("/").joinToString("/") { URLDecoder.decode(it, "UTF-8") }
        val bytes = exchange.requestBody.use { it.readBytes() }
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val form = LinkedHashMap<String, MutableList<String>>()
        val files = LinkedHashMap<String, Upload>()
        var json: Any? = null
        when {
            contentType.startsWith("application/x-www-form-urlencoded") -> decodeForm(String(bytes), form)
            contentType.startsWith("multipart/") -> multipart(bytes, contentType.substringAfter("boundary=").trim('"'), form, files)
            contentType.contains("json") && bytes.isNotEmpty() -> json = parse(String(bytes))
        }
        val query = LinkedHashMap<String, MutableList<String>>()
        decodeForm(uri.rawQuery ?: "", query)
        val auth = exchange.requestHeaders.getFirst("Authorization")
        val cookie = exchange.requestHeaders.getFirst("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("_session=") }?.substringAfter("=")
        return Req(exchange.requestMethod, path, query, form, files, json, cookie, auth?.takeIf { it.startsWith("Bearer ") }?.substring(7))
    }

    private fun decodeForm(text: String, into: MutableMap<String, MutableList<String>>) {
        text.split("&").filter { it.isNotEmpty() }.forEach {
            val key = URLDecoder.decode(it.substringBefore("="), "UTF-8")
            into.getOrPut(key) { mutableListOf() }.add(URLDecoder.decode(it.substringAfter("=", ""), "UTF-8"))
        }
    }

    private fun multipart(body: ByteArray, boundary: String, form: MutableMap<String, MutableList<String>>, files: MutableMap<String, Upload>) {
        val delimiter = "--$boundary".toByteArray()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headerStart = start + delimiter.size + 2
            val next = indexOf(body, delimiter, headerStart)
            if (next < 0) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), headerStart)
            val headers = String(body, headerStart, headerEnd - headerStart).split("\r\n")
            val content = body.copyOfRange(headerEnd + 4, next - 2)
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
            val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            if (filename != null) {
                val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(":")?.trim() ?: "application/octet-stream"
                files[name] = Upload(filename, type, content)
            } else {
                form.getOrPut(name) { mutableListOf() }.add(String(content, Charsets.UTF_8))
            }
            start = next
        }
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    // endregion

    /**
     * The realtime relay: each connected client holds a socket id, the private channels it has
     * subscribed with a valid signature, and a queue of events it has not fetched yet.
     */
    inner class Relay {
        private inner class Socket(val channels: MutableSet<String> = HashSet(), val queue: MutableList<Obj> = ArrayList(), var seen: Long = System.currentTimeMillis())
        private val sockets = HashMap<String, Socket>()
        private var closed = false
        /** Every event published, in order: {channel, event, data}. */
        val published: MutableList<Obj> = Collections.synchronizedList(mutableListOf())

        @Synchronized
        fun open(): String {
            val idle = System.currentTimeMillis() - 120_000
            sockets.entries.removeIf { it.value.seen < idle }
            val id = "${random.nextInt(1_000_000)}.${random.nextInt(1_000_000)}"
            sockets[id] = Socket()
            return id
        }

        /**
         * This method adds any channel without checking a signature itself, whereas Pusher refuses
         * a private-channel subscription whose auth signature does not match.
         */
        @Synchronized
        fun subscribe(socketId: String, channel: String) {
            (sockets[socketId] ?: throw HttpError(404, "unknown_socket", "No socket $socketId")).channels.add(channel)
        }

        @Synchronized
        fun unsubscribe(socketId: String, channel: String) { sockets[socketId]?.channels?.remove(channel) }

        @Synchronized
        fun drop(socketId: String) { sockets.remove(socketId); (this as Object).notifyAll() }

        @Synchronized
        fun publish(channel: String, event: String, data: Any?) {
            // Pusher pushes each event to subscribed clients over a WebSocket, but this relay only
            // appends it to the queue of each socket subscribed at this moment; a client gets it
            // on its next poll, and a socket that subscribes later never sees it.
            val entry: Obj = mutableMapOf("channel" to channel, "event" to event, "data" to toJson(pub(data)))
            published.add(entry)
            sockets.values.filter { channel in it.channels }.forEach { it.queue.add(entry) }
            (this as Object).notifyAll()
        }

        /** Waits up to timeoutMs for events on the socket's channels and hands them over. */
        @Synchronized
        fun poll(socketId: String, timeoutMs: Long): List<Obj> {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                val socket = sockets[socketId] ?: throw HttpError(404, "unknown_socket", "No socket $socketId")
                socket.seen = System.currentTimeMillis()
                if (socket.queue.isNotEmpty() || closed) return socket.queue.toList().also { socket.queue.clear() }
                val left = end - System.currentTimeMillis()
                if (left <= 0) return emptyList()
                (this as Object).wait(left)
            }
        }

        @Synchronized
        fun close() { closed = true; (this as Object).notifyAll() }
    }

    companion object {
        /** Runs the stand-in as its own process: port from the first argument or -Dbackend.port (default 8089, the app's default baseUrl). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: System.getProperty("backend.port", "8089").toInt()
            val seed = args.getOrNull(1)?.let { File(it).readText() }
            val backend = if (seed != null) BackendStandIn(seed) else BackendStandIn()
            backend.log = System.getProperty("backend.log", "true") == "true"
            backend.start(port)
            println("backend stand-in listening on ${backend.baseUrl}")
            Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
            Thread.currentThread().join()
        }
    }
}

fun Map<String, Any?>.long(key: String): Long = (this[key] as? Number)?.toLong() ?: (this[key] as? String)?.toLongOrNull() ?: -1L
fun Map<String, Any?>.str(key: String): String? = this[key]?.toString()
fun Map<String, Any?>.bool(key: String): Boolean = this[key] == true || this[key] == "true" || this[key] == "1"
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.obj(key: String): Obj = (this as MutableMap<String, Any?>).getOrPut(key) { LinkedHashMap<String, Any?>() } as Obj
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.objs(key: String): MutableList<Obj> = (this as MutableMap<String, Any?>).getOrPut(key) { mutableListOf<Obj>() } as MutableList<Obj>
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.ids(key: String): MutableList<Long> {
    val list = (this as MutableMap<String, Any?>).getOrPut(key) { mutableListOf<Any?>() } as MutableList<Any?>
    return list.map { (it as Number).toLong() }.toMutableList().also { this[key] = it }
}
