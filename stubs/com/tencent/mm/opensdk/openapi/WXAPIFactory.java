/*
 * Stand-in for the WeChat open SDK's factory (billing SDK, not served here). There is no WeChat
 * app on this device: the handle says it is not installed and hands no request on, so no payment
 * can succeed through it.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class WXAPIFactory {
  private WXAPIFactory() {}

  public static IWXAPI createWXAPI(Context context, String appId) {
    return new IWXAPI() {
      @Override
      public boolean registerApp(String id) {
        return false;
      }

      @Override
      public boolean isWXAppInstalled() {
        return false;
      }

      @Override
      public boolean sendReq(BaseReq req) {
        return false;
      }
    };
  }
}
