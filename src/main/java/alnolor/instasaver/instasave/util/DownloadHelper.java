/*
 * Static helpers that turn saved history records into file details, work out where each record's
 * media lives on disk, and queue missing files with DownloadManager. Records are keyed by an
 * integer type: 0 and 8 resolve to a path derived from the image URL, 1 to one derived from the
 * video URL, and other types to a named file in the download directory. Type 8 also carries a JSON
 * list of notes, each with its own image or video. getFilePath feeds getFileInfo, which feeds
 * isDownloaded, the auto-download paths, openFile and deleteDownload, so changing the path rules
 * moves every caller. The only shared state is the last click time kept for isRapidClick.
 */
package alnolor.instasaver.instasave.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.activity.EmptyActivity;
import alnolor.instasaver.instasave.activity.MultiPreActivity;
import alnolor.instasaver.instasave.vo.AlbumInfo;
import alnolor.instasaver.instasave.vo.AlbumVo;
import alnolor.instasaver.instasave.vo.FileInfo;
import alnolor.instasaver.instasave.vo.HistoryVo;
import alnolor.instasaver.instasave.vo.HtmlVo;
import alnolor.instasaver.instasave.vo.Note;
import alnolor.instasaver.instasave.vo.User;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DownloadDeletedEvent;
import unnamed.CloseEvent;
import unnamed.DownloadTasks;
import unnamed.AppEventManager;
import unnamed.AdSdkReleaser;
import unnamed.AdManager;
import unnamed.ErrorReporter;
import unnamed.ExitAdManager;
import unnamed.BannerAdManager;
import unnamed.SplashAdManager;
import unnamed.HistoryRepository;

public class DownloadHelper {

    /**
     * Time of the last click accepted by isRapidClick, in epoch milliseconds. It starts at 0, so
     * the first call is never rapid.
     */
    private static long lastClickTime;

    public static void restartApp(Activity activity, String tag) {
        if (activity != null) {
            // The label is built as tag + "", so a null tag is logged as the text null rather than
            // failing.
            EventBus.getDefault().post(new CloseEvent());
            activity.startActivity(new Intent(activity, EmptyActivity.class));
            AnalyticsLogger.logEventWithLabel(activity, "reboot app", tag + "", "");
        }
    }

