package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.text.TextUtils;

import alnolor.instasaver.instasave.vo.HtmlVo;
import alnolor.instasaver.instasave.vo.Note;
import alnolor.instasaver.instasave.vo.NoteInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import unnamed.HistoryRepository;

/**
 * Reads a post into an HtmlVo, either from the page HTML (the object assigned to
 * window._sharedData, post at entry_data.PostPage[0].graphql.shortcode_media) or from the JSON
 * reply of the "?__a=1" link ({"graphql":{"shortcode_media":...}}). A post with an image is then
 * saved to the history and the albums, and its files start downloading.
 */
public class HtmlParser {

    private static final Pattern HASH_TAG = Pattern.compile("#[\\p{L}\\p{N}_]+");

    private final Context context;
    private final String url;
    private final String body;
    private final boolean isJson;

    public HtmlParser(Context context, String url, String body, boolean isJson) {
        this.context = context;
        this.url = url;
        this.body = body;
        this.isJson = isJson;
    }

    /**
     * Returns null when the body holds no post. Nothing is saved when the post has no image URL.
     */
    public HtmlVo parse() {
        HtmlVo vo;
        try {
            JSONObject media = findMedia();
            if (media == null) {
                return null;
            }
            vo = toHtmlVo(media);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        if (!TextUtils.isEmpty(vo.imageUrl)) {
            HistoryRepository.getInstance().saveHistory(context, vo);
            HistoryRepository.getInstance().saveAlbum(context, vo);
            DownloadHelper.autoDownloadHtml(context, vo);
        }
        return vo;
    }

    private JSONObject findMedia() throws JSONException {
        JSONObject root;
        if (isJson) {
            root = new JSONObject(body);
        } else {
            int start = body.indexOf("window._sharedData");
            start = start < 0 ? -1 : body.indexOf('{', start);
            if (start < 0) {
                return null;
            }
            // The tokener reads exactly one object, so the "};</script>" after it does not matter.
            JSONObject sharedData = (JSONObject) new JSONTokener(body.substring(start)).nextValue();
            JSONArray postPages = sharedData.getJSONObject("entry_data").optJSONArray("PostPage");
            if (postPages == null || postPages.length() == 0) {
                return null;
            }
            root = postPages.getJSONObject(0);
        }
        JSONObject graphql = root.optJSONObject("graphql");
        return graphql == null ? null : graphql.optJSONObject("shortcode_media");
    }

    private HtmlVo toHtmlVo(JSONObject media) throws JSONException {
        HtmlVo vo = new HtmlVo();
        vo.url = url;
        vo.imageUrl = media.optString("display_url", "");
        if (media.optBoolean("is_video", false)) {
            vo.videoUrl = media.optString("video_url", "");
        }
        vo.resLink = TextUtils.isEmpty(vo.videoUrl) ? vo.imageUrl : vo.videoUrl;

        JSONObject owner = media.optJSONObject("owner");
        if (owner != null) {
            vo.username = owner.optString("username", "");
            vo.fullname = owner.optString("full_name", "");
            vo.profile_pic_url = owner.optString("profile_pic_url", "");
        }

        vo.title = "";
        JSONObject caption = media.optJSONObject("edge_media_to_caption");
        JSONArray captionEdges = caption == null ? null : caption.optJSONArray("edges");
        if (captionEdges != null && captionEdges.length() > 0) {
            JSONObject node = captionEdges.getJSONObject(0).optJSONObject("node");
            if (node != null) {
                vo.title = node.optString("text", "");
            }
        }
        // The caption's tags, space separated, e.g. "#sea #sun".
        StringBuilder tags = new StringBuilder();
        Matcher matcher = HASH_TAG.matcher(vo.title);
        while (matcher.find()) {
            tags.append(tags.length() == 0 ? "" : " ").append(matcher.group());
        }
        vo.hashTag = tags.toString();

        JSONObject sidecar = media.optJSONObject("edge_sidecar_to_children");
        JSONArray children = sidecar == null ? null : sidecar.optJSONArray("edges");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject node = children.getJSONObject(i).optJSONObject("node");
                if (node != null) {
                    Note note = new Note();
                    note.parseJsonFromHtml(node);
                    vo.noteArray.add(note);
                }
            }
        }
        // A multi-item row keeps its notes as NoteInfo JSON in videoUrl, which is where
        // DownloadHelper.getFileInfo reads them back from the history row.
        if (!vo.noteArray.isEmpty()) {
            NoteInfo noteInfo = new NoteInfo();
            noteInfo.noteArray.addAll(vo.noteArray);
            vo.videoUrl = noteInfo.toString();
        }
        return vo;
    }
}
