package com.sixlegs.image.png;

import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Remplaçant de com.sixlegs.image.png.PngImage (Sixlegs 1.x) : producteur d'image
 * (ImageProducer) d'un fichier PNG, tel qu'utilisé par taltalin.PNGImage. Le vrai décodage
 * est fait par le JDK (javax.imageio) ; les pixels ARGB (transparence comprise) sont livrés
 * par une MemoryImageSource.
 */
public class PngImage extends MemoryImageSource {

  public PngImage(String path) throws IOException {
    this(lire(path));
  }

  private PngImage(BufferedImage bi) {
    super(bi.getWidth(), bi.getHeight(),
        bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth()), 0, bi.getWidth());
  }

  private static BufferedImage lire(String path) throws IOException {
    BufferedImage bi = ImageIO.read(new File(path));
    if (bi == null) {
      throw new IOException("PNG illisible : " + path);
    }
    return bi;
  }
}
