/*
 * Walks a raw thermal print job byte by byte and throws IllegalArgumentException at the first
 * structural violation.
 */
package com.dorvalia.nixaroq;

public final class EscPosPayload {
  private EscPosPayload() {}

  // Accepts only ESC @, a sequence of GS v 0 raster blocks, and a final ESC d 3 feed.
  public static void validate(byte[] data, int expectedWidth) {
    // Width must be a multiple of 8 dots within 192..832. Thirteen bytes is the floor: 2 for the
    // reset, one 8-byte raster header and 3 feed bytes.
    if (expectedWidth < 192 || expectedWidth > 832 || expectedWidth % 8 != 0 || data == null || data.length < 13 || data.length > 2097152 || (data[0] & 0xff) != 27 || (data[1] & 0xff) != 64) {
      throw new IllegalArgumentException("Invalid thermal print job.");
    }
    int index = 2;
    int totalHeight = 0;
    int images = 0;
    // The loop stops three bytes short of the end to leave room for the feed trailer. Each header
    // gives the width in bytes and the height in rows, both little-endian. At 576 dots the width
    // field must be 72, so a 72-by-64 block consumes 8 + 4608 bytes.
    while (index < data.length - 3) {
      if (index + 8 > data.length - 3 || (data[index] & 0xff) != 29 || (data[index + 1] & 0xff) != 118 || (data[index + 2] & 0xff) != 48 || (data[index + 3] & 0xff) != 0) throw new IllegalArgumentException("Unsupported thermal command.");
      int width = (data[index + 4] & 0xff) | ((data[index + 5] & 0xff) << 8);
      int height = (data[index + 6] & 0xff) | ((data[index + 7] & 0xff) << 8);
      if (width != expectedWidth / 8 || height < 1 || height > 64 || index + 8 + width * height > data.length - 3) throw new IllegalArgumentException("Invalid thermal raster dimensions.");
      totalHeight += height;
      // Each block may hold at most 64 rows, and the rows of all blocks together at most 16000.
      if (totalHeight > 16000) throw new IllegalArgumentException("Thermal receipt is too long.");
      index += 8 + width * height;
      images++;
    }
    // The walk has to land exactly on the trailer, so stray or truncated bytes fail here.
    if (images == 0 || index != data.length - 3 || (data[index] & 0xff) != 27 || (data[index + 1] & 0xff) != 100 || (data[index + 2] & 0xff) != 3) throw new IllegalArgumentException("Invalid thermal feed command.");
  }
}
