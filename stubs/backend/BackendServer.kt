/*
 * Stand-in for the app's backend (accounts, SMS codes, VIP plans, payments, feedback, updates and
 * holidays), which can't be had here. One HTTP server on 127.0.0.1 answers the routes that
 * ApiService, VersionChecker and HolidayService call, from its own store in memory and the data
 * file data.json beside it. SMS codes are "sent" by printing them. No route confirms a payment:
 * only confirmPayment, which no route calls, marks an order paid and extends the user's VIP.
 *
 * Run: BackendServer [port] [data folder]   (defaults: 8080, stubs/backend)
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

class BackendServer(port: Int, private val dataDir: File) {

    private class Status(val code: Int, val body: JSONObject) : Exception()

    private val data = JSONObject(File(dataDir, "data.json").readText())
    private val random = SecureRandom()
    private val users = mutableMapOf<String, JSONObject>()          // by phone
    private val codes = mutableMapOf<String, Pair<String, Long>>()  // phone -> code, expiry
    private val orders = mutableMapOf<String, JSONObject>()         // by orderNo
    val feedback = mutableListOf<JSONObject>()
    var latestVersion: JSONObject = data.getJSONObject("latestVersion")

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val method = exchange.requestMethod
        try {
            if (method == "GET" && path.startsWith("/download/")) {
                val file = File(dataDir, path.removePrefix("/download/"))
                if (!file.isFile || file.parentFile != dataDir) throw Status(404, error("文件不存在"))
                val bytes = file.readBytes()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
                return
            }
            val body = if (method == "POST") JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }) else JSONObject()
            val parts = path.split("/").drop(1)
            var code = 200
            val answer: Any = when {
                method == "POST" && path == "/api/sms/send" -> sendSms(body)
                method == "POST" && path == "/api/register" -> register(body, body.optString("password"))
                method == "POST" && path == "/api/register/sms" -> {
                    checkCode(body)
                    code = 201
                    register(body, "")
                }
                method == "POST" && path == "/api/login" -> login(body)
                method == "POST" && path == "/api/login/sms" -> {
                    checkCode(body)
                    JSONObject().put("success", true).put("user", findUser(body.optString("phone"), 401))
                }
                method == "POST" && path == "/api/password/reset/sms" -> resetPassword(body)
                method == "GET" && parts.size == 4 && parts[1] == "users" && parts[3] == "vip" -> vipStatus(parts[2])
                method == "GET" && path == "/api/pricing/plans" -> data.getJSONArray("plans")
                method == "POST" && path == "/api/payments/create" -> createPayment(body)
                method == "GET" && path.startsWith("/api/payments/status/") -> paymentStatus(path.substringAfterLast('/'))
                method == "POST" && path == "/api/feedback" -> addFeedback(body)
                method == "GET" && path.startsWith("/api/check-update/") -> checkUpdate(path.substringAfterLast('/'))
                method == "GET" && path.startsWith("/api/holiday/year/") -> holidays(path.substringAfterLast('/'))
                else -> throw Status(404, error("接口不存在"))
            }
            send(exchange, code, answer.toString())
        } catch (status: Status) {
            send(exchange, status.code, status.body.toString())
        } catch (e: Exception) {
            send(exchange, 500, error(e.message ?: "服务器错误").toString())
        }
    }

    private fun send(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = JSONObject().put("success", false).put("error", message)

    private fun validPhone(phone: String) = phone.matches(Regex("^1[3-9]\\d{9}$"))

    private fun sendSms(body: JSONObject): JSONObject {
        val phone = body.optString("phone")
        if (!validPhone(phone)) throw Status(400, error("手机号格式不正确"))
        val code = String.format("%06d", random.nextInt(1_000_000))
        codes[phone] = code to System.currentTimeMillis() + 5 * 60 * 1000
        println("[SMS] $phone 验证码: $code")
        return JSONObject().put("success", true).put("message", "验证码已发送")
    }

    /** The last code sent to this phone while it is valid, as its owner reads it from the SMS. */
    @Synchronized
    fun codeSentTo(phone: String): String? = codes[phone]?.takeIf { it.second > System.currentTimeMillis() }?.first

    private fun checkCode(body: JSONObject) {
        val phone = body.optString("phone")
        val sent = codes[phone]
        if (sent == null || sent.second < System.currentTimeMillis() || sent.first != body.optString("code")) {
            throw Status(400, error("验证码错误或已过期"))
        }
        codes.remove(phone)
    }

    private fun register(body: JSONObject, password: String): JSONObject {
        val phone = body.optString("phone")
        if (!validPhone(phone)) throw Status(400, error("手机号格式不正确"))
        if (users.containsKey(phone)) throw Status(400, error("该手机号已注册"))
        val user = JSONObject()
            .put("id", body.optString("id").ifBlank { UUID.randomUUID().toString() })
            .put("phone", phone)
            .put("password", password)
            .put("nickname", body.optString("nickname"))
            .put("vipExpireDate", 0L)
            .put("createdAt", System.currentTimeMillis())
        users[phone] = user
        return JSONObject().put("success", true).put("user", userJson(user))
    }

    private fun userJson(user: JSONObject) = JSONObject(user.toString())
        .put("isVip", user.getLong("vipExpireDate") > System.currentTimeMillis())

    private fun findUser(phone: String, code: Int): JSONObject =
        users[phone]?.let { userJson(it) } ?: throw Status(code, error("用户不存在"))

    private fun login(body: JSONObject): JSONObject {
        val user = users[body.optString("phone")]
        if (user == null || user.getString("password").isEmpty() || user.getString("password") != body.optString("password")) {
            throw Status(401, error("手机号或密码错误"))
        }
        return JSONObject().put("success", true).put("user", userJson(user))
    }

    private fun resetPassword(body: JSONObject): JSONObject {
        val user = users[body.optString("phone")] ?: throw Status(400, error("用户不存在"))
        if (body.optString("password").length < 6) throw Status(400, error("密码至少6位"))
        checkCode(body)
        user.put("password", body.getString("password"))
        return JSONObject().put("success", true).put("message", "密码修改成功")
    }

    private fun userById(id: String) = users.values.firstOrNull { it.getString("id") == id }

    private fun vipStatus(userId: String): JSONObject {
        val user = userById(userId) ?: throw Status(404, error("用户不存在"))
        val json = userJson(user)
        return JSONObject().put("isVip", json.getBoolean("isVip")).put("vipExpireDate", user.getLong("vipExpireDate"))
    }

    private fun createPayment(body: JSONObject): JSONObject {
        val user = userById(body.optString("userId")) ?: throw Status(400, error("用户不存在"))
        val plans = data.getJSONArray("plans")
        val plan = (0 until plans.length()).map { plans.getJSONObject(it) }
            .firstOrNull { it.get("id").toString() == body.optString("planId") } ?: throw Status(400, error("套餐不存在"))
        val method = body.optString("paymentMethod")
        if (method != "wechat" && method != "alipay") throw Status(400, error("不支持的支付方式"))
        val orderNo = "SS" + System.currentTimeMillis() + String.format("%04d", orders.size + 1)
        val order = JSONObject()
            .put("orderNo", orderNo)
            .put("userId", user.getString("id"))
            .put("phone", body.optString("phone"))
            .put("amount", plan.getDouble("price"))
            .put("durationDays", plan.getInt("durationDays"))
            .put("paymentMethod", method)
            .put("status", "pending")
            .put("createdAt", System.currentTimeMillis())
        orders[orderNo] = order
        val answer = JSONObject(order.toString()).put("success", true)
        val merchant = data.getJSONObject("merchant")
        if (method == "wechat") {
            // The prepayid is a random value this code makes up. In WeChat Pay, WeChat's own order
            // API issues the prepay id, so these fields only have the shape of a WeChat payment
            // request.
            val params = sortedMapOf(
                "appid" to merchant.getString("wechatAppId"),
                "partnerid" to merchant.getString("wechatPartnerId"),
                "prepayid" to "wx" + UUID.randomUUID().toString().replace("-", ""),
                "package" to "Sign=WXPay",
                "noncestr" to UUID.randomUUID().toString().replace("-", "").take(16),
                "timestamp" to (System.currentTimeMillis() / 1000).toString()
            )
            answer.put("appId", params["appid"]).put("partnerId", params["partnerid"]).put("prepayId", params["prepayid"])
                .put("package", params["package"]).put("nonceStr", params["noncestr"]).put("timeStamp", params["timestamp"])
                .put("sign", sign(params, merchant.getString("key")))
        } else {
            // Alipay's app payment string also carries sign_type and version and is signed with
            // RSA, and its timestamp is a formatted date. Here the timestamp is epoch seconds and
            // there is no sign_type, so the string matches Alipay's only in layout.
            val params = sortedMapOf(
                "app_id" to merchant.getString("alipayAppId"),
                "method" to "alipay.trade.app.pay",
                "charset" to "utf-8",
                "timestamp" to (System.currentTimeMillis() / 1000).toString(),
                "biz_content" to JSONObject().put("out_trade_no", orderNo).put("total_amount", plan.getDouble("price").toString())
                    .put("subject", plan.getString("name")).toString()
            )
            val query = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
            answer.put("orderInfo", query + "&sign=" + sign(params, merchant.getString("key")))
        }
        return answer
    }

    /**
     * Both payment methods are signed the same way here: SHA-256 over the sorted pairs with the
     * merchant key appended. WeChat Pay signs with MD5 or HMAC-SHA256 keyed by the API key, and
     * Alipay signs with the merchant's RSA private key.
     */
    private fun sign(params: Map<String, String?>, key: String): String {
        val text = params.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=" + key
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02X".format(it) }
    }

    private fun paymentStatus(orderNo: String): JSONObject {
        val order = orders[orderNo] ?: throw Status(404, error("订单不存在"))
        return JSONObject().put("success", true).put("orderNo", orderNo).put("status", order.getString("status"))
            .put("amount", order.getDouble("amount")).put("paidAt", order.opt("paidAt") ?: JSONObject.NULL)
    }

    /** Marks an order paid and extends its user's VIP by the plan's days. No route calls this. */
    @Synchronized
    fun confirmPayment(orderNo: String) {
        val order = orders.getValue(orderNo)
        if (order.getString("status") == "success") return
        val now = System.currentTimeMillis()
        order.put("status", "success").put("paidAt", now)
        val user = userById(order.getString("userId"))!!
        val from = maxOf(now, user.getLong("vipExpireDate"))
        user.put("vipExpireDate", from + order.getInt("durationDays") * 24L * 60 * 60 * 1000)
    }

    private fun addFeedback(body: JSONObject): JSONObject {
        if (body.optString("content").isBlank()) throw Status(400, error("反馈内容不能为空"))
        feedback.add(body.put("createdAt", System.currentTimeMillis()))
        return JSONObject().put("success", true).put("message", "提交成功")
    }

    private fun checkUpdate(versionCode: String): JSONObject {
        val current = versionCode.toIntOrNull() ?: throw Status(400, error("版本号无效"))
        val latest = latestVersion
        if (latest.getInt("versionCode") <= current) return JSONObject().put("updateAvailable", false)
        return JSONObject().put("updateAvailable", true)
            .put("versionCode", latest.getInt("versionCode"))
            .put("versionName", latest.getString("versionName"))
            .put("description", latest.getString("description"))
            .put("downloadUrl", "$baseUrl/download/${latest.getString("apk")}")
    }

    private fun holidays(year: String): JSONObject {
        val days = data.getJSONObject("holidays").optJSONObject(year) ?: JSONObject()
        val holiday = JSONObject()
        days.keys().forEach { date -> holiday.put(date, JSONObject().put("name", days.getString(date)).put("type", "holiday")) }
        return JSONObject().put("code", 0).put("holiday", holiday)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = BackendServer(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stubs/backend")).start()
            println("Backend stand-in listening on ${server.baseUrl}")
        }
    }
}
