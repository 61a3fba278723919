/*
 * Wraps a JSON array under a named key in a fresh object, pulls such an array back out of a JSON
 * string by that key, and collects JSONObjects from a Vector into an array. Each method overwrites
 * the shared jArray and jObject fields before returning them, so the getters always show the
 * outcome of the latest call.
 */
package com.raldario.bissa.parser;

import android.util.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json_Model {

	private JSONArray jArray;

	private JSONObject jObject;

	private static final String LOG = Json_Model.class.getName();

	public JSONObject Build_Json_File_Model_Simple(JSONArray product_Array,
			String product_jsonclassName) throws JSONException {
		this.jObject = new JSONObject();
		this.jObject.put(product_jsonclassName, product_Array);

		return this.getjObject();

	}

	public JSONArray Decompile_Json_File(String product_Array_string,
			String product_jsonclassName) {

		this.jArray = new JSONArray();
		this.jObject = new JSONObject();
		try {
			this.jObject = new JSONObject(product_Array_string);

			// A missing key or a parse failure leaves the empty array created above, so callers
			// get an empty array rather than null.
			if (this.jObject.has(product_jsonclassName))

			{
				this.setjArray(this.jObject
						.getJSONArray(product_jsonclassName));
				Log.e(LOG, "###########################  parsing jsonarray");
			} 

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(LOG, "########################### Erreur parsing jsonarray");
		}

		return this.getjArray();
	}

	public JSONArray Build_Json_File_Model_MultiObjects(
			Vector JSonObject_Vector) {

		this.jArray = new JSONArray();

		for (int i = 0; i < JSonObject_Vector.size(); i++) {

			// Each element is cast to JSONObject, so a Vector holding any other type throws
			// ClassCastException; an empty Vector yields an empty array.
			this.jArray.put((JSONObject) JSonObject_Vector.elementAt(i));

		}

		return this.getjArray();

	}

	/**
	 * Getters and setters
	 * 
	 */
	public JSONArray getjArray() {
		return jArray;
	}

	public void setjArray(JSONArray jArray) {
		this.jArray = jArray;
	}

	public JSONObject getjObject() {
		return jObject;
	}

	public void setjObject(JSONObject jObject) {
		this.jObject = jObject;
	}

}
