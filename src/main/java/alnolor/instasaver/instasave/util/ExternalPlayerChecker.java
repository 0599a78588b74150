package alnolor.instasaver.instasave.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tells media files apart by their extension, and which of them the app's own viewer can show.
 */
public class ExternalPlayerChecker {

    private static ExternalPlayerChecker instance;

    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "webm", "mkv", "m4v", "avi", "mov", "flv", "wmv", "ts");
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "amr", "mid");
    /** Video formats Android's VideoView plays. */
    private static final List<String> PREVIEW = Arrays.asList("mp4", "3gp", "webm", "mkv", "m4v");

    public static synchronized ExternalPlayerChecker getInstance() {
        if (instance == null) {
            instance = new ExternalPlayerChecker();
        }
        return instance;
    }

    /**
     * True when the built-in preview can show the file: images and the video formats VideoView
     * plays. Anything else goes to an outside player.
     */
    public boolean canPreview(String path) {
        return PREVIEW.contains(getExtension(path)) || isImageFile(path);
    }

    public boolean isVideoFile(String path) {
        return VIDEO.contains(getExtension(path));
    }

    public boolean isImageFile(String path) {
        return IMAGE.contains(getExtension(path));
    }

    public boolean isAudioFile(String path) {
        return AUDIO.contains(getExtension(path));
    }

    private static String getExtension(String path) {
        if (path == null || path.lastIndexOf('.') < 0) {
            return "";
        }
        return path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }
}
