/*
 * Turns server reply strings into org.json values. The object parsers pass JSONException on to the
 * caller, while the area-list parser prints the exception and throws PduParseException instead.
 */
package com.renlavik.edu.utils;

import com.renlavik.edu.exception.PduParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器的JSON应答
 */
public class JsonHelper {

	public static JSONObject parse_phone_mail_balance_rsp(String rsp) throws JSONException {
		return new JSONObject(rsp);
	}

	public static JSONObject parse_get_url_by_code_rsp(String rsp) throws JSONException {
		return new JSONObject(rsp);
	}

	public static JSONArray parse_get_area_list_rsp(String rsp) throws PduParseException {
		try {
			return new JSONArray(rsp);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new PduParseException();
		}
	}
}
