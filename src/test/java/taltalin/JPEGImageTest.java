/*
 * Tests JPEGImage's open, rescale and getWidth. A half red, half blue image is halved and its
 * colours are checked with a tolerance. A broken file and a missing file must both raise
 * IOException. A file rewritten at the same path must report its new width when opened again.
 */
package taltalin;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JPEGImageTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void redimensionneEnJPEG() throws Exception {
    BufferedImage src = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = src.createGraphics();
    g.setColor(Color.RED);
    // Left half red, right half blue; after halving to 200x100, points (50, 50) and (150, 50) fall
    // in the middle of each half.
    g.fillRect(0, 0, 200, 200);
    g.setColor(Color.BLUE);
    g.fillRect(200, 0, 200, 200);
    g.dispose();
    File in = tmp.newFile("in.jpg");
    File out = new File(tmp.getRoot(), "out.jpg");
    ImageIO.write(src, "jpeg", in);
    JPEGImage im = new JPEGImage();
    im.open(in);
    im.rescale(out, 200, 100);
    try (ImageInputStream iis = ImageIO.createImageInputStream(out)) {
      ImageReader r = ImageIO.getImageReaders(iis).next();
      assertEquals("jpeg", r.getFormatName().toLowerCase());
      r.setInput(iis);
      BufferedImage res = r.read(0);
      assertEquals(200, res.getWidth());
      assertEquals(100, res.getHeight());
      proche(0xFF0000, res.getRGB(50, 50));
      proche(0x0000FF, res.getRGB(150, 50));
    }
  }

  /**
   * The damaged file must throw, or fail is reached; the absent file must then throw too, for the
   * expected IOException to hold within 20 seconds.
   */
  @Test(timeout = 20000, expected = java.io.IOException.class)
  public void fichierAbimeOuAbsent() throws Exception {
    File in = tmp.newFile("abime.jpg");
    java.nio.file.Files.write(in.toPath(), "pas un JPEG".getBytes());
    try {
      new JPEGImage().open(in);
      fail("pas d'erreur");
    } catch (java.io.IOException e) {
      new JPEGImage().open(new File(tmp.getRoot(), "absent.jpg"));
    }
  }

  @Test
  public void fichierRemplaceRelu() throws Exception {
    File in = tmp.newFile("change.jpg");
    ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpeg", in);
    new JPEGImage().open(in);
    ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpeg", in);
    JPEGImage im = new JPEGImage();
    im.open(in);
    // The rewritten 200-pixel width must be reported, not the 400 of the earlier read.
    assertEquals(200, im.getWidth());
  }

  static void proche(int attendu, int rgb) {
    for (int s = 0; s <= 16; s += 8) {
      // Checks blue, green and red (shifts 0, 8 and 16), each within 24 of the expected value, to
      // allow for JPEG loss.
      assertEquals(attendu >> s & 0xFF, rgb >> s & 0xFF, 24);
    }
  }
}
