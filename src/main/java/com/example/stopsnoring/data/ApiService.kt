/*
 * Wraps the app's HTTP backend in callback-style calls: each public method builds a one-shot
 * AsyncTask that opens an HttpURLConnection under baseUrl, sends a JSON body or issues a GET, and
 * parses the JSON reply into a model object. Each task's doInBackground returns a Pair whose first
 * slot holds the parsed result and whose second holds an error message. onPostExecute then turns
 * that Pair into one onSuccess or onError call. The tasks share no state except the outer
 * instance's baseUrl and TAG, which they read as inner classes. Exceptions thrown during a request
 * are caught inside the task and reported as onError text, never rethrown to the caller.
 */
package com.example.stopsnoring.data

import android.os.AsyncTask
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-request state, because each call gets its own task object, so one instance can
 * serve several requests. Tasks started with plain execute() run one after another on AsyncTask's
 * shared serial executor, so a slow request delays those queued behind it. The AsyncTask contract
 * expects execute() on the main thread, and callbacks arrive there through onPostExecute.
 */
class ApiService {
    
    /**
     * Resolved once per instance. A value set for the JVM system property wins; otherwise the
     * default host is used. Every endpoint path is appended directly after it, so a trailing slash
     * here would produce a double slash in each URL.
     */
    private val baseUrl = System.getProperty("stopsnoring.api.url", "https://api.example")
    private val TAG = "ApiService"

    
    /**
     * Result channel shared by every public call. Each task calls one of these two methods after
     * its background work ends, on the main thread.
     */
    interface ApiCallback<T> {
        fun onSuccess(result: T)
        fun onError(error: String)
    }
    
    /**
     * Returns at once. The callback receives true only when a 2xx reply carries a JSON body with
     * "success": true; every other outcome becomes an error string.
     */
    fun registerUser(user: User, callback: ApiCallback<Boolean>) {
        RegisterTask(user, callback).execute()
    }
    
    /**
     * Password login. The callback's onSuccess always receives a non-null User, even though the
     * type parameter is nullable.
     */
    fun loginUser(phone: String, password: String, callback: ApiCallback<User?>) {
        LoginTask(phone, password, callback).execute()
    }

    fun getPricingPlans(callback: ApiCallback<List<PricingPlan>>) {
        GetPricingPlansTask(callback).execute()
    }

    /**
     * All identifiers are passed through as strings. The PaymentResult holds whatever
     * payment-channel fields the server returned for the chosen paymentMethod.
     */
    fun createPayment(userId: String, phone: String, planId: String, paymentMethod: String, callback: ApiCallback<PaymentResult>) {
        CreatePaymentTask(userId, phone, planId, paymentMethod, callback).execute()
    }

    /**
     * Usually called after createPayment with the orderNo from its PaymentResult, to learn whether
     * the order has been paid.
     */
    fun checkPaymentStatus(orderNo: String, callback: ApiCallback<PaymentStatus>) {
        CheckPaymentStatusTask(orderNo, callback).execute()
    }

    fun checkVipStatus(userId: String, callback: ApiCallback<VipStatus>) {
        CheckVipTask(userId, callback).execute()
    }

    fun submitFeedback(type: String, phone: String, content: String, callback: ApiCallback<FeedbackResult>) {
        SubmitFeedbackTask(type, phone, content, callback).execute()
    }

    /**
     * onSuccess here does not mean the code was sent. The SmsResult carries the server's own
     * success flag, which the caller must check.
     */
    fun sendSmsCode(phone: String, callback: ApiCallback<SmsResult>) {
        SendSmsTask(phone, callback).execute()
    }

    fun registerBySms(id: String, phone: String, code: String, nickname: String, callback: ApiCallback<User?>) {
        RegisterBySmsTask(id, phone, code, nickname, callback).execute()
    }

    fun loginBySms(phone: String, code: String, callback: ApiCallback<User?>) {
        LoginBySmsTask(phone, code, callback).execute()
    }

