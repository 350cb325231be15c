/*
 * Checks the diagnostics method channel against what Robolectric's device and the app manifest
 * report. It covers version info, device info, feature flags and the writing of a diagnostic log
 * file whose content must read back unchanged. A missing argument gives an error reply, and an
 * unknown method gives notImplemented.
 */
package com.dornevan.tv.android5;

import static console.ConsoleHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import console.ConsoleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsChannelTest {
  @Test
  public void diagnosticsAnswerFromTheDeviceAndManifest() throws Exception {
    ConsoleHost.start();
    Map version = (Map) call("diagnostics", "appVersionInfo", null);
    assertEquals("1.0.0", version.get("versionName"));
    // The version code arrives as a Long, so it is compared with 1L; an Integer 1 would not be
    // equal.
    assertEquals(1L, version.get("versionCode"));
    assertEquals("com.dornevan.tv.android5", version.get("packageName"));
    assertTrue(((List) ((Map) call("diagnostics", "deviceInfo", null)).get("supportedAbis")).size() > 0);
    assertEquals(false, ((Map) call("diagnostics", "featureFlags", null)).get("leanback"));
    // The answer is the written file's path, which must lie under the Documents folder; reading
    // the file must give back the exact content.
    String path = (String) call("diagnostics", "writeDiagnosticLog", Map.of("content", "line one\n"));
    assertTrue(path.contains("/Documents/Corvale/corvale-tv5-diagnostic-"));
    assertEquals("line one\n", Files.readString(Path.of(path)));
    // Without content, the write must answer with an error instead of a path.
    assertTrue(((String) call("diagnostics", "writeDiagnosticLog", Map.of())).startsWith("error: "));
    assertEquals("notImplemented", call("diagnostics", "reboot", null));
  }
}
