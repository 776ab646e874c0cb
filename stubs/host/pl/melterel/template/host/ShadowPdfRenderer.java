package pl.melterel.template.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the platform's PDF renderer under Robolectric, which has none: it counts the pages
 * of the PDF it is given (its /Type /Page objects) and draws every page blank, at US Letter size.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer
{
  private static final Pattern pagePattern = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

  @RealObject
  private PdfRenderer realRenderer;
  private int pageCount;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException
  {
    FileInputStream in = new FileInputStream(input.getFileDescriptor());
    String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    if (!text.startsWith("%PDF"))
      throw new IOException("not a PDF");
    Matcher matcher = pagePattern.matcher(text);
    while (matcher.find())
      pageCount++;
  }

  @Implementation
  protected int getPageCount()
  {
    return pageCount;
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index)
  {
    if (index < 0 || index >= pageCount)
      throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close()
  {
  }

  /** A blank page of the stand-in renderer. */
  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage
  {
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index)
    {
      this.index = index;
    }

    @Implementation
    protected int getIndex()
    {
      return index;
    }

    @Implementation
    protected int getWidth()
    {
      return 612;
    }

    @Implementation
    protected int getHeight()
    {
      return 792;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
    {
    }

    @Implementation
    protected void close()
    {
    }
  }
}
