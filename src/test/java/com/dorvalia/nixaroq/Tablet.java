/*
 * Stand-in tablet for the start runner and the tests (see README, "Stand-ins"): Robolectric runs the
 * real MainActivity, and this class plays the page through Capacitor's "androidBridge".
 */
package com.dorvalia.nixaroq;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.InsetsController;
import android.view.WindowInsets;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import dalvik.system.CloseGuard;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

final class Tablet {
  /**
   * Address of the single bonded device; print calls use it, and printed() reads from it.
   */
  static final String PRINTER = "00:11:22:33:AA:BB";
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  /**
   * Counts posts so that each call on this Tablet gets a new callbackId: "1", "2" and so on.
   */
  private int callbacks;
  /**
   * Index into Scripts.sent of the first script that sent() and events() have not yet returned.
   */
  private int read;

  Tablet() throws Exception {
    // These lists and fields are static and outlive a Tablet, so each new Tablet starts them
    // empty.
    Scripts.sent.clear();
    Pdf.pages.clear();
    PrintService.document = null;
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0";
    // The WebView package, the Settings activity, the Bluetooth grant and the bonded printer are
    // all set up before the activity is built.
    ShadowWebView.setCurrentWebViewPackage(webView);
    Application application = RuntimeEnvironment.getApplication();
    ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
    shadowOf(application.getPackageManager()).addActivityIfNotPresent(settings);
    IntentFilter filter = new IntentFilter(Settings.ACTION_SETTINGS);
    filter.addAction(Settings.ACTION_HOME_SETTINGS);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Lets ACTION_SETTINGS and ACTION_HOME_SETTINGS resolve to the Settings component. The
    // home-settings test removes it to make them unresolvable.
    shadowOf(application.getPackageManager()).addIntentFilterForActivity(settings, filter);
    shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
    shadowOf(printer).setName("Receipt printer");
    // The adapter is on and has exactly one bonded device, named "Receipt printer" at PRINTER.
    shadowOf(adapter).setBondedDevices(Set.of(printer));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /**
   * Hands Capacitor's "androidBridge" interface a call message, just as the page would, and
   * returns its id without waiting for an answer.
   */
  String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = String.valueOf(++callbacks);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
      .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  // The bridge runs calls in order, so the listener is in place once a later call is answered.
  String listen(String eventName) throws Exception {
    String listener = post("NixaroqDistribution", "addListener", new JSONObject().put("eventName", eventName));
    call("NixaroqDistribution", "capabilities", "{}");
    return listener;
  }

  JSONObject reply(String callbackId) throws Exception {
    return reply(callbackId, 500);
  }

  /**
   * Each round runs the main looper, scans every sent script for a reply with this id, and sleeps
   * 10 ms so background work can finish. It returns null after the given number of rounds, which
   * is about 5 s for the default of 500.
   */
  JSONObject reply(String callbackId, int waits) throws Exception {
    for (int wait = 0; wait < waits; wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      // The scan covers all scripts rather than just the fresh ones, so an answer that arrived
      // earlier is still found. It does not move the read index.
      for (String script : Scripts.sent) {
        JSONObject reply = fromNative(script);
        if (reply != null && callbackId.equals(reply.getString("callbackId"))) return reply;
      }
      Thread.sleep(10);
    }
    return null;
  }

  JSONObject call(String pluginId, String methodName, String options) throws Exception {
    // A call that is never answered returns null, and the caller's next JSON access then fails.
    return reply(post(pluginId, methodName, new JSONObject(options)));
  }

  List<String> sent() {
    shadowOf(Looper.getMainLooper()).idle();
    // Copies the fresh part, because later additions to the list must not change what was
    // returned.
    List<String> fresh = new ArrayList<>(Scripts.sent.subList(read, Scripts.sent.size()));
    read += fresh.size();
    return fresh;
  }

  List<JSONObject> events(String callbackId) throws Exception {
    List<JSONObject> events = new ArrayList<>();
    // Consumes the fresh scripts through sent(), so anything read here is not returned by a later
    // sent().
    for (String script : sent()) {
      JSONObject reply = fromNative(script);
      if (reply != null && callbackId.equals(reply.getString("callbackId"))) events.add(reply.getJSONObject("data"));
    }
    return events;
  }

  boolean barsHidden() {
    // A requested visible type with no system-bar bits means the activity asked for the bars
    // hidden.
    return (((InsetsController) activity.getWindow().getInsetsController()).getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) == 0;
  }

  static String message(JSONObject reply) throws Exception {
    return reply.getJSONObject("error").getString("message");
  }

  static JSONObject fromNative(String script) throws Exception {
    String prefix = "window.Capacitor.fromNative(";
    // Strips the prefix and the last character, taken to be the closing parenthesis. Any other
    // script gives null.
    return script.startsWith(prefix) ? new JSONObject(script.substring(prefix.length(), script.length() - 1)) : null;
  }

  void waitFor(BooleanSupplier done) throws Exception {
    // Gives up silently after 500 rounds of 10 ms, leaving any failure to the caller's next
    // assertion.
    for (int wait = 0; wait < 500 && !done.getAsBoolean(); wait++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  // Answers the document picker with a content Uri backed by the file at path; null cancels it.
  void pick(String path) throws Exception {
    waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    // For a null path, String.valueOf gives "null", so the Uri still parses. The stream suppliers
    // open the file only when the resolver is asked, so a cancelled pick never opens it.
    Uri chosen = Uri.parse("content://picked" + new File(String.valueOf(path)).getAbsolutePath());
    shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(chosen, () -> open(() -> new FileOutputStream(path)));
    shadowOf(activity.getContentResolver()).registerInputStreamSupplier(chosen, () -> open(() -> new FileInputStream(path)));
    // A null path cancels the picker; any other path returns the Uri with RESULT_OK.
    shadowOf(activity).receiveResult(picker, path == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(chosen));
  }

  private static <T> T open(Callable<T> stream) {
    // Stream suppliers cannot throw checked exceptions, so a failure to open the file is rethrown
    // unchecked.
    try { return stream.call(); } catch (Exception failure) { throw new RuntimeException(failure); }
  }

  static byte[] printed() throws Exception {
    BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER);
    // A new socket for the same device and UUID reaches the sink that send wrote into, as the
    // print test shows by getting its job back.
    var sink = shadowOf(printer.createRfcommSocketToServiceRecord(NixaroqThermalPrinterPlugin.SERIAL_PORT)).getOutputStreamSink();
    byte[] bytes = sink.readNBytes(sink.available());
    // Resets the Bluetooth device shadows after each reading, so the next reading starts fresh.
    ShadowBluetoothDevice.reset();
    return bytes;
  }

  @Implements(WebView.class)
  public static class Scripts extends ShadowWebView {
    /**
     * CopyOnWriteArrayList lets reply and sent iterate while scripts are still being added,
     * without a ConcurrentModificationException.
     */
    static final List<String> sent = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // Every script the bridge evaluates is recorded before the normal shadow behaviour runs.
      sent.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Returns a controller whose settings are null and that ignores any service worker client.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Implements(PrintManager.class)
  public static class PrintService {
    static File document;
    static int pages;
    static String written;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) throws Exception {
      // The layout gets null as its old attributes, so ReceiptPrintAdapter reports it as changed.
      adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
        @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { pages = info.getPageCount(); }
      }, null);
      document = File.createTempFile("receipt", ".pdf");
      try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_READ_WRITE)) {
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
          @Override public void onWriteFinished(PageRange[] pageRanges) { written = java.util.Arrays.toString(pageRanges); }
          @Override public void onWriteFailed(CharSequence error) { written = "failed: " + error; }
        });
      }
      return null;
    }
  }

  @Implements(PdfDocument.class)
  public static class Pdf {
    static final List<Bitmap> pages = new CopyOnWriteArrayList<>();
    private final StringBuilder objects = new StringBuilder();
    @RealObject private PdfDocument document;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
      // Each page is a bitmap the size of the page in points, kept in the static list so tests can
      // read pixels. This is why the print test can check rows 32 and 36.
      Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
      pages.add(page);
      // Page's constructor is not public, so it is built by reflection around a Canvas over that
      // bitmap.
      return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, new Canvas(page)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
      // Records one MediaBox line per finished page with the page's width and height in points.
      objects.append("<< /Type /Page /MediaBox [0 0 ").append(page.getInfo().getPageWidth()).append(' ').append(page.getInfo().getPageHeight()).append("] >>\n");
    }

    @Implementation
    protected void writeTo(OutputStream out) throws Exception {
      // The output is a header, the recorded page lines and an end marker, which the print test
      // compares as text.
      out.write(("%PDF-1.4\n" + objects + "%%EOF\n").getBytes());
    }

    @Implementation
    protected void close() {
      // Closes the real document's close guard, as a real close would.
      ReflectionHelpers.<CloseGuard>getField(document, "mCloseGuard").close();
    }
  }
}
