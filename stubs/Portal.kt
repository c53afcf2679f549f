/*
 * The stand-in for the portal: a small working replacement of the site and back end the app talks to,
 * which can't be had here. It is not part of the app; tests and the start command run it in-process.
 *
 * One JDK HttpServer on 127.0.0.1 with a free port. The app reaches it through the local-server setting
 * (system property `dorvaren.server`, data/LocalServer.kt), which keeps the original host in the Host
 * header; routes match on that host and the path. State lives in memory, seeded from plain files in
 * stubs/seed/ (on the test class path as seed/...), and every answer is computed from state and request.
 *
 * Adding an area:
 *  - one file per area, `stubs/<Name>Area.kt`, starting with a comment saying it is the stand-in for the
 *    portal: `class NameArea(portal: Portal) : Area(portal) { init { get("/path/(\\d+)/") { ... } } }`;
 *    routes take a full-match path regex (groups in `groups`), `host` defaults to [PORTAL];
 *  - register it with one line in [AREAS] below;
 *  - the area's own state are fields of its class (one instance per Portal, so each test starts fresh);
 *    tests read them with `portal.area<NameArea>()`;
 *  - shared state stays here: members (seed/members.tsv), sessions keyed by the PHPSESSID cookie, one
 *    48-hex csrf token per session ([Call.csrfValid]); [Call.member] is the signed-in member or null,
 *    [Call.signedIn] answers 401 for guests (the app then drops its session);
 *  - answers: [html], [json] (maps, lists, strings, numbers, booleans), [redirect] (303 unless told,
 *    with Location), [status]; URLs in answers are canonical https on [ORIGIN] or root-relative;
 *    `throw Halt(reply)` ends a handler early with that reply.
 */
package com.dorvaren.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The areas, each registered with one line. */
val AREAS: List<(Portal) -> Area> = listOf(
    ::SessionArea,
    ::HomeArea,
    ::MarketArea,
    ::SourcingArea,
    ::MemberArea,
    ::WorkspaceArea,
    ::CommunityArea,
    ::OperationsArea,
    ::ManageArea,
    ::ReaderArea,
    ::SocialArea,
    ::LearningArea,
)

const val PORTAL = "portal.example"
const val ORIGIN = "https://$PORTAL"

class Member(val id: Int, var email: String, var login: String, var password: String, var name: String, var verified: Boolean)

class Session(val id: String) {
    var member: Member? = null
    val csrf = token(24)
    /** Notices shown once by the next page read. */
    val flash = mutableListOf<String>()
}

class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "text/plain; charset=utf-8") {
    val headers = mutableListOf<Pair<String, String>>()
}

/** Ends a handler early with [reply]. */
class Halt(val reply: Reply) : RuntimeException()

class Route(val method: String, val host: String, val path: Regex, val handler: Call.() -> Reply)

abstract class Area(val portal: Portal) {
    val routes = mutableListOf<Route>()
    fun get(path: String, host: String = PORTAL, handler: Call.() -> Reply) { routes += Route("GET", host, Regex(path), handler) }
    fun post(path: String, host: String = PORTAL, handler: Call.() -> Reply) { routes += Route("POST", host, Regex(path), handler) }
    fun route(method: String, path: String, host: String = PORTAL, handler: Call.() -> Reply) { routes += Route(method, host, Regex(path), handler) }
}

class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray)

