/*
 * Drives the NixaroqDistribution plugin through the bridge with a fresh Tablet per test and
 * compares replies against exact JSON and messages. The areas covered are capabilities, the
 * page-origin check the printer plugin shares, connectivity answers and events, device info,
 * document export through the picker, receipt printing through ReceiptPrintAdapter and
 * Tablet.PrintService, and the home-role and maintenance controls. Rejections are read with
 * Tablet.message from the reply's error object.
 */
package com.dorvalia.nixaroq;

import static com.dorvalia.nixaroq.Tablet.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentAdapter;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NixaroqDistributionPluginTest {
  private static final String PLUGIN = "NixaroqDistribution";
  /**
   * The exact answer for no active network. It is used both for the direct connectivity call and
   * for the event after onLost.
   */
  private static final String NO_NETWORK = "{\"connected\":false,\"internet\":false,\"transport\":\"none\"}";

  @Test
  public void capabilitiesAnswerThroughTheBridge() throws Exception {
    JSONObject reply = new Tablet().call(PLUGIN, "capabilities", "{}");
    assertEquals("{\"systemPrinting\":true,\"bluetoothThermalEnabled\":true,\"hardwareVerified\":false}", reply.getJSONObject("data").toString());
  }

  @Test
  public void onlyTheBundledPageMayCallNativeOperations() throws Exception {
    Tablet tablet = new Tablet();
    // A URL with an explicit port fails the origin check, so both plugins refuse before doing any
    // work.
    tablet.activity.getBridge().getWebView().loadUrl("https://localhost:8443/");
    assertEquals("Native operation denied.", message(tablet.call(PLUGIN, "deviceInfo", "{}")));
    assertEquals("Native operation denied.", message(tablet.call("NixaroqThermalPrinter", "printers", "{}")));
  }

  @Test
  public void connectivityReportsTheActiveNetwork() throws Exception {
    Tablet tablet = new Tablet();
    ConnectivityManager manager = tablet.activity.getSystemService(ConnectivityManager.class);
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    // Three states are read in turn: a validated Wi-Fi network, the same network without
    // VALIDATED, and no active network. The expected answers show that "internet" follows
    // VALIDATED, not just INTERNET.
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
    StringBuilder answers = new StringBuilder(tablet.call(PLUGIN, "connectivity", "{}").getString("data"));
    shadowOf(wifi).removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    answers.append(tablet.call(PLUGIN, "connectivity", "{}").getString("data"));
    shadowOf(manager).setActiveNetworkInfo(null);
    answers.append(tablet.call(PLUGIN, "connectivity", "{}").getString("data"));
    assertEquals("{\"connected\":true,\"internet\":true,\"transport\":\"wifi\"}{\"connected\":true,\"internet\":false,\"transport\":\"wifi\"}" + NO_NETWORK, answers.toString());
    // With no network at all, ConnectivityState.read reports null flags and an "unknown" transport
    // rather than false.
    assertEquals("{\"connected\":null,\"internet\":null,\"transport\":\"unknown\"}", ConnectivityState.read(null).toString());
  }

  @Test
  public void connectivityChangedFollowsTheNetworkCallbackAndResume() throws Exception {
    Tablet tablet = new Tablet();
    String listener = tablet.listen("connectivityChanged");
    // Drops the scripts sent so far, so events() below sees only what follows.
    tablet.sent();
    ConnectivityManager manager = tablet.activity.getSystemService(ConnectivityManager.class);
    Network active = manager.getActiveNetwork();
    for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
      callback.onAvailable(active);
      callback.onLost(active);
    }
    tablet.controller.pause().resume();
    List<JSONObject> events = tablet.events(listener);
    // Each registered callback yields two events and the resume yields one. A count of three
    // therefore also means exactly one network callback was registered.
    assertEquals(3, events.size());
    assertTrue(events.get(0).getBoolean("connected"));
    assertEquals(NO_NETWORK, events.get(1).toString());
    assertTrue(events.get(2).getBoolean("connected"));
  }

  @Test
  public void deviceInfoGivesTheModelAndManifestVersion() throws Exception {
    JSONObject info = new Tablet().call(PLUGIN, "deviceInfo", "{}").getJSONObject("data");
    assertEquals("robolectric robolectric", info.getString("model"));
    assertEquals("1.0", info.getString("appVersion"));
  }

  /**
   * Builds saveDocument options: the name, the bytes as unwrapped Base64, and their SHA-256 digest
   * in lowercase hex.
   */
  private static JSONObject document(String name, byte[] bytes) throws Exception {
    StringBuilder digest = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) digest.append(String.format("%02x", item & 255));
    return new JSONObject().put("name", name).put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP)).put("digest", digest);
  }

  @Test
  public void saveDocumentWritesTheChosenFileAndVerifiesIt() throws Exception {
    Tablet tablet = new Tablet();
    byte[] bytes = "date,total\n2026-12-24,12.50\n".getBytes();
    String export = tablet.post(PLUGIN, "saveDocument", document("Sales 2026.csv", bytes));
    File chosen = File.createTempFile("sales", ".csv");
    tablet.pick(chosen.getPath());
    // The plugin's reply digest must equal the one computed here, and the picked file must hold
    // the same bytes.
    assertEquals(document("Sales 2026.csv", bytes).getString("digest"), tablet.reply(export).getJSONObject("data").getString("digest"));
    assertEquals(new String(bytes), Files.readString(chosen.toPath()));
    Intent picker = shadowOf(tablet.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // A ".csv" name leads to a picker for "text/csv".
    assertEquals("text/csv", picker.getType());
  }

  @Test
  public void saveDocumentRejections() throws Exception {
    Tablet tablet = new Tablet();
    String notStarted = "Document export could not start. No successful backup was recorded.";
    // A name that is only an extension is refused before any picker opens.
    assertEquals(notStarted, message(tablet.call(PLUGIN, "saveDocument", document(".pdf", new byte[] {1}).toString())));
    // Replacing the Base64 data so it no longer matches the digest is also refused before the
    // picker.
    assertEquals(notStarted, message(tablet.call(PLUGIN, "saveDocument", document("a.pdf", new byte[] {1}).put("base64", "Ag==").toString())));
    String first = tablet.post(PLUGIN, "saveDocument", document("a.nxb", new byte[] {1}));
    // While the first export waits at the picker, a second export is refused outright.
    assertEquals("Finish the current document export first.", message(tablet.call(PLUGIN, "saveDocument", document("b.nxb", new byte[] {1}).toString())));
    tablet.pick(null);
    // Cancelling the picker rejects the first export; only then can a new export start.
    assertEquals("Export cancelled or interrupted. No successful backup was recorded.", message(tablet.reply(first)));
    String lost = tablet.post(PLUGIN, "saveDocument", document("a.nxb", new byte[] {1}));
    // /dev/null takes the write but reads back empty, so the read-back check fails and the export
    // is rejected.
    tablet.pick("/dev/null");
    assertEquals("Saved document verification failed. No successful backup was recorded. Keep an earlier verified backup.", message(tablet.reply(lost)));
  }

  /**
   * Encodes an all-black bitmap of the given size and format as unwrapped Base64.
   */
  private static String png(int width, int height, Bitmap.CompressFormat format) {
    Bitmap receipt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    receipt.eraseColor(Color.BLACK);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    receipt.compress(format, 100, out);
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  @Test
  public void printHandsAndroidAOnePagePdfOfTheReceiptScaledToThePaper() throws Exception {
    // A 58 mm, 384-dot, 20 mm job with a 384 × 80 PNG. Tablet.PrintService runs the layout and
    // write synchronously, so the results can be checked as soon as the call returns.
    JSONObject reply = new Tablet().call(PLUGIN, "print", new JSONObject().put("paperMm", 58).put("dots", 384).put("heightMm", 20).put("imageBase64", png(384, 80, Bitmap.CompressFormat.PNG)).toString());
    assertTrue(reply.getBoolean("success"));
    assertEquals(1, Tablet.PrintService.pages);
    assertEquals("[PageRange[0 - 0]]", Tablet.PrintService.written);
    assertEquals("%PDF-1.4\n<< /Type /Page /MediaBox [0 0 164 57] >>\n%%EOF\n", Files.readString(Tablet.PrintService.document.toPath()));
    // 80 rows scaled by 164 / 384 cover the top 34 points.
    assertEquals(Color.BLACK, Tablet.Pdf.pages.get(0).getPixel(100, 32));
    // Row 36 lies past the drawn rows, so it keeps the bitmap's initial 0.
    assertEquals(0, Tablet.Pdf.pages.get(0).getPixel(100, 36));
  }

  @Test
  public void printRejectsSizesAndImagesThePaperCannotTake() throws Exception {
    Tablet tablet = new Tablet();
    String png = png(384, 80, Bitmap.CompressFormat.PNG);
    // Each entry is paper mm, dots, height mm and image, split on commas. Base64 has no comma, so
    // every entry splits into exactly four parts. Each differs from the accepted job at 449 in
    // paper, dots, height, image format or image data.
    String[] jobs = {"70,384,20," + png, "58,472,20," + png, "80,388,20," + png, "58,384,9," + png, "80,576,20," + png, "58,384,20," + png(384, 80, Bitmap.CompressFormat.JPEG), "58,384,20,%%"};
    for (String job : jobs) {
      // The Object[] cast spreads the four parts over the format's placeholders instead of passing
      // the array as a single argument.
      String options = String.format("{paperMm:%s,dots:%s,heightMm:%s,imageBase64:'%s'}", (Object[]) job.split(","));
      // The job string is the assertion message, so a failure names the entry that was not
      // refused. Every refusal reports the same "unavailable" message.
      assertEquals(job, "Android printing is unavailable. Install a compatible print service.", message(tablet.call(PLUGIN, "print", options)));
    }
    // No job reached the print service, since this Tablet's constructor cleared the document.
    assertEquals(null, Tablet.PrintService.document);
  }

  @Test
  public void receiptAdapterReportsCancellationAndWriteErrors() throws Exception {
    ReceiptPrintAdapter adapter = new ReceiptPrintAdapter(Bitmap.createBitmap(384, 8, Bitmap.Config.ARGB_8888), 58, 8);
    CancellationSignal cancelled = new CancellationSignal();
    cancelled.cancel();
    StringBuilder reports = new StringBuilder();
    PrintDocumentAdapter.WriteResultCallback write = new PrintDocumentAdapter.WriteResultCallback() {
      @Override public void onWriteFailed(CharSequence error) { reports.append(error); }
      @Override public void onWriteCancelled() { reports.append("cancelled;"); }
    };
    File pdf = File.createTempFile("receipt", ".pdf");
    // The signal is already cancelled, so the write must report cancellation without writing.
    adapter.onWrite(null, ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE), cancelled, write);
    // Writing to a read-only descriptor fails inside onWrite, which reports the failure message
    // rather than throwing.
    adapter.onWrite(null, ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY), new CancellationSignal(), write);
    assertEquals("cancelled;The receipt could not be written. POS records are unchanged.", reports.toString());
  }

  @Test
  public void deviceSettingsReportTheHomeRoleAndMode() throws Exception {
    RoleManager roles = RuntimeEnvironment.getApplication().getSystemService(RoleManager.class);
    shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME);
    // The home role must be both available and held for homeSelected and homeSelectionAvailable to
    // be true.
    shadowOf(roles).addHeldRole(RoleManager.ROLE_HOME);
    JSONObject status = new Tablet().call(PLUGIN, "deviceSettings", "{}").getJSONObject("data");
    assertEquals("{\"mode\":\"standard\",\"homeSelected\":true,\"homeSelectionAvailable\":true,\"startupConfigured\":true,\"maintenanceActive\":false}", status.toString());
  }

  @Test
  public void homeSettingsOpenUnlessUnavailableOrLocked() throws Exception {
    Tablet tablet = new Tablet();
    assertTrue(tablet.call(PLUGIN, "controlDevice", "{action:'startup-settings'}").getBoolean("success"));
    assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(tablet.activity).getNextStartedActivity().getAction());
    // An unknown action is named in the message and starts nothing.
    assertEquals("Device action unavailable: Unknown device control.", message(tablet.call(PLUGIN, "controlDevice", "{action:'reboot'}")));
    // In pinned lock-task mode, launcher-settings and maintenance-exit are refused with two
    // different messages.
    shadowOf(tablet.activity.getSystemService(ActivityManager.class)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
    assertEquals("Device action unavailable: Use Exit for Maintenance first. If Android still restricts Home app selection, ask the tablet administrator to allow access.", message(tablet.call(PLUGIN, "controlDevice", "{action:'launcher-settings'}")));
    assertEquals("Device action unavailable: Android is restricting maintenance on this tablet. Ask the tablet administrator to allow access.", message(tablet.call(PLUGIN, "controlDevice", "{action:'maintenance-exit'}")));
    // Without the Settings activity, home selection cannot resolve and gets its own message.
    shadowOf(tablet.activity.getPackageManager()).removeActivity(new ComponentName("com.android.settings", "com.android.settings.Settings"));
    assertEquals("Device action unavailable: Home app selection is unavailable on this tablet. Open Android Settings and look for Default apps, or keep opening NIXAROQ from its icon.", message(tablet.call(PLUGIN, "controlDevice", "{action:'launcher-settings'}")));
    assertEquals(null, shadowOf(tablet.activity).getNextStartedActivity());
  }

  @Test
  public void maintenanceExitOpensSettingsAndEndsWhenTheTabletReturns() throws Exception {
    Tablet tablet = new Tablet();
    String listener = tablet.listen("deviceModeChanged");
    tablet.activity.modePreferences().edit().putBoolean("kiosk", true).putBoolean("boot", true).commit();
    // Maintenance exit is accepted in LOCKED lock-task mode, whereas the test above shows PINNED
    // being refused.
    shadowOf(tablet.activity.getSystemService(ActivityManager.class)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
    JSONObject status = tablet.call(PLUGIN, "controlDevice", "{action:'maintenance-exit'}").getJSONObject("data");
    assertTrue(status.getBoolean("maintenanceActive"));
    assertFalse(tablet.barsHidden());
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(tablet.activity).getNextStartedActivity().getAction());
    // Leaving for maintenance turns both stored mode flags off.
    assertEquals("{kiosk=false, boot=false}", tablet.activity.getSharedPreferences(MainActivity.MODE_PREFS, Context.MODE_PRIVATE).getAll().toString());
    tablet.sent();
    // Coming back from Settings, the resume hides the bars again and sends a deviceModeChanged
    // event with maintenance off.
    tablet.controller.pause().resume();
    assertTrue(tablet.barsHidden());
    assertFalse(tablet.events(listener).get(0).getBoolean("maintenanceActive"));
  }
}
