/*
 * Checks the thermal printer plugin against the one bonded printer that Tablet sets up: listing,
 * printing a valid job and reading back the bytes, each rejection path in the order withBluetooth
 * and send reach them, and the rules of EscPosPayload.validate on hand-built jobs.
 */
package com.dorvalia.nixaroq;

import static com.dorvalia.nixaroq.Tablet.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NixaroqThermalPrinterPluginTest {
  private static final String PLUGIN = "NixaroqThermalPrinter";

  /** ESC @, one GS v 0 block per entry of rows, each row widthBytes of 0xAA, then ESC d 3. */
  private static byte[] job(int widthBytes, int... rows) {
    ByteArrayOutputStream job = new ByteArrayOutputStream();
    job.write(27);
    job.write(64);
    for (int height : rows) {
      job.writeBytes(new byte[] {29, 118, 48, 0, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) height, (byte) (height >> 8)});
      for (int i = 0; i < widthBytes * height; i++) job.write(0xAA);
    }
    job.writeBytes(new byte[] {27, 100, 3});
    return job.toByteArray();
  }

  /**
   * Builds print options for the given address, dots and job bytes encoded as unwrapped Base64.
   */
  private static String print(String address, int dots, byte[] job) throws Exception {
    return new JSONObject().put("address", address).put("dots", dots).put("base64", Base64.encodeToString(job, Base64.NO_WRAP)).toString();
  }

  @Test
  public void printsAValidJobToTheBondedPrinter() throws Exception {
    Tablet tablet = new Tablet();
    assertEquals("[{\"name\":\"Receipt printer\",\"address\":\"00:11:22:33:AA:BB\"}]", tablet.call(PLUGIN, "printers", "{}").getJSONObject("data").getJSONArray("printers").toString());
    // 24 bytes per row is 24 × 8 = 192 dots, matching the dots passed below. The lowercase address
    // still finds the printer.
    byte[] job = job(24, 2);
    assertTrue(tablet.call(PLUGIN, "print", print(Tablet.PRINTER.toLowerCase(), 192, job)).getBoolean("success"));
    assertArrayEquals(job, Tablet.printed());
  }

  @Test
  public void rejectsWhatCannotBePrinted() throws Exception {
    Tablet tablet = new Tablet();
    // 576 dots against 24-byte rows fails validation, which runs before the address lookup.
    assertEquals("Invalid thermal raster dimensions. Nothing was printed; POS records are unchanged.", message(tablet.call(PLUGIN, "print", print(Tablet.PRINTER, 576, job(24, 2)))));
    // The address differs from the paired printer only in its last character.
    assertEquals("This printer is not paired with the tablet. Pair it in Android Settings; POS records are unchanged.", message(tablet.call(PLUGIN, "print", print("00:11:22:33:AA:BC", 192, job(24, 2)))));
    // A socket closed before connecting fails as an unreachable printer does.
    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Tablet.PRINTER).createRfcommSocketToServiceRecord(NixaroqThermalPrinterPlugin.SERIAL_PORT).close();
    assertEquals("The thermal printer could not be reached or did not take the job. POS records are unchanged.", message(tablet.call(PLUGIN, "print", print(Tablet.PRINTER, 192, job(24, 2)))));
    // With Bluetooth off, even listing printers is refused.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    assertEquals("Bluetooth is off or missing on this tablet. Nothing was printed; POS records are unchanged.", message(tablet.call(PLUGIN, "printers", "{}")));
    shadowOf(tablet.activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    String refused = tablet.post(PLUGIN, "printers", new JSONObject());
    // The page check switches to the UI thread, so the test waits until the permission request is
    // actually made.
    tablet.waitFor(() -> shadowOf(tablet.activity).getLastRequestedPermission() != null);
    int request = shadowOf(tablet.activity).getLastRequestedPermission().requestCode;
    // Denying the request runs the plugin's permission callback, which rejects the pending call.
    // The permission check runs before the adapter check, so the refusal is reported even though
    // Bluetooth is off.
    tablet.activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Bluetooth permission was refused. Nothing was printed; POS records are unchanged.", message(tablet.reply(refused)));
  }

  @Test
  public void escPosPayloadRules() {
    // 72 bytes per row is 576 dots, and three blocks of 64, 64 and 1 rows are accepted.
    EscPosPayload.validate(job(72, 64, 64, 1), 576);
    int[] longest = new int[250];
    Arrays.fill(longest, 64);
    // 250 blocks of 64 rows is the longest job accepted here.
    EscPosPayload.validate(job(24, longest), 192);
    byte[] noReset = job(24, 1);
    // Replaces the byte after ESC, so the job no longer starts with ESC @.
    noReset[1] = 65;
    byte[] strayByte = job(24, 1);
    strayByte = Arrays.copyOf(strayByte, strayByte.length + 1);
    strayByte[strayByte.length - 1] = 3;
    // The job now ends 27, 100, 100, 3 instead of 27, 100, 3.
    strayByte[strayByte.length - 2] = 100;
    byte[] badTrailer = job(24, 1);
    badTrailer[badTrailer.length - 1] = 4;
    // Adds a 251st block of one row to the longest accepted job.
    int[] tooLong = Arrays.copyOf(longest, 251);
    tooLong[250] = 1;
    Object[][] rejected = {
      {job(24, 1), 196, "Invalid thermal print job."},
      {noReset, 192, "Invalid thermal print job."},
      {job(23, 1), 192, "Invalid thermal raster dimensions."},
      {job(24, 0), 192, "Invalid thermal raster dimensions."},
      {job(24, 65), 192, "Invalid thermal raster dimensions."},
      {job(24, tooLong), 192, "Thermal receipt is too long."},
      {badTrailer, 192, "Invalid thermal feed command."},
      {strayByte, 192, "Unsupported thermal command."},
      {Arrays.copyOf(job(24, 2), job(24, 2).length - 5), 192, "Invalid thermal raster dimensions."}};
    for (Object[] bad : rejected) {
      assertEquals(bad[2], assertThrows(IllegalArgumentException.class, () -> EscPosPayload.validate((byte[]) bad[0], (int) bad[1])).getMessage());
    }
  }
}
