/*
 * Tests the tracking plug-in under Robolectric, against a fresh local TrackingServer for each
 * test. Every test first calls host, which clears the TrackingMgr singleton, starts a server with
 * the given active_state and login_switch, and installs the device ID and MARSDK params. activate
 * then calls init and runs the main looper forward. Checks use await, which drains the main looper
 * while polling, and then read what the server recorded, the proxy plugin's calls and the log.
 * tearDown stops the server and clears the oaid property so nothing carries into the next test.
 */
package com.galdano.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.mar.sdk.IUser;
import com.mar.sdk.MARSDK;
import com.mar.sdk.SDKParams;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingMgrTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /** The host plugin's calls, each marked when it did not run on the main thread. */
    private final List<String> pluginCalls = new CopyOnWriteArrayList<>();
    /**
     * Records every call and does nothing else, answering true for boolean methods. So a true seen
     * through the wrapper came from the plugin, and a false came from the wrapper itself.
     */
    private final IUser plugin = (IUser) Proxy.newProxyInstance(IUser.class.getClassLoader(), new Class<?>[] {IUser.class},
            (proxy, method, args) -> {
                pluginCalls.add(method.getName() + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
                return method.getReturnType() == boolean.class ? true : null;
            });
    private TrackingServer server;

    @After
    public void tearDown() {
        server.stop();
        // System properties are JVM-wide; if oaid were left set, the OAID helper would report
        // support in later tests.
        System.clearProperty("oaid");
    }

    /** A fresh plug-in and a stand-in server, set up as the host does before it calls init. */
    private TrackingMgr host(int activeState, int loginSwitch, String androidId) throws Exception {
        // Clearing the private static _inst makes getInst build a new TrackingMgr, so no held
        // event, login or device ID carries over. The single MARSDK instance is not reset; its
        // init only replaces the context and params.
        Field inst = TrackingMgr.class.getDeclaredField("_inst");
        inst.setAccessible(true);
        inst.set(null, null);
        server = new TrackingServer(activeState, loginSwitch);
        // A null androidId stands for a device without an ANDROID_ID, which leaves the activation
        // with no device key.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // The app and channel IDs go in as strings and reach the server as the numbers 7 and 3.
        MARSDK.getInstance().init(ctx, new SDKParams(Map.of("GALDANO_TRACKING_APPID", "7",
                "GALDANO_TRACKING_CHANNEL_ID", "3", "GALDANO_TRACKING_SEREVER_HOST", server.host())));
        return TrackingMgr.getInst();
    }

    /** Init as the host calls it, then the OAID wait runs out. */
    private void activate() {
        TrackingMgr.getInst().init(ctx);
        // Running 3.1 seconds of main-looper time delivers the OAID helper's answer and any
        // delayed posts due by then; callers still await the effects that follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    /**
     * Allows up to 250 rounds of 20 ms, about five seconds, then fails with "timed out". Each
     * round drains the main looper so work posted there from other threads gets to run.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 250);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static boolean logged(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(prefix));
    }

    @Test
    public void activationSendsTheDeviceFieldsAndKeepsTheDeviceId() throws Exception {
        host(0, 0, "droid-1");
        activate();
        // This log line marks the end of activation, by which time the server has recorded the
        // body.
        await(() -> logged("MARSDK-XT", "finishReqActivate:"));
        JSONObject body = server.activations.get(0);
        assertEquals(7, body.getInt("app_id"));
        assertEquals(3, body.getInt("channel_id"));
        assertEquals("android", body.getString("device_os"));
        assertEquals("droid-1", body.getString("android_id"));
        // The oaid property is unset, so the OAID helper reported no support and no oaid is sent.
        assertFalse(body.has("oaid"));

        TrackingMgr.getInst().customEvent(2, "level_up", new JSONObject().put("level", 5));
        await(() -> server.events.size() == 1);
        JSONObject event = server.events.get(0);
        // A fresh server numbers its first device 1 (map size 0 plus one), and events carry the ID
        // from the activation reply.
        assertEquals(1, event.getLong("device_id"));
        assertEquals(2, event.getInt("event_type"));
        assertEquals(5, event.getJSONObject("params").getInt("level"));
    }

    @Test
    public void anEventBeforeInitIsHeldUntilActivation() throws Exception {
        host(0, 0, "droid-1").customEvent(3, "tutorial", new JSONObject().put("step", 1));
        // 200 ms leaves room for an early-sent event to reach the server; none may arrive.
        Thread.sleep(200);
        assertTrue(server.events.isEmpty());
        activate();
        await(() -> server.events.size() == 1);
        JSONObject event = server.events.get(0);
        assertEquals("tutorial", event.getString("event_name"));
        assertEquals(7, event.getInt("app_id"));
        assertEquals(1, event.getJSONObject("params").getInt("step"));
    }

    @Test
    public void hostResultsPostRegisterAndTheDaysFirstShowAd() throws Exception {
        host(0, 0, "droid-1");
        activate();
        // Code 27 posts the register event, which the final check expects first.
        MARSDK.getInstance().onResult(27, "");
        await(() -> server.events.size() == 1);
        for (int code : new int[] {100, 101}) {
            int before = server.events.size();
            // Forgetting the stored date makes it a new day.
            ctx.getSharedPreferences("NB_TODAY_FIRST_START_APP", Context.MODE_PRIVATE).edit().clear().commit();
            // The same code twice on one day yields one show_ad, so each round waits for exactly
            // one more event.
            MARSDK.getInstance().onResult(code, "");
            MARSDK.getInstance().onResult(code, "");
            await(() -> server.events.size() == before + 1);
        }
        // Gives any surplus event time to arrive before the total is checked.
        Thread.sleep(300);
        assertEquals(3, server.events.size());
        for (int i = 0; i < 3; i++) {
            JSONObject event = server.events.get(i);
            assertEquals(i == 0 ? "1 register" : "5 show_ad", event.getInt("event_type") + " " + event.getString("event_name"));
        }
    }

    @Test
    public void aLoginBeforeActivationBecomesThePluginLogin() throws Exception {
        // With active_state 1 and login_switch 0, the early login is held and passed to the plugin
        // only after activation.
        IUser wrapper = host(1, 0, "droid-1").wrapUserPlug(plugin);
        wrapper.login();
        assertTrue(pluginCalls.isEmpty());
        activate();
        await(() -> !pluginCalls.isEmpty());
        // A true can only come from the plugin proxy, and the order of pluginCalls shows that
        // login reached it first.
        assertTrue(wrapper.isSupportMethod("pay"));
        assertEquals(List.of("login", "isSupportMethod"), pluginCalls);
        assertTrue(ShadowLog.getLogsForTag("MARPlatform").isEmpty());
    }

    @Test
    public void switchOnAndStateOneGiveTheVisitorLoginAndDropTheRest() throws Exception {
        // With login_switch 1 and active_state 1, the visitor login replaces the plugin's login.
        IUser wrapper = host(1, 1, "droid-1").wrapUserPlug(plugin);
        wrapper.login();
        activate();
        await(() -> logged("MARPlatform", "visitor login"));
        assertFalse(wrapper.isSupportMethod("pay"));
        assertFalse(wrapper.showAccountCenter());
        wrapper.logout();
        // Draining the looper before the check shows that no call to the plugin was posted for
        // later either.
        ShadowLooper.idleMainLooper();
        assertTrue(pluginCalls.isEmpty());
    }

    @Test
    public void failedActivationKeepsDeviceIdZeroAndGivesThePluginLogin() throws Exception {
        // Runs two rounds, each with a fresh host: the reachable round stops its own server before
        // host replaces it, and the other stops the server before any request.
        for (boolean reachable : new boolean[] {true, false}) {
            pluginCalls.clear();
            // No device identifier gets ret 1; a stopped server fails the call.
            IUser wrapper = host(1, 1, null).wrapUserPlug(plugin);
            if (!reachable) {
                server.stop();
            }
            wrapper.login();
            activate();
            await(() -> pluginCalls.contains("login"));
            // Neither failure may lead to a visitor login, even though the server is set to
            // login_switch 1 and active_state 1.
            assertFalse(logged("MARPlatform", "visitor login"));
            if (reachable) {
                TrackingMgr.getInst().customEvent(2, "level_up", null);
                await(() -> server.events.size() == 1);
                // After a ret 1 reply the device ID stays 0, and events still go out with it.
                assertEquals(0, server.events.get(0).getLong("device_id"));
                server.stop();
            }
        }
    }

    @Test
    public void theOaidIsSentOnceTheServiceReportsIt() throws Exception {
        // Must be set before init, because the OAID helper reads the property when it is started,
        // not when it answers.
        System.setProperty("oaid", "oaid-9");
        host(0, 0, "droid-1").init(ctx);
        // 200 ms is enough to run the helper's post; the activation still arrives carrying the
        // OAID.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await(() -> server.activations.size() == 1);
        assertEquals("oaid-9", server.activations.get(0).getString("oaid"));
    }
}
