/*
 * Validates a camera's private IPv4 address, its port and two 64-character lowercase hex secrets,
 * then builds a sideout-camera pair URI. Version 2 adds the URL-encoded Wi-Fi name and passphrase;
 * version 1 carries neither.
 */
package com.syverio.live.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Creates the camera-to-phone pairing code, optionally carrying Wi-Fi details. */
public final class CameraPairingCode {
    public static String create(String host, int port, String pin, String key, String ssid, String passphrase) {
        // The -1 limit keeps trailing empty parts, so "10.0.0.5." splits into five parts and
        // "10.0.0." gives an empty fourth part, and both are rejected.
        String[] octets = host.split("\\.", -1);
        if (octets.length != 4) throw new IllegalArgumentException("Invalid camera address");
        int[] values = new int[4];
        for (int index = 0; index < 4; index++) {
            try {
                values[index] = Integer.parseInt(octets[index]);
            } catch (Exception exception) {
                throw new IllegalArgumentException("Invalid camera address");
            }
            // Comparing the parsed number with its text rejects forms such as "010" or "+1" that
            // parseInt accepts.
            if (values[index] < 0 || values[index] > 255 || !String.valueOf(values[index]).equals(octets[index])) {
                throw new IllegalArgumentException("Invalid camera address");
            }
        }
        boolean privateAddress = values[0] == 10 ||
                (values[0] == 192 && values[1] == 168) ||
                (values[0] == 172 && values[1] >= 16 && values[1] <= 31);
        if (!privateAddress || port < 1 || port > 65_535 ||
                !pin.matches("[a-f0-9]{64}") || !key.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid camera credentials");
        }
        // Wi-Fi details come in pairs: passing only one of SSID and passphrase throws. The SSID
        // must be 1–32 UTF-8 bytes with no control characters, and the passphrase 8–63 printable
        // ASCII characters.
        boolean hasWiFi = ssid != null || passphrase != null;
        if (hasWiFi && (ssid == null || passphrase == null ||
                ssid.getBytes(StandardCharsets.UTF_8).length < 1 ||
                ssid.getBytes(StandardCharsets.UTF_8).length > 32 ||
                ssid.codePoints().anyMatch(Character::isISOControl) ||
                !passphrase.matches("[ -~]{8,63}"))) {
            throw new IllegalArgumentException("Invalid camera Wi-Fi details");
        }
        // Host, pin and key are inserted unencoded because the checks above limit them to digits,
        // dots and hex.
        return "sideout-camera://pair?v=" + (hasWiFi ? "2" : "1") +
                "&host=" + host + "&port=" + port + "&pin=" + pin + "&key=" + key +
                (hasWiFi ? "&ssid=" + encode(ssid) + "&passphrase=" + encode(passphrase) : "");
    }

    private static String encode(String value) {
        try {
            // URLEncoder writes a space as '+' and a literal '+' as %2B, so swapping '+' for %20
            // touches only spaces. "UTF-8" is always supported, so the catch can't be reached.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private CameraPairingCode() {}
}
