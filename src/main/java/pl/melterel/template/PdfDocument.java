package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A PDF held in memory, rendered page by page through the platform's PdfRenderer. A PDF that
 * cannot be read has no pages.
 */
public class PdfDocument
{
  private File file;
  private ParcelFileDescriptor descriptor;
  private PdfRenderer renderer;

  public PdfDocument(byte[] data)
  {
    try
    {
      // PdfRenderer needs a seekable file descriptor, so the bytes are written to a temporary file
      // in the cache.
      file = File.createTempFile("doc", ".pdf", CustomApplication.getContext().getCacheDir());
      try (FileOutputStream out = new FileOutputStream(file))
      {
        out.write(data);
      }
      descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      renderer = new PdfRenderer(descriptor);
    }
    catch (IOException | RuntimeException e)
    {
      // After any failure there is no renderer: getPageCount gives 0, pages stay white, and the
      // temporary file is deleted.
      close();
    }
  }

  /**
   * Every method locks the document, because PdfRenderer allows one open page at a time and close
   * may come from another thread.
   */
  public synchronized int getPageCount()
  {
    return renderer == null ? 0 : renderer.getPageCount();
  }

  /**
   * Draws the page into bmp, as large as fits, centred on white.
   */
  public synchronized void renderPage(int index, Bitmap bmp)
  {
    bmp.eraseColor(0xffffffff);
    if (renderer == null)
      return;
    // An index outside 0 to getPageCount() - 1 makes openPage throw.
    PdfRenderer.Page page = renderer.openPage(index);
    float scale = Math.min(bmp.getWidth() / (float)page.getWidth(), bmp.getHeight() / (float)page.getHeight());
    Matrix matrix = new Matrix();
    matrix.setScale(scale, scale);
    // For example, a 600x800 page into a 1200x1200 bitmap: the scale is 1.5, giving 900x1200,
    // shifted 150 pixels from the left.
    matrix.postTranslate((bmp.getWidth() - page.getWidth() * scale) / 2, (bmp.getHeight() - page.getHeight() * scale) / 2);
    page.render(bmp, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
    page.close();
  }

  /**
   * Further calls find nothing left to close.
   */
  public synchronized void close()
  {
    try
    {
      if (renderer != null)
        renderer.close();
      if (descriptor != null)
        descriptor.close();
    }
    catch (IOException e)
    {
      // the file is deleted all the same
    }
    renderer = null;
    descriptor = null;
    if (file != null)
      file.delete();
  }
}
