// Stand-in for the game SDK host's MARSDK (not the real host): whoever plays the host gives it the
// context and the params, and passes host results on to the installed listener through onResult.
package com.mar.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mar.sdk.base.IMARSDKListener;

public class MARSDK {
    private static final MARSDK instance = new MARSDK();
    private Context context;
    private SDKParams params;
    private IMARSDKListener listener;

    public static MARSDK getInstance() {
        return instance;
    }

    public void init(Context context, SDKParams params) {
        this.context = context;
        this.params = params;
    }

    public Context getContext() {
        return context;
    }

    public SDKParams getSDKParams() {
        return params;
    }

    public void setSDKListener(IMARSDKListener listener) {
        this.listener = listener;
    }

    public void onResult(int code, String msg) {
        if (listener != null) {
            listener.onResult(code, msg);
        }
    }

    public void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
