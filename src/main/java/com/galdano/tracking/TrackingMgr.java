package com.galdano.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.mar.sdk.IUser;
import com.mar.sdk.MARSDK;
import com.mar.sdk.SDKParams;
import com.mar.sdk.UserExtraData;
import com.mar.sdk.base.IMARSDKListener;
import com.mar.sdk.platform.MARPlatform;
import com.mar.sdk.verify.UToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that reads device identifiers, holds tracking requests until the activate call is
 * sent, then posts each one as JSON to the tracking host.
 */
public class TrackingMgr {
    private static String TAG = "MARSDK-XT";
    private static TrackingMgr _inst = null;

    /**
     * Lazy creation with no synchronization, so the first call is expected to come from a single
     * thread.
     */
    public static TrackingMgr getInst() {
        if(_inst == null)
        {
            _inst = new TrackingMgr();
        }
        return _inst;
    }

    private int appId = 0;
    private int channelId  = 0;
    private String imei = null;
    private String androidId = null;
    private String oaid = null;
    private long deviceId = 0;
    private String server_host = "https://tracking.example";
    private boolean initialized = false;
    private Handler delayHandler;
    private int delayCheckTimes = 0;
    private List<TrackingReq> cache_requests = new ArrayList<TrackingReq>();

    private int convertState = 0;
    private boolean convertLoginSwitch=false;

    private IUser curUserPlug = null;
    private boolean doLogined = false;
    private boolean isFinishReqActivate = false;

    /**
     * Reads app, channel and host from the SDK params; a missing or empty host keeps the built-in
     * default. The Handlers created here need a Looper on the calling thread.
     */
    public void init(Context ctx)
    {
        SDKParams params = MARSDK.getInstance().getSDKParams();
        int appId = params.getInt("GALDANO_TRACKING_APPID");
        String server_host = params.getString("GALDANO_TRACKING_SEREVER_HOST");
        int channelId = params.getInt("GALDANO_TRACKING_CHANNEL_ID");

        Log.d(TAG, "init:" + appId + ":" + server_host);

        this.appId = appId;
        this.channelId = channelId;
        if(server_host != null && !server_host.isEmpty())
        {
            this.server_host = server_host;
        }
        this.imei = getIMEI(ctx);

        this.androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The OAID arrives asynchronously, so checkAfterCall polls for it instead of waiting here.
        MdidSdkHelper.InitSdk(ctx, true, new IIdentifierListener(){
            @Override
            public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                if (isSupport){
                    String oaid = idSupplier.getOAID();
                    TrackingMgr.getInst().setOaid(oaid);
                }
            }
        });


        this.delayHandler = new Handler();

        this.checkAfterCall();

