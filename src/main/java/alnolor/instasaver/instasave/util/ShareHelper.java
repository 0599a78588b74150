/*
 * Static helpers that build download file paths from URLs, start share, view, email and preview
 * intents, read and write the system clipboard, and toggle full screen. Paths come from
 * buildDownloadPath, which places a hash from Md5Util.md5 under StorageDirs.getDownloadDir.
 * Sharing turns those paths into URIs through DownloadHelper.getFileUri. Most intent helpers catch
 * and print exceptions instead of throwing them. showMenu ties the item actions together by
 * position, calling copyCaption, shareFile, shareMedia, copyHashTags, openInstagramUrl or a delete
 * that waits on storage permission.
 */
package alnolor.instasaver.instasave.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.activity.MultiPreActivity;
import alnolor.instasaver.instasave.activity.VideoPreActivity;
import alnolor.instasaver.instasave.vo.FileInfo;
import alnolor.instasaver.instasave.vo.Note;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import unnamed.AppVariant;
import unnamed.ErrorReporter;

public class ShareHelper {
    /**
     * Cache for getVersion; it stays null until one read succeeds, so a failed read is retried on
     * the next call.
     */
    private static String cachedVersion;

    public static String getVersion(Context context) {
        // Returns the cached string once set; on the first call, e.g. versionName 2.3 and a
        // version property b, it becomes Version 2.3b.
        if (TextUtils.isEmpty(cachedVersion)) {
            try {
                String suffix;
                Properties properties = new Properties();
                try (InputStream in = context.getAssets().open("config.properties")) {
                    properties.load(in);
                } catch (IOException e) {
                    AnalyticsLogger.logException(context, "maintab-getversion-IOException", e, false);
                    e.printStackTrace();
                }
                if (properties.containsKey("version")) {
                    suffix = properties.getProperty("version");
                } else {
                    suffix = "";
                }
                cachedVersion = "Version " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + suffix;
            } catch (Exception e) {
                AnalyticsLogger.logException(context, "maintab-getversion-Exception", e, false);
                e.printStackTrace();
            }
        }
        return cachedVersion;
    }

    public static String escapeSql(String escapeString) {
        // Doubles each single quote for an SQL string literal, e.g. it's becomes it''s; a null
        // argument throws NullPointerException.
        return escapeString.replace("'", "''");
    }

    public static String getImageFilePath(Context context, String url) {
        // Only URLs containing .jpg or .jpeg keep a .jpg name; every other URL, null included,
        // gets .png, e.g. a/b.webp maps to the hash plus .png.
        if (url == null || (!url.contains(".jpg") && !url.contains(".jpeg"))) {
            return buildDownloadPath(context, url, ".png");
        }
        return buildDownloadPath(context, url, ".jpg");
    }

    public static String getVideoFilePath(Context context, String url) {
        return buildDownloadPath(context, url, ".mp4");
    }

