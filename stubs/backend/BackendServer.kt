// Stand-in for the app's backend (a hosted REST and auth service that can't be had here): an
// in-process HTTP server on 127.0.0.1 with its rows in memory. It serves only what the native code
// calls: the refresh-token grant, table reads, updates and inserts with the filters the code uses,
// and the two panic rpc calls. Rows and users are seeded through insert() and signIn().
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackendServer(val anonKey: String = "anon-key") : AutoCloseable {
  private class Session(val userId: String) {
    var replaced = false
  }

  private class Access(val session: Session, val expiresAtMs: Long)

  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  private val tables = HashMap<String, MutableList<JSONObject>>()
  private val access = HashMap<String, Access>()
  private val refresh = HashMap<String, Session>()
  private var clock = 0L

  val url: String

  init {
    server.createContext("/") { ex ->
      val (code, body) = try {
        synchronized(this) { handle(ex) }
      } catch (t: Throwable) {
        400 to JSONObject().put("message", t.toString()).toString()
      }
      val bytes = body.toByteArray()
      ex.responseHeaders.add("Content-Type", "application/json")
      ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
      ex.close()
    }
    server.start()
    url = "http://127.0.0.1:${server.address.port}"
  }

  override fun close() = server.stop(0)

  /** Inserts a row as the service would (id and created_at filled in when absent); returns it. */
  @Synchronized
  fun insert(table: String, row: JSONObject): JSONObject {
    if (!row.has("id")) row.put("id", UUID.randomUUID().toString())
    // Distinct, increasing creation times keep order=created_at.desc well defined.
    if (!row.has("created_at")) row.put("created_at", Instant.ofEpochMilli(maxOf(System.currentTimeMillis(), clock + 1).also { clock = it }).toString())
    tables.getOrPut(table) { ArrayList() }.add(row)
    return row
  }

  @Synchronized
  fun rows(table: String): List<JSONObject> = ArrayList(tables[table] ?: emptyList())

  /** Signs [userId] in: a new session replaces the user's older ones. Returns the session JSON. */
  @Synchronized
  fun signIn(userId: String, expiresInSec: Long = 3600): JSONObject {
    access.values.filter { it.session.userId == userId }.forEach { it.session.replaced = true }
    return issue(Session(userId), expiresInSec)
  }

  private fun issue(s: Session, expiresInSec: Long): JSONObject {
    val token = "at-" + UUID.randomUUID()
    val rt = "rt-" + UUID.randomUUID()
    val expiresAt = System.currentTimeMillis() / 1000 + expiresInSec
    access[token] = Access(s, expiresAt * 1000)
    refresh[rt] = s
    return JSONObject()
      .put("access_token", token)
      .put("refresh_token", rt)
      .put("token_type", "bearer")
      .put("expires_in", expiresInSec)
      .put("expires_at", expiresAt)
      .put("user", JSONObject().put("id", s.userId))
  }

  private fun handle(ex: HttpExchange): Pair<Int, String> {
    val path = ex.requestURI.rawPath
    val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.map {
      val k = it.substringBefore('=')
      URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    if (ex.requestHeaders.getFirst("apikey") != anonKey) return 401 to error("Invalid API key")

    if (path == "/auth/v1/token" && ex.requestMethod == "POST" && query.contains("grant_type" to "refresh_token")) {
      // Refresh tokens are single-use: a spent or unknown one is refused. A replaced session's
      // new tokens stay replaced, so REST still refuses them.
      val s = refresh.remove(JSONObject(body).optString("refresh_token"))
      if (s == null) return 400 to JSONObject().put("error", "invalid_grant").toString()
      return 200 to issue(s, 3600).toString()
    }
    if (!path.startsWith("/rest/v1/")) return 404 to error("not found")

    val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val a = access[token] ?: return 401 to error("invalid JWT")
    if (a.session.replaced) return 401 to error("SESSAO_ENCERRADA_OUTRO_APARELHO")
    if (a.expiresAtMs <= System.currentTimeMillis()) return 401 to error("JWT expired")
    val uid = a.session.userId

    val target = path.removePrefix("/rest/v1/")
    if (target.startsWith("rpc/")) return rpc(target.removePrefix("rpc/"), JSONObject(body), uid)

    // A table the stub has never seen is created empty and answers [], whereas the real REST
    // service returns an error for a table it does not have.
    val table = tables.getOrPut(target) { ArrayList() }
    val params = query.toMap()
    val prefer = ex.requestHeaders.getFirst("Prefer") ?: ""
    return when (ex.requestMethod) {
      "GET" -> {
        var found = table.filter { matches(it, query) }
        params["order"]?.let { o ->
          val col = o.substringBefore('.')
          // Nulls sort first here, and last after reversing for .desc. The real service sorts in
          // SQL, where ascending order puts nulls last and descending order puts them first.
          val sorted = found.sortedWith { x, y -> compare(x.opt(col), y.opt(col)) }
          found = if (o.endsWith(".desc")) sorted.reversed() else sorted
        }
        params["limit"]?.let { found = found.take(it.toInt()) }
        200 to select(found, params["select"]).toString()
      }
      "PATCH" -> {
        val changes = JSONObject(body)
        val changed = table.filter { matches(it, query) }
        changed.forEach { row -> changes.keys().forEach { k -> row.put(k, changes.get(k)) } }
        if (prefer.contains("return=representation")) 200 to select(changed, params["select"]).toString() else 204 to ""
      }
      "POST" -> {
        val arr = if (body.trim().startsWith("[")) JSONArray(body) else JSONArray().put(JSONObject(body))
        val added = (0 until arr.length()).map { insert(target, arr.getJSONObject(it)) }
        if (prefer.contains("return=representation")) 201 to select(added, params["select"]).toString() else 201 to ""
      }
      else -> 405 to error("method not allowed")
    }
  }

  private fun rpc(name: String, args: JSONObject, uid: String): Pair<Int, String> = when (name) {
    "nearby_open_panic_alerts" -> {
      // OPEN alerts of other users within p_radius_m of the caller's driver position.
      val me = tables["drivers"]?.firstOrNull { it.optString("user_id") == uid }
      val out = JSONArray()
      if (me != null && !me.isNull("current_latitude")) {
        for (alert in tables["panic_alerts"] ?: emptyList<JSONObject>()) {
          if (alert.optString("status") != "OPEN" || alert.optString("triggered_by_user") == uid || alert.isNull("latitude")) continue
          val d = distanceM(me.getDouble("current_latitude"), me.getDouble("current_longitude"), alert.getDouble("latitude"), alert.getDouble("longitude"))
          if (d > args.optDouble("p_radius_m", 0.0)) continue
          val driver = tables["drivers"]?.firstOrNull { it.optString("user_id") == alert.optString("triggered_by_user") }
          out.put(
            JSONObject()
              .put("id", alert.getString("id"))
              .put("driver_name", driver?.opt("name") ?: JSONObject.NULL)
              .put("vehicle_plate", driver?.opt("vehicle_plate") ?: JSONObject.NULL)
              .put("distance_m", d),
          )
        }
      }
      200 to out.toString()
    }
    "panic_update_location" -> {
      // Stores the position on the caller's own alert and answers its status.
      val alert = tables["panic_alerts"]?.firstOrNull { it.optString("id") == args.optString("p_alert_id") && it.optString("triggered_by_user") == uid }
      if (alert == null) {
        404 to error("alert not found")
      } else {
        alert.put("latitude", args.getDouble("p_lat")).put("longitude", args.getDouble("p_lng"))
          .put("accuracy", args.optDouble("p_accuracy")).put("location_updated_at", Instant.now().toString())
        200 to JSONObject().put("status", alert.optString("status")).toString()
      }
    }
    else -> 404 to error("no function $name")
  }

  private fun matches(row: JSONObject, query: List<Pair<String, String>>): Boolean = query.all { (k, v) ->
    when {
      k in setOf("select", "order", "limit") -> true
      // or=(a.is.null,b.gt.x): any of the conditions holds.
      k == "or" -> v.removeSurrounding("(", ")").split(',').any { cond ->
        val col = cond.substringBefore('.')
        condition(row, col, cond.substringAfter('.'))
      }
      else -> condition(row, k, v)
    }
  }

  private fun condition(row: JSONObject, col: String, op: String): Boolean {
    val arg = op.substringAfter('.')
    val value = row.opt(col)
    // Only eq, in, is.null and gt are known here. is.true and is.false never match, and any other
    // operator throws and is answered as 400, though the real service supports them. eq also
    // compares text forms, so a stored 1.0 does not equal "1", unlike a numeric column.
    return when (op.substringBefore('.')) {
      "eq" -> value != null && value != JSONObject.NULL && value.toString() == arg
      "in" -> value != null && value.toString() in arg.removeSurrounding("(", ")").split(',')
      "is" -> arg == "null" && row.isNull(col)
      "gt" -> !row.isNull(col) && compare(value, arg) > 0
      else -> throw IllegalArgumentException("filter $op")
    }
  }

  /** Compares times as instants, numbers as numbers, the rest as text; nulls first. */
  private fun compare(a: Any?, b: Any?): Int {
    if (a == null || a == JSONObject.NULL) return if (b == null || b == JSONObject.NULL) 0 else -1
    if (b == null || b == JSONObject.NULL) return 1
    val ta = runCatching { Instant.parse(a.toString()) }.getOrNull()
    val tb = runCatching { Instant.parse(b.toString()) }.getOrNull()
    if (ta != null && tb != null) return ta.compareTo(tb)
    val na = a.toString().toDoubleOrNull()
    val nb = b.toString().toDoubleOrNull()
    if (na != null && nb != null) return na.compareTo(nb)
    return a.toString().compareTo(b.toString())
  }

  private fun select(rows: List<JSONObject>, select: String?): JSONArray {
    val out = JSONArray()
    for (row in rows) {
      if (select == null || select == "*") {
        out.put(JSONObject(row.toString()))
        continue
      }
      val o = JSONObject()
      // Any listed name comes back as null, even one no row has; the real service rejects a column
      // its table does not define.
      select.split(',').forEach { c -> o.put(c, row.opt(c) ?: JSONObject.NULL) }
      out.put(o)
    }
    return out
  }

  private fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val h = Math.sin(dLat / 2).let { it * it } +
      Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
    return 2 * r * Math.asin(Math.sqrt(h))
  }

  private fun error(message: String) = JSONObject().put("message", message).toString()
}
