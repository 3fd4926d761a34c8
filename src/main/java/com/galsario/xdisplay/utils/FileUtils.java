/*
 * Static file helpers: modification-time comparators and an MP4 filter for listing and ordering
 * files, size-bounded trimming of a file list, recursive listing, sizing and deletion, zipping,
 * copying and temporary folder handling. It also parses names, parents and extensions for POSIX or
 * backslash-separated Windows paths. Most methods return an empty list, zero or null on null or
 * non-directory input, and log failed deletes through the shared logger instead of throwing.
 */
package com.galsario.xdisplay.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
    public static final char SLASH = '/';
    public static final char BACKSLASH = '\\';
    public static final int PATH_MODE_POSIX = 0;
    /**
     * Values for the pathMode parameter of getFileName and getParentPath; any value other than
     * PATH_MODE_WINDOWS is handled as a POSIX path.
     */
    public static final int PATH_MODE_WINDOWS = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface PathMode {
    }

    private static final Logger LOG = LoggerFactory.getLogger("ST-Upload");

    private static int compareModifiedAsc(File file1, File file2) {
        final long f1ModifiedTime = file1.lastModified();
        final long f2ModifiedTime = file2.lastModified();
        return f1ModifiedTime < f2ModifiedTime ? -1 : (f1ModifiedTime == f2ModifiedTime ? 0 : 1);
    }

    /**
     * Negates the ascending comparison, so newer files sort first; equal times still compare as 0.
     */
    private static int compareModifiedDesc(File file1, File file2) {
        final long f1ModifiedTime = file1.lastModified();
        final long f2ModifiedTime = file2.lastModified();
        return -(f1ModifiedTime < f2ModifiedTime ? -1 : (f1ModifiedTime == f2ModifiedTime ? 0 : 1));
    }

    /**
     * Sorting with MODIFIED_ASC puts the oldest file at index 0, which is the end that
     * trimOldestFiles deletes from.
     */
    public static final Comparator<File> MODIFIED_ASC = (o1, o2) -> compareModifiedAsc(o1, o2);
    public static final Comparator<File> MODIFIED_DESC = (o1, o2) -> compareModifiedDesc(o1, o2);

    public static final FileFilter MP4_FILTER = new FileFilter() {
        private final String[] extensions = new String[]{"mp4"};

        @Override
        public boolean accept(File pathname) {
            // Directories are accepted so that listFilesRecursive can still descend into them when
            // it uses this filter.
            if (pathname.isDirectory()) {
                return true;
            }

            for (String extension : extensions) {
                // Matches any name ending in mp4 regardless of case, e.g. Clip.MP4; there is no
                // dot check, so a name like videomp4 also matches.
                if (pathname.getName().toLowerCase(Locale.US).endsWith(extension)) {
                    return true;
                }
            }

            return false;
        }
    };

    /**
     * Deletes files from the head of the list while their total size exceeds the threshold;
     * the last remaining file is always kept.
     */
    public static void trimOldestFiles(@Nullable final List<File> files, final long sizeThreshold) {

        if (files == null || files.size() == 0) {
            return;
        }

        if (sizeThreshold <= 0) {
            return;
        }

        // Sums sizes from the head and stops at the first file that pushes the total past the
        // threshold. Example: sizes 5, 4, 3 with threshold 8 overflow at the second file, so the
        // first file is removed and deleted, then the recursive call sums 4 + 3 = 7 and stops.
        long sumSize = 0;
        boolean overFlow = false;
        for (File file : files) {
            sumSize += file.length();

            if (sumSize > sizeThreshold) {
                overFlow = true;
                break;
            }
        }

        // The entry leaves the list even if its delete fails, so the list must be mutable; each
        // call shortens it by one, which bounds the recursion.
        if (overFlow && (files.size() > 1)) {
            final File file = files.remove(0);
            try {
                if (!file.delete()) {
                    LOG.warn("Delete pre-existed file:{} failed", file);
                }
            } catch (Exception e) {
                LOG.warn("Try to delete file exception:\n", e);
            }
            trimOldestFiles(files, sizeThreshold);
        }
    }

    /**
     * Recursively deletes the contents of a directory; the directory itself is kept.
     *
     * @param file directory whose contents are deleted
     */
    public static void deleteRecursively(@Nullable final File file) {
        if (file == null) {
            return;
        }

        if (!file.isDirectory()) {
            return;
        }

        // Subdirectories are emptied before their own delete, because File.delete fails on a
        // non-empty directory.
        for (File n : file.listFiles()) {
            if (n.isFile()) {
                if (!n.delete()) {
                    LOG.warn("Delete file:{} failed", n);
                }
            } else if (n.isDirectory()) {
                deleteRecursively(n);
                if (!n.delete()) {
                    LOG.warn("Delete directory:{} failed", n);
                }
            }
        }
    }

    public static List<File> listFilesRecursive(File file, final boolean traverseChildren, @Nullable FileFilter filter) {
        if (file == null || !file.isDirectory()) {
            return new ArrayList<>();
        }

        final List<File> filesList = new ArrayList<>();

        // The filter is applied at every level, so a filter that rejects directories also stops
        // the descent.
        File[] files = file.listFiles(filter);

        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    filesList.add(f);
                } else if (traverseChildren && f.isDirectory()) {
                    // The flag is passed as true to nested calls, so once enabled the whole tree
                    // is walked; when false only the direct files are returned.
                    filesList.addAll(listFilesRecursive(f, true, filter));
                }
            }
        }

        return filesList;
    }

    public static long getDirectorySize(@Nullable File directory) {
        if (directory == null) {
            return 0;
        }

        if (!directory.isDirectory()) {
            return 0;
        }

        long size = 0;
        // A directory adds both its own File.length value and the recursive sum of its contents.
        for (File f : directory.listFiles()) {
            if (f.isFile()) {
                size += f.length();
            } else if (f.isDirectory()) {
                size += f.length();
                size += getDirectorySize(f);
            }
        }

        return size;
    }

    @Nullable
    public static String getMimeType(String fileUrl) {
        String type = null;
        final String ext = getFileExtension(fileUrl);
        // An empty extension skips the lookup and yields null, the same as having no extension.
        if (!TextUtils.isEmpty(ext)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type;
    }

    public static final String getFileExtension(String fileUrl) {
        if (TextUtils.isEmpty(fileUrl))
            return null;

        final File file = new File(fileUrl);
        final String name = file.getName();

        String extension = null;
        // Uses the last dot of the final name segment only: archive.tar.gz gives gz, .profile
        // gives profile, file. gives an empty string, and a name without a dot gives null.
        final int idx = name.lastIndexOf('.');
        if (0 <= idx) {
            extension = name.substring(idx + 1);
        }
        return extension;
    }

    public static void zipFiles(List<File> fileList, String outputFilePath) throws FileNotFoundException, IOException, Exception {
        // Top-level directories are added under their own name and top-level files by absolute
        // path; addFileToZip names each file entry by its bare file name, without a folder path.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFilePath))) {
            for (File file : fileList) {
                if (file.isDirectory()) {
                    addDirectoryToZip(file.getName(), file.getAbsolutePath(), zos);
                } else {
                    addFileToZip(file.getAbsolutePath(), file.getAbsolutePath(), zos);
                }
            }
            zos.flush();
        }
    }

    /**
     * Computes a nested path for each entry of the directory and hands each child to addFileToZip,
     * which recurses into subdirectories.
     */
    private static void addDirectoryToZip(String parentDir, String directory, ZipOutputStream zos) throws Exception {
        File zipDirectory = new File(directory);
        String[] files = zipDirectory.list();
        String fullPathInZip = "";
        String pathForFile = "";

        for (String file : files) {
            if (parentDir.equals("")) {
                fullPathInZip = zipDirectory.getName();
            } else {
                fullPathInZip = parentDir + "/" + zipDirectory.getName();
            }
            pathForFile = directory + "/" + file;
            addFileToZip(fullPathInZip, pathForFile, zos);
        }
    }

    private static void addFileToZip(String parentDir, String filePath, ZipOutputStream zos) throws Exception {
        File file = new File(filePath);
        if (file.isDirectory()) {
            addDirectoryToZip(parentDir, filePath, zos);
        } else {
            byte[] buf = new byte[1024];
            int len;
            try (FileInputStream in = new FileInputStream(filePath)) {
                // Copies in 1 KB chunks; the entry is finished by the next putNextEntry call or
                // when the stream closes.
                ZipEntry zipEntry = new ZipEntry(file.getName());
                zos.putNextEntry(zipEntry);
                while ((len = in.read(buf)) > 0) {
                    zos.write(buf, 0, len);
                }
            }
        }
    }

    public static boolean copyFile(@NonNull String src, @NonNull String dst) {
        boolean result = false;

        // Any exception, including a missing source, is logged and yields false; the destination
        // is overwritten, and a failed copy can leave it partly written.
        try (InputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            result = true;
        } catch (Exception e) {
            LOG.error("copy file error :\n", e);
        }
        return result;
    }

    public static File createTmpFolder(String path) {
        File file = new File(path);

        // An existing path is returned as it is, even when it is a plain file; otherwise mkdirs is
        // tried and its result is not checked, so the returned File may not exist.
        if (file.exists() || file.isDirectory()) {
            return file;
        }

        try {
            file.mkdirs();
            LOG.trace("createTmpFolder:{}", file);
        } catch (Exception e) {
            LOG.error("Create a tmp dir exception:\n", e);
        }
        return file;
    }

    public static void deleteTmpFolder(File file) {
        LOG.trace("deleteTmpFolder:{}", file);
        if (file == null) {
            return;
        }

        if (file.exists()) {
            if (file.isDirectory()) {
                // Only direct children are deleted; a non-empty subdirectory fails its delete,
                // which is logged, and the folder's own delete then fails as well.
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    File child = new File(file, children[i]);
                    if (!child.delete()) {
                        LOG.warn("Delete tmp file:{} failed", child);
                    }
                }
            }

            try {
                if (!file.delete()) {
                    LOG.warn("Delete tmp folder:{} failed", file);
                }
            } catch (Exception e2) {
                LOG.error("delete tmp folder exception:\n", e2);
            }
        }
    }

    public static String getFileName(String path, final @PathMode int pathMode) {
        if (path == null) {
            return null;
        }

        // Windows mode trims trailing backslashes before taking the last segment: C:\Docs\abc\
        // gives abc, a path made only of backslashes gives an empty string, and a path with no
        // backslash is returned whole.
        if (PATH_MODE_WINDOWS == pathMode) {
            String p = trimTrailingChar(path, BACKSLASH);

            if (p == null) {
                return null;
            }

            int slash = p.lastIndexOf(BACKSLASH);
            return slash != -1
                    ? p.substring(slash + 1)
                    : p;
        } else {
            return new File(path).getName();
        }
    }

    /**
     * Returns the parent of the given path, or null if it has none.
     * e.g: "/usr/abc" => "/usr" or "C:\\MyDocument\\abc.txt" => "C:\\MyDocument"
     */
    public static String getParentPath(String path, final @PathMode int pathMode) {
        if (path == null) {
            return null;
        }

        if (PATH_MODE_WINDOWS == pathMode) {
            String p = trimTrailingChar(path, BACKSLASH);

            if (p == null) {
                return null;
            }

            // After trimming, a path without a backslash has no parent and gives null: abc.txt
            // gives null, while C:\abc.txt gives C:.
            int slash = p.lastIndexOf(BACKSLASH);
            return slash != -1
                    ? p.substring(0, slash)
                    : null;
        } else {
            return new File(path).getParent();
        }
    }

    public static String trimTrailingChar(String path, char trailer) {
        if (path == null) return null;

        int end = path.length();
        // Strips every trailing copy of the character, e.g. abc// with '/' gives abc; a string
        // made only of that character gives an empty string, never null.
        while (end > 0 && trailer == path.charAt(end - 1)) {
            end--;
        }
        return end <= 0 ? "" : path.substring(0, end);
    }
}
