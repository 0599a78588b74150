/*
 * Tracks history entries whose downloaded files are missing on disk, keyed by the absolute path
 * each file should have. loadUnfinished rebuilds the map from HistoryRepository on a background
 * thread, and resumePending then restarts each tracked entry once for that load. addPending adds
 * entries as they appear, while removeUnfinishedTag, cancelPending and removePending take keys
 * out. Several methods post a RefreshEvent on EventBus when the map changes.
 */
package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.text.TextUtils;

import alnolor.instasaver.instasave.vo.FileInfo;
import alnolor.instasaver.instasave.vo.HistoryVo;
import alnolor.instasaver.instasave.vo.Note;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.HistoryRepository;
import unnamed.RefreshEvent;

public class DownloadTracker {

    private static DownloadTracker instance;
    private boolean loaded = false;
    private boolean started = false;
    /** Counts loadUnfinished calls, so only the latest load's thread sets loaded. */
    private int loads = 0;
    /**
     * Static, so all instances share it. One HistoryVo can sit under several keys, one per note
     * for type 8. The load thread fills it while the main thread adds and removes keys.
     */
    private static ConcurrentHashMap<String, HistoryVo> pendingDownloads = new ConcurrentHashMap<>();

    private DownloadTracker() {}

    /**
     * Creates the tracker lazily on first use; the flags live in this one instance.
     */
    public static DownloadTracker getInstance() {
        if (instance == null) {
            instance = new DownloadTracker();
        }
        return instance;
    }

    /**
     * Leaves started as it is, but with loaded false resumePending does nothing until a later
     * loadUnfinished finishes, and that call also resets started.
     */
    public void reset() {
        loaded = false;
        if (pendingDownloads != null) {
            pendingDownloads.clear();
        }
    }


    /**
     * The path must match a key built by addPending or loadUnfinished. Only that key is dropped,
     * so a type 8 entry keeps its keys for other notes.
     */
    public void removeUnfinishedTag(Context context, String absoluteFilePath) {
        if (context == null || TextUtils.isEmpty(absoluteFilePath)) {
            return;
        }
        if (pendingDownloads != null) {
            HistoryVo historyVo = pendingDownloads.get(absoluteFilePath);
            if (historyVo != null) {
                // State 2 is written to the repository for the entry as a whole before the key is
                // removed, and the RefreshEvent lets lists redraw.
                historyVo.setDownloadState(2);
                HistoryRepository.getInstance().updateHistory(context, historyVo);
                removePending(absoluteFilePath);
                EventBus.getDefault().post(new RefreshEvent());
                CrashLogger.log(context, "remove no finish tag = " + absoluteFilePath);
            }
        }
    }

