/*
 * Loads a PNG file into an AWT image through the sixlegs decoder, then scales it with area
 * averaging and writes the result as a PNG with the keypoint encoder. AWT images load
 * asynchronously, so open and rescale block on an inner observer that polls until loading ends.
 * The decoded image lives in the img field, so open must succeed before rescale or the accessors
 * are used.
 */
package taltalin;

import com.keypoint.PngEncoder;
import com.sixlegs.image.png.PngImage;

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

public class PNGImage implements ImAnim {


  Image img = null;

  /**
   * Application de test de l'interface.
   * Charge le fichier est en fait une image animée<br>
   * puis le convertit (redimenssionne) dans un fichier PNG
   * @param args fichier source, fichier de destination, largeur et hauteur
   */
  public static void main(String[] args) {
    // Expects exactly four arguments: source file, destination file, width and height.
    if (args.length != 4) {
      System.err.println("il faut 4 arguments (forig fdest largeur hauteur)");
      return;
    }
    File forig = new File(args[0]);
    if (!forig.exists()) {
      System.err.println("le fichier n'existe pas");
      return;
    }
    File fdest = new File(args[1]);
    int width, height;
    try {
      // A non-numeric width or height throws here; the trace is printed and nothing is opened.
      width = (new Integer(args[2])).intValue();
      height = (new Integer(args[3])).intValue();
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    PNGImage im = new PNGImage();
    try {
      im.open(forig);
      im.rescale(fdest, width, height);
    } catch (IOException e) {
      System.err.println("IOException : " + e.getMessage());
    }
  }

  /** Ouvre un fichier de type PNG
    * @param fin fichier a ouvrir
    */
  public void open(File fin) throws IOException {
    PngImage imso = new PngImage(fin.getPath());
    img = Toolkit.getDefaultToolkit().createImage(imso);

    WaitingObserver io = new WaitingObserver();
    // A width of -1 means the size is not known yet; the observer is then registered and attendre
    // blocks until loading completes, fails or aborts.
    if (img.getWidth(io) == -1) {
      io.attendre();
    }
    // A fresh observer is needed because the first one's flag is already cleared.
    WaitingObserver io2 = new WaitingObserver();
    if (img.getHeight(io2) == -1) {
      io2.attendre();
    }

    // A size still at -1 after waiting means decoding ended in ERROR or ABORT, so it is reported
    // as an IOException.
    if (img.getWidth(null) == -1 || img.getHeight(null) == -1) {
      throw new IOException("Erreur à la lecture de " + fin.getPath());
    }

  }

  public int getWidth() {
    if (img == null) {
      return -1;
    }
    return img.getWidth(null);
  }

  public int getHeight() {
    if (img == null) {
      return -1;
    }
    return img.getHeight(null);
  }

  public int getImageCount() {
    if (img == null) {
      return 0;
    }
    // There is one image once a file is open, so getImage accepts only index 0.
    return 1;
  }

  public Image getImage(int nimage) {
    if (nimage != 0) {
      return null;
    }
    return img;
  }

  /** convertit (redimenssionne) le fichier PNG en fichier PNG
    * @param fdest fichier de destination
    * @param newWidth nouvelle largeur
    * @param newHeight nouvelle hauteur
    */
  public void rescale(File fdest, int newWidth, int newHeight) throws IOException {
    // Requires a successful open; img is null otherwise.
    int width = img.getWidth(null);
    int height = img.getHeight(null);
    System.out.println("rescale " + fdest.getName() + " " + width + " " + height +
      " -> " + newWidth + " " + newHeight);
    // The scale filter is lazy and produces pixels only when the image is drawn below.
    Image newImg = Toolkit.getDefaultToolkit().createImage(
        new FilteredImageSource(img.getSource(),
        new AreaAveragingScaleFilter(newWidth, newHeight)));

    BufferedImage bi = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D big = bi.createGraphics();

    WaitingObserver io = new WaitingObserver();
    // drawImage returns false while pixels are still arriving; after the wait the image is drawn
    // again so the buffer holds the whole scaled picture.
    if (!big.drawImage(newImg, 0, 0, io)) {
      io.attendre();
      big.drawImage(newImg, 0, 0, null);
    }
    big.dispose();

    // Encodes with alpha, no row filter and compression level 9.
    PngEncoder pe = new PngEncoder(bi, true, PngEncoder.FILTER_NONE, 9);
    FileOutputStream fos = new FileOutputStream(fdest);
    try {
      byte[] b = pe.pngEncode();
      if (b == null) {
        throw new IOException("PNG encoding " + fdest.getPath());
      }
      fos.write(b);
      fos.flush();
    } finally {
      fos.close();
    }
  }
  

  class WaitingObserver implements ImageObserver {

    /**
     * Volatile so that the polling loop sees the flag set by the image-loading thread.
     */
    volatile boolean stillwaiting = true;

    public void attendre() {
      while (stillwaiting) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          System.err.println("InterruptedException: " + e.getMessage());
        }
      }
    }

    public boolean imageUpdate(Image img, int infoflags,
        int X, int Y, int width, int height) {
      // Returning false stops further updates; completion, error and abort all end the wait, so
      // callers check the size to tell success from failure.
      if ((infoflags & ALLBITS) != 0) {
        stillwaiting = false;
        return false;
      }
      if ((infoflags & ERROR) != 0) {
        System.err.println("imageUpdate: ERROR");
        stillwaiting = false;
        return false;
      }
      if ((infoflags & ABORT) != 0) {
        System.err.println("ABORT");
        stillwaiting = false;
        return false;
      }
      return true;
    }
  }

}
