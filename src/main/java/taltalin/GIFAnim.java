/*
 * Reads a GIF through GifDecoder and writes a resized copy through AnimatedGifEncoder. open fills
 * the decoder and keeps the first frame for the size queries, so it must run before the other
 * methods. For animations, rescale draws each frame onto one ARGB canvas and scales that canvas by
 * area averaging in getMyScaledBufferedImage, snapping colours to a shared palette. optimiser then
 * crops each scaled frame to the area that changed since the previous one and makes unchanged
 * pixels transparent. The encoder is told to keep each frame under the next. A single frame skips
 * the canvas and cropping and is scaled and written whole.
 */
package taltalin;

import com.fmsware.AnimatedGifEncoder;

import gif.GifDecoder;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class GIFAnim implements ImAnim {

  /**
   * When true, optimiser crops every frame after the first to the rectangle that differs from the
   * previous scaled frame; false writes each frame at full size.
   */
  static final boolean optimisation = true;

  /**
   * First decoded frame, used only for getWidth and getHeight; null until open finds a frame, and
   * rescale stops with an IOException while it is null.
   */
  Image img1 = null;
  /**
   * Created by open; frames, palette, delays, loop count and disposal are all read from it later,
   * so nothing here works before open.
   */
  GifDecoder decodeur;

  private CartePalette carteCouleurs;

  /**
   * Arguments in order: source GIF, output path, new width, new height; a non-numeric size prints
   * the stack trace and ends without writing anything.
   */
  public static void main(String[] argv) {
    if (argv.length != 4) {
      System.err.println("il faut 4 arguments");
      return;
    }

    File f = new File(argv[0]);
    if (!f.exists()) {
      System.err.println("le fichier n'existe pas");
      return;
    }

    File f2 = new File(argv[1]);
    int width;
    int height;
    try {
      width = new Integer(argv[2]).intValue();
      height = new Integer(argv[3]).intValue();
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    GIFAnim anim = new GIFAnim();
    try {
      anim.open(f);
      anim.rescale(f2, width, height);
    } catch (IOException e) {
      System.err.println("IOException : " + e.getMessage());
    }
  }

  /**
   * Read errors are printed, not thrown: a bad file leaves img1 null, and only rescale turns that
   * into an exception.
   */
  public void open(File f) throws IOException {
    decodeur = new GifDecoder();
    decodeur.setIndexation(true);
    int retour = decodeur.read(f.getPath());
    // 0 : ok, 1 : erreur de format, 2 : erreur d'ouverture
    if (retour != 0) {
      if (retour == 1) {
        System.err.println("GifDecoder: format error");
      } else if (retour == 2) {
        System.err.println("GifDecoder: open error");
      }
    }

    if (decodeur.getFrameCount() > 0) {
      img1 = decodeur.getFrame(0);
    }
    carteCouleurs = null;

  }

  public int getWidth() {
    if (img1 == null) {
      return -1;
    } else {
      return img1.getWidth(null);
    }
  }


  public int getHeight() {
    if (img1==null) {
      return -1;
    } else {
      return img1.getHeight(null);
    }
  }


  /**
   * Throws NullPointerException before open, since decodeur is only created there.
   */
  public int getImageCount() {
    return decodeur.getFrameCount();
  }


  /**
   * One-based: i = 1 returns decoder frame 0 and i = getImageCount() the last frame.
   */
  public Image getImage(int i) {
    if (i <= getImageCount()) {
      return decodeur.getFrame(i - 1);
    } else {
      return null;
    }
  }


  public void rescale(File f, int newwidth, int newheight) throws IOException {
    if (img1 == null) {
      // lecture ratée (erreur déjà affichée par open) : pas de fichier vide ou cassé
      throw new IOException("GifDecoder: aucune image lue");
    }
    AnimatedGifEncoder encoder = new AnimatedGifEncoder();
    encoder.start(f.getPath());

    // A negative loop count leaves the encoder's own repeat setting in place.
    int repeat = decodeur.getLoopCount();
    if (repeat >= 0) {
      encoder.setRepeat(repeat);
    }


    int width = this.getWidth();
    int height = this.getHeight();

    int bgcolor = decodeur.getBgColor();
    int[] lpal = decodeur.getGct();
    int transIndex;
    // Transparency is taken from the first frame alone and applied as one index to the whole
    // shared palette.
    if (decodeur.getTransparency(0)) {
      transIndex = decodeur.getTransIndex();
    } else {
      transIndex = -1;
    }

    IndexColorModel icm = null;
    // A shared colour model is built only for animations that have a global table; otherwise each
    // frame's own colour model is used in the loop below.
    if ((lpal != null) && (decodeur.getFrameCount()>1)) {

        // Split each packed 0xRRGGBB entry into the three channel arrays that IndexColorModel
        // takes.
        byte[] ired = new byte[lpal.length];
        byte[] igreen = new byte[lpal.length];
        byte[] iblue = new byte[lpal.length];
        for (int i = 0; i < lpal.length; i++) {
          ired[i] = (byte) ((lpal[i] >> 16) & 0xff);
          igreen[i] = (byte) ((lpal[i] >> 8) & 0xff);
          iblue[i] = (byte) ((lpal[i]) & 0xff);
        }
        if (transIndex!=-1) {
          icm = new IndexColorModel(8, lpal.length, ired, igreen, iblue, transIndex);
        } else {
          // Without a transparent index, icmTrans supplies one, so optimiser has a colour for
          // unchanged pixels.
          icm = icmTrans (new IndexColorModel(8, lpal.length, ired, igreen, iblue));
        }

        // Same colours as consecutive R, G, B bytes: entry 0x102030 becomes 0x10, 0x20, 0x30.
        byte[] b = new byte [lpal.length*3];
        for (int i=0 ; i<lpal.length ; i++) {
          b[i*3] = ired[i];
          b[i*3+1] = igreen[i];
          b[i*3+2] = iblue[i];
        }
        encoder.setGct(b);

    }



    BufferedImage biTotal = null;
    Graphics2D g2d = null;
    // Animation frames are drawn onto one ARGB canvas so each is scaled as it appears on screen,
    // over whatever earlier frames left; a single frame is scaled directly.
    if (decodeur.getFrameCount()>1) {
      biTotal = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      g2d = biTotal.createGraphics();
    }

    System.out.println("rescale " + f.getName() + " " + newwidth + " x " + newheight);

    // 2 : restauration de la couleur de fond
    boolean backgroundDisposal = (decodeur.getDispose()==2);

    // Previous scaled frame for optimiser to compare against; null on the first pass, so frame 0
    // is written whole.
    BufferedImage imgPrec = null;

    for (int i = 0; i < decodeur.getFrameCount(); i++) {

      if (decodeur.getFrameCount()>1) {
        System.out.print (".");
      }
      BufferedImage bi = decodeur.getFrame(i);
      if (g2d != null) {
        // The disposal value, read once before the loop, decides for every frame whether the
        // canvas is reset to the background colour first.
        if (backgroundDisposal) {
          g2d.setColor (new Color(bgcolor));
          g2d.fillRect(0, 0, width, height);
        }
        g2d.drawImage(bi, 0, 0, null);
      } else {
        biTotal = bi;
      }

      IndexColorModel icm2;
      if (icm!=null) {
        icm2 = icm;
      } else {
        // Assumes the decoded frame has an indexed colour model; for animations a transparent
        // entry is added when it has none.
        icm2 = (IndexColorModel)bi.getColorModel();
        if ((icm2.getTransparentPixel()==-1) && (decodeur.getFrameCount()>1)) {
          icm2 = icmTrans (icm2);
        }
      }
      // Scales the whole canvas, taking the current frame's own width and height as the source
      // size.
      BufferedImage bi2 = getMyScaledBufferedImage(biTotal, bi.getWidth(null), bi.getHeight(null), newwidth, newheight, icm2);

      encoder.setDelay(decodeur.getDelay(i));

      if (decodeur.getFrameCount()>1) {
        int[] dimension = new int[4];
        // The crop's position and size come back through dimension as x, y, width, height.
        BufferedImage target = optimiser(bi2, imgPrec, bgcolor, icm2, backgroundDisposal, dimension);
        // The next frame is compared with this full scaled image, not with the cropped target.
        imgPrec = bi2;


        if (icm2!=null) {
          int transparent2 = icm2.getTransparentPixel();
          if (transparent2!=-1) {
            encoder.setTransparent(new Color(icm2.getRGB(transparent2)));
            encoder.setTransparentIndex(transparent2);
          }
        }
        // Dispose 1 leaves each frame in place under the next, so the transparent unchanged pixels
        // of a cropped frame show the earlier frame.
        encoder.setDispose(1);
        encoder.addFrame(target, dimension);

      } else {
        if ((decodeur.getFrameCount()==1) && (icm2!=null)) {
          int transparent2 = icm2.getTransparentPixel();
          if (transparent2!=-1) {
            encoder.setTransparent(new Color(icm2.getRGB(transparent2)));
            encoder.setTransparentIndex(transparent2);
          }
        }
        encoder.addFrame(bi2);
      }
    }
    if (decodeur.getFrameCount()>1) {
      System.out.println();
    }
    // Must follow the last addFrame for the output file to be complete.
    encoder.finish();
  }

  /**
   * Returns the index of the palette colour nearest to color by squared RGB distance, skipping
   * transIndex; -1 as a byte when there is no palette. Example: 0x0A0A0A against 0x000000 and
   * 0xFFFFFF gives distances 300 and 184,875, so index 0.
   */
  protected byte findClosest(int color, int[] lpal, int transIndex) {
    if (lpal == null) {
      return (byte) (-1);
    }

    int r = (color >> 16) & 255;
    int g = (color >> 8) & 255;
    int b = (color) & 255;
    int minpos = 0;
    int dmin = 256 * 256 * 256;
    for (int i = 0; i < lpal.length; i++) {
      byte pr = (byte) ((lpal[i] >> 16) & 0xff);
      byte pg = (byte) ((lpal[i] >> 8) & 0xff);
      byte pb = (byte) ((lpal[i]) & 0xff);
      int dr = r - (pr & 0xff);
      int dg = g - (pg & 0xff);
      int db = b - (pb & 0xff);
      int d = dr * dr + dg * dg + db * db;

      if ((i!=transIndex) && (d < dmin)) {
        dmin = d;
        minpos = i;
      }
    }
    return (byte) minpos;
  }

  /**
   * Area-averaging scaler: each destination pixel is the weighted mean of the source pixels its
   * footprint covers. With a colour model, the result is indexed and each mean is snapped to the
   * nearest non-transparent palette colour.
   */
  public BufferedImage getMyScaledBufferedImage(Image img, int oldWidth, int oldHeight, int width, int height, IndexColorModel icm2) {

    double facteurx = (1.0 * width) / oldWidth;
    double facteury = (1.0 * height) / oldHeight;

    // Redraws the input into an ARGB buffer so getRGB below returns packed ARGB values whatever
    // the input's type.
    BufferedImage buff = new BufferedImage(oldWidth, oldHeight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = buff.createGraphics();
    g.drawImage(img, 0, 0, null);
    g.dispose();


    boolean transparent = false;
    int transparentRGB = 0;
    int transparentIndex = -1;
    if (icm2 != null) {
      transparentIndex = icm2.getTransparentPixel();
      if (transparentIndex==-1) {
        System.out.println ("pas de transparence(2)!");
      } else {
        transparentRGB = icm2.getRGB(transparentIndex);
        transparent = true;
      }
    }




    int[] pixelsRGB = null;
    Hashtable palettePixelRGB = null;
    int[] palette = null;
    BufferedImage bisortie = null;
    if (icm2==null) {
      bisortie = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    } else {
      bisortie = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED , icm2);
      palette = new int[icm2.getMapSize()];
      icm2.getRGBs(palette);
      // Cache from averaged colour to chosen palette colour, so repeated colours skip the palette
      // search.
      palettePixelRGB = new Hashtable();
    }
    pixelsRGB = buff.getRGB(0, 0, oldWidth, oldHeight, null, 0, oldWidth);

    int[] pixels = new int[width * height];

for (int xx = 0; xx < width; xx++) {
  for (int yy = 0; yy < height; yy++) {
    // centre du pixel destination dans l'image source
    double x = (0.5 + xx) / facteurx - 0.5;
    double y = (0.5 + yy) / facteury - 0.5;

    // The footprint spans 1/facteurx source pixels around x; in the example from -0.5 to 1.5.
    double xzoneMin = x - 1.0 / (2.0 * facteurx);
    double xzoneMax = x + 1.0 / (2.0 * facteurx);

    double yzoneMin = y - 1.0 / (2.0 * facteury);
    double yzoneMax = y + 1.0 / (2.0 * facteury);

    double red = 0;
    double green = 0;
    double blue = 0;
    double nb = 0;
    // Each edge is rounded to the source pixel that contains it and clamped to the image: -0.5
    // gives 0 and 1.5 gives 2.
    int ixzoneMin = (int)Math.floor(xzoneMin + 0.5);
    if (ixzoneMin < 0) ixzoneMin = 0;

    int ixzoneMax = (int)Math.floor(xzoneMax + 0.5);
    if (ixzoneMax > (oldWidth-1)) ixzoneMax = oldWidth-1;

    int iyzoneMin = (int)Math.floor(yzoneMin + 0.5);
    if (iyzoneMin < 0) iyzoneMin = 0;

    int iyzoneMax = (int)Math.floor(yzoneMax + 0.5);
    if (iyzoneMax > (oldHeight-1)) iyzoneMax = oldHeight-1;

    // poids des pixels partiellement couverts sur les bords de la zone
    double xzoneMin2 = ixzoneMin + 0.5 - xzoneMin;
    // In the example the edge weights are 1.0 for pixel 0 and 0.0 for pixel 2, so pixels 0 and 1
    // count fully and pixel 2 not at all.
    double xzoneMax2 = xzoneMax - ixzoneMax + 0.5;
    double yzoneMin2 = iyzoneMin + 0.5 - yzoneMin;
    double yzoneMax2 = yzoneMax - iyzoneMax + 0.5;

    for (int xi = ixzoneMin; xi <= ixzoneMax; xi++) {
      for (int yi = iyzoneMin; yi <= iyzoneMax; yi++) {
        int rgbi = pixelsRGB[xi+yi*oldWidth];

        // When enlarging, one pixel can be both the first and the last of its row and gets both
        // weights; dividing by nb cancels that.
        double mul = 1;
        if (xi==ixzoneMin) {
          mul *= xzoneMin2;
        }
        if (xi==ixzoneMax) {
          mul *= xzoneMax2;
        }
        if (yi==iyzoneMin) {
          mul *= yzoneMin2;
        }
        if (yi==iyzoneMax) {
          mul *= yzoneMax2;
        }
        nb += mul;
        red += mul * ((rgbi >> 16)&0xff);
        green += mul * ((rgbi >> 8)&0xff);
        blue += mul * ((rgbi)&0xff);
      }
    }
    // Weighted mean of each channel; source alpha plays no part in the colour.
    red /= nb;
    green /= nb;
    blue /= nb;
    int ired = (int)red;
    int igreen = (int)green;
    int iblue = (int)blue;

    // Forced opaque here; transparency is decided only below.
    int ircb = 0xff000000 | (ired << 16) | (igreen << 8) | iblue;
    if (icm2!=null) {
      Integer dejaTrouve = ((Integer)palettePixelRGB.get(new Integer(ircb)));
      if (dejaTrouve!=null) {
        ircb = dejaTrouve;
      } else {
        int dmin = 256*256*256+1;
        int imin = -1;
        // Skipping the transparent entry keeps opaque averages from turning transparent.
        for (int i=0 ; i<palette.length ; i++) {
          if ((!transparent) || (i!=transparentIndex)) {
            int[] c = {(palette[i]>>16)&0xff, (palette[i]>>8)&0xff, (palette[i])&0xff};
            long distr = c[0]-ired;
            long distg = c[1]-igreen;
            long distb = c[2]-iblue;
            long dist = distr*distr + distg*distg + distb*distb;
            if ((imin==-1) || (dist<dmin)) {
              dmin = (int)dist;
              imin = i;
            }
          }
        }
        if (imin!=-1) {
          // Stores the palette colour, not its index; setRGB later maps it back through the colour
          // model.
          palettePixelRGB.put (new Integer(ircb), new Integer(palette[imin]));
          ircb = palette[imin];

        }
      }
    }
    // Transparency follows only the source pixel nearest the destination centre, so each output
    // pixel is either fully transparent or fully opaque.
    if ((pixelsRGB[(int)Math.round(x)+(int)Math.round(y)*oldWidth] & 0xff000000)==0) {
if (transparent) {
ircb = transparentRGB;
} else {
  // With no transparent palette entry, only the alpha byte is cleared and the colour stays.
  ircb &= 0xffffff;
}
    }
    pixels[xx + yy * width] = ircb;

  }
}

    bisortie.setRGB(0, 0, width, height, pixels, 0, width);
    return bisortie;
  }


  /**
   * Returns a colour model with a transparent entry. A palette with room gains a white transparent
   * entry at index 0. A full 256-entry palette instead gives up one of its two closest colours.
   */
  public IndexColorModel icmTrans (IndexColorModel icm) {
    IndexColorModel icm2;
    if (icm.getMapSize()<256) {
      // ajout d'une couleur transparente en tête de palette
      int n = icm.getMapSize()+1;
      System.out.print("ajout couleur (count="+n+")");
      byte[] r1 = new byte[n];
      byte[] g1 = new byte[n];
      byte[] b1 = new byte[n];
      icm.getReds(r1);
      icm.getGreens(g1);
      icm.getBlues(b1);
      // Shifts every entry up by one, so old index k becomes k + 1; a 16-colour palette grows to
      // 17 with white at 0.
      for (int i=n-1 ; i>0 ; i--) {
        r1[i] = r1[i-1];
        g1[i] = g1[i-1];
        b1[i] = b1[i-1];
      }
      r1[0] = (byte)255;
      g1[0] = (byte)255;
      b1[0] = (byte)255;

      icm2 = new IndexColorModel(8, n, r1, g1, b1, 0);
    } else {
      // palette pleine : la couleur la plus proche d'une autre devient transparente
      int n = icm.getMapSize();
      int imin = -1;
      long dmin = -1;
      // Each pair is compared once and a tie keeps the first pair found; the lower index i becomes
      // transparent while its near twin j stays opaque.
      for (int i=0 ; i<n ; i++) {
        int ii = icm.getRGB(i);
        int ir = (ii>>16) & 0xff;
        int ig = (ii>>8) & 0xff;
        int ib = (ii) & 0xff;
        for (int j=i+1 ; j<n ; j++) {
          int jj = icm.getRGB(j);
          int jr = (jj>>16) & 0xff;
          int jg = (jj>>8) & 0xff;
          int jb = (jj) & 0xff;
          long d = (ir-jr)*(ir-jr)+(ig-jg)*(ig-jg)+(ib-jb)*(ib-jb);
          if ((dmin==-1) || (d < dmin)) {
            imin = i;
            dmin = d;
          }
        }
      }
      byte[] r1 = new byte[n];
      byte[] g1 = new byte[n];
      byte[] b1 = new byte[n];
      icm.getReds(r1);
      icm.getGreens(g1);
      icm.getBlues(b1);

      // Colours are unchanged; only the transparent index is added, at the original pixel size.
      icm2 = new IndexColorModel(icm.getPixelSize(), n, r1, g1, b1, imin);
    }
    return icm2;
  }




  /**
   * Builds the frame to encode and writes its placement into pdimension as x, y, width, height.
   * After the first frame it keeps only the bounding box of pixels that differ from biPrec. The
   * caller must pass a four-element array.
   */
  public BufferedImage optimiser(BufferedImage bi, BufferedImage biPrec, int transc, IndexColorModel icm2, boolean backgroundDisposal, int[] pdimension) throws IOException {
    int width = bi.getWidth();
    int height = bi.getHeight();
    BufferedImage bi2;

    if (optimisation && (biPrec != null)) {
      // rectangle englobant les pixels modifiés depuis l'image précédente
      int xmin = -1;
      int ymin = -1;
      int xmax = -1;
      int ymax = -1;
      for (int x=0 ; x<width ; x++) {
        for (int y=0 ; y<height ; y++) {
          int rgb1 = bi.getRGB (x, y);
          int rgb2 = biPrec.getRGB (x, y);
          if (rgb1 != rgb2) {
            if ((xmin==-1) || (xmin > x)) xmin = x;
            if ((ymin==-1) || (ymin > y)) ymin = y;
            if ((xmax==-1) || (xmax < x)) xmax = x;
            if ((ymax==-1) || (ymax < y)) ymax = y;
          }
        }
      }
      // Identical frames still give a 1x1 frame at the origin.
      if (xmin == -1) {
        xmin=0;
        ymin=0;
        xmax=0;
        ymax=0;
      }
      // Example: differences only at (10,5) and (12,8) give xmin 10, ymin 5, width2 3 and height2
      // 4, so pdimension becomes 10, 5, 3, 4.
      int width2 = xmax-xmin+1;
      int height2 = ymax-ymin+1;
      int transparentRGB = -1;
      if (icm2 == null) {
        bi2 = new BufferedImage(width2, height2, BufferedImage.TYPE_INT_ARGB);
      } else {
        int transparent2 = icm2.getTransparentPixel();
        if (transparent2 != -1) {
          transparentRGB = icm2.getRGB (transparent2);
        }
        bi2 = new BufferedImage(width2, height2, BufferedImage.TYPE_BYTE_INDEXED , icm2);
      }
      int[] pixels = bi.getRGB(xmin, ymin, width2, height2, null, 0, width2);

      for (int x=0 ; x<width2 ; x++) {
        for (int y=0 ; y<height2 ; y++) {
          int rgb = pixels[x+y*width2];
          int rgbPrec = biPrec.getRGB(x+xmin, y+ymin);
          if (rgb == rgbPrec) {
            // Unchanged pixels become transparent so the previous frame shows through; without a
            // palette transparent colour, the alpha byte is cleared instead.
            if (transparentRGB==-1) {
              pixels[x+y*width2] = (rgbPrec & 0xffffff);
            } else {
              pixels[x+y*width2] = transparentRGB;
            }
          } else {
            // A changed pixel that is transparent is made opaque so it covers what the previous
            // frame left there.
            if ((pixels[x+y*width2] & 0xff000000) == 0) {
              pixels[x+y*width2] = pixels[x+y*width2] | 0xff000000;
            }
          }

        }
      }
      bi2.setRGB(0, 0, width2, height2, pixels, 0, width2);
      pdimension[0] = xmin;
      pdimension[1] = ymin;
      pdimension[2] = width2;
      pdimension[3] = height2;
    } else {
      if (icm2==null) {
        bi2 = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      } else {
        bi2 = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED , icm2);
      }

      Graphics2D g = bi2.createGraphics();
      // copie exacte des index sur tout système : sinon le blanc opaque peut devenir le blanc transparent de icmTrans
      g.setComposite(AlphaComposite.Src);
      g.drawImage(bi, 0, 0, null);
      pdimension[0] = 0;
      pdimension[1] = 0;
      pdimension[2] = width;
      pdimension[3] = height;
    }
    return bi2;
  }



}
