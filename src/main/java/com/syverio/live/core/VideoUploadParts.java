/*
 * Holds the rules a resumable multipart upload loop needs: which failures are worth retrying, how
 * long to wait before each retry, and which part numbers remain. missing checks each stored part
 * against the exact size it must have, so a mismatched resume state is rejected instead of
 * resumed. The exception types carry the HTTP status that retryable reads.
 */
package com.syverio.live.core;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Rules for resumable multipart video uploads. */
public final class VideoUploadParts {
    /** Largest accepted upload: 32 GiB. */
    public static final long MAX_BYTES = 32L * 1024 * 1024 * 1024;

    public static boolean retryable(Throwable error) {
        // A 403 is retryable only when it arrives as a StorageHttpFailure; any other HttpFailure
        // goes by the status list below.
        if (error instanceof StorageHttpFailure storage && storage.status == 403) return true;
        if (error instanceof HttpFailure http) return List.of(408, 429, 500, 502, 503, 504).contains(http.status);
        // Otherwise the cause chain decides, skipping a cause that is the error itself.
        if (error.getCause() != null && error.getCause() != error) return retryable(error.getCause());
        return error instanceof SocketTimeoutException || error instanceof SocketException
            || error instanceof UnknownHostException;
    }

    /** Backoff for retry attempts 0..3, doubling from 1.5 seconds. */
    public static long retryDelay(int attempt) {
        if (attempt < 0 || attempt > 3) throw new IllegalArgumentException("Invalid retry attempt");
        // Milliseconds: attempts 0–3 give 1500, 3000, 6000 and 12000.
        return 1500L << attempt;
    }

    /** Returns the part numbers still to upload; every saved part must exactly match its byte range. */
    public static List<Integer> missing(long bytes, long partSize, Map<Integer, Long> uploaded) {
        // Parts must be 5–128 MiB, and the file from 1 byte up to MAX_BYTES.
        if (bytes < 1 || bytes > MAX_BYTES || partSize < 5L * 1024 * 1024 || partSize > 128L * 1024 * 1024)
            throw new IllegalArgumentException("Invalid upload size");
        // Ceiling division: 12 MiB in 5 MiB parts gives 3 parts.
        int count = (int) ((bytes + partSize - 1) / partSize);
        for (var part : uploaded.entrySet()) {
            int number = part.getKey();
            // Every part is partSize except the last, which holds the remainder; in that example
            // part 3 must be exactly 2 MiB.
            if (number < 1 || number > count || part.getValue() != Math.min(partSize, bytes - (long) (number - 1) * partSize))
                throw new IllegalArgumentException("Saved upload parts need review. Your video is preserved.");
        }
        List<Integer> missing = new ArrayList<>();
        // Returned in ascending order; an empty map yields every part.
        for (int number = 1; number <= count; number++) if (!uploaded.containsKey(number)) missing.add(number);
        return missing;
    }

    public static class HttpFailure extends IOException {
        public final int status;
        public HttpFailure(int status, String message) { super(message); this.status = status; }
    }

    public static final class StorageHttpFailure extends HttpFailure {
        public StorageHttpFailure(int status, String message) { super(status, message); }
    }
}
