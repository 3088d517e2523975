package com.dorvalia.nixaroq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

@CapacitorPlugin(name = "NixaroqDistribution")
public class NixaroqDistributionPlugin extends Plugin {
  /**
   * Holds the decoded document between picker launch and result, alongside its hex digest in
   * expected. Volatile because the fields are written on a background thread and read in the
   * activity callback.
   */
  private volatile byte[] pending;
  private volatile String expected;
  /**
   * Guarded by this object's monitor in beginExport and finishExport.
   */
  private boolean exporting;
  private ConnectivityManager networkManager;
  private ConnectivityManager.NetworkCallback networkCallback;

  @Override
  public void load() {
    super.load();
    networkManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (networkManager == null) return;
    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(Network network) { publishConnectivity(); }
      @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { publishConnectivity(); }
      // If a different network is already active, its state is republished. Otherwise listeners
      // get connected false, internet false and transport none.
      @Override public void onLost(Network network) {
        Network active = networkManager.getActiveNetwork();
        if (active != null && !active.equals(network)) publishConnectivity();
        else notifyListeners("connectivityChanged", ConnectivityState.fromCapabilities(false, null));
      }
    };
    // If registration is refused, networkCallback stays null so handleOnDestroy skips
    // unregistering. Updates then arrive only through handleOnResume.
    try {
      networkManager.registerDefaultNetworkCallback(networkCallback);
    } catch (SecurityException denied) {
      networkCallback = null;
    }
  }

  private void publishConnectivity() {
    notifyListeners("connectivityChanged", ConnectivityState.read(networkManager));
  }

  @Override
  protected void handleOnDestroy() {
    ConnectivityManager manager = networkManager;
    ConnectivityManager.NetworkCallback callback = networkCallback;
    if (manager != null && callback != null) {
      // An IllegalArgumentException for a callback that is not registered is ignored.
      try { manager.unregisterNetworkCallback(callback); } catch (IllegalArgumentException ignored) {}
    }
    networkCallback = null;
    // Destruction also drops any export in progress.
    finishExport();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void connectivity(PluginCall call) {
    trustedUi(call, () -> call.resolve(ConnectivityState.read(networkManager)));
  }

  protected String pageUrl() { return getBridge().getWebView().getUrl(); }

  // Only the bundled page served from https://localhost may use native operations.
  private boolean trustedPage() {
    String raw = pageUrl();
    if (raw == null) return false;
    Uri url = Uri.parse(raw);
    return "https".equals(url.getScheme()) && "localhost".equals(url.getHost()) && url.getPort() == -1 && url.getUserInfo() == null;
  }

  /**
   * The inner catch covers exceptions from the action or the page check. The outer catch covers a
   * null activity or a failed post. Actions that need specific rejection messages must catch their
   * own exceptions.
   */
  private void trustedUi(PluginCall call, Runnable action) {
    try {
      getActivity().runOnUiThread(() -> {
        try {
          if (!trustedPage()) call.reject("Native operation denied.");
          else action.run();
        } catch (Exception failure) {
          call.reject("Native operation could not complete. Existing POS records are unchanged.");
        }
      });
    } catch (Exception activityUnavailable) {
      call.reject("Android activity is unavailable. Retry after returning to NIXAROQ.");
    }
  }

  /**
   * Returns false while another export is running, and the caller rejects.
   */
  private boolean beginExport() {
    synchronized (this) {
      if (exporting) return false;
      exporting = true;
      return true;
    }
  }

  private synchronized void finishExport() { pending = null; expected = null; exporting = false; }

  private static String digest(byte[] bytes) throws Exception {
    StringBuilder out = new StringBuilder();
    // The 32-byte hash becomes 64 lowercase hex characters, the same format required of the page's
    // digest.
    for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format(Locale.ROOT, "%02x", item & 255));
    return out.toString();
  }

  @PluginMethod
  public void deviceInfo(PluginCall call) {
    trustedUi(call, () -> {
      JSObject ok = new JSObject();
      String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
      // The model string is trimmed and cut to 120 characters.
      ok.put("model", model.length() > 120 ? model.substring(0, 120) : model);
      try {
        ok.put("appVersion", getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
      } catch (PackageManager.NameNotFoundException ignored) {}
      call.resolve(ok);
    });
  }

  @PluginMethod
  public void saveDocument(PluginCall call) {
    trustedUi(call, () -> {
      if (!beginExport()) {
        call.reject("Finish the current document export first.");
        return;
      }
      // Decoding and hashing run off the UI thread.
      execute(() -> prepareDocument(call));
    });
  }

  private void prepareDocument(PluginCall call) {
    try {
      String filename = call.getString("name", "");
      String encoded = call.getString("base64", "");
      String pageDigest = call.getString("digest", "");

          // The name must be an alphanumeric start, up to 180 more characters, and an allowed
          // extension. "Backup 1.nxb" passes; ".pdf" and "a/b.pdf" fail. The 70 MiB text cap comes
          // before decoding, and the 50 MiB cap applies to the decoded bytes.
          if (!filename.matches("(?i)^[a-z0-9][a-z0-9._ -]{0,180}\\.(nxb|pdf|csv|xlsx)$") || !pageDigest.matches("[a-f0-9]{64}") || encoded.length() > 70 * 1024 * 1024) throw new IllegalArgumentException();
      byte[] candidate = Base64.decode(encoded, Base64.DEFAULT);
      // The decoded bytes must hash to the digest the page supplied.
      if (candidate.length > 50 * 1024 * 1024 || !digest(candidate).equals(pageDigest)) throw new IllegalArgumentException();
      pending = candidate;
      expected = pageDigest;
      // Once decoded, the encoded string is dropped from the call data that is kept for the picker
      // result.
      call.getData().remove("base64");
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      // The MIME type follows the extension, and .nxb falls back to octet-stream.
      intent.setType(filename.toLowerCase(Locale.ROOT).endsWith(".pdf") ? "application/pdf" : filename.toLowerCase(Locale.ROOT).endsWith(".csv") ? "text/csv" : filename.toLowerCase(Locale.ROOT).endsWith(".xlsx") ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "application/octet-stream");
      intent.putExtra(Intent.EXTRA_TITLE, filename);
      // Asks the picker to open in the primary storage Download folder.
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download"));
      getActivity().runOnUiThread(() -> {
        try {
          // The page is checked again on the UI thread because the page may have navigated during
          // the background work.
          if (!trustedPage()) throw new SecurityException();
          startActivityForResult(call, intent, "documentSelected");
        } catch (Exception startFailure) {
          finishExport();
          call.reject("Document export could not start. No successful backup was recorded.");
        }
      });
    } catch (Exception invalid) {
      finishExport();
      call.reject("Document export could not start. No successful backup was recorded.");
    }
  }

  @ActivityCallback
  protected void documentSelected(PluginCall call, ActivityResult result) {
    // Without a saved call, only the export state is reset.
    if (call == null) {
      finishExport();
      return;
    }
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || pending == null) {
      finishExport();
      call.reject("Export cancelled or interrupted. No successful backup was recorded.");
      return;
    }
    Uri uri = result.getData().getData();
    // Local copies are taken before the background write because finishExport in the finally block
    // nulls the fields.
    byte[] bytes = pending;
    String digest = expected;
    execute(() -> {
      try {
        if (uri == null || !"content".equals(uri.getScheme())) throw new IllegalArgumentException();
        // "wt" truncates the target, so leftover bytes from a longer existing file cannot spoil
        // the read-back digest.
        try (OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
          if (output == null) throw new Exception();
          output.write(bytes);
          output.flush();
        }
        // Read the saved file back and confirm its SHA-256 matches the expected digest.
        MessageDigest check = MessageDigest.getInstance("SHA-256");
        try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
          if (input == null) throw new Exception();
          byte[] buffer = new byte[8192];
          int count;
          while ((count = input.read(buffer)) != -1) check.update(buffer, 0, count);
        }
        StringBuilder written = new StringBuilder();
        for (byte item : check.digest()) written.append(String.format(Locale.ROOT, "%02x", item & 255));
        // A mismatch rejects the call even though bytes were written.
        if (!written.toString().equals(digest)) throw new Exception();
        JSObject ok = new JSObject();
        ok.put("digest", digest);
        call.resolve(ok);
      } catch (Exception failure) {
        call.reject("Saved document verification failed. No successful backup was recorded. Keep an earlier verified backup.");
      } finally {
        finishExport();
      }
    });
  }

  @PluginMethod
  public void print(PluginCall call) {
    trustedUi(call, () -> {
      try {
        PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) throw new Exception();
        String encoded = call.getString("imageBase64", "");
        int widthMm = call.getInt("paperMm", 80);
        int widthDots = call.getInt("dots", 576);
        int heightMm = call.getInt("heightMm", 0);
        // Paper must be 58 or 80 mm. Dots must be a multiple of 8 between 192 and eight per mm, so
        // at most 640 for 80 mm and 464 for 58 mm. Height must be 8..2010 mm, and the payload at
        // most 5,000,000 Base64-alphabet characters.
        if ((widthMm != 58 && widthMm != 80) || widthDots < 192 || widthDots > widthMm * 8 || widthDots % 8 != 0 || heightMm < 8 || heightMm > 2010 || encoded.length() > 5_000_000 || !encoded.matches("[A-Za-z0-9+/=]+")) throw new Exception();
        byte[] image = Base64.decode(encoded, Base64.NO_WRAP);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the size and MIME type without allocating pixels.
        BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
        // Width must equal dots, and the paper must hold the rows at 8 per mm rounded up. For
        // example, 1000 rows gives (1000 + 7) / 8 = 125 mm minimum.
        if (bounds.outWidth != widthDots || bounds.outHeight < 1 || bounds.outHeight > 16000 || heightMm < (bounds.outHeight + 7) / 8 || !"image/png".equals(bounds.outMimeType)) throw new Exception();
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) throw new Exception();
        PrintAttributes attributes = new PrintAttributes.Builder()
          .setMediaSize(new PrintAttributes.MediaSize("NIXAROQ_THERMAL", "NIXAROQ " + widthMm + "mm", (int) Math.ceil(widthMm / 25.4 * 1000), (int) Math.ceil(heightMm / 25.4 * 1000)))
          .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
          .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
          .build();
        printManager.print("NIXAROQ Receipt", new ReceiptPrintAdapter(bitmap, widthMm, heightMm), attributes);
        call.resolve();
      } catch (Exception unavailable) {
        call.reject("Android printing is unavailable. Install a compatible print service.");
      }
    });
  }

  /**
   * mode is always "standard", and startupConfigured mirrors homeSelected.
   */
  private JSObject deviceStatus(MainActivity activity) {
    JSObject status = new JSObject();
    boolean selected = MainActivity.homeSelected(activity);
    status.put("mode", "standard");
    status.put("homeSelected", selected);
    status.put("homeSelectionAvailable", activity.homeSettingsAvailable());
    status.put("startupConfigured", DeviceModePolicy.startupConfigured(selected));
    status.put("maintenanceActive", activity.maintenanceActive());
    return status;
  }

  @PluginMethod
  public void deviceSettings(PluginCall call) {
    trustedUi(call, () -> call.resolve(deviceStatus((MainActivity) getActivity())));
  }

  @PluginMethod
  public void controlDevice(PluginCall call) {
    // The action is read before switching to the UI thread. Unknown values throw, and the
    // exception message reaches the rejection text.
    String action = call.getString("action", "");
    trustedUi(call, () -> {
      MainActivity activity = (MainActivity) getActivity();
      try {
        switch (action) {
          case "launcher-settings":
          case "startup-settings":
            activity.openHomeSettings();
            break;
          case "maintenance-exit":
            activity.exitForMaintenance();
            break;
          default:
            throw new SecurityException("Unknown device control.");
        }
        call.resolve(deviceStatus(activity));
      } catch (Exception failure) {
        call.reject("Device action unavailable: " + failure.getMessage());
      }
    });
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    publishConnectivity();
    if (getActivity() == null) return;
    // Posting to the decor view computes the status on a later UI loop pass. The instanceof check
    // covers an activity that has changed or is of another type.
    getActivity().getWindow().getDecorView().post(() -> {
      if (getActivity() instanceof MainActivity) notifyListeners("deviceModeChanged", deviceStatus((MainActivity) getActivity()));
    });
  }

  @PluginMethod
  public void capabilities(PluginCall call) {
    // Answers directly with fixed values.
    JSObject ok = new JSObject();
    ok.put("systemPrinting", true);
    ok.put("bluetoothThermalEnabled", true);
    ok.put("hardwareVerified", false);
    call.resolve(ok);
  }

  @Override
  protected Bundle saveInstanceState() { return null; }
}
