package alnolor.instasaver.instasave.util;

import android.content.Context;

import alnolor.instasaver.instasave.vo.HtmlVo;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadHelper;

import org.greenrobot.eventbus.EventBus;

import unnamed.DownloadStatusEvent;

/**
 * Starts file downloads through FileDownloader. A primary download reports each state change as a
 * DownloadStatusEvent; once its file is complete it is added to the gallery and its history row
 * is marked finished when all of the row's files are there.
 */
public class DownloadManager {

    private static DownloadManager instance;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * @param type    0 image, 1 video, or the history type for other files
     * @param extra   the post the file belongs to, handed on in every event
     * @param primary false for side files such as video covers, which report nothing
     */
    public void startDownload(String url, String path, int type, HtmlVo extra, boolean primary) {
        FileDownloader.getImpl().create(url)
                .setPath(path)
                .setListener(new StatusListener(path, type, extra, primary))
                .start();
    }

    private static class StatusListener extends FileDownloadListener {
        private final String path;
        private final int type;
        private final HtmlVo htmlVo;
        private final boolean primary;

        StatusListener(String path, int type, HtmlVo htmlVo, boolean primary) {
            this.path = path;
            this.type = type;
            this.htmlVo = htmlVo;
            this.primary = primary;
        }

        /**
         * Callbacks arrive in batches, so the task may already be further on: each posts the
         * status and byte counts it stands for.
         */
        private void post(BaseDownloadTask task, byte status, long soFarBytes, long totalBytes) {
            if (!primary) {
                return;
            }
            DownloadStatusEvent event = new DownloadStatusEvent();
            event.url = task.getUrl();
            event.path = path;
            event.status = status;
            event.soFarBytes = soFarBytes;
            event.totalBytes = totalBytes;
            event.fileSize = task.getSmallFileTotalBytes();
            event.htmlVo = htmlVo;
            EventBus.getDefault().post(event);
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            post(task, FileDownloadStatus.pending, soFarBytes, totalBytes);
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            post(task, FileDownloadStatus.connected, soFarBytes, totalBytes);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            post(task, FileDownloadStatus.progress, soFarBytes, totalBytes);
        }

        /**
         * The gallery scan and the history update come before the event, so listeners already
         * see the row's new state.
         */
        @Override
        protected void completed(BaseDownloadTask task) {
            Context context = FileDownloadHelper.getAppContext();
            ShareHelper.scanMediaFile(context, path);
            if (primary) {
                DownloadTracker.getInstance().cancelPending(context, path);
            }
            CrashLogger.log(context, "download completed type = " + type + " , path = " + path);
            post(task, FileDownloadStatus.completed, task.getLargeFileTotalBytes(), task.getLargeFileTotalBytes());
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            post(task, FileDownloadStatus.paused, soFarBytes, totalBytes);
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            CrashLogger.log(FileDownloadHelper.getAppContext(), "download error type = " + type + " , url = " + task.getUrl() + " , " + e);
            post(task, FileDownloadStatus.error, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
        }

        /**
         * The same url and path are already downloading; that task reports for both.
         */
        @Override
        protected void warn(BaseDownloadTask task) {
        }
    }
}
