/*
 * Callback that turns a JSON object into a result object, and it may throw.
 */
package com.dalbero.tvdshop.webservice;

import org.json.JSONObject;

public interface OnParseData {
    public Object onParseData(JSONObject result) throws Exception;
}