    public static void openInstagramUrl(Context context, String path) {
        // The VIEW intent is pinned to com.instagram.android; if starting it fails, the app is
        // just launched, and when the package is absent its store page opens instead.
        if (isAppInstalled(context, "com.instagram.android")) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(path));
            intent.setPackage("com.instagram.android");
            try {
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                launchApp(context, "com.instagram.android");
                return;
            }
        }
        BrowserOpener.getInstance().openUrl(context, "https://play.google.com/store/apps/details?id=com.instagram.android");
    }

    public static void launchApp(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // Intent.FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity.
            // A null launch intent throws here and is swallowed below.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void scanMediaFile(Context context, String filePath) {
        // Only paths that ExternalPlayerChecker classes as video, image or audio are announced to
        // the media scanner; other paths are ignored.
        if (ExternalPlayerChecker.getInstance().isVideoFile(filePath) || ExternalPlayerChecker.getInstance().isImageFile(filePath) || ExternalPlayerChecker.getInstance().isAudioFile(filePath)) {
            try {
                context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(filePath))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when AppConfig.isTrustedUrl accepts url, and -1 otherwise, including for null. The
     * file system is never consulted.
     */
    public static int getTrustedUrlCode(Context context, String url) {
        if (url == null) {
            return -1;
        }
        if (AppConfig.isTrustedUrl(context, url)) {
            return 0;
        }
        return -1;
    }

    public static boolean isTrustedUrl(Context context, String url) {
        // Same test as getTrustedUrlCode but as a boolean; null never reaches AppConfig.
        if (url == null) {
            return false;
        }
        return AppConfig.isTrustedUrl(context, url);
    }

    public static void setFullScreen(Activity activity, boolean showStatusBar) {
        try {
            // true shows the status bar by leaving full screen, false enters it; any failure, such
            // as a missing window, is printed and ignored.
            if (showStatusBar) {
                WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                // This clears only WindowManager.LayoutParams.FLAG_FULLSCREEN
                // (1024) and keeps the other flags.
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                activity.getWindow().setAttributes(attrs);
                return;
            }
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendFeedbackEmail(Context context) {
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@mail.example"});
            if (AppVariant.isInstagramOnly(context)) {
                intent.putExtra("android.intent.extra.SUBJECT", context.getString(R.string.feedback_subject_fb));
            } else {
                intent.putExtra("android.intent.extra.SUBJECT", context.getString(R.string.feedback_subject));
            }
            // Pins the intent to com.google.android.gm if present, else to com.android.email, else
            // leaves the choice to the system.
            if (MailClientChecker.getInstance().isGmailInstalled(context)) {
                intent.setPackage("com.google.android.gm");
            } else if (MailClientChecker.getInstance().isEmailAppInstalled(context)) {
                intent.setPackage("com.android.email");
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // The retry pins no package, so any app that handles SEND can take it; this path
            // always uses the feedback_subject_fb subject.
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@mail.example"});
            intent.putExtra("android.intent.extra.SUBJECT", context.getString(R.string.feedback_subject_fb));
            context.startActivity(intent);
        }
    }

    public static void shareFile(Context context, FileInfo fileInfo) {
        try {
            int i = 0;
            Intent shareIntent;
            // Type 8 holds several notes; they are shared together.
            if (fileInfo.getFileType() == 8) {
                shareIntent = new Intent("android.intent.action.SEND_MULTIPLE");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setType("*/*");
                // Both branches send the same text: the title, a blank line, then the download
                // link.
                shareIntent.putExtra("android.intent.extra.TEXT", fileInfo.getTitle() + "\n\n" + fileInfo.getDownloadLink());
                ArrayList<Uri> uris = new ArrayList<>();
                ArrayList<Note> notes = fileInfo.noteArray;
                int noteCount = notes.size();
                // Each note adds one URI, its video path when isVideo is true and its image path
                // otherwise, so the stream list keeps the note order.
                while (i < noteCount) {
                    File file;
                    Note n = notes.get(i);
                    if (n.isVideo()) {
                        file = new File(n.getVideoPath(context));
                    } else {
                        file = new File(n.getImagePath(context));
                    }
                    uris.add(DownloadHelper.getFileUri(context, file));
                    i++;
                }
                shareIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_via)));
                return;
            }
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            switch (fileInfo.getFileType()) {
                case 0:
                    shareIntent.setType("image/*");
                    break;
                case 1:
                case 2:
                    shareIntent.setType("video/*");
                    break;
                case 3:
                    shareIntent.setType("image/*");
                    break;
                case 4:
                    shareIntent.setType("audio/*");
                    break;
                case 5:
                    shareIntent.setType("application/vnd.android.package-archive");
                    break;
                default:
                    shareIntent.setType("*/*");
                    break;
            }
            shareIntent.putExtra("android.intent.extra.STREAM", DownloadHelper.getFileUri(context, new File(fileInfo.getFilePath())));
            shareIntent.putExtra("android.intent.extra.TEXT", fileInfo.getTitle() + "\n\n" + fileInfo.getDownloadLink());
            // Wrapped in a chooser titled share_via, so the user picks the receiving app; any
            // failure, such as a missing file path, is printed.
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_via)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when tag is empty or content is null. Empty content clears the clipboard.
     */
    public static void copyToClipboard(Context context, String tag, String content) {
        if (!TextUtils.isEmpty(tag) && content != null) {
            try {
                // The tag becomes the clip's label and content its text; failures, such as a
                // missing clipboard service, are printed.
                ClipboardManager manager = (ClipboardManager) context.getSystemService("clipboard");
                manager.setPrimaryClip(ClipData.newPlainText(tag, content));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String buildDownloadPath(Context context, String url, String extension) {
        // The same URL always gives the same file name, e.g. URL U becomes the download dir plus
        // md5 of U plus .mp4, so a repeat download maps onto the earlier path.
        String hash = Md5Util.md5(url);
        return StorageDirs.getDownloadDir(context) + "/" + hash + extension;
    }

    /**
     * Synchronized on the class together with readClipboard. The result is never null: missing
     * text or any exception yields the empty string, and exceptions are also sent to
     * ErrorReporter.
     */
    public static synchronized String getClipboardText(Context context, ClipboardManager clipboard) {
        String clip;
        try {
            if (clipboard == null) {
                // A null manager, as passed by readClipboard, is replaced by the system clipboard
                // service.
                clipboard = (ClipboardManager) context.getSystemService("clipboard");
            }
            CharSequence text = clipboard.getText();
            if (text == null) {
                clip = "";
            } else {
                clip = text.toString();
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(context, e);
            e.printStackTrace();
            clip = "";
        }
        return clip;
    }

    private static void shareToApp(Context context, String path, boolean isVideo, String title, boolean isInstagram) {
        try {
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // isInstagram picks com.instagram.android, otherwise com.facebook.katana; the callers
            // shown check isAppInstalled before calling.
            if (isInstagram) {
                shareIntent.setPackage("com.instagram.android");
            } else {
                shareIntent.setPackage("com.facebook.katana");
            }
            shareIntent.putExtra("android.intent.extra.STREAM", DownloadHelper.getFileUri(context, new File(path)));
            shareIntent.setType(isVideo ? "video/*" : "image/*");
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_via)));
            // The SEND intent carries only the stream, so a non-empty title is put on the
            // clipboard under the label title for the user to paste.
            if (!TextUtils.isEmpty(title)) {
                copyToClipboard(context, "title", title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized String readClipboard(Context context) {
        // Passing null makes getClipboardText fetch the system clipboard itself; the nested class
        // lock is reentrant, so this does not deadlock.
        return getClipboardText(context, null);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // Null or empty names are rejected before PackageManager is asked.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // With PackageManager.MATCH_UNINSTALLED_PACKAGES, a package uninstalled with its
            // data kept can still count as installed.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void shareMedia(final Context context, final String filePath, final boolean isVideo, final String title) {
        // When AppVariant.isInstagramOnly is true, the sheet is skipped and the share goes
        // straight to com.instagram.android or its store page.
        if (AppVariant.isInstagramOnly(context)) {
            if (isAppInstalled(context, "com.instagram.android")) {
                shareToApp(context, filePath, isVideo, title, true);
            } else {
                BrowserOpener.getInstance().openUrl(context, "https://play.google.com/store/apps/details?id=com.instagram.android");
            }
            return;
        }
        final BottomSheetDialog sheetDialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.share_bottomsheet_layout, null);
        LinearLayout instagramLayout = (LinearLayout) view.findViewById(R.id.share_instagram_layout);
        LinearLayout facebookLayout = (LinearLayout) view.findViewById(R.id.share_facebook_layout);
        sheetDialog.setContentView(view);
        sheetDialog.show();
        // Each row dismisses the sheet first and checks installation at click time, not when the
        // sheet is built.
        instagramLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
                if (ShareHelper.isAppInstalled(context, "com.instagram.android")) {
                    ShareHelper.shareToApp(context, filePath, isVideo, title, true);
                } else {
                    BrowserOpener.getInstance().openUrl(context, "https://play.google.com/store/apps/details?id=com.instagram.android");
                }
            }
        });
        facebookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
                if (ShareHelper.isAppInstalled(context, "com.facebook.katana")) {
                    ShareHelper.shareToApp(context, filePath, isVideo, title, false);
                } else {
                    BrowserOpener.getInstance().openUrl(context, "https://play.google.com/store/apps/details?id=com.facebook.katana");
                }
            }
        });
    }

    public static void deleteFromGallery(Context context, String filePath) {
        if (ExternalPlayerChecker.getInstance().isVideoFile(filePath) || ExternalPlayerChecker.getInstance().isImageFile(filePath) || ExternalPlayerChecker.getInstance().isAudioFile(filePath)) {
            // On API 19 and below, the MediaStore images row whose _data equals the path is
            // deleted directly, even for video and audio paths; newer versions rescan the path
            // instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                try {
                    context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{filePath});
                    return;
                } catch (Exception e) {
                    AnalyticsLogger.logException(context, "Tools/deleteFromGallery", e, false);
                    return;
                }
            }
            scanMediaFile(context, filePath);
        }
    }

    public static String buildRepostCaption(Context context, String userName, String content) {
        StringBuilder sb = new StringBuilder();
        // With the flag on, user user1 and content hi give #Repost @user1, then a line ---, then
        // hi; with the flag off the content is returned unchanged.
        if (AppConfig.isEnableCopyAllPrependRepostTag(context)) {
            sb.append("#Repost @").append(userName).append("\n---\n");
        }
        sb.append(content);
        return sb.toString();
    }

    public static void openVideoPreview(Context context, FileInfo fileInfo) {
        startPreviewActivity(context, fileInfo, true);
    }

    public static void openInstagram(Context context) {
        if (isAppInstalled(context, "com.instagram.android")) {
            launchApp(context, "com.instagram.android");
        } else {
            BrowserOpener.getInstance().openUrl(context, "https://play.google.com/store/apps/details?id=com.instagram.android");
        }
    }

    public static void openMultiPreview(Context context, FileInfo fileInfo) {
        startPreviewActivity(context, fileInfo, false);
    }

    /**
     * The video screen also gets is_from_multi set to true, while the multi screen gets only
     * fileInfo.
     */
    private static void startPreviewActivity(Context context, FileInfo fileInfo, boolean useVideoPreview) {
        if (useVideoPreview) {
            Intent intent = new Intent(context, VideoPreActivity.class);
            intent.putExtra("fileInfo", fileInfo);
            intent.putExtra("is_from_multi", true);
            context.startActivity(intent);
            return;
        }
        Intent intent = new Intent(context, MultiPreActivity.class);
        intent.putExtra("fileInfo", fileInfo);
        context.startActivity(intent);
    }

    /**
     * Copy the repost caption to clipboard
     */
    public static void copyCaption(Context context, FileInfo fileInfo) {
        // An empty title shows the empty-caption toast; otherwise the repost caption, with its
        // optional tag prefix, is copied and a success toast follows.
        if (TextUtils.isEmpty(fileInfo.getTitle())) {
            CustomToastHelper.showCustomToast(context
                   , R.string.action_caption_empty, false);
        } else {
            ShareHelper.copyToClipboard(context, "title"
                    , ShareHelper.buildRepostCaption(context, fileInfo.getUsername(), fileInfo.getTitle()));
            CustomToastHelper.showCustomToast(context, R.string.alert_copy_complete, true);
        }
    }

    /**
     * Copy hash tags to clipboard
     */
    public static void copyHashTags(Context context, FileInfo fileInfo) {
        // Hash tags are copied as they are, with no repost prefix.
        if (TextUtils.isEmpty(fileInfo.getHashTag())) {
            CustomToastHelper.showCustomToast(context,
                   R.string.alert_hash_tag_empty, false);
        } else {
            ShareHelper.copyToClipboard(context, "hashtags", fileInfo.getHashTag());
            CustomToastHelper.showCustomToast(context, R.string.alert_copy_complete, true);
        }
    }

    /**
     * The row menu of the history list. It offers a preview screen's menu actions for one saved
     * item: delete, copy caption, share, repost, copy tags and open the post.
     */
    public static void showMenu(final Context context, final FileInfo fileInfo) {
        // The switch below handles clicks by position in this array, so reordering the items
        // requires reordering its cases.
        String[] items = {context.getString(R.string.action_delete), context.getString(R.string.action_copy_all),
                context.getString(R.string.action_share), context.getString(R.string.action_repost),
                context.getString(R.string.action_copy_tags), context.getString(R.string.action_go_to_instagram_post)};
        new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        StoragePermissions.PermissionCallback delete = new StoragePermissions.PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                DownloadHelper.deleteDownload(context, fileInfo, true);
                            }
                        };
                        // When requestStoragePermission returns true the delete runs now;
                        // otherwise running it is left to StoragePermissions through the callback.
                        // The cast requires context to be an Activity, or it throws
                        // ClassCastException.
                        if (StoragePermissions.requestStoragePermission((Activity) context, delete)) {
                            delete.onPermissionGranted();
                        }
                        break;
                    case 1:
                        copyCaption(context, fileInfo);
                        break;
                    case 2:
                        shareFile(context, fileInfo);
                        break;
                    case 3:
                        // File types 1 and 2 count as video, matching shareFile's video MIME
                        // cases, and the caption is built by buildRepostCaption as in copyCaption.
                        shareMedia(context, fileInfo.getFilePath(), fileInfo.getFileType() == 1 || fileInfo.getFileType() == 2,
                                buildRepostCaption(context, fileInfo.getUsername(), fileInfo.getTitle()));
                        break;
                    case 4:
                        copyHashTags(context, fileInfo);
                        break;
                    case 5:
                        // The stored download link is opened as the post URL.
                        openInstagramUrl(context, fileInfo.getDownloadLink());
                        break;
                }
            }
        }).show();
    }
}