    /**
     * Like sendSmsCode, a reply the server rejects with 400 still arrives through onSuccess,
     * carrying success = false.
     */
    fun resetPasswordBySms(phone: String, code: String, password: String, callback: ApiCallback<ResetPasswordResult>) {
        ResetPasswordBySmsTask(phone, code, password, callback).execute()
    }
    
    /**
     * The password registration task. It logs the request and response, and for any non-2xx code
     * it reads the error stream, so the server's own error text can reach the caller.
     */
    private inner class RegisterTask(
        private val user: User,
        private val callback: ApiCallback<Boolean>
    ) : AsyncTask<Void, Void, Pair<Boolean, String?>>() {

        /**
         * Returns (true, null) on success and (false, message) otherwise. The message is the
         * server's text, an HTTP-code fallback or an exception message, so it is never null on the
         * paths below.
         */
        override fun doInBackground(vararg params: Void?): Pair<Boolean, String?> {
            try {
                Log.d(TAG, "Registering user to: $baseUrl/api/register")
                val url = URL("$baseUrl/api/register")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                val json = JSONObject().apply {
                    put("id", user.id)
                    put("phone", user.phone)
                    put("password", user.password)
                    put("nickname", user.nickname)
                }

                // Log the body with the password masked
                Log.d(TAG, "Request body: ${JSONObject(json.toString()).apply { put("password", "***") }}")
                // The log line above masks a parsed copy of the body, so json itself still carries
                // the real password, and that is what gets written here.
                connection.outputStream.write(json.toString().toByteArray())
                // Flushing pushes the buffered bytes out. The responseCode read that follows sends
                // the request if needed and blocks until the status line arrives or the 10-second
                // read timeout fires.
                connection.outputStream.flush()

                val responseCode = connection.responseCode
                var responseBody = ""
                try {
                    // For a non-2xx status, HttpURLConnection exposes the body only through
                    // errorStream, and getInputStream would throw. errorStream can be null when
                    // there is no body; the reader constructor then throws, and the catch below
                    // leaves responseBody as "".
                    val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
                    responseBody = BufferedReader(InputStreamReader(stream)).use { it.readText() }
                } catch (e: Exception) {
                    // ignore
                }
                // The connection is closed only after the body has been read fully into memory, so
                // the parsing below needs no open stream.
                connection.disconnect()
                Log.d(TAG, "Register response: code=$responseCode body=$responseBody")

                // Success needs both a 2xx code and a non-blank body. For example, 200
                // {"success":true} gives (true, null). A 204 with an empty body falls into the
                // else branch and yields the HTTP-code message with 204. A 200 whose body is not
                // JSON makes JSONObject throw into the outer catch.
                return if (responseCode in 200..299 && responseBody.isNotBlank()) {
                    val jsonResponse = JSONObject(responseBody)
                    if (jsonResponse.optBoolean("success", false)) {
                        Pair(true, null)
                    } else {
                        // The inner optString is evaluated first, so "error" wins over "message",
                        // which wins over the fixed text. For example,
                        // {"success":false,"message":"taken"} has no "error" key and yields
                        // "taken".
                        val errorMsg = jsonResponse.optString("error", jsonResponse.optString("message", "注册失败"))
                        Pair(false, errorMsg)
                    }
                } else {
                    // Try to parse error message from response
                    val errorMsg = try {
                        if (responseBody.isNotBlank()) {
                            val jsonResponse = JSONObject(responseBody)
                            jsonResponse.optString("error", responseBody)
                        } else {
                            "注册失败 (HTTP $responseCode)"
                        }
                    } catch (e: Exception) {
                        "注册失败 (HTTP $responseCode)"
                    }
                    Pair(false, errorMsg)
                }
            } catch (e: Exception) {
                // Covers URL, connect, timeout and write failures alike. An exception with a null
                // message falls back to the generic text.
                Log.e(TAG, "Register error", e)
                return Pair(false, e.message ?: "未知错误")
            }
        }

        /**
         * Runs on the main thread after doInBackground returns, so callers can update the UI
         * directly in their callbacks.
         */
        override fun onPostExecute(result: Pair<Boolean, String?>) {
            if (result.first) {
                callback.onSuccess(true)
            } else {
                callback.onError(result.second ?: "注册失败")
            }
        }
    }
    
