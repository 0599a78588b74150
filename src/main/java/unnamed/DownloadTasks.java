package unnamed;

import com.liulishuo.filedownloader.util.FileDownloadUtils;

/**
 * Names FileDownloader gives a download: its task id and its partial file.
 */
public class DownloadTasks {

    /**
     * The id FileDownloader uses for the task that saves url at path, for pause and status calls.
     */
    public static int generateId(String url, String path) {
        return FileDownloadUtils.generateId(url, path);
    }

    /**
     * The partial file FileDownloader writes while path is downloading.
     */
    public static String getTempPath(String path) {
        return FileDownloadUtils.getTempPath(path);
    }

    /**
     * The cover image kept next to a downloaded file.
     */
    public static String getCoverPath(String path) {
        return path + ".cover";
    }
}
