/*
 * Hands Android printing the receipt bitmap as a one-page PDF of widthMm by heightMm, the bitmap
 * scaled to the paper width.
 */
package com.dorvalia.nixaroq;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;

/**
 * Draws the bitmap at its own pixel size, scaled evenly onto a page of widthMm by heightMm. The
 * caller supplies the bitmap and the two sizes.
 */
final class ReceiptPrintAdapter extends PrintDocumentAdapter {
  private final Bitmap bitmap;
  private final int widthMm;
  private final int heightMm;

  ReceiptPrintAdapter(Bitmap bitmap, int widthMm, int heightMm) {
    this.bitmap = bitmap;
    this.widthMm = widthMm;
    this.heightMm = heightMm;
  }

  @Override
  public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
    // A layout cancelled before it starts reports cancellation and never builds document info.
    if (cancellationSignal.isCanceled()) {
      callback.onLayoutCancelled();
      return;
    }
    PrintDocumentInfo info = new PrintDocumentInfo.Builder("nixaroq-receipt.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build();
    // The layout always reports one page. The second argument marks the layout as changed whenever
    // the attributes differ; with a null old value, as Tablet.PrintService passes, it is true.
    callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
  }

  @Override
  public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
    PdfDocument document = new PdfDocument();
    try {
      // PDF pages are measured in points, 72 to the inch.
      int width = (int) Math.round(widthMm / 25.4 * 72);
      // For 58 mm by 20 mm: 58 / 25.4 × 72 = 164.4, which rounds to 164, and 20 mm gives 56.7,
      // which rounds to 57. These match the MediaBox [0 0 164 57] checked in the print test.
      PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, (int) Math.round(heightMm / 25.4 * 72), 1).create());
      // One factor for both axes keeps the receipt's shape. A 384-pixel-wide bitmap on 58 mm paper
      // gives 164 / 384 ≈ 0.427, and anything scaled past the page height lies below the page.
      float scale = (float) width / bitmap.getWidth();
      page.getCanvas().scale(scale, scale);
      page.getCanvas().drawBitmap(bitmap, 0, 0, null);
      document.finishPage(page);
      // Cancellation is checked after drawing but before writing, so a cancelled job writes
      // nothing to the destination.
      if (cancellationSignal.isCanceled()) {
        callback.onWriteCancelled();
        return;
      }
      try (FileOutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
        document.writeTo(output);
      }
      // Reports page 0 whatever pages were asked for.
      callback.onWriteFinished(new PageRange[] {new PageRange(0, 0)});
    } catch (Exception failure) {
      // Any exception ends here, including a write to a read-only descriptor, as the adapter test
      // shows.
      callback.onWriteFailed("The receipt could not be written. POS records are unchanged.");
    } finally {
      // Runs on every path, including the early return after cancellation.
      document.close();
    }
  }
}
