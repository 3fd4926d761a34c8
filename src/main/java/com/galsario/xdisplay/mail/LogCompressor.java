/*
 * Zips the plain files of a log directory into log.zip in an "email" subfolder, using a background
 * task that the constructor starts, then passes the zip path to the callback. The callback gets
 * null when the directory is missing or empty, holds no plain files, or zipping throws. cancel
 * interrupts the running task.
 */
package com.galsario.xdisplay.mail;

import com.galsario.xdisplay.utils.FileUtils;
import com.galsario.xdisplay.utils.thread.ThreadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCompressor {
    private final Logger logger = LoggerFactory.getLogger("ST-Utils");
    private final File logDir;
    private final Future compressTask;
    private final CompressCallback callback;

    public LogCompressor(File logDir, CompressCallback callback) {
        this.logDir = logDir;
        this.callback = callback;
        compressTask = ThreadHelper.submitNamed(new CompressTask(), "CompressionTask");
    }

    /**
     * Returns a fresh output folder only when logDir exists and has at least one entry; otherwise
     * it returns null, which makes the task skip zipping.
     */
    private File prepareOutputDir(String outputDirPath) {
        File[] children = logDir.listFiles();
        if (logDir.exists() && children != null && children.length > 0) {
            return FileUtils.createTmpFolder(outputDirPath);
        }
        return null;
    }

    public void cancel() {
        if (compressTask != null) {
            compressTask.cancel(true);
        }
    }

    public interface CompressCallback {
        void onCompressed(String zipPath);
    }

    private class CompressTask implements Runnable {
        @Override
        public void run() {
            File outDir = null;
            if (logDir != null && logDir.exists()) {
                String outputDirPath = logDir.getAbsolutePath() + File.separator + "email" + File.separator;
                // Any previous email folder is removed first so an old zip is not reused; when
                // that folder was the only entry, logDir counts as empty and the result is null.
                FileUtils.deleteTmpFolder(new File(outputDirPath));
                outDir = prepareOutputDir(outputDirPath);
            }
            String zipPath = null;
            if (outDir != null) {
                List<File> fileList = new ArrayList<>();
                File[] files = logDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Subdirectories, including the email output folder itself, are skipped,
                        // so only top-level files go into the archive.
                        if (!file.isDirectory()) {
                            fileList.add(file);
                        }
                    }
                }
                if (fileList.size() > 0) {
                    try {
                        FileUtils.zipFiles(fileList, outDir.getAbsolutePath() + File.separator + "log.zip");
                        zipPath = outDir.getAbsolutePath() + File.separator + "log.zip";
                    } catch (Exception e) {
                        logger.warn("Exception:\n", e);
                    }
                }
            }
            callback.onCompressed(zipPath);
        }
    }
}