    /**
     * Unlike RegisterTask, only status 200 counts as a reply worth parsing, and the error stream
     * is never read.
     */
    private inner class LoginTask(
        private val phone: String,
        private val password: String,
        private val callback: ApiCallback<User?>
    ) : AsyncTask<Void, Void, Pair<User?, String?>>() {
        
        override fun doInBackground(vararg params: Void?): Pair<User?, String?> {
            try {
                val url = URL("$baseUrl/api/login")
                val connection = url.openConnection() as HttpURLConnection
                
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                
                val json = JSONObject().apply {
                    put("phone", phone)
                    put("password", password)
                }
                
                // Writing the body opens the connection and sends the headers set above, so every
                // header and timeout must be configured before this line.
                val outputStream: OutputStream = connection.outputStream
                outputStream.write(json.toString().toByteArray())
                
                val responseCode = connection.responseCode
                Log.d(TAG, "Login response code: $responseCode")
                
                // Any non-200 status, such as 401 or 500, and a 200 reply without "user" all
                // produce the same credential message. The caller cannot tell a server fault from
                // bad credentials by the text.
                return if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()
                    
                    val responseJson = JSONObject(response)
                    if (responseJson.has("user")) {
                        // id, phone and password are read with getString, so a missing one throws
                        // JSONException, and the caller sees that exception's message instead. The
                        // optional fields default to "", false, 0 and the device's current time
                        // for createdAt.
                        val userJson = responseJson.getJSONObject("user")
                        val user = User(
                            id = userJson.getString("id"),
                            phone = userJson.getString("phone"),
                            password = userJson.getString("password"),
                            nickname = userJson.optString("nickname", ""),
                            isVip = userJson.optBoolean("isVip", false),
                            vipExpireDate = userJson.optLong("vipExpireDate", 0),
                            createdAt = userJson.optLong("createdAt", System.currentTimeMillis())
                        )
                        Pair(user, null)
                    } else {
                        Pair(null, "手机号或密码错误")
                    }
                } else {
                    Pair(null, "手机号或密码错误")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Login error", e)
                return Pair(null, e.message ?: "登录失败")
            }
        }
        
        override fun onPostExecute(result: Pair<User?, String?>) {
            // Only the non-null first slot is passed on, and every failure path in doInBackground
            // fills the second slot.
            if (result.first != null) {
                callback.onSuccess(result.first)
            } else {
                callback.onError(result.second ?: "登录失败")
            }
        }
    }

    /**
     * Plain GET with no body and no Content-Type. The plan list is not tied to any user.
     */
    private inner class GetPricingPlansTask(
        private val callback: ApiCallback<List<PricingPlan>>
    ) : AsyncTask<Void, Void, Pair<List<PricingPlan>?, String?>>() {

        override fun doInBackground(vararg params: Void?): Pair<List<PricingPlan>?, String?> {
            return try {
                val url = URL("$baseUrl/api/pricing/plans")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                // Reading responseCode here is what actually sends the GET.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()

                    val plansList = mutableListOf<PricingPlan>()
                    // The reply must be a top-level JSON array. A JSON object reply throws and
                    // becomes onError. An empty array yields an empty list delivered through
                    // onSuccess.
                    val jsonArray = JSONArray(response)
                    for (i in 0 until jsonArray.length()) {
                        val planJson = jsonArray.getJSONObject(i)
                        // A plan whose name, durationDays or price is missing throws and fails the
                        // whole list, not just that plan.
                        val plan = PricingPlan(
                            id = planJson.optLong("id", planJson.optLong("_id", 0)),
                            name = planJson.getString("name"),
                            durationDays = planJson.getInt("durationDays"),
                            price = planJson.getDouble("price"),
                            originalPrice = if (planJson.has("originalPrice") && !planJson.isNull("originalPrice")) planJson.getDouble("originalPrice") else null
                        )
                        plansList.add(plan)
                    }
                    Pair(plansList, null)
                } else {
                    Pair(null, "获取套餐失败")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Get plans error", e)
                Pair(null, e.message ?: "未知错误")
            }
        }

        override fun onPostExecute(result: Pair<List<PricingPlan>?, String?>) {
            if (result.first != null) {
                callback.onSuccess(result.first!!)
            } else {
                callback.onError(result.second ?: "获取套餐失败")
            }
        }
    }