    /**
     * File size is read from the resolved path on disk and is 0 when nothing is there yet. Links,
     * title, tags, date and state are copied as they are. The user fields come from getBackStr5,
     * getBackStr1 and getBackStr2.
     */
    public static FileInfo getFileInfo(Context context, HistoryVo vo) {
        FileInfo fileInfo = new FileInfo();
        String filePath = getFilePath(context, vo);
        File file = new File(filePath);
        if (file.exists()) {
            fileInfo.setFileSize(file.length());
        } else {
            fileInfo.setFileSize(0);
        }
        fileInfo.setFileName(file.getName());
        fileInfo.setFilePath(file.getAbsolutePath());
        fileInfo.setFileType(vo.getType());
        fileInfo.setDownloadLink(vo.getUrl());
        fileInfo.setImageLink(vo.getImgUrl());
        fileInfo.setVideoLink(vo.getVideoUrl());
        fileInfo.setResLink(vo.getResLink());
        fileInfo.setTitle(vo.getTitle());
        fileInfo.setHashTag(vo.getHashTags());
        fileInfo.setDate(vo.getDate());
        fileInfo.setDownloadState(vo.getDownloadState());
        fileInfo.setFullname(vo.getBackStr5());
        fileInfo.setUsername(vo.getBackStr1());

        fileInfo.setProfilePicUrl(vo.getBackStr2());

        // For type 8 the record's video URL field holds the notes JSON. When it parses and its
        // notes array is non-empty, the notes are loaded. Otherwise the type falls back to 0, so
        // callers treat the record as a single image.
        if (fileInfo.getFileType() == 8) {
            try {
                JSONObject noteInfo = new JSONObject(vo.getVideoUrl());
                JSONArray notes = noteInfo.optJSONArray("notes");
                // A missing or empty notes array, such as {"notes":[]}, gives type 0, the same as
                // malformed JSON.
                if (notes != null && notes.length() != 0) {
                    fileInfo.noteInfo.parseJsonFromDb(noteInfo);
                } else {
                    fileInfo.setFileType(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                fileInfo.setFileType(0);
            }
        }
        return fileInfo;
    }

    public static void logActivityName(Activity activity) {
        if (activity != null) {
            activity.getClass().getName();
        }
    }

    /**
     * Returns true only when every expected file exists. For type 8 that means each note's video
     * for video notes, or its image otherwise. For any other type it is the single path from
     * getFileInfo. A null record counts as not downloaded.
     */
    public static boolean isDownloaded(Context context, HistoryVo vo) {
        if (vo == null) {
            return false;
        }
        FileInfo fileInfo = getFileInfo(context, vo);
        if (fileInfo.getFileType() == 8) {
            for (Note note : fileInfo.noteArray) {
                File noteFile = new File(note.isVideo() ? note.getVideoPath(context) : note.getImagePath(context));
                if (!noteFile.exists()) {
                    return false;
                }
            }
            return true;
        }
        File file = new File(fileInfo.getFilePath());
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the HtmlVo that DownloadManager takes from a history record, taking the note list
     * from getFileInfo so type 8 records carry their parsed notes. User fields come from
     * getNickName, getUserName and getProfilePicUrl, whereas getFileInfo reads getBackStr5,
     * getBackStr1 and getBackStr2.
     */
    private static HtmlVo historyToHtmlVo(Context context, HistoryVo historyVo) {
        HtmlVo htmlVo = new HtmlVo();
        FileInfo fileInfo = getFileInfo(context, historyVo);
        htmlVo.url = historyVo.getUrl();
        htmlVo.imageUrl = historyVo.getImgUrl();
        htmlVo.videoUrl = historyVo.getVideoUrl();
        htmlVo.title = historyVo.getTitle();
        htmlVo.hashTag = historyVo.getHashTags();
        htmlVo.resLink = historyVo.getResLink();
        htmlVo.noteArray = fileInfo.noteArray;
        htmlVo.fullname = historyVo.getNickName();
        htmlVo.username = historyVo.getUserName();
        htmlVo.profile_pic_url = historyVo.getProfilePicUrl();
        return htmlVo;
    }

    /**
     * Types 0 and 8 both use the image-URL path. Type 8 note files are resolved separately through
     * each Note. Any type other than 0, 1 and 8 joins the download directory with the record's
     * file name.
     */
    public static String getFilePath(Context context, HistoryVo vo) {
        String filePath;
        switch (vo.getType()) {
            case 0:
                filePath = ShareHelper.getImageFilePath(context, vo.getImgUrl());
                break;
            case 1:
                filePath = ShareHelper.getVideoFilePath(context, vo.getVideoUrl());
                break;
            case 8:
                filePath = ShareHelper.getImageFilePath(context, vo.getImgUrl());
                break;
            default:
                File f = new File(StorageDirs.getDownloadDir(context), vo.getFileName());
                filePath = f.getAbsolutePath();
                break;
        }
        return filePath;
    }

    /**
     * Opens a downloaded file with a handler chosen by type, and unknown types do nothing. Types
     * 0, 3 and 8 go to MultiPreActivity with the whole FileInfo as an extra, and 5 goes to
     * installApk. The rest fire a chooser with a video, audio or plain-text MIME type. Launch
     * failures are logged through AnalyticsLogger and swallowed.
     */
    public static void openFile(Context context, FileInfo fileInfo) {
        switch (fileInfo.getFileType()) {
            case 1:
            case 2:
                // Types 1 and 2 use the in-app preview when ExternalPlayerChecker accepts the
                // path, and otherwise an external video chooser.
                if (ExternalPlayerChecker.getInstance().canPreview(fileInfo.getFilePath())) {
                    //直接使用内置查看器观看
                    ShareHelper.openMultiPreview(context, fileInfo);
                } else {
                    //使用外部播放器播放
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the chooser.
                        // The read grant lets the receiving app open the content URI that
                        // getFileUri returns on Android N and later.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // On API 18 or later, when that player package is installed, the intent is
                        // bound to it, so only that app can handle it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && ShareHelper.isAppInstalled(context, "video.player.videoplayer")) {
                            intent.setPackage("video.player.videoplayer");
                        }
                        intent.setDataAndType(getFileUri(context, new File(fileInfo.getFilePath())), "video/*");
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.open_file)));
                    } catch (Exception e) {
                        AnalyticsLogger.logException(context, "FinishedFileAdapter/play", e, false);
                        e.printStackTrace();
                    }
                }

