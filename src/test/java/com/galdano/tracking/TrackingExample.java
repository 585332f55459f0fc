/*
 * Runs the whole plug-in once as a host would, under Robolectric, against a local TrackingServer,
 * and prints what reached the server and which login the host saw. It sets the device ID and
 * MARSDK params and wraps a proxy user plugin. It then calls login and sends a custom event before
 * init, so both are issued before activation. After init it runs the main looper forward, blocks
 * until activation has finished, feeds three host result codes, and reads the platform log to
 * decide the login outcome.
 */
package com.galdano.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.mar.sdk.IUser;
import com.mar.sdk.MARSDK;
import com.mar.sdk.SDKParams;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import trackingserver.TrackingServer;

/**
 * The start: plays the host's part under Robolectric, against the stand-in tracking server.
 * Run it with: mvn -q test -Dtest=TrackingExample [-DappId=… -DchannelId=… -Doaid=… -DloginSwitch=… -DactiveState=…]
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {
    /**
     * Becomes "plugin" when the wrapped plugin's login runs and "visitor" when the platform logged
     * a visitor login; "visitor" wins if both happen, since it is set last.
     */
    private String hostLogin = "none";

    @Test
    public void playTheHost() throws Exception {
        ShadowLog.stream = System.out;
        // activeState and loginSwitch come from system properties and are 0 when unset; the server
        // echoes them in each activation reply.
        TrackingServer server = new TrackingServer(Integer.getInteger("activeState", 0), Integer.getInteger("loginSwitch", 0));
        Context ctx = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID gives the activation a device key; with none, the server answers ret
        // 1.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MARSDK.getInstance().init(ctx, new SDKParams(Map.of("GALDANO_TRACKING_APPID", System.getProperty("appId", "1001"),
                "GALDANO_TRACKING_CHANNEL_ID", System.getProperty("channelId", "5"), "GALDANO_TRACKING_SEREVER_HOST", server.host())));

        // The host's own user plugin: it only notes its login.
        IUser user = TrackingMgr.getInst().wrapUserPlug((IUser) Proxy.newProxyInstance(IUser.class.getClassLoader(),
                new Class<?>[] {IUser.class}, (proxy, method, args) -> {
                    if (method.getName().equals("login")) {
                        hostLogin = "plugin";
                    }
                    // A boolean method cannot return null through a proxy without a
                    // NullPointerException, so it gets false; void methods take null.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        user.login();
        TrackingMgr.getInst().customEvent(3, "tutorial_start", new JSONObject().put("step", 1));
        TrackingMgr.getInst().init(ctx);

        // Advancing 3.1 seconds of main-looper time runs every post due by then, including the
        // OAID helper's answer, which reports no support unless -Doaid is given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // Polls the MARSDK-XT log every 20 ms until activation ends; this loop has no time limit.
        while (ShadowLog.getLogsForTag("MARSDK-XT").stream().noneMatch(log -> log.msg.startsWith("finishReqActivate:"))) {
            Thread.sleep(20);
        }
        // In the tests, 27 posts a register event and 100 posts a show_ad only once per day, so
        // the second 100 adds nothing.
        for (int code : new int[] {27, 100, 100}) {
            MARSDK.getInstance().onResult(code, "");
        }
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // The platform logs only a visitor login, so any entry under its tag means the host got
        // the visitor login.
        if (!ShadowLog.getLogsForTag("MARPlatform").isEmpty()) {
            hostLogin = "visitor";
        }

        System.out.println("== the tracking server received");
        for (JSONObject body : server.activations) {
            System.out.println("activate: " + body);
        }
        for (JSONObject body : server.events) {
            System.out.println("custom_event: " + body);
        }
        System.out.println("== the host saw login: " + hostLogin);
        server.stop();
    }
}