    /**
     * Uses the same response handling as RegisterTask: 2xx with a non-blank body is parsed, and
     * other replies are mined for error text.
     */
    private inner class CreatePaymentTask(
        private val userId: String,
        private val phone: String,
        private val planId: String,
        private val paymentMethod: String,
        private val callback: ApiCallback<PaymentResult>
    ) : AsyncTask<Void, Void, Pair<PaymentResult?, String?>>() {

        override fun doInBackground(vararg params: Void?): Pair<PaymentResult?, String?> {
            return try {
                val url = URL("$baseUrl/api/payments/create")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                val json = JSONObject().apply {
                    put("userId", userId)
                    put("phone", phone)
                    put("planId", planId)
                    put("paymentMethod", paymentMethod)
                }

                connection.outputStream.write(json.toString().toByteArray())
                connection.outputStream.flush()

                val responseCode = connection.responseCode
                var responseBody = ""
                try {
                    // As in RegisterTask, a missing error stream leaves responseBody empty instead
                    // of failing the task.
                    val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
                    responseBody = BufferedReader(InputStreamReader(stream)).use { it.readText() }
                } catch (e: Exception) {
                    // ignore
                }
                connection.disconnect()
                Log.d(TAG, "Create payment response: code=$responseCode body=$responseBody")

                // A 2xx reply must also carry "success": true, otherwise the error-field chain
                // below decides the message. A 2xx reply with a blank body reports the HTTP code.
                return if (responseCode in 200..299 && responseBody.isNotBlank()) {
                    val responseJson = JSONObject(responseBody)
                    if (responseJson.optBoolean("success", false)) {
                        // Fields for both payment channels are filled from one reply. Keys the
                        // server omits become "", 0 or 0.0; package is the exception and defaults
                        // to "Sign=WXPay". The wx* fields come from unprefixed keys, and
                        // alipayOrderInfo comes from "orderInfo".
                        Pair(PaymentResult(
                            success = true,
                            orderNo = responseJson.optString("orderNo", ""),
                            vipExpireDate = responseJson.optLong("vipExpireDate", 0),
                            amount = responseJson.optDouble("amount", 0.0),
                            durationDays = responseJson.optInt("durationDays", 0),
                            paymentMethod = responseJson.optString("paymentMethod", ""),
                            wxAppId = responseJson.optString("appId", ""),
                            wxPartnerId = responseJson.optString("partnerId", ""),
                            wxPrepayId = responseJson.optString("prepayId", ""),
                            wxPackage = responseJson.optString("package", "Sign=WXPay"),
                            wxNonceStr = responseJson.optString("nonceStr", ""),
                            wxTimeStamp = responseJson.optString("timeStamp", ""),
                            wxSign = responseJson.optString("sign", ""),
                            alipayOrderInfo = responseJson.optString("orderInfo", "")
                        ), null)
                    } else {
                        val errorMsg = responseJson.optString("error", responseJson.optString("message", "创建订单失败"))
                        Pair(null, errorMsg)
                    }
                } else {
                    // Try to parse error message from response
                    val errorMsg = try {
                        if (responseBody.isNotBlank()) {
                            val jsonResponse = JSONObject(responseBody)
                            jsonResponse.optString("error", responseBody)
                        } else {
                            "创建订单失败 (HTTP $responseCode)"
                        }
                    } catch (e: Exception) {
                        "创建订单失败 (HTTP $responseCode)"
                    }
                    Pair(null, errorMsg)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Create payment error", e)
                Pair(null, e.message ?: "未知错误")
            }
        }

        override fun onPostExecute(result: Pair<PaymentResult?, String?>) {
            if (result.first != null) {
                callback.onSuccess(result.first!!)
            } else {
                // This fallback text differs from the ones built in doInBackground, but it only
                // applies if the second slot is null.
                callback.onError(result.second ?: "支付失败")
            }
        }
    }

    private inner class CheckPaymentStatusTask(
        private val orderNo: String,
        private val callback: ApiCallback<PaymentStatus>
    ) : AsyncTask<Void, Void, Pair<PaymentStatus?, String?>>() {

        override fun doInBackground(vararg params: Void?): Pair<PaymentStatus?, String?> {
            return try {
                // orderNo is placed in the path verbatim, so it must contain only characters that
                // are valid in a URL path segment.
                val url = URL("$baseUrl/api/payments/status/$orderNo")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()

                    val responseJson = JSONObject(response)
                    // A 200 reply with "success" false or absent is reported the same way as a
                    // non-200 status, with one fixed message.
                    if (responseJson.optBoolean("success", false)) {
                        Pair(PaymentStatus(
                            success = true,
                            status = responseJson.optString("status", "pending"),
                            orderNo = responseJson.optString("orderNo", ""),
                            amount = responseJson.optDouble("amount", 0.0),
                            paidAt = if (responseJson.has("paidAt") && !responseJson.isNull("paidAt")) {
                                responseJson.getLong("paidAt")
                            } else null
                        ), null)
                    } else {
                        Pair(null, "查询订单状态失败")
                    }
                } else {
                    Pair(null, "查询订单状态失败")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Check payment status error", e)
                Pair(null, e.message ?: "未知错误")
            }
        }

        override fun onPostExecute(result: Pair<PaymentStatus?, String?>) {
            if (result.first != null) {
                callback.onSuccess(result.first!!)
            } else {
                callback.onError(result.second ?: "查询订单状态失败")
            }
        }
    }

    private inner class CheckVipTask(
        private val userId: String,
        private val callback: ApiCallback<VipStatus>
    ) : AsyncTask<Void, Void, Pair<VipStatus?, String?>>() {

        override fun doInBackground(vararg params: Void?): Pair<VipStatus?, String?> {
            return try {
                // userId goes into the path verbatim, so it must be URL-path-safe.
                val url = URL("$baseUrl/api/users/$userId/vip")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()

                    val responseJson = JSONObject(response)
                    Pair(VipStatus(
                        isVip = responseJson.getBoolean("isVip"),
                        vipExpireDate = responseJson.optLong("vipExpireDate", 0)
                    ), null)
                } else {
                    Pair(null, "检查VIP失败")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Check VIP error", e)
                Pair(null, e.message ?: "未知错误")
            }
        }

        override fun onPostExecute(result: Pair<VipStatus?, String?>) {
            if (result.first != null) {
                callback.onSuccess(result.first!!)
            } else {
                callback.onError(result.second ?: "检查VIP失败")
            }
        }
    }

    /**
     * Sends feedback as JSON. Only a 200 reply with "success": true counts as accepted; any other
     * reply gets one fixed failure message.
     */
    private inner class SubmitFeedbackTask(
        private val type: String,
        private val phone: String,
        private val content: String,
        private val callback: ApiCallback<FeedbackResult>
    ) : AsyncTask<Void, Void, Pair<FeedbackResult?, String?>>() {

        override fun doInBackground(vararg params: Void?): Pair<FeedbackResult?, String?> {
            return try {
                val url = URL("$baseUrl/api/feedback")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                val json = JSONObject().apply {
                    put("type", type)
                    put("phone", phone)
                    put("content", content)
                }

                connection.outputStream.write(json.toString().toByteArray())
                connection.outputStream.flush()

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()

                    val responseJson = JSONObject(response)
                    if (responseJson.optBoolean("success", false)) {
                        Pair(FeedbackResult(
                            success = true,
                            message = responseJson.optString("message", "提交成功")
                        ), null)
                    } else {
                        Pair(null, "提交反馈失败")
                    }
                } else {
                    Pair(null, "提交反馈失败")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Submit feedback error", e)
                Pair(null, e.message ?: "未知错误")
            }
        }

        override fun onPostExecute(result: Pair<FeedbackResult?, String?>) {
            if (result.first != null) {
                callback.onSuccess(result.first!!)
            } else {
                callback.onError(result.second ?: "提交反馈失败")
            }
        }
    }

    private inner class SendSmsTask(
        private val phone: String,
        private val callback: ApiCallback<SmsResult>
    ) : AsyncTask<Void, Void, Pair<SmsResult?, String?>>() {

        override fun doInBackground(vararg params: Void?): Pair<SmsResult?, String?> {
            // Used only for non-200 replies. The exception path and onPostExecute repeat the same
            // literal.
            val errorStr = "发送失败"
            return try {
                val url = URL("$baseUrl/api/sms/send")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                val json = JSONObject().apply {
                    put("phone", phone)
                }

                connection.outputStream.write(json.toString().toByteArray())
                connection.outputStream.flush()

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()

                    val responseJson = JSONObject(response)
                    // success is copied from the reply, so a 200 {"success":false,"message":"too
                    // frequent"} reaches onSuccess with success = false. If the key is missing,
                    // getBoolean throws and the path ends in onError.
                    Pair(SmsResult(
                        success = responseJson.getBoolean("success"),
                        message = responseJson.optString("message", "")
                    ), null)
                } else {
                    Pair(null, errorStr)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Send SMS error", e)
                Pair(null, e.message ?: "发送失败")
            }
        }

        override fun onPostExecute(result: Pair<SmsResult?, String?>) {
            if (result.first != null) {
                callback.onSuccess(result.first!!)
            } else {
                callback.onError(result.second ?: "发送失败")
            }
        }
    }

    /**
     * The caller supplies the new account's id, which is sent in the body alongside the phone, SMS
     * code and nickname.
     */
    private inner class RegisterBySmsTask(
        private val id: String,
        private val phone: String,
        private val code: String,
        private val nickname: String,
        private val callback: ApiCallback<User?>
    ) : AsyncTask<Void, Void, Pair<User?, String?>>() {

        override fun doInBackground(vararg params: Void?): Pair<User?, String?> {
            val errorStr = "注册失败"
            return try {
                val url = URL("$baseUrl/api/register/sms")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                val json = JSONObject().apply {
                    put("id", id)
                    put("phone", phone)
                    put("code", code)
                    put("nickname", nickname)
                }

                connection.outputStream.write(json.toString().toByteArray())
                connection.outputStream.flush()

                val responseCode = connection.responseCode
                // Both 200 and 201 are accepted, since this endpoint may answer a creation with
                // either.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()

                    val responseJson = JSONObject(response)
                    if (responseJson.has("user")) {
                        val userJson = responseJson.getJSONObject("user")
                        val user = User(
                            id = userJson.getString("id"),
                            phone = userJson.getString("phone"),
                            password = userJson.optString("password", ""),
                            nickname = userJson.optString("nickname", ""),
                            isVip = userJson.optBoolean("isVip", false),
                            vipExpireDate = userJson.optLong("vipExpireDate", 0),
                            createdAt = userJson.optLong("createdAt", System.currentTimeMillis())
                        )
                        Pair(user, null)
                    } else {
                        Pair(null, errorStr)
                    }
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    val reader = BufferedReader(InputStreamReader(connection.errorStream))
                    val response = reader.readText()
                    reader.close()
                    val responseJson = JSONObject(response)
                    Pair(null, responseJson.optString("error", errorStr))
                } else {
                    // Any other status, such as 409 or 500, gets the fixed message without reading
                    // a body.
                    Pair(null, errorStr)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Register by SMS error", e)
                Pair(null, e.message ?: errorStr)
            }
        }

        override fun onPostExecute(result: Pair<User?, String?>) {
            if (result.first != null) {
                callback.onSuccess(result.first!!)
            } else {
                callback.onError(result.second ?: "注册失败")
            }
        }
    }

    private inner class LoginBySmsTask(
        private val phone: String,
        private val code: String,
        private val callback: ApiCallback<User?>
    ) : AsyncTask<Void, Void, Pair<User?, String?>>() {

        override fun doInBackground(vararg params: Void?): Pair<User?, String?> {
            val errorStr = "登录失败"
            return try {
                val url = URL("$baseUrl/api/login/sms")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                val json = JSONObject().apply {
                    put("phone", phone)
                    put("code", code)
                }

                connection.outputStream.write(json.toString().toByteArray())
                connection.outputStream.flush()

                val responseCode = connection.responseCode
                // A 200 reply is parsed like SMS registration: id and phone are required, and the
                // other fields default.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()

                    val responseJson = JSONObject(response)
                    if (responseJson.has("user")) {
                        val userJson = responseJson.getJSONObject("user")
                        val user = User(
                            id = userJson.getString("id"),
                            phone = userJson.getString("phone"),
                            password = userJson.optString("password", ""),
                            nickname = userJson.optString("nickname", ""),
                            isVip = userJson.optBoolean("isVip", false),
                            vipExpireDate = userJson.optLong("vipExpireDate", 0),
                            createdAt = userJson.optLong("createdAt", System.currentTimeMillis())
                        )
                        Pair(user, null)
                    } else {
                        Pair(null, errorStr)
                    }
                } else {
                    // Both 400 and 401 expose the server's "error" text, such as a wrong or
                    // expired code. Other statuses get the fixed message.
                    if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST ||
                        responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        val reader = BufferedReader(InputStreamReader(connection.errorStream))
                        val response = reader.readText()
                        reader.close()
                        val responseJson = JSONObject(response)
                        Pair(null, responseJson.optString("error", errorStr))
                    } else {
                        Pair(null, errorStr)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Login by SMS error", e)
                Pair(null, e.message ?: errorStr)
            }
        }

        override fun onPostExecute(result: Pair<User?, String?>) {
            if (result.first != null) {
                callback.onSuccess(result.first!!)
            } else {
                callback.onError(result.second ?: "登录失败")
            }
        }
    }

    private inner class ResetPasswordBySmsTask(
        private val phone: String,
        private val code: String,
        private val password: String,
        private val callback: ApiCallback<ResetPasswordResult>
    ) : AsyncTask<Void, Void, Pair<ResetPasswordResult?, String?>>() {

        override fun doInBackground(vararg params: Void?): Pair<ResetPasswordResult?, String?> {
            val errorStr = "修改失败"
            return try {
                val url = URL("$baseUrl/api/password/reset/sms")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                val json = JSONObject().apply {
                    put("phone", phone)
                    put("code", code)
                    put("password", password)
                }

                connection.outputStream.write(json.toString().toByteArray())
                connection.outputStream.flush()

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()

                    val responseJson = JSONObject(response)
                    // The server's success flag is passed through, so a 200 reply can still report
                    // failure. A missing "success" key throws into the outer catch.
                    Pair(ResetPasswordResult(
                        success = responseJson.getBoolean("success"),
                        message = responseJson.optString("message", "")
                    ), null)
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    val reader = BufferedReader(InputStreamReader(connection.errorStream))
                    val response = reader.readText()
                    reader.close()
                    val responseJson = JSONObject(response)
                    Pair(ResetPasswordResult(
                        success = false,
                        message = responseJson.optString("error", errorStr)
                    ), null)
                } else {
                    // Only statuses other than 200 and 400, plus exceptions, reach onError for
                    // this call.
                    Pair(null, errorStr)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Reset password error", e)
                Pair(null, e.message ?: errorStr)
            }
        }

        override fun onPostExecute(result: Pair<ResetPasswordResult?, String?>) {
            if (result.first != null) {
                callback.onSuccess(result.first!!)
            } else {
                callback.onError(result.second ?: "修改失败")
            }
        }
    }

}
