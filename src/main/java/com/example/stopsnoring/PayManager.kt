/*
 * Holds app-wide payment state: one WeChat API handle and one result listener, shared by both
 * payment paths. initWx must run before startWxPay, which builds a pay request from the given
 * fields and hands it to WeChat. The WeChat result comes back later through dispatchWxResult.
 * startAlipay runs the blocking Alipay call on a new thread, maps its status to a PayResult code
 * and reports on the UI thread, naming the method "wechat" or "alipay".
 */
package com.example.stopsnoring

import android.app.Activity
import android.content.Context
import android.util.Log

import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.json.JSONObject

/**
 * 支付单例管理器
 * 统一管理微信/支付宝支付调用，结果通过 listener 回调
 */
object PayManager {

    private const val TAG = "PayManager"

    /**
     * Marked volatile so a listener replaced on one thread is visible to whichever thread reports
     * the next result.
     */
    @Volatile
    private var listener: PayListener? = null

    private var wxApi: IWXAPI? = null

    /**
     * 初始化微信支付
     * 必须在调用微信支付前执行
     */
    fun initWx(context: Context, appId: String) {
        // Initialization happens once, and later calls keep the first handle even if they pass
        // another appId. The application context is used so the handle does not hold the calling
        // component.
        if (wxApi != null) return
        wxApi = WXAPIFactory.createWXAPI(context.applicationContext, appId)
        wxApi?.registerApp(appId)
        Log.d(TAG, "WX init with appId=$appId")
    }

    /**
     * 设置支付结果回调
     */
    fun setListener(l: PayListener?) {
        listener = l
    }

    /**
     * 处理微信支付结果回调
     * @param result SUCCESS / CANCEL / FAILED
     * @param msg 附加信息
     */
    fun dispatchWxResult(result: String, msg: String) {
        Log.d(TAG, "dispatchWxResult result=$result msg=$msg")
        // With no listener set, the result is only logged.
        listener?.onPayResult("wechat", result, msg)
    }

    /**
     * 微信支付下单
     * @return true 表示已成功发起拉起请求，false 表示微信未安装或 API 未初始化
     */
    fun startWxPay(
        activity: Activity,
        appId: String,
        partnerId: String,
        prepayId: String,
        packageValue: String,
        nonceStr: String,
        timeStamp: String,
        sign: String
    ): Boolean {
        // If the API was never initialized, the method returns false without notifying the
        // listener, unlike the not-installed case below.
        val api = wxApi ?: run {
            Log.e(TAG, "WX API not initialized, call initWx first")
            return false
        }
        if (!api.isWXAppInstalled) {
            Log.e(TAG, "WeChat not installed")
            listener?.onPayResult("wechat", PayResult.FAILED.code, "未安装微信")
            return false
        }
        val req = PayReq().apply {
            this.appId = appId
            this.partnerId = partnerId
            this.prepayId = prepayId
            this.packageValue = packageValue
            this.nonceStr = nonceStr
            this.timeStamp = timeStamp
            this.sign = sign
        }
        // The return value only says whether the request was handed to WeChat. The payment outcome
        // is reported separately through dispatchWxResult.
        return api.sendReq(req)
    }

    /**
     * 支付宝支付下单
     * 在子线程调用 PayTask.pay()，结果切回主线程回调
     * @param orderInfo 支付宝返回的完整 orderInfo 字符串
     */
    fun startAlipay(activity: Activity, orderInfo: String) {
        Thread {
            try {
                val payTask = PayTask(activity)
                // pay blocks until the user finishes, which is why it runs off the main thread. A
                // null result parses as an empty object and falls through to FAILED.
                val result = payTask.pay(orderInfo, true)
                val json = JSONObject(result ?: "{}")
                val status = json.optString("resultStatus", "")
                val memo = json.optString("memo", "")
                // Status 9000 maps to SUCCESS; 6001, 4000 and 8000 map to CANCEL; a missing or
                // other status maps to FAILED.
                val resultCode = when (status) {
                    "9000" -> PayResult.SUCCESS.code
                    "6001" -> PayResult.CANCEL.code
                    "4000" -> PayResult.CANCEL.code
                    "8000" -> PayResult.CANCEL.code
                    else -> PayResult.FAILED.code
                }
                activity.runOnUiThread {
                    listener?.onPayResult("alipay", resultCode, memo)
                }
            } catch (e: Throwable) {
                // Catching Throwable means any failure, including unparsable JSON, still produces
                // a FAILED callback carrying the exception message or a fallback text.
                Log.e(TAG, "Alipay error", e)
                activity.runOnUiThread {
                    listener?.onPayResult("alipay", PayResult.FAILED.code, e.message ?: "未知错误")
                }
            }
        }.start()
    }
}
