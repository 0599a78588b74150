package alnolor.instasaver.instasave.util;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

/**
 * In-memory list of the files in the download folder, keyed by absolute path. It is rebuilt
 * after a delete and emptied when the main screen goes away.
 */
public class FileCacheManager {

    private static FileCacheManager instance;
    private final HashMap<String, File> files = new HashMap<>();

    public static synchronized FileCacheManager getInstance() {
        if (instance == null) {
            instance = new FileCacheManager();
        }
        return instance;
    }

    public synchronized void clearCache(Context context) {
        files.clear();
    }

    /**
     * Re-reads the download folder.
     */
    public synchronized void refresh(Context context) {
        files.clear();
        File[] list = new File(StorageDirs.getDownloadDir(context)).listFiles();
        if (list != null) {
            for (File file : list) {
                files.put(file.getAbsolutePath(), file);
            }
        }
    }

    public synchronized void remove(String path) {
        files.remove(path);
    }
}
