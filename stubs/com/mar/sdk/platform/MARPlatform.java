// Stand-in for the game SDK host's platform (not the real host): the sign-in service is not
// rebuilt, so a visitor login is only logged.
package com.mar.sdk.platform;

import android.util.Log;

public class MARPlatform {
    private static final MARPlatform instance = new MARPlatform();

    public static MARPlatform getInstance() {
        return instance;
    }

    public void visitorLogin() {
        Log.d("MARPlatform", "visitor login");
    }
}
