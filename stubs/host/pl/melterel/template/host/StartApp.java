package pl.melterel.template.host;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.melterel.template.IssueListActivity;
import pl.melterel.template.MainActivity;

/**
 * The start command's launcher: starts the publisher's server stand-in, starts MainActivity as
 * the device would, runs it until the issue list shows and prints what the screen shows. Then it
 * clicks, one after another, what -Dclicks names (texts separated by commas; "(tap)" taps the
 * middle of the screen, "link:URL" taps a link to URL in the page shown, "type:TEXT" types
 * into the first text field), printing the screen
 * after each, and saves the last screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
  @Test
  public void start() throws Exception
  {
    Host.startServer();
    Host.launch(MainActivity.class, new Intent());
    System.out.println("=== start screen ===\n" + Host.screenText());
    Host.waitFor("the issue list", () -> Host.top() instanceof IssueListActivity && !Host.find("Read").isEmpty() | !Host.find("Get").isEmpty());
    Host.run(1500);
    System.out.println("=== " + Host.top().getClass().getSimpleName() + " ===\n" + Host.screenText());
    for (String label : System.getProperty("clicks", "").split(","))
      if (!label.trim().isEmpty())
      {
        if (label.trim().equals("(tap)"))
          Host.tap();
        else if (label.trim().startsWith("link:"))
          Host.followLink(label.trim().substring(5));
        else if (label.trim().startsWith("type:"))
          Host.type(label.trim().substring(5));
        else
          Host.click(label.trim());
        Host.run(Long.getLong("wait", 1500));
        System.out.println("=== after clicking \"" + label.trim() + "\": " + Host.top().getClass().getSimpleName() + " ===\n" + Host.screenText());
        for (Intent intent : Host.outside)
          System.out.println("handed to the system: " + intent.getAction() + " " + intent.getData());
        Host.outside.clear();
      }
    Host.savePng(new File("target/screen.png"));
    System.out.println("screen saved as target/screen.png");
  }
}
