/*
 * Runs PNGImage.main as a command-line resizer on files in a JUnit temporary folder. One test
 * checks that an image that is half opaque and half transparent comes out at the requested width
 * and height with its alpha kept. The other checks that a missing input is reported on System.err
 * and produces no output file.
 */
package taltalin;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PNGImageTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void redimensionneEnGardantLaTransparence() throws Exception {
    // Only the left half (x 0 to 49) is set to opaque red. The right half keeps the TYPE_INT_ARGB
    // default of 0, which is fully transparent.
    BufferedImage src = new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < 50; y++) {
      for (int x = 0; x < 50; x++) {
        src.setRGB(x, y, 0xFFFF0000);
      }
    }
    File in = tmp.newFile("in.png");
    File out = new File(tmp.getRoot(), "out.png");
    ImageIO.write(src, "png", in);
    // The arguments are input path, output path, width and height. Halving 100x50 to 50x25 moves
    // the red/transparent boundary to x 25.
    PNGImage.main(new String[] {in.getPath(), out.getPath(), "50", "25"});
    BufferedImage res = ImageIO.read(out);
    assertEquals(50, res.getWidth());
    assertEquals(25, res.getHeight());
    // Output point (10,10) scales back to source (20,20), inside the red half. Point (40,10)
    // scales back to (80,20), so its alpha byte must be 0.
    assertEquals(0xFFFF0000, res.getRGB(10, 10));
    assertEquals(0, res.getRGB(40, 10) >>> 24);
  }

  @Test
  public void fichierAbsent() {
    File out = new File(tmp.getRoot(), "out.png");
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream old = System.err;
    // System.err is swapped for a buffer and restored in the finally block, so the redirection
    // cannot leak into other tests even if main throws.
    System.setErr(new PrintStream(err));
    try {
      PNGImage.main(new String[] {tmp.getRoot() + "/rien.png", out.getPath(), "50", "25"});
    } finally {
      System.setErr(old);
    }
    assertTrue(err.toString().contains("le fichier n'existe pas"));
    assertFalse(out.exists());
  }
}
