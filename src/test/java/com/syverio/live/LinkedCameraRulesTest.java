/*
 * The rules the linked camera's jobs rest on: the Wi-Fi form of the pairing code (the hotspot's
 * address cannot be had on these machines, so the form is checked here alone), the command
 * ledger's answer to a repeated operation, and the preview's fit on a landscape camera sensor.
 */
package com.syverio.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syverio.live.core.CameraCommandLedger;
import com.syverio.live.core.CameraPairingCode;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkedCameraRulesTest {
  private static final String PIN = "ab".repeat(32), KEY = "0f".repeat(32);

  @Test public void pairingCodeCarriesTheWiFiEncoded() {
    assertEquals("sideout-camera://pair?v=2&host=192.168.43.1&port=4433&pin=" + PIN + "&key=" + KEY
            + "&ssid=Coach%20Cam%20%C3%A9&passphrase=a%2Bb%20c%26d%3D1",
        CameraPairingCode.create("192.168.43.1", 4433, PIN, KEY, "Coach Cam é", "a+b c&d=1"));
  }

  @Test public void pairingCodeRefusesHalfTheWiFi() {
    assertThrows(IllegalArgumentException.class,
        () -> CameraPairingCode.create("192.168.43.1", 4433, PIN, KEY, "Coach Cam", null));
  }

  @Test public void previewOfALandscapeSensorIsNotZoomed() {
    float[] corners = {0, 0, 1280, 720};
    CameraPreviewTransform.create(1280, 720, 1280, 720, 0, 0).mapPoints(corners);
    assertArrayEquals(new float[] {0, 0, 1280, 720}, corners, 0.5f);
    // The same tablet held upright: the turned picture fills the upright view exactly.
    corners = new float[] {0, 0, 720, 1280};
    CameraPreviewTransform.create(720, 1280, 1280, 720, 0, 90).mapPoints(corners);
    assertArrayEquals(new float[] {0, 1280, 720, 0}, corners, 0.5f);
  }

  @Test public void repeatedOperationGetsTheFirstAnswerWithoutActingAgain() throws Exception {
    CameraCommandLedger ledger = new CameraCommandLedger();
    AtomicInteger runs = new AtomicInteger();
    String operation = UUID.randomUUID().toString(), recording = UUID.randomUUID().toString();
    String first = ledger.execute(operation, "start", recording, () -> "answer " + runs.incrementAndGet());
    assertEquals(first, ledger.execute(operation.toUpperCase(), "start", recording, () -> "answer " + runs.incrementAndGet()));
    assertEquals(1, runs.get());
    assertThrows(IllegalArgumentException.class,
        () -> ledger.execute(operation, "stop", recording, () -> "stopped"));
  }

  @Test public void operationThatFailedIsNotRunAgain() throws Exception {
    CameraCommandLedger ledger = new CameraCommandLedger();
    String operation = UUID.randomUUID().toString(), recording = UUID.randomUUID().toString();
    assertThrows(IllegalStateException.class,
        () -> ledger.execute(operation, "start", recording, () -> { throw new IllegalStateException("camera busy"); }));
    IllegalStateException retry = assertThrows(IllegalStateException.class,
        () -> ledger.execute(operation, "start", recording, () -> "started"));
    assertTrue(retry.getMessage().startsWith("Command outcome uncertain"));
  }
}
