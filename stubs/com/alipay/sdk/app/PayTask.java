/*
 * Stand-in for the Alipay SDK's PayTask (billing SDK, not served here). There is no Alipay app or
 * cashier on this device, so every payment ends unpaid: status 4000 (payment failed) with a memo
 * that says why. Nothing here answers the paid status.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import org.json.JSONException;
import org.json.JSONObject;

public class PayTask {
  public PayTask(Activity activity) {}

  public String pay(String orderInfo, boolean showLoading) {
    try {
      return new JSONObject()
          .put("resultStatus", "4000")
          .put("memo", "支付宝不可用")
          .put("result", "")
          .toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