        this.onAppCreate();
    }

    /**
     * Runs once at once and then every 200 ms. Calls with counts 0 to 14 wait for the OAID, and
     * the call with count 15 forces init, so at most about 3 s (15 × 200 ms) passes before
     * tracking starts without an OAID.
     */
    private void checkAfterCall()
    {
        boolean isTimeout = false;
        if(this.delayCheckTimes >= 15)
        {
            isTimeout = true;
        }
        this.delayCheckTimes++;
        // A true result means init has run, which stops the polling.
        boolean ret = TrackingMgr.getInst().afterTimeCheckInit(isTimeout);
        if(ret || isTimeout)
        {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAfterCall();
            }
        }, 200);
    }
    private void setOaid(String oaid)
    {
        this.oaid = oaid;
    }

    @SuppressLint("MissingPermission")
    private String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return null;
            return tm.getDeviceId();
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean afterTimeCheckInit(boolean isTimeout)
    {
        Log.d(TAG, "afterTimeCheckInit:" + isTimeout + ":" + this.oaid);
        // Returns false only while the OAID is still missing and the retry limit has not been
        // reached.
        if( (this.oaid == null) && !isTimeout)
        {
            return false;
        }
        // Set before sending, so the activate request and the replayed ones are posted at once
        // instead of being queued again.
        this.initialized = true;

        JSONObject data = new JSONObject();
        this.request("/app/activate.tracking", data, new TrackingReq.TrackingReqCallback() {
            @Override
            public void response(JSONObject ret) {
                try {
                    // The fields change only on ret 0. Any other result keeps the defaults
                    // (deviceId 0, state 0, switch off), which leads to plug login. A
                    // JSONException skips finishReqActivate, which leaves the 3 s timer to finish
                    // the wait.
                    if(ret.getInt("ret") == 0)
                    {
                        JSONObject data = ret.getJSONObject("data");
                        deviceId = data.getLong("device_id");
                        convertState = data.getInt("active_state");
                        convertLoginSwitch = (data.getInt("login_switch") == 1);
                    }

                    finishReqActivate();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailed() {
                finishReqActivate();
            }
        });

        // Requests queued before init are replayed with the device fields they were given when
        // they were queued.
        if(this.cache_requests.size() > 0)
        {
            for (TrackingReq req : this.cache_requests)
            {
                this.request(req.url, req.data, req.callback);
            }
        }
        //3秒后无论激活请求是否返回，都结束等待
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishReqActivate();
            }
        }, 3000);
        return true;
    }

    /**
     * Runs at most once, whichever comes first: activate success, activate failure or the 3 s
     * timer. A login asked for earlier is replayed here. It becomes a visitor login when the
     * switch is on and the state is 1. Otherwise it becomes the plug login on the main thread.
     */
    private synchronized void finishReqActivate()
    {
        if(isFinishReqActivate)return;

        isFinishReqActivate = true;
        Log.d(TAG, "finishReqActivate:" + deviceId + " " + convertState + " " + convertLoginSwitch);
        if(convertLoginSwitch && convertState == 1)
        {
            if(doLogined)
            {
                MARPlatform.getInstance().visitorLogin();
                Log.d(TAG, "finishReqActivate tracking use visitor login");
            }
            return;
        }
        if(doLogined)
        {
            Log.d(TAG, "finishReqActivate tracking use plug login");
            MARSDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    curUserPlug.login();
                }
            });
        }

    }

    /**
     * device_id is 0 until activation returns with ret 0.
     */
    public void customEvent(int eventType, String eventName, JSONObject params)
    {
        JSONObject data = new JSONObject();
        try {
            data.put("app_id", this.appId);
            data.put("device_id", this.deviceId);
            data.put("event_type", eventType);
            data.put("event_name", eventName);
            if(params != null)
            {
                data.put("params", params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        this.request("/app/custom_event.tracking", data, new TrackingReq.TrackingReqCallback() {
            @Override
            public void response(JSONObject ret) {
            }
            @Override
            public void onFailed() {
            }
        });
    }

    /**
     * Adds the shared device fields to the caller's JSONObject in place. Null or empty IDs are
     * left out, and channel_id is left out when it is 0. Before init the request is only queued
     * along with its callback.
     */
    private void request(String url, JSONObject data, final TrackingReq.TrackingReqCallback callback)
    {

        try {
            data.put("app_id", this.appId);
            if(this.channelId != 0)
            {
                data.put("channel_id", this.channelId);
            }
            data.put("device_os", "android");
            if(this.imei != null && this.imei.length() > 0)
            {
                data.put("imei", this.imei);
            }
            if(this.androidId != null && this.androidId.length() > 0)
            {
                data.put("android_id", this.androidId);
            }
            if(this.oaid != null && this.oaid.length() > 0)
            {
                data.put("oaid", this.oaid);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Log.d(TAG, "request:" + url + ":" + data.toString());
        if(!this.initialized)
        {
            this.cache_requests.add(new TrackingReq(url, data, callback));
            return;
        }


        OkHttpClient client = new OkHttpClient();
        String url_total = this.server_host + url;
        // A null media type sends the body as UTF-8 with no Content-Type header.
        RequestBody body = RequestBody.create(null, data.toString());
        Request request = new Request.Builder()
                .url(url_total)
                .post(body)
                .build();
        Call call = client.newCall(request);
        // OkHttp runs these callbacks on its worker thread, not on the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, e.getMessage());
                callback.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response that is not 200, or a body that does not parse, calls neither
                // callback method.
                if(response.code() == 200) {
                    try {
                        String body = response.body().string();
                        JSONObject ret = new JSONObject(body);

                        Log.d(TAG, "response:" + url + ":" + ret.toString());

                        callback.response(ret);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                response.close();
            }
        });

    }

    /**
     * The host hands in its own user plugin and uses the returned wrapper in its place.
     */
    public IUser wrapUserPlug(IUser userPlug)
    {
        this.curUserPlug = userPlug;
        return newUserPlug();
    }

    /**
     * Wraps the user plugin. When the switch is on and the state is 1, every call is dropped,
     * boolean methods return false, and login becomes visitor login.
     */
    private IUser newUserPlug()
    {
        return new IUser() {

            @Override
            public void login() {
                Log.d(TAG, "pllug login");
                // The activation result is not known yet, so the request is only recorded.
                // finishReqActivate replays it later.
                synchronized (TrackingMgr.this)
                {
                    if(!isFinishReqActivate)
                    {
                        doLogined = true;
                        return;
                    }
                }
                if(convertLoginSwitch && convertState == 1)
                {
                    MARPlatform.getInstance().visitorLogin();
                    Log.d(TAG, "pluglogin tracking use visitor login");
                    return;
                }
                curUserPlug.login();
            }

            @Override
            public void loginCustom(String s) {
                if(convertLoginSwitch && convertState == 1)
                {
                    return;
                }
                curUserPlug.loginCustom(s);
            }

            @Override
            public void switchLogin() {
                if(convertLoginSwitch && convertState == 1)
                {
                    return;
                }
                curUserPlug.switchLogin();
            }

            @Override
            public boolean showAccountCenter() {
                if(convertLoginSwitch && convertState == 1)
                {
                    return false;
                }
                return curUserPlug.showAccountCenter();
            }

            @Override
            public void logout() {
                if(convertLoginSwitch && convertState == 1)
                {
                    return;
                }
                curUserPlug.logout();
            }

            @Override
            public void submitExtraData(UserExtraData userExtraData) {
                if(convertLoginSwitch && convertState == 1)
                {
                    return;
                }
                curUserPlug.submitExtraData(userExtraData);
            }

            @Override
            public void exit() {
                if(convertLoginSwitch && convertState == 1)
                {
                    return;
                }
                curUserPlug.exit();
            }

            @Override
            public void postGiftCode(String code) {
                if(convertLoginSwitch && convertState == 1)
                {
                    return;
                }
                curUserPlug.postGiftCode(code);
            }

            @Override
            public void realNameRegister() {
                if(convertLoginSwitch && convertState == 1)
                {
                    return;
                }
                curUserPlug.realNameRegister();
            }

            @Override
            public void queryAntiAddiction() {
                if(convertLoginSwitch && convertState == 1)
                {
                    return;
                }
                curUserPlug.queryAntiAddiction();
            }

            @Override
            public boolean isSupportMethod(String methodName) {
                if(convertLoginSwitch && convertState == 1)
                {
                    return false;
                }
                return curUserPlug.isSupportMethod(methodName);
            }
        };
    }

    public void onAppCreate() {
        // Replaces the SDK listener. Only onResult acts on anything.
        MARSDK.getInstance().setSDKListener(new IMARSDKListener() {
            @Override
            public void onLoginResult(String s) {

            }

            @Override
            public void onPayResult(int i, String s) {

            }

            @Override
            public void onSwitchAccount(String s) {

            }

            @Override
            public void onLogout() {

            }

            @Override
            public void onAuthResult(UToken uToken) {

            }

            @Override
            public void onRedeemResult(String s) {

            }

            @Override
            public void onResult(int code, String msg) {
                switch (code) {
                    //注册成功
                    case 27: {
                        TrackingMgr.getInst().customEvent(1, "register", null);
                        break;
                    }
                    //显示广告
                    case 100:
                    case 101: {
                        //用于判断今天是否第一次启动游戏，实时调用
                        if (TrackingMgr.isTodayFirstStartApp(MARSDK.getInstance().getContext())) {
                            Log.d(TAG, "isTodayFirstStartApp: true");
                            TrackingMgr.getInst().customEvent(5, "show_ad", null);
                        }
                        break;
                    }
                }
            }
        });
    }

    //判断今日首次启动APP
    public static boolean isTodayFirstStartApp(Context context) {
        // Compares the stored yyyy-MM-dd string with today's local date. On a mismatch it saves
        // today with commit, which writes synchronously, and returns true. Later calls on the same
        // day then return false. Any exception returns true.
        try {
            SharedPreferences sp = context.getSharedPreferences("NB_TODAY_FIRST_START_APP", Context.MODE_PRIVATE);
            String saveTime = sp.getString("startAppTime", "2020-01-08");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String todayTime = dateFormat.format(new Date());
            if (!TextUtils.isEmpty(todayTime) && !TextUtils.isEmpty(saveTime) && !saveTime.equals(todayTime)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("startAppTime", todayTime);
                editor.commit();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("XASdk", "是否为今日首次启动APP,获取异常：" + e.toString());
        }
        return true;
    }
}
