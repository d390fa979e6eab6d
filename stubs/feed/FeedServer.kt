// Stand-in for the news feed server (AppData.rootServer), which can't be had here. It serves the
// items, menus and app config of a data file (news.json beside it) on 127.0.0.1, and works out
// every answer from the request: pages of the feed, an item's HTML, the More pages. The app reaches
// it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); a request
// for any other host, such as an image, gets a 404.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class FeedServer(val data: JSONObject, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    // Every request's URI, in the order they came.
    val requests = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests.add(uri.toString())
        val query = (uri.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val reply = if (uri.host != null && uri.host != HOST) null else when (uri.path.lowercase()) {
            "/", "" -> feed(query)
            "/readapi.aspx" -> rows("items").find { it.getLong("id").toString() == query["Id"] }
                ?.let { page(it.getString("title"), it.getString("memo") + "</p><p>" + it.optString("body")) }
            "/datacate.aspx" -> rows("more").find { it.getLong("Id").toString() == query["id"] }
                ?.let { page(it.getString("Ten"), it.optString("body")) }
            else -> null
        }
        val bytes = (reply ?: "Not found").toByteArray()
        exchange.responseHeaders.add("Content-Type", if (reply == null) "text/plain" else "text/html; charset=utf-8")
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun rows(name: String) = data.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun page(title: String, body: String) = "<html><head><title>$title</title></head><body><h1>$title</h1><p>$body</p></body></html>"

    // One page of items older than Id (the newest when Id is 0), newest first, with the menus and
    // the app config that every feed reply carries.
    private fun feed(query: Map<String, String>): String {
        val lastId = query["Id"]?.toLongOrNull() ?: 0
        val now = System.currentTimeMillis()
        val format = SimpleDateFormat(DATE_FORMAT, Locale.US)
        val items = rows("items").filter {
            if (query["type"] == "v7newscc") it.optString("cate") == query["CateCon"]
            else it.getString("lang") == (query["Lang"] ?: "en") && (query["IsTop"] != "1" || it.getBoolean("top"))
        }.filter { lastId == 0L || it.getLong("id") < lastId }.sortedByDescending { it.getLong("id") }.take(PAGE)
        val table = JSONArray()
        for (item in items) {
            table.put(JSONObject().put("id", item.getLong("id")).put("title", item.getString("title"))
                .put("memo", item.getString("memo")).put("link", item.getString("link"))
                .put("hasCont", item.getBoolean("hasCont"))
                .put("date", format.format(Date(now - item.getLong("minutesAgo") * 60000))))
        }
        val more = JSONArray()
        for (m in rows("more")) more.put(JSONObject().put("Ten", m.getString("Ten")).put("Id", m.getLong("Id")).put("ngang", m.getBoolean("ngang")))
        val config = JSONObject(data.getJSONObject("config").toString())
        config.put("ScriptCont", config.getJSONObject("ScriptCont").toString())
        return JSONObject()
            .put("Table", table)
            .put("Table1", JSONArray().put(JSONObject().put("Column1", format.format(Date(now)))))
            .put("Table2", more)
            .put("Table3", JSONArray().put(config))
            .put("Table4", JSONArray().put(JSONObject()
                .put("CateCon", data.getJSONArray("cateCon").toString())
                .put("NgonNgu", data.getJSONArray("langs").toString())))
            .toString()
    }

    companion object {
        const val HOST = "feed-host.example"
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
        const val PAGE = 10

        fun load(path: String = "stubs/feed/news.json") = JSONObject(File(path).readText())
    }
}

// Arguments: the port (8080) and the data file (stubs/feed/news.json).
fun main(args: Array<String>) {
    val server = FeedServer(FeedServer.load(args.getOrElse(1) { "stubs/feed/news.json" }), args.getOrElse(0) { "8080" }.toInt())
    println("Feed stand-in on 127.0.0.1:${server.port}; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=${server.port}")
}
