/*
 * Collects what was extracted for one post: text fields, media URLs and an optional list of
 * carousel notes. It also turns the media URLs into local file paths through ShareHelper.
 */
package alnolor.instasaver.instasave.vo;

import android.content.Context;
import android.text.TextUtils;

import alnolor.instasaver.instasave.util.ShareHelper;

import java.util.ArrayList;

public class HtmlVo {
    public String title;
    public String imageUrl;
    public String videoUrl;
    public String resLink;
    public String url;
    public String username;
    public String fullname;
    public String profile_pic_url;
    public String hashTag;

    public ArrayList<Note> noteArray = new ArrayList<>();

    /**
     * Returns "" for a null or empty URL without calling ShareHelper; otherwise the path comes
     * from ShareHelper.
     */
    public String getImagePath(Context context) {
        if (TextUtils.isEmpty(imageUrl)) {
            return "";
        } else {
            return ShareHelper.getImageFilePath(context, imageUrl);
        }
    }

    // 8: multi-item post, 1: video, 0: image
    public int getType() {
        // The note list is checked first, so a post with notes reports 8 even when videoUrl is
        // also set; a null list is treated like an empty one.
        if (noteArray != null && noteArray.size() != 0) {
            return 8;
        } else if (!TextUtils.isEmpty(videoUrl)) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getVideoPath(Context context) {
        if (TextUtils.isEmpty(videoUrl)) {
            return "";
        } else {
            return ShareHelper.getVideoFilePath(context, videoUrl);
        }
    }
}
