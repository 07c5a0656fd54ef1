// Plain stand-in for the Facebook SDK's GraphRequest (com.facebook), written for this app from how it
// calls it; not the real SDK and asks no server. A "me" request answers, on the main looper, with the
// user id and name that the sign-in result carried (kept in the AccessToken), limited to the
// requested "fields" it knows (id, name).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = buildMe();
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }

    private JSONObject buildMe() {
        JSONObject me = new JSONObject();
        if (accessToken == null) {
            return me;
        }
        String fields = parameters.getString("fields");
        try {
            if (wants(fields, "id") && accessToken.getUserId() != null) {
                me.put("id", accessToken.getUserId());
            }
            if (wants(fields, "name") && accessToken.getUserName() != null) {
                me.put("name", accessToken.getUserName());
            }
        } catch (JSONException ignore) {
        }
        return me;
    }

    private static boolean wants(String fields, String field) {
        if (fields == null || fields.trim().isEmpty()) {
            return true;
        }
        for (String f : fields.split(",")) {
            if (f.trim().equals(field)) {
                return true;
            }
        }
        return false;
    }
}
