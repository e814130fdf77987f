/*
 * The rules resumable uploads rest on, where a slip would resume from wrong parts or give up on a
 * connection that is only waiting.
 */
package com.syverio.live;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syverio.live.core.VideoUploadParts;

import java.net.ConnectException;
import java.util.Map;

import org.junit.Test;

public class UploadRulesTest {
  private static final long MIB = 1L << 20;

  @Test public void aSavedPartOfTheWrongSizeIsRejectedRatherThanResumed() {
    // In 11 MiB of 5 MiB parts, part 3 holds the last 1 MiB, not 5.
    assertThrows(IllegalArgumentException.class, () -> VideoUploadParts.missing(11 * MIB, 5 * MIB, Map.of(1, 5 * MIB, 3, 5 * MIB)));
  }

  @Test public void anExpiredStorageSignatureIsRetriedButAForbiddenRequestIsNot() {
    assertTrue(VideoUploadParts.retryable(new VideoUploadParts.StorageHttpFailure(403, "Signature expired")));
    assertFalse(VideoUploadParts.retryable(new VideoUploadParts.HttpFailure(403, "Coaching access is required.")));
  }

  @Test public void noWifiCountsAsAConnectionToWaitFor() {
    assertTrue(VideoUploadParts.retryable(new ConnectException("Connect to Wi-Fi")));
  }
}
