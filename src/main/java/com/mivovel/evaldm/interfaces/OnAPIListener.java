/*
 * Callback pair for a request: a JSON result on success, an error code on failure.
 */
package com.mivovel.evaldm.interfaces;

import org.json.JSONObject;

public interface OnAPIListener {
    void onSuccess(JSONObject result);
    void onFail(String errorCode);
}
