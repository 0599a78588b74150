/*
 * Represents one item of a multi-item post: an image URL, a video flag and a video URL. It can be
 * filled from page JSON or from stored JSON, written back to the stored form, and maps its URLs to
 * local paths through ShareHelper.
 */
package alnolor.instasaver.instasave.vo;

import android.content.Context;

import alnolor.instasaver.instasave.util.ShareHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Note implements Serializable {
    private boolean isVideo;
    private String imageUrl = "";
    private String videoUrl = "";

    /**
     * The URL is passed on even when empty, with no check here.
     */
    public String getImagePath(Context context) {
        return ShareHelper.getImageFilePath(context, getImageUrl());
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoPath(Context context) {
        return ShareHelper.getVideoFilePath(context, getVideoUrl());
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isVideo() {
        return isVideo;
    }

    /**
     * Reads the same keys that toJsonObj writes, so toJsonObj followed by parseJsonFromDb restores
     * all three values; missing keys give "" and false.
     */
    public void parseJsonFromDb(JSONObject jsonNote) {
        setImageUrl(jsonNote.optString("image_url", ""));
        setVideo(jsonNote.optBoolean("is_video", false));
        setVideoUrl(jsonNote.optString("video_url", ""));
    }

    /**
     * Page JSON names the image display_url. video_url is read only when is_video is true;
     * otherwise videoUrl keeps its current value, which is "" on a new Note.
     */
    public void parseJsonFromHtml(JSONObject eachNote) {
        setImageUrl(eachNote.optString("display_url", ""));
        setVideo(eachNote.optBoolean("is_video", false));
        if (isVideo()) {
            setVideoUrl(eachNote.optString("video_url", ""));
        }
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setVideo(boolean aVideo) {
        isVideo = aVideo;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public JSONObject toJsonObj() {
        JSONObject jsonNote = new JSONObject();
        try {
            jsonNote.put("image_url", getImageUrl());
            jsonNote.put("is_video", isVideo());
            jsonNote.put("video_url", getVideoUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonNote;
    }
}
