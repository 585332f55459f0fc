// Stand-in for the device-ID (OAID) service (not the real one): it answers on a later turn of the
// main looper with the OAID named by the system property "oaid", or with no support when it is unset.
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
    public static void InitSdk(Context context, boolean isLog, final IIdentifierListener listener) {
        final String oaid = System.getProperty("oaid");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (oaid == null) {
                listener.OnSupport(false, null);
            } else {
                listener.OnSupport(true, () -> oaid);
            }
        });
    }
}
