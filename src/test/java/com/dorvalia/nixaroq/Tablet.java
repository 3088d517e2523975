/*
 * The tablet under Robolectric for the start runner and the tests: it starts the real MainActivity
 * with Android Settings installed and one bonded Bluetooth printer, and plays the bundled page's
 * part, posting calls through Capacitor's "androidBridge" interface and keeping every script the
 * bridge sends back. Its nested classes are stand-ins: Scripts records the WebView's scripts,
 * ServiceWorkers is the WebView engine's empty service worker controller, PrintService lays out and
 * writes print jobs at once, Pdf renders PDF pages onto bitmaps (Robolectric has no PDF renderer)
 * and writes one plain page object per page, Picked is the picker's document provider.
 */
package com.dorvalia.nixaroq;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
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
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

final class Tablet {
  static final String PRINTER = "00:11:22:33:AA:BB";
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private int callbacks;
  private int read;

  Tablet() throws Exception {
    Scripts.sent.clear();
    Pdf.pages.clear();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(settings);
    IntentFilter filter = new IntentFilter(Settings.ACTION_SETTINGS);
    filter.addAction(Settings.ACTION_HOME_SETTINGS);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(settings, filter);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
    shadowOf(printer).setName("Receipt printer");
    shadowOf(adapter).setBondedDevices(Set.of(printer));
    Robolectric.setupContentProvider(Picked.class, "nixaroq.picked");
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** Posts a page call as the page's bridge script does, and returns its callbackId. */
  String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = String.valueOf(++callbacks);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
      .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  /** The reply the bridge sends for callbackId, waiting for background work up to five seconds. */
  JSONObject reply(String callbackId) throws Exception {
    return reply(callbackId, 500);
  }

  JSONObject reply(String callbackId, int waits) throws Exception {
    for (int wait = 0; wait < waits; wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String script : Scripts.sent) {
        JSONObject reply = fromNative(script);
        if (reply != null && callbackId.equals(reply.getString("callbackId"))) return reply;
      }
      Thread.sleep(10);
    }
    return null;
  }

  JSONObject call(String pluginId, String methodName, String options) throws Exception {
    return reply(post(pluginId, methodName, new JSONObject(options)));
  }

  /** Scripts sent to the page since the last call of this method. */
  List<String> sent() {
    shadowOf(Looper.getMainLooper()).idle();
    List<String> fresh = new ArrayList<>(Scripts.sent.subList(read, Scripts.sent.size()));
    read += fresh.size();
    return fresh;
  }

  boolean barsHidden() {
    return (((InsetsController) activity.getWindow().getInsetsController()).getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) == 0;
  }

  static JSONObject fromNative(String script) throws Exception {
    String prefix = "window.Capacitor.fromNative(";
    return script.startsWith(prefix) ? new JSONObject(script.substring(prefix.length(), script.length() - 1)) : null;
  }

  /** Answers the document picker: the file at path, or cancelled when path is null. */
  void pick(String path) throws Exception {
    for (int wait = 0; wait < 500 && shadowOf(activity).peekNextStartedActivityForResult() == null; wait++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    Intent chosen = path == null ? null : new Intent().setData(Uri.parse("content://nixaroq.picked" + new File(path).getAbsolutePath()));
    shadowOf(activity).receiveResult(picker, path == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen);
  }

  /** The bytes that reached the printer's Bluetooth socket. */
  static byte[] printed() throws Exception {
    BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER);
    java.io.InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(NixaroqThermalPrinterPlugin.SERIAL_PORT)).getOutputStreamSink();
    byte[] bytes = sink.readNBytes(sink.available());
    ShadowBluetoothDevice.reset();
    return bytes;
  }

  @Implements(WebView.class)
  public static class Scripts extends ShadowWebView {
    static final List<String> sent = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      sent.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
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
      Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
      pages.add(page);
      return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, new Canvas(page)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
      objects.append("<< /Type /Page /MediaBox [0 0 ").append(page.getInfo().getPageWidth()).append(' ').append(page.getInfo().getPageHeight()).append("] >>\n");
    }

    @Implementation
    protected void writeTo(OutputStream out) throws java.io.IOException {
      out.write(("%PDF-1.4\n" + objects + "%%EOF\n").getBytes());
    }

    @Implementation
    protected void close() {
      ReflectionHelpers.<CloseGuard>getField(document, "mCloseGuard").close();
    }
  }

  public static class Picked extends ContentProvider {
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
    }
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
  }
}
