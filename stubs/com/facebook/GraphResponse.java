// Plain stand-in for the Facebook SDK's GraphResponse (com.facebook), written for this app from how it
// calls it; not the real SDK.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