    /**
     * Only files that do not exist yet are tracked. An existing key keeps its first HistoryVo, and
     * no refresh event is posted.
     */
    public void addPending(Context context, HistoryVo historyVo) {
        if (pendingDownloads == null) {
            pendingDownloads = new ConcurrentHashMap<>();
        }
        if (historyVo != null) {
            FileInfo fileInfo = DownloadHelper.getFileInfo(context, historyVo);
            // Type 8 entries hold several notes, each a video or an image with its own path. Every
            // missing one gets its own key that points to the same HistoryVo.
            if (fileInfo.getFileType() != 8) {
                File localFile = new File(fileInfo.getFilePath());
                if (!localFile.exists()) {
                    if (!pendingDownloads.containsKey(localFile.getAbsolutePath())) {
                        pendingDownloads.put(localFile.getAbsolutePath(), historyVo);
                    }
                }
            } else {
                for (Note note : fileInfo.noteArray) {
                    File localFile = new File(note.isVideo() ? note.getVideoPath(context) : note.getImagePath(context));
                    if (!localFile.exists()) {
                        if (!pendingDownloads.containsKey(localFile.getAbsolutePath())) {
                            pendingDownloads.put(localFile.getAbsolutePath(), historyVo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only once loaded is true and at most once per load, because started is set before
     * iterating. A call made while loading is still in progress does nothing and leaves started
     * false, so a later call can still run.
     */
    public synchronized void resumePending(Context context) {
        if (loaded && !started) {
            CrashLogger.log(context, "startAll");
            started = true;
            if (pendingDownloads != null && pendingDownloads.size() > 0) {
                try {
                    Set<String> keys = pendingDownloads.keySet();
                    // The map's key view tolerates concurrent removals without throwing. A type 8
                    // entry with several missing notes is handed to autoDownloadHistory once for
                    // each of its keys.
                    for (String key : keys) {
                        HistoryVo historyVo = pendingDownloads.get(key);
                        if (historyVo != null) {
                            CrashLogger.log(context, "startAll type = " + historyVo.getType() + " , url = " + historyVo.getUrl() + " , imageUrl= " + historyVo.getImgUrl() + " , videoUrl = " + historyVo.getVideoUrl());
                            DownloadHelper.autoDownloadHistory(context, historyVo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Marks state 2 only if DownloadHelper reports the files are present, but removes the key
     * either way; no refresh event is posted.
     */
    public void cancelPending(Context context, String fileKey) {
        if (pendingDownloads != null) {
            HistoryVo historyVo = pendingDownloads.get(fileKey);
            if (historyVo != null) {
                if (DownloadHelper.isDownloaded(context, historyVo)) {
                    historyVo.setDownloadState(2);
                    HistoryRepository.getInstance().updateHistory(context, historyVo);
                }
            }
            pendingDownloads.remove(fileKey);
        }
    }

    public void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
        }
    }

    /**
     * The map and flags are reset synchronously, then filled on a background thread. loaded is set
     * in finally even on failure, so resumePending runs with whatever was collected; a thread that
     * a later call has replaced leaves it unset.
     */
    public synchronized void loadUnfinished(final Context context) {
        loaded = false;
        started = false;
        // Captures the load number, so that only the thread started by the newest call sets loaded
        // in its finally block.
        final int load = ++loads;
        if (pendingDownloads == null) {
            pendingDownloads = new ConcurrentHashMap<>();
        }
        pendingDownloads.clear();
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<HistoryVo> list = HistoryRepository.getInstance().getDownloadedHistory(context);
                        if (list != null && list.size() > 0) {
                            for (HistoryVo historyVo : list) {
                                if (historyVo != null) {
                                    CrashLogger.log(context, "init no finished type = " + historyVo.getType() + " , url = " + historyVo.getUrl() + " , imageUrl = " + historyVo.getImgUrl() + " , videoUrl = " + historyVo.getVideoUrl());
                                    // Non-type 8 entries take their path from
                                    // DownloadHelper.getFilePath, while type 8 entries use each
                                    // note's path, the same as in addPending.
                                    if (historyVo.getType() != 8) {
                                        File localPath = new File(DownloadHelper.getFilePath(context, historyVo));
                                        if (!localPath.exists() && pendingDownloads != null) {
                                            if (!pendingDownloads.containsKey(localPath.getAbsolutePath())) {
                                                pendingDownloads.put(localPath.getAbsolutePath(), historyVo);
                                            }
                                        }
                                    } else {
                                        FileInfo fileInfo = DownloadHelper.getFileInfo(context, historyVo);
                                        for (Note note : fileInfo.noteArray) {
                                            File localFile = new File(note.isVideo() ? note.getVideoPath(context) : note.getImagePath(context));
                                            if (!localFile.exists() && pendingDownloads != null) {
                                                if (!pendingDownloads.containsKey(localFile.getAbsolutePath())) {
                                                    pendingDownloads.put(localFile.getAbsolutePath(), historyVo);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // A refresh is posted only when something is pending after the load;
                            // an empty or failed load posts nothing.
                            if (pendingDownloads != null && pendingDownloads.size() != 0) {
                                EventBus.getDefault().post(new RefreshEvent());//发送刷新事件
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        synchronized (DownloadTracker.this) {
                            if (load == loads) {
                                loaded = true;
                            }
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
