/*
 * Provides file and stream helpers: storage sizes from StatFs, byte counts as text, folder and
 * file creation, recursive deletion and buffered copying. copyFile and copyStream share one copy
 * loop that reports progress to an optional CopyListener after each buffer, and shouldStopLoading
 * turns the listener's answer into a stop or go. Most failures are logged through Timber and
 * returned as false, but I/O errors during copying are thrown.
 */
package com.galleza.intra.utils;

import android.os.Build;
import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import timber.log.Timber;

public final class IOUtils {
    public final static int DEFAULT_BUFFER_SIZE = 32768; // 1024 * 32
    public final static int CONTINUE_LOADING_PERCENTAGE = 75;

    public static long totalMemory(String path) {
        StatFs stat = new StatFs(path);

        // Before API 18 StatFs only offers int getters, so one factor is widened to long before
        // multiplying to keep large volumes from overflowing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return (long) stat.getBlockCount() * stat.getBlockSize();
        } else {
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        }
    }

    public static long freeMemory(String path) {
        StatFs stat = new StatFs(path);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } else {
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        }
    }

    public static long busyMemory(String path) {
        return totalMemory(path) - freeMemory(path);
    }

    /**
     * @param bytes The number of bytes
     * @param si 1 k = 1000 if true, 1 k = 1024 if false
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp picks the largest unit not above bytes. For example, 1536 with si false gives exp 1,
        // prefix Ki and 1.5 KiB, and with si true gives 1.5 kB. Values below one unit, negatives
        // included, print as plain bytes.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Creates dir when it is missing, then unzips into it; any exception, including one from
     * unzip, gives false.
     */
    public static boolean extractToDownloads(File zipFile, File dir) {
        try {
            boolean success = dir.exists() || dir.mkdirs();

            if (!success) {
                return false;
            }

            ZipUtils.unzip(zipFile, dir);
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * Returns false without copying when src is missing, or when dest exists and overwrite is
     * false. Both streams are closed by try-with-resources, and I/O errors propagate to the
     * caller.
     */
    @SuppressWarnings("SameParameterValue")
    public static boolean copyFile(File src, File dest, boolean overwrite) throws IOException {
        if (!src.exists()) {
            return false;
        }

        if (!overwrite && dest.exists()) {
            return false;
        }

        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            return copyStream(in, out, null);
        }
    }

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    public static File ensureDir(String dir) {
        return ensureDir(new File(dir));
    }

    /**
     * Creates the folder if needed and adds an empty .nomedia file so media scanners skip it; the
     * directory is returned even if creation failed.
     */
    public static File ensureDir(File dir) {
        if (dir.exists() || dir.mkdirs()) {
            ensureFile(new File(dir, ".nomedia"), false);
        }

        return dir;
    }

    /**
     * With recreate the old file is deleted first; returns true when the file exists or a regular
     * file was just created.
     */
    public static boolean ensureFile(File file, boolean recreate) {
        if (recreate)
            file.delete();

        if (file.exists())
            return true;

        try {
            if (file.createNewFile() && file.isFile())
                return true;
        } catch (IOException e) {
            Timber.e(e);
        }

        return false;
    }

    public static boolean deleteRecursive(File fileOrDirectory){
        boolean success = true;

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                // Children are deleted first because a directory can only be deleted when it is
                // empty. The non-short-circuit & keeps deleting after a failure while still
                // recording it.
                success &= deleteRecursive(child);
            }
        }

        return success & fileOrDirectory.delete();
    }

    /**
     * Only a non-empty directory is deleted and then recreated; an empty folder or a plain file
     * returns false.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static boolean clearFolderRecursive(File fileOrDirectory){
        if (fileOrDirectory.isDirectory()) {
            if (fileOrDirectory.listFiles().length > 0) {
                if (deleteRecursive(fileOrDirectory)) {
                    return fileOrDirectory.mkdirs();
                }
            }
        }

        return false;
    }

    public static boolean copyStream(InputStream in, OutputStream out, CopyListener listener)
            throws IOException {
        return copyStream(in, out, listener, DEFAULT_BUFFER_SIZE);
    }

    public static boolean copyStream(InputStream in, OutputStream out, CopyListener listener, int bufferSize)
            throws IOException {
        // available is the stream's estimate taken once at the start and passed to the listener as
        // the total; it may be 0 when the size is unknown.
        int available = in.available();
        byte[] buffer = new byte[bufferSize];
        int bytesCopied = 0;

        // The listener is asked once before any read, with 0 bytes copied.
        if (shouldStopLoading(listener, bytesCopied, available)) {
            return false;
        }

        for (int read; (read = in.read(buffer, 0, bufferSize)) != -1; ) {
            out.write(buffer, 0, read);
            bytesCopied += read;

            if (shouldStopLoading(listener, bytesCopied, available)) {
                // A stopped copy returns false without flushing the output.
                return false;
            }
        }

        out.flush();
        return true;
    }

    private static boolean shouldStopLoading(CopyListener listener, int bytesCopied, int available) {
        if (listener != null) {
            //continue copying while listener returns true
            if (!listener.onBytesCopied(bytesCopied, available)) {
                // E.g. with available 1000: a refusal at 700 bytes stops the copy, a refusal at
                // 800 is ignored. With available 0 (size unknown) a refusal always stops it.
                if (available <= 0 || (long) bytesCopied * 100 / available < CONTINUE_LOADING_PERCENTAGE) {
                    return true;
                }
            }
        }
        return false;
    }

    public interface CopyListener {
        boolean onBytesCopied(int current, int max);
    }
}