                break;
            case 4:
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(getFileUri(context, new File(fileInfo.getFilePath())), "audio/*");
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.open_file)));
                } catch (Exception e) {
                    AnalyticsLogger.logException(context, "FinishedFileAdapter/play", e, false);
                    e.printStackTrace();
                }
                break;
            case 6:
            case 7:
            case 100:
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(getFileUri(context, new File(fileInfo.getFilePath())), "text/plain");
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.open_file)));
                } catch (Exception e) {
                    AnalyticsLogger.logException(context, "FinishedFileAdapter/play", e, false);
                    e.printStackTrace();
                }
                break;
            case 5:
                installApk(context, fileInfo.getFilePath());
                break;
            case 0:
            case 3:
            case 8:
                Intent intent = new Intent(context, MultiPreActivity.class);
                intent.putExtra("fileInfo", fileInfo);
                context.startActivity(intent);
                break;
        }

    }

    /**
     * On Android N and later the APK goes to ACTION_INSTALL_PACKAGE with a content URI and a read
     * grant. Earlier versions use ACTION_VIEW with the package-archive MIME type and a file URI.
     * Both exceptions and Errors are caught and only printed, so a failed launch shows nothing to
     * the user.
     */
    private static void installApk(Context context, String filePath) {
        try {
            final File file = new File(filePath);
            Uri apkUri = getFileUri(context, file);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                install.setData(apkUri);
                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(install);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Picks the remote link that matches getFilePath's choice of local path: the image link for 0
     * and 8, the video link for 1, and the download link for every other type.
     */
    public static String getLinkByType(FileInfo fileInfo) {
        String link;
        switch (fileInfo.getFileType()) {
            case 0:
                link = fileInfo.getImageLink();
                break;
            case 1:
                link = fileInfo.getVideoLink();
                break;
            case 8:
                link = fileInfo.getImageLink();
                break;
            default:
                link = fileInfo.getDownloadLink();
                break;
        }
        return link;
    }

    /**
     * Any exception from the lookup, such as an unknown package name, leaves the result false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return installed;
    }

    /**
     * 删除activity相关数据
     *
     * @param activity
     */
    public static void resetAppState(Activity activity) {
        // The guide flag is reset and saved first. Then each ad and event manager releases this
        // activity, and the first three also clear their own state beforehand.
        User.getInstance(activity).setGuideFacebook(false);
        User.getInstance(activity).save(activity);
        BannerAdManager.getInstance().clear();
        BannerAdManager.getInstance().releaseActivity(activity);
        AdManager.getInstance().clear();
        AdManager.getInstance().releaseActivity(activity);
        ExitAdManager.getInstance().clear();
        ExitAdManager.getInstance().releaseActivity(activity);
        AdSdkReleaser.getInstance().releaseActivity(activity);
        SplashAdManager.getInstance().releaseActivity(activity);
        AppEventManager.getInstance().releaseActivity(activity);
    }

    /**
     * 自动下载HTML中的图片和视频
     *
     * @param context
     * @param htmlVo
     */
    public static void autoDownloadHtml(Context context, HtmlVo htmlVo) {
        // Whether video covers are fetched follows the user's stored preference.
        boolean downloadCover = User.getInstance(context).isDownloadVideoCover();
        autoDownloadHtmlMedia(context, htmlVo, downloadCover);
    }

    /**
     * Queues each missing file of a parsed page with DownloadManager and skips files already on
     * disk, so repeated calls only add what is absent. Nothing is queued when the page has no
     * image URL, even for video or note pages. Type 0 fetches the image. Type 1 always fetches the
     * video, plus the cover when isDownloadCover is set. Type 8 does the same for each note. Any
     * other type is ignored. Cover downloads pass false as the last argument, while primary media
     * pass true.
     */
    public static void autoDownloadHtmlMedia(Context context, HtmlVo htmlVo, boolean isDownloadCover) {
        if (htmlVo == null) {
            return;
        }
        if (TextUtils.isEmpty(htmlVo.imageUrl)) {
            return;
        }
        switch (htmlVo.getType()) {
            case 0:
                File imageFile = new File(htmlVo.getImagePath(context));
                if (!imageFile.exists()) {
                    DownloadManager.getInstance()
                            .startDownload(htmlVo.imageUrl,
                                    imageFile.getAbsolutePath(),
                                    0, htmlVo,
                                    true);
                    AnalyticsLogger.logEventWithLabel(context, "下载页面", "自动为用户下载图片", "");
                }
                break;
            case 1:
                if (isDownloadCover) {
                    File coverFile = new File(htmlVo.getImagePath(context));
                    if (!coverFile.exists()) {
                        //下载封面图片
                        DownloadManager.getInstance()
                                .startDownload(htmlVo.imageUrl,
                                        coverFile.getAbsolutePath(),
                                        0, htmlVo,
                                        false);
                        AnalyticsLogger.logEventWithLabel(context, "下载页面", "自动为用户下载图片", "");
                    }
                }
                // 下载视频
                File videoFile = new File(htmlVo.getVideoPath(context));
                if (!videoFile.exists()) {
                    DownloadManager.getInstance()
                            .startDownload(htmlVo.videoUrl,
                                    videoFile.getAbsolutePath(),
                                    1, htmlVo,
                                    true);
                    AnalyticsLogger.logEventWithLabel(context, "下载页面", "开始为用户自动下载视频", "");
                }
                break;
            case 8:
                // Each note is checked on its own, so a partly downloaded set queues only its
                // missing notes.
                for (Note note : htmlVo.noteArray) {
                    if (note.isVideo()) {
                        if (isDownloadCover) {
                            File imageFile2 = new File(note.getImagePath(context));
                            if (!imageFile2.exists()) {
                                DownloadManager.getInstance()
                                        .startDownload(note.getImageUrl(),
                                                imageFile2.getAbsolutePath(),
                                                0, htmlVo,
                                                false);
                                AnalyticsLogger.logEventWithLabel(context, "下载页面", "自动为用户下载图片", "");
                            }
                        }
                        File videoFile2 = new File(note.getVideoPath(context));
                        if (!videoFile2.exists()) {
                            //下载视频
                            DownloadManager.getInstance()
                                    .startDownload(note.getVideoUrl(),
                                            videoFile2.getAbsolutePath(),
                                            1, htmlVo,
                                            true);
                            AnalyticsLogger.logEventWithLabel(context, "下载页面", "开始为用户自动下载视频", "");
                        }
                    } else {
                        File imageFile2 = new File(note.getImagePath(context));
                        if (!imageFile2.exists()) {
                            DownloadManager.getInstance()
                                    .startDownload(note.getImageUrl(),
                                            imageFile2.getAbsolutePath(),
                                            0, htmlVo,
                                            true);
                            AnalyticsLogger.logEventWithLabel(context, "下载页面", "自动为用户下载图片", "");

                        }
                    }
                }
                break;
        }

    }

    /**
     * A call within 500 ms of the last accepted one returns true and does not move the mark. For
     * example, with a click accepted at 1000, calls at 1300 and 1450 are rapid, and a call at 1600
     * returns false and becomes the new mark. A negative gap, from a clock set back, is accepted.
     */
    public static boolean isRapidClick() {
        long nowMillis = System.currentTimeMillis();
        long timeD = nowMillis - lastClickTime;
        if (timeD >= 0 && timeD <= 500) {
            return true;
        }
        lastClickTime = nowMillis;
        return false;
    }

    /**
     * 将历史记录自动下载至本地
     *
     * @param context
     * @param data
     */
    public static void autoDownloadHistory(Context context, HistoryVo data) {
        // Queues the missing files of a saved record, driven by getFilePath. It has no empty-image
        // check and never fetches video covers. Any other type downloads the record's URL into the
        // download directory under its file name. Each queued file gets its own HtmlVo from
        // historyToHtmlVo.
        if (data == null) {
            return;
        }
        switch (data.getType()) {
            case 0:
                File imageFile = new File(getFilePath(context, data));
                if (!imageFile.exists()) {
                    DownloadManager.getInstance()
                            .startDownload(data.getImgUrl(),
                                    imageFile.getAbsolutePath(),
                                    0,
                                    historyToHtmlVo(context, data),
                                    true);
                    AnalyticsLogger.logEventWithLabel(context, "下载页面", "自动为用户下载图片", "");
                }
                break;
            case 1:
                // 下载视频
                File videoFile = new File(getFilePath(context, data));
                if (!videoFile.exists()) {
                    DownloadManager.getInstance()
                            .startDownload(data.getVideoUrl(),
                                    videoFile.getAbsolutePath(),
                                    1,
                                    historyToHtmlVo(context, data),
                                    true);
                    AnalyticsLogger.logEventWithLabel(context, "下载页面", "开始为用户自动下载视频", "");
                }
                break;
            case 8:
                // The notes come from getFileInfo, which parses them out of the record's video URL
                // field.
                FileInfo fileInfo = DownloadHelper.getFileInfo(context, data);
                for (Note note : fileInfo.noteArray) {
                    if (note.isVideo()) {
                        File videoFile2 = new File(note.getVideoPath(context));
                        if (!videoFile2.exists()) {
                            //下载视频
                            DownloadManager.getInstance()
                                    .startDownload(note.getVideoUrl(),
                                            videoFile2.getAbsolutePath(),
                                            1,
                                            historyToHtmlVo(context, data),
                                            true);
                            AnalyticsLogger.logEventWithLabel(context, "下载页面", "开始为用户自动下载视频", "");
                        }
                    } else {
                        File imageFile2 = new File(note.getImagePath(context));
                        if (!imageFile2.exists()) {
                            DownloadManager.getInstance()
                                    .startDownload(note.getImageUrl(),
                                            imageFile2.getAbsolutePath(),
                                            0,
                                            historyToHtmlVo(context, data),
                                            true);
                            AnalyticsLogger.logEventWithLabel(context, "下载页面", "自动为用户下载图片", "");
                        }
                    }
                }
                break;
            default:
                // Other types pass their own type code through to DownloadManager rather than 0 or
                // 1.
                File downloadFile = new File(getFilePath(context, data));
                if (!downloadFile.exists()) {
                    //直接下载文件
                    DownloadManager.getInstance()
                            .startDownload(data.getUrl(),
                                    downloadFile.getAbsolutePath(),
                                    data.getType(), historyToHtmlVo(context, data),
                                    true);
                    AnalyticsLogger.logEventWithLabel(context, "下载页面", "自动为用户下载其他类型文件", "");
                }
                break;
        }
    }

    /**
     * Produces an image-typed AlbumInfo. A nickname that is empty or the literal text null is
     * replaced by the username, so nickname "null" with username "abc" gives "abc".
     */
    public static AlbumInfo toAlbumInfo(Context context, AlbumVo album) {
        AlbumInfo info = new AlbumInfo();
        info.setFileType(0);
        info.setImgUrl(album.getImgUrl());

        String username = album.getUserName();
        info.setUserName(username);

        String nickname = album.getNickName();
        if (TextUtils.isEmpty(nickname) || TextUtils.equals(nickname, "null")) {
            nickname = username;
        }
        info.setNickName(nickname);

        info.setPortrait(album.getPortrait());
        info.setDate(album.getDate());
        info.setUrl(album.getUrl());
        return info;
    }

    /**
     * Removes a download's files, its history entry and the app's other traces of it. For types 0,
     * 1 and 8, files are deleted only when deleteSource is true, using paths derived from the
     * links, and a video record also loses its image. Types 2 to 7 and 100 always delete the file
     * at the stored path. Whatever the type, it then posts a DownloadDeletedEvent, empties the
     * clipboard if it still holds this download link, deletes history by date and refreshes the
     * file cache.
     */
    public static void deleteDownload(Context context, FileInfo fileInfo, boolean deleteSource) {
        switch (fileInfo.getFileType()) {
            case 0:
                if (deleteSource) {
                    String imageFilePath = ShareHelper.getImageFilePath(context, fileInfo.getImageLink());
                    deleteFile(context, fileInfo.getImageLink(), imageFilePath);
                }
                break;
            case 1:
                if (deleteSource) {
                    String videoFilePath = ShareHelper.getVideoFilePath(context, fileInfo.getVideoLink());
                    deleteFile(context, fileInfo.getVideoLink(), videoFilePath);
                    String imageFilePath = ShareHelper.getImageFilePath(context, fileInfo.getImageLink());
                    deleteFile(context, fileInfo.getImageLink(), imageFilePath);
                }
                break;
            case 8:
                if (deleteSource) {
                    for (Note note : fileInfo.noteArray) {
                        deleteFile(context, note.getImageUrl(), note.getImagePath(context));
                        if (note.isVideo()) {
                            deleteFile(context, note.getVideoUrl(), note.getVideoPath(context));
                        }
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 100:
                deleteFile(context, fileInfo.getDownloadLink(), fileInfo.getFilePath());
                break;
            default:
                break;
        }
        EventBus.getDefault().post(new DownloadDeletedEvent(fileInfo.getDate(), fileInfo.getDownloadLink()));
        String clipboard = ShareHelper.readClipboard(context);
        if (TextUtils.equals(clipboard, fileInfo.getDownloadLink())) {
            ShareHelper.copyToClipboard(context, "url", "");
        }
        // History entries are removed by date, so the date is what ties this FileInfo to its
        // stored record.
        HistoryRepository.getInstance().deleteByDate(context, fileInfo.getDate());
        FileCacheManager.getInstance().refresh(context);
    }

    /**
     * 删除文件
     *
     * @param context
     * @param link
     * @param filePath
     */
    private static void deleteFile(Context context, String link, String filePath) {
        // An existing file is deleted and removed from the gallery. When it is absent, the
        // FileDownloader task whose id is generated from link and path is paused, and the file at
        // DownloadTasks.getTempPath is deleted. In both cases the path is then dropped from
        // FileCacheManager and DownloadTracker.
        File deleteFile = new File(filePath);
        if (deleteFile.exists()) {
            deleteFile.delete();
            ShareHelper.deleteFromGallery(context, deleteFile.getAbsolutePath());
        } else {
            com.liulishuo.filedownloader.FileDownloader.getImpl().pause(DownloadTasks.generateId(link, filePath));
            File tempFile = new File(DownloadTasks.getTempPath(filePath));
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }

        // 内存中的缓存文件也要删除
        FileCacheManager.getInstance().remove(deleteFile.getAbsolutePath());
        // 同时需要清除下载列表中的状态
        DownloadTracker.getInstance().removePending(filePath);
    }

    /**
     * Any failure, such as a null view or a missing service, is caught and printed, so callers
     * need no guard.
     */
    public static void hideKeyboard(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * From Android N on, a FileProvider content URI is built with the authority set to the package
     * name plus .fileprovider. That authority has to match a provider registered for the app, or
     * getUriForFile throws. Earlier versions use a plain file URI.
     */
    public static Uri getFileUri(Context context, File file) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static String buildJsonUrl(Context context, String url) {
        String jsonUrl = "";
        try {
            int urlIndex = url.indexOf("?");
            String path = url.substring(0, urlIndex);
            jsonUrl = path + "?__a=1";

        } catch (Exception e) {
            ErrorReporter.getInstance().report(context, e);
            e.printStackTrace();
        }
        return jsonUrl;
    }

    /**
     * Builds an HtmlVo from a FileInfo with the same field set as historyToHtmlVo. The same
     * noteArray reference is assigned, not a copy.
     */
    public static HtmlVo fileInfoToHtmlVo(FileInfo fileInfo) {
        HtmlVo htmlVo = new HtmlVo();
        htmlVo.url = fileInfo.getDownloadLink();
        htmlVo.imageUrl = fileInfo.getImageLink();
        htmlVo.videoUrl = fileInfo.getVideoLink();
        htmlVo.title = fileInfo.getTitle();
        htmlVo.hashTag = fileInfo.getHashTag();
        htmlVo.resLink = fileInfo.getResLink();
        htmlVo.noteArray = fileInfo.noteArray;
        htmlVo.fullname = fileInfo.getFullname();
        htmlVo.username = fileInfo.getUsername();
        htmlVo.profile_pic_url = fileInfo.getProfilePicUrl();
        return htmlVo;
    }

    /**
     * On Android P and later, lets the window extend into a short-edge display cutout and makes
     * the status bar translucent. The layout params are written back with setAttributes so the
     * cutout mode takes effect.
     */
    public static void enableCutoutMode(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                activity.getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
