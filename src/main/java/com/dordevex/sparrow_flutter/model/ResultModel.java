/*
 * Carries one reply for the Dart side and turns it into JSON text in toString. For example, new
 * ResultModel<>(msg, SUCCESS_CODE, "") gives {"msg":…,"code":"1","data":""}.
 */
package com.dordevex.sparrow_flutter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply to the Dart side, sent as the JSON text of msg, code and data. Error replies use code
 * "0".
 */
public class ResultModel<T> {
    public static final String SUCCESS_CODE = "1";

    private final String msg;
    private final String code;
    private final T data;

    public ResultModel(String msg, String code, T data) {
        this.msg = msg;
        this.code = code;
        this.data = data;
    }

    @Override
    public String toString() {
        try {
            // wrap turns collections into JSONArray, maps into JSONObject and null into
            // JSONObject.NULL, so a "data" key is always written. A null msg or code is passed to
            // put as null, which removes the key, so that key is left out.
            return new JSONObject().put("msg", msg).put("code", code).put("data", JSONObject.wrap(data)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
