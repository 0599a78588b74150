package unnamed;

import alnolor.instasaver.instasave.vo.HtmlVo;

/**
 * EventBus event: the state of one file download (status is a FileDownloadStatus value, -3 = completed).
 */
public class DownloadStatusEvent {

    public String url;
    public String path;
    public byte status;
    public long soFarBytes;
    public long totalBytes;
    public int fileSize;
    public HtmlVo htmlVo;
}
