package com.galdano.tracking;

import org.json.JSONObject;

/**
 * A request queued before init, kept so it can be replayed with the same path, body and callback.
 */
public class TrackingReq {
    public String url;
    public JSONObject data;
    public TrackingReqCallback callback;

    public interface TrackingReqCallback
    {
        void response(JSONObject data);
        void onFailed();
    }
    public TrackingReq(String url, JSONObject data, TrackingReqCallback callback)
    {
        this.url = url;
        this.data = data;
        this.callback = callback;
    }
}
