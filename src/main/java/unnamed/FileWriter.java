/*
 * The Builder collects the folder, name generator, clean strategy and formatter. On every call,
 * println settles the file name, cleans the folder when that name changes, then opens the file,
 * appends one formatted line and closes it again. The only state kept between calls is the current
 * file name, and the synchronized println guards it.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Printer that appends each formatted line to a file in a folder. When it opens a file (the first
 * line, or a new name), it first deletes the files of the folder the clean strategy marks.
 */
public class FileWriter implements Printer {
    private final String folder;
    private final FileNameGenerator fileNameGenerator;
    private final TimeCleanStrategy cleanStrategy;
    private final Formatter formatter;
    /**
     * Null until the first line, which forces a name to be generated then.
     */
    private String fileName;

    private FileWriter(Builder builder) {
        this.folder = builder.folder;
        this.fileNameGenerator = builder.fileNameGenerator;
        this.cleanStrategy = builder.cleanStrategy;
        this.formatter = builder.formatter;
    }

    @Override
    public synchronized void println(int level, String tag, String message) {
        // One timestamp serves both the file name and the line's time, so a line lands in the file
        // named for the same moment.
        long now = System.currentTimeMillis();
        // The generator is asked again only for the first line or when it says names may vary;
        // otherwise the cached name is reused.
        if (fileName == null || fileNameGenerator.isFileNameChanged()) {
            String name = fileNameGenerator.generateFileName(level, now);
            // Cleaning runs only when the name really differs, so a generator asked before every
            // line that returns the same name triggers no clean.
            if (!name.equals(fileName)) {
                fileName = name;
                clean();
            }
        }
        File dir = new File(folder);
        // The folder may not exist yet; if it still cannot be made, the open below throws an
        // IOException that is caught.
        dir.mkdirs();
        java.io.FileWriter out = null;
        try {
            // Append mode keeps the earlier lines of the file.
            out = new java.io.FileWriter(new File(dir, fileName), true);
            out.write(formatter.format(now, level, tag, message) + "\n");
        } catch (IOException e) {
            // A failed write is printed and dropped, so that line is lost, but println never
            // passes the error on.
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void clean() {
        // With no strategy the array stays null and nothing is deleted; listFiles also gives null
        // when the folder is missing.
        File[] files = cleanStrategy == null ? null : new File(folder).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only regular files are judged, so subfolders are left in place.
                if (file.isFile() && cleanStrategy.shouldClean(file)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * The name generator and formatter must be set; without a clean strategy nothing is removed.
     */
    public static class Builder {
        private final String folder;
        private FileNameGenerator fileNameGenerator;
        private TimeCleanStrategy cleanStrategy;
        private Formatter formatter;

        public Builder(String folder) {
            this.folder = folder;
        }

        public Builder setFileNameGenerator(FileNameGenerator fileNameGenerator) {
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        public Builder setCleanStrategy(TimeCleanStrategy cleanStrategy) {
            this.cleanStrategy = cleanStrategy;
            return this;
        }

        public Builder setFormatter(Formatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public FileWriter build() {
            return new FileWriter(this);
        }
    }
}
