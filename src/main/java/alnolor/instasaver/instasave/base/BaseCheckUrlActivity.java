/*
 * Checks the clipboard each time a screen resumes: new non-empty text goes through checkUrl, which
 * drops non-http and story links and either starts a download or shows an invalid-URL dialog that
 * can open HowToActivity. startDownload hands a link to PageDownloader behind a progress
 * indicator, unless HistoryRepository already has it, in which case only a toast is shown. The
 * download-status handler here overrides the one in BaseActivity without calling it, so these
 * screens show a downloaded toast on completion and do not send the parent's event 2. EventBus
 * registration comes from BaseActivity.onCreate.
 */
package alnolor.instasaver.instasave.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.liulishuo.filedownloader.model.FileDownloadStatus;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.activity.HowToActivity;
import alnolor.instasaver.instasave.common.AppState;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.CrashLogger;
import alnolor.instasaver.instasave.util.CustomToastHelper;
import alnolor.instasaver.instasave.util.PageDownloader;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.util.ToastUtil;
import alnolor.instasaver.instasave.vo.HtmlVo;
import alnolor.instasaver.instasave.vo.Note;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.DownloadStatusEvent;
import unnamed.HistoryRepository;
import unnamed.ProgressHelper;

public abstract class BaseCheckUrlActivity extends BaseActivity {

    /**
     * 检查URL链接是否是合法的
     */
    private synchronized void checkUrl(String clipboardUrl) {
        // Non-http text and story links are ignored silently. Only links that pass
        // ShareHelper.isTrustedUrl start a download; any other link is logged and answered with the
        // invalid-URL dialog.
        if (!clipboardUrl.startsWith("http")) {
            return;
        }
        if (clipboardUrl.contains("/stories/"))
            return;
        //解析Url
        if (ShareHelper.isTrustedUrl(BaseCheckUrlActivity.this, clipboardUrl)) {
            startDownload(clipboardUrl);
        } else {
            String message = "用户提供的URL格式不正确:" + clipboardUrl;
            AnalyticsLogger.logEventWithLabel(BaseCheckUrlActivity.this, "下载页面", message, "");
            showInvalidUrlDialog();
        }
    }

    /**
     * The positive button leads to showHowTo; the negative button only dismisses. Any exception
     * while building the dialog is printed and the dialog is skipped.
     */
    private void showInvalidUrlDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseCheckUrlActivity.this);
            builder.setTitle(R.string.alert_invalid_url);
            builder.setMessage(getString(R.string.alert_check_url));
            builder.setPositiveButton(R.string.alert_download_method, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   BaseCheckUrlActivity.this.showHowTo();
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so other screens can start a download directly, skipping checkUrl's filters; the
     * history check still applies.
     */
    public void startDownload(String clipboardUrl) {
        // A link already in history does not download again; the user gets a long toast and the
        // case is written to the crash log.
        if (!HistoryRepository.getInstance().isDownloaded(BaseCheckUrlActivity.this, clipboardUrl)) {
            ProgressHelper.showProgress(BaseCheckUrlActivity.this);
            PageDownloader pageDownloader = new PageDownloader();
            pageDownloader.downloadPage(BaseCheckUrlActivity.this, clipboardUrl);
        } else {
            ToastUtil.showToast(BaseCheckUrlActivity.this, getString(R.string.toast_exist_in_history), Toast.LENGTH_LONG);
            CrashLogger.log(BaseCheckUrlActivity.this, "url已存在历史记录中，不显示悬浮按钮");
        }
    }

    protected void showHowTo() {
        startActivity(new Intent(this, HowToActivity.class));
    }

    protected void showDownloadedToast() {
        CustomToastHelper.showCustomToast(this, 2131624027, true);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final DownloadStatusEvent downloadEvent) {
        // Events with an empty url or no htmlVo are dropped before any toast can show.
        String url = downloadEvent.url;
        if (TextUtils.isEmpty(url))
            return;
        HtmlVo htmlVo = downloadEvent.htmlVo;
        if (htmlVo == null)
            return;
        // For type 8, the toast shows on a completed file only when every entry's file exists. For
        // example, 3 entries with 2 files on disk gives no toast.
        if (htmlVo.getType() == 8) {
            // Count the album entries whose files already exist locally
            int existingCount = 0;
            // With an empty list, existingCount and noteCount are both 0, so a completed event
            // still shows the toast.
            ArrayList<Note> noteList = htmlVo.noteArray;
            int noteCount = noteList.size();
            String filePath = "";
            for (Note note : noteList) {
                // Each entry is checked at the path matching its kind, the video path for videos
                // and the image path otherwise.
                if (note.isVideo()) {
                    filePath = note.getVideoPath(this);
                } else {
                    filePath = note.getImagePath(this);
                }
                File file = new File(filePath);
                if (file.exists()) {
                    existingCount++;
                }
            }
            // Both conditions are needed: a completed status alone is not enough while some
            // entries are still missing on disk.
            if (existingCount == noteCount && downloadEvent.status == FileDownloadStatus.completed) {
                showDownloadedToast();
            }
        } else {
            // Every other type shows the toast on any completed event, without checking files on
            // disk.
            if (downloadEvent.status == FileDownloadStatus.completed) {
                showDownloadedToast();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String url = ShareHelper.readClipboard(this);
        // Comparing with AppState.lastClipboardText keeps the same clipboard text from being
        // checked on every resume. lastClipboardText only changes for non-empty text, so clearing
        // the clipboard keeps the old value.
        if (!TextUtils.isEmpty(url) && !AppState.lastClipboardText.equals(url)) {
            // The check runs before lastClipboardText is updated, so the comparison is against the
            // text seen on an earlier resume.
            checkUrl(url);
        }
        if (!TextUtils.isEmpty(url)) {
            AppState.lastClipboardText = url;
        }
    }

}
