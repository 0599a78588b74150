/*
 * Holds an id and a download link, and converts them to and from a JSON object with the keys id
 * and download_link.
 */
package alnolor.instasaver.instasave.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class Expired {
    private long id;
    private String downloadLink = "";

    /**
     * Null is reported as "", so getJsonObj never writes a null link.
     */
    public String getDownloadLink() {
        return downloadLink == null ? "" : downloadLink;
    }

    public long getId() {
        return id;
    }

    public JSONObject getJsonObj() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", getId());
            jsonObject.put("download_link", getDownloadLink());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Missing keys fall back to 0 and "", e.g. {"id":5} gives id 5 and an empty link; parseJson
     * followed by getJsonObj reproduces the same two keys.
     */
    public void parseJson(JSONObject jsonObject) {
        setId(jsonObject.optLong("id", 0));
        setDownloadLink(jsonObject.optString("download_link", ""));
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public void setId(long id) {
        this.id = id;
    }
}