class Call(val portal: Portal, val exchange: HttpExchange, val groups: List<String>) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = decode(exchange.requestURI.rawQuery.orEmpty())
    val body: ByteArray = exchange.requestBody.readBytes()
    val cookies: Map<String, String> = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }.mapNotNull { it.trim().split('=', limit = 2).takeIf { p -> p.size == 2 } }
        .associate { (name, value) -> name to value }
    /** Parts of a multipart body, files and fields alike. */
    val parts: List<Part> by lazy { multipart() }
    /** Fields of a url-encoded or multipart body. */
    val form: Map<String, String> by lazy {
        if (parts.isNotEmpty()) parts.filter { it.filename == null }.associate { it.name to String(it.bytes) } else decode(String(body))
    }
    val setCookies = mutableListOf<String>()
    /** The caller's session, started (and its cookie set) on first use. */
    val session: Session by lazy {
        portal.sessions[cookies["PHPSESSID"]] ?: portal.newSession().also { setCookie("PHPSESSID", it.id) }
    }
    val member: Member? get() = session.member

    fun signedIn(): Member = member ?: throw Halt(status(401))
    fun csrfValid() = form["csrf"] == session.csrf
    fun setCookie(name: String, value: String, maxAge: Long? = null) {
        setCookies += "$name=$value; Path=/; Secure; HttpOnly" + (maxAge?.let { "; Max-Age=$it" } ?: "")
    }

    private fun multipart(): List<Part> {
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1) ?: return emptyList()
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).dropLast(1).map { chunk ->
            val head = chunk.substringBefore("\r\n\r\n")
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            fun attr(name: String) = Regex("$name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            Part(attr("name").orEmpty(), attr("filename"), Regex("(?i)content-type: *(\\S+)").find(head)?.groupValues?.get(1), content.toByteArray(Charsets.ISO_8859_1))
        }
    }
}

fun decode(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
}

private val random = SecureRandom()
fun token(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

/** The SHA-256 digest of [text] in hex. */
fun sha256(text: String): String = sha256(text.toByteArray())
fun sha256(data: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(data))
fun md5(data: ByteArray): String = hex(MessageDigest.getInstance("MD5").digest(data))
private fun hex(data: ByteArray) = data.joinToString("") { "%02x".format(it) }

fun status(code: Int, text: String = "") = Reply(code, text.toByteArray())
fun html(body: String, status: Int = 200) = Reply(status, body.toByteArray(), "text/html; charset=utf-8")
fun json(value: Any?, status: Int = 200) = Reply(status, element(value).toString().toByteArray(), "application/json; charset=utf-8")
fun redirect(location: String, status: Int = 303) = Reply(status).apply { headers += "Location" to location }

fun element(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to element(it.value) })
    is Iterable<*> -> JsonArray(value.map(::element))
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}

/** Escapes text for HTML. */
fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** The stand-in portal; [close] stops it. */
class Portal : AutoCloseable {
    val members = mutableListOf<Member>()
    val sessions = mutableMapOf<String, Session>()
    val areas: List<Area>
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        seed("members.tsv").forEach {
            members += Member(it.getValue("id").toInt(), it.getValue("email"), it.getValue("login"), it.getValue("password"), it.getValue("name"), it["verified"] == "1")
        }
        areas = AREAS.map { it(this) }
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    inline fun <reified T : Area> area(): T = areas.filterIsInstance<T>().single()

    fun newSession() = Session(token(16)).also { sessions[it.id] = it }

    fun member(login: String) = members.firstOrNull { it.email.equals(login.trim(), true) || it.login == login.trim() }

    /** A seed file as text. */
    fun seedText(name: String): String = javaClass.classLoader!!.getResource("seed/$name")!!.readText()

    /** A tab-separated seed file whose first line names the columns. */
    fun seed(name: String): List<Map<String, String>> {
        val lines = seedText(name).lines().filter { it.isNotBlank() }
        val columns = lines.first().split('\t')
        return lines.drop(1).map { columns.zip(it.split('\t')).toMap() }
    }

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty()
        val path = exchange.requestURI.rawPath
        var reply = status(404, "no route for $host$path")
        var call: Call? = null
        for (route in areas.flatMap { it.routes }) {
            val match = route.path.matchEntire(path) ?: continue
            if (route.host != host || route.method != exchange.requestMethod) continue
            call = Call(this, exchange, match.groupValues)
            reply = try {
                synchronized(this) { route.handler(call) }
            } catch (halt: Halt) {
                halt.reply
            } catch (error: Exception) {
                error.printStackTrace()
                status(500, error.toString())
            }
            break
        }
        call?.setCookies?.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }

    override fun close() = server.stop(0)
}
