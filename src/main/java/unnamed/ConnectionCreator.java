package unnamed;

import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;

/**
 * The connection FileDownloader opens for each download: the library's URLConnection, with the
 * same 20 s connect and read limits as the app's HTTP client.
 */
public class ConnectionCreator extends FileDownloadUrlConnection.Creator {

    public ConnectionCreator() {
        super(new FileDownloadUrlConnection.Configuration().connectTimeout(20000).readTimeout(20000));
    }
}
