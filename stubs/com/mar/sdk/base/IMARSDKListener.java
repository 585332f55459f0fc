// Stand-in for the game SDK host's listener type (not the real host): the callbacks it makes.
package com.mar.sdk.base;

import com.mar.sdk.verify.UToken;

public interface IMARSDKListener {
    void onResult(int code, String msg);
    void onLoginResult(String result);
    void onSwitchAccount(String result);
    void onLogout();
    void onPayResult(int code, String msg);
    void onAuthResult(UToken token);
    void onRedeemResult(String msg);
}
