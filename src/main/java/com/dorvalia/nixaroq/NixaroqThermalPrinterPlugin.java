/*
 * Prints raw ESC/POS jobs on a bonded Bluetooth thermal printer over the Serial Port Profile. Jobs
 * are checked by EscPosPayload before any connection. Only the bundled https://localhost page may
 * call it, and Android's Bluetooth permission is asked for first on API 31 and later.
 */
package com.dorvalia.nixaroq;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.OutputStream;
import java.util.UUID;

/**
 * Registered with Capacitor as "NixaroqThermalPrinter". The alias "bluetooth" stands for
 * BLUETOOTH_CONNECT, and getPermissionState and requestPermissionForAlias below refer to it by
 * that alias.
 */
@CapacitorPlugin(name = "NixaroqThermalPrinter", permissions = @Permission(alias = "bluetooth", strings = Manifest.permission.BLUETOOTH_CONNECT))
public class NixaroqThermalPrinterPlugin extends Plugin {
  /**
   * The service UUID given to createRfcommSocketToServiceRecord in send. The tests open a socket
   * with the same UUID to read back what send wrote.
   */
  static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  /**
   * Does nothing but run the page check; withBluetooth answers it by listing paired devices once
   * call.getMethodName() is "printers".
   */
  @PluginMethod
  public void printers(PluginCall call) {
    trustedUi(call);
  }

  /**
   * Takes the same path as printers; withBluetooth passes any method other than "printers" to
   * send.
   */
  @PluginMethod
  public void print(PluginCall call) {
    trustedUi(call);
  }

  // The same rule as NixaroqDistributionPlugin: only the bundled page served from https://localhost.
  private void trustedUi(PluginCall call) {
    // The WebView URL is read on the UI thread. The permission request and the Bluetooth lookup
    // that follow also run there.
    getActivity().runOnUiThread(() -> {
      String raw = getBridge().getWebView().getUrl();
      // A null URL becomes "", which has no scheme, so the check below rejects it.
      Uri url = Uri.parse(raw == null ? "" : raw);
      if (!"https".equals(url.getScheme()) || !"localhost".equals(url.getHost()) || url.getPort() != -1 || url.getUserInfo() != null) call.reject("Native operation denied.");
      else withBluetooth(call);
    });
  }

  private void withBluetooth(PluginCall call) {
    // Below API 31 there is no runtime check. On API 31 and later, a missing grant starts a
    // request and returns, and bluetoothPermission carries on with the same call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("bluetooth") != PermissionState.GRANTED) {
      requestPermissionForAlias("bluetooth", call, "bluetoothPermission");
      return;
    }
    BluetoothManager manager = getContext().getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    // A missing BluetoothManager, a missing adapter and a switched-off adapter all end in the same
    // rejection.
    if (adapter == null || !adapter.isEnabled()) {
      call.reject("Bluetooth is off or missing on this tablet. Nothing was printed; POS records are unchanged.");
    } else if ("printers".equals(call.getMethodName())) {
      JSArray printers = new JSArray();
      // Only lists each bonded device by name and address; no connection is opened.
      for (BluetoothDevice device : adapter.getBondedDevices()) {
        printers.put(new JSObject().put("name", device.getName()).put("address", device.getAddress()));
      }
      call.resolve(new JSObject().put("printers", printers));
    } else {
      send(call, adapter);
    }
  }

  @PermissionCallback
  private void bluetoothPermission(PluginCall call) {
    // After a grant this re-enters withBluetooth, which now sees GRANTED and does not ask again.
    if (getPermissionState("bluetooth") != PermissionState.GRANTED) call.reject("Bluetooth permission was refused. Nothing was printed; POS records are unchanged.");
    else withBluetooth(call);
  }

  private void send(PluginCall call, BluetoothAdapter adapter) {
    byte[] job;
    try {
      // A missing "base64" decodes from "" and a missing "dots" becomes 0. Malformed Base64 and
      // every validation failure both throw IllegalArgumentException and end in the rejection
      // below, with the thrown message first.
      job = Base64.decode(call.getString("base64", ""), Base64.DEFAULT);
      EscPosPayload.validate(job, call.getInt("dots", 0));
    } catch (IllegalArgumentException invalid) {
      call.reject(invalid.getMessage() + " Nothing was printed; POS records are unchanged.");
      return;
    }
    BluetoothDevice printer = null;
    for (BluetoothDevice device : adapter.getBondedDevices()) {
      // Validation runs before this lookup, so a bad job sent to an unpaired address is reported
      // as a bad job. Addresses match without regard to case, so the lowercase address in the
      // tests finds the printer.
      if (device.getAddress().equalsIgnoreCase(call.getString("address", ""))) printer = device;
    }
    if (printer == null) {
      call.reject("This printer is not paired with the tablet. Pair it in Android Settings; POS records are unchanged.");
      return;
    }
    // printer is reassigned in the loop, so the lambda needs this effectively final copy.
    BluetoothDevice target = printer;
    // Connecting blocks, so it runs off the UI thread.
    execute(() -> {
      // try-with-resources closes the socket after the write and also when connect or write
      // throws.
      try (BluetoothSocket socket = target.createRfcommSocketToServiceRecord(SERIAL_PORT)) {
        socket.connect();
        OutputStream output = socket.getOutputStream();
        output.write(job);
        output.flush();
        // The call resolves only after the flush returns. Any exception from connect, write or
        // flush leads to the single rejection below.
        call.resolve();
      } catch (Exception failure) {
        call.reject("The thermal printer could not be reached or did not take the job. POS records are unchanged.");
      }
    });
  }
}
