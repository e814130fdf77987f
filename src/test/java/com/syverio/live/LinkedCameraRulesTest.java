/*
 * The rules the linked camera's jobs rest on: the Wi-Fi form of the pairing code (the hotspot's
 * address cannot be had on these machines, so the form is checked here alone) and the command
 * ledger's answer to a repeated operation.
 */
package com.syverio.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syverio.live.core.CameraCommandLedger;
import com.syverio.live.core.CameraPairingCode;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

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
