/*
 * Loads one image through the AWT Toolkit and writes a scaled copy as JPEG with the com.sun codec.
 * open polls until the size is known or loading fails. getScaledBufferedImage scales with
 * AreaAveragingScaleFilter and draws the result into an RGB image. If the first draw is
 * incomplete, it waits on WaitingObserver and draws again.
 */
package taltalin;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JPEGImage implements ImAnim {
  Image img = null;

  public JPEGImage() {
  }

  public void open(File f) throws IOException {
    img = Toolkit.getDefaultToolkit().createImage(f.getPath());
    try {
      // Toolkit images load in the background; the size reads -1 until known, so this polls every
      // 100 ms and stops with an IOException on error or abort.
      while ((img.getWidth(null)==-1) || (img.getHeight(null)==-1)) {
        if ((Toolkit.getDefaultToolkit().checkImage(img, -1, -1, null) & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
          throw new IOException("Erreur à la lecture de " + f.getPath());
        Thread.sleep(100);
      }

    } catch (InterruptedException e) {
      // Interruption is turned into an IOException so callers handle one exception type.
      throw new IOException ("InterruptedException: "+e.getMessage());
    }
  }

  public int getWidth() {
    return (img==null)?-1:img.getWidth(null);
  }

  public int getHeight() {
    return (img==null)?-1:img.getHeight(null);
  }

  public int getImageCount() {
    return (img==null)?0:1;
  }

  public Image getImage(int i) {
    // Zero-based: only index 0 returns the image.
    return (i==0)?img:null;
  }

  public void rescale(File f, int leDestWidth, int leDestHeight) throws IOException {
    System.out.println ("rescale "+f.getName()+" "+leDestWidth+" "+leDestHeight);
    // The stream is closed in the finally block even when encoding throws.
    FileOutputStream output = new FileOutputStream(f);
    try {
      JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(output);
      encoder.encode(getScaledBufferedImage(leDestWidth, leDestHeight));
      output.flush();
    } finally {
      output.close();
    }
  }

  public BufferedImage getScaledBufferedImage(int newwidth, int newheight) {
    Image scaledImage;

    scaledImage = Toolkit.getDefaultToolkit().createImage(
        new FilteredImageSource(img.getSource(),
                                new AreaAveragingScaleFilter(newwidth,
                                                             newheight)));


    // TYPE_INT_RGB has no alpha channel, so any transparency in the source is dropped.
    BufferedImage outputImage =  new BufferedImage(newwidth, newheight,BufferedImage.TYPE_INT_RGB);
    Graphics2D g = outputImage.createGraphics();
    WaitingObserver wo = new WaitingObserver();
    boolean ok = g.drawImage(scaledImage, 0,0, wo);
    if (!ok) {
      wo.attendre();
      g.drawImage(scaledImage, 0,0, null);
    }
    g.dispose();
    return outputImage;

  }


  /**
   * Flags that the scaled image has finished loading or was aborted; the flag is volatile because
   * imageUpdate runs on the loading thread while attendre polls on the caller's.
   */
  class WaitingObserver implements ImageObserver {
    volatile boolean stillwaiting = true;

    public void attendre() {
      while (stillwaiting) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          System.err.println ("InterruptedException: "+e.getMessage());
          // Restores the interrupt flag and returns before loading ends.
          Thread.currentThread().interrupt();
          return;
        }
      }
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
      if ((infoflags & ALLBITS) != 0) {
        stillwaiting = false;
        // Returning false stops further updates once the image is complete.
        return false;
      }
      if ((infoflags & ABORT) != 0) {
        System.err.println ("imageUpdate: ABORT");
        stillwaiting = false;
        return false;
      }
      return true;
    }
  }
}
