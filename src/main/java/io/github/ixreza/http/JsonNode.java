package io.github.ixreza.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds either a JSON object or a JSON array; the array flag tells which field is set, and the
 * other field stays null.
 */
public class JsonNode {

    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private boolean array;

    /**
     * Create a new json element from a {@link String}
     *
     * @param json the Json as a {@link String}
     */
    public JsonNode(String json) {
        // Null or blank text gives an empty object, never an array. The text is parsed as an
        // object first and as an array only if that fails. If both fail, only the array error is
        // kept as the cause.
        if (json != null && !"".equals(json.trim())) {
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException objectException) {
                try {
                    jsonArray = new JSONArray(json);
                    array = true;
                } catch (JSONException arrayException) {
                    throw new RuntimeException(arrayException);
                }
            }
        } else {
            jsonObject = new JSONObject();
        }
    }

    /**
     * Returns the {@link JSONObject}. If this is an array, then it is null.
     *
     * @return the {@link JSONObject}
     */
    public JSONObject getObject() {
        return jsonObject;
    }

    /**
     * Returns a {@link JSONArray}. If this is not an array, then it is a
     * JSONArray with the Object as first element.
     *
     * @return the {@link JSONArray}
     */
    public JSONArray getArray() {
        // A non-array node is wrapped in a fresh one-element array on each call, so adding to the
        // result does not change this node.
        JSONArray result = jsonArray;
        if(!array){
            result = new JSONArray();
            result.put(jsonObject);
        }
        return result;
    }

    /**
     * @return true if this is an array, else false
     */
    public boolean isAnArray() {
        return array;
    }

    public String toString() {
        if (isAnArray()) {
            return jsonArray.toString();
        } else {
            return jsonObject.toString();
        }
    }
}
