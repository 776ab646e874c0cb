package pl.melterel.template;

import java.io.File;

/**
 * One article of an issue: its title, its file and its thumbnail.
 */
public class ArtData
{
  /**
   * thumb is only a path; the file exists once EpubFormat has drawn it.
   */
  public final String title;
  public final File file;
  public final File thumb;

  public ArtData(String title, File file, File thumb)
  {
    this.title = title;
    this.file = file;
    this.thumb = thumb;
  }
}
