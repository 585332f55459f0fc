// Stand-in for the tracking server (not the real one): a small working replacement on 127.0.0.1 at a
// free port. It numbers devices, records custom events and keeps every body it received.
package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingServer {
    private static final String[] DEVICE_KEYS = {"oaid", "imei", "android_id"};

    /** The server's own settings, sent back with each activation. */
    private final int activeState;
    private final int loginSwitch;
    private final Map<String, Long> deviceIds = new HashMap<>();
    private final HttpServer server;
    public final List<JSONObject> activations = new CopyOnWriteArrayList<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    public TrackingServer(int activeState, int loginSwitch) throws IOException {
        this.activeState = activeState;
        this.loginSwitch = loginSwitch;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give as GALDANO_TRACKING_SEREVER_HOST. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] out = new byte[0];
        if (path.equals("/app/activate.tracking") || path.equals("/app/custom_event.tracking")) {
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean activation = path.equals("/app/activate.tracking");
                (activation ? activations : events).add(body);
                out = (activation ? activate(body) : new JSONObject().put("ret", 0)).toString().getBytes(StandardCharsets.UTF_8);
                status = 200;
            } catch (JSONException e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, out.length > 0 ? out.length : -1);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JSONObject activate(JSONObject body) throws JSONException {
        String device = null;
        for (String key : DEVICE_KEYS) {
            if (device == null && body.optString(key).length() > 0) {
                device = body.opt("app_id") + "/" + key + "/" + body.getString(key);
            }
        }
        if (!body.has("app_id") || device == null) {
            return new JSONObject().put("ret", 1).put("msg", "app_id and one of oaid, imei, android_id are required");
        }
        Long deviceId = deviceIds.get(device);
        if (deviceId == null) {
            deviceId = deviceIds.size() + 1L;
            deviceIds.put(device, deviceId);
        }
        JSONObject data = new JSONObject().put("device_id", deviceId)
                .put("active_state", activeState).put("login_switch", loginSwitch);
        return new JSONObject().put("ret", 0).put("data", data);
    }
}
