// Stand-in for the game SDK host's user plugin type (not the real host): the calls the wrapper passes on.
package com.mar.sdk;

public interface IUser {
    void login();
    void loginCustom(String customData);
    void switchLogin();
    boolean showAccountCenter();
    void logout();
    void submitExtraData(UserExtraData extraData);
    void exit();
    void postGiftCode(String code);
    void realNameRegister();
    void queryAntiAddiction();
    boolean isSupportMethod(String methodName);
}
