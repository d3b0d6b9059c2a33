/*
 * Tracks which movies have a download in progress, in a static map that lives for the whole
 * process and is shared by every caller.
 */
package com.welderex.somalitv1;

import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {

    // Thread-safe mapping: movieId -> workId
    private static final ConcurrentHashMap<String, String> activeDownloads = new ConcurrentHashMap<>();

    public static boolean isDownloading(String movieId) {
        return activeDownloads.containsKey(movieId);
    }

    /**
     * A second add for the same movie replaces its work ID. A null movie ID or work ID throws
     * NullPointerException.
     */
    public static void add(String movieId, String workId) {
        activeDownloads.put(movieId, workId);
    }

    public static void remove(String movieId) {
        activeDownloads.remove(movieId);
    }

    /**
     * Returns null when the movie has no recorded download.
     */
    public static String getWorkId(String movieId) {
        return activeDownloads.get(movieId);
    }
}
