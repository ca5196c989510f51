package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Remplaçant de com.sun.image.codec.jpeg.JPEGImageEncoder (retiré du JDK depuis Java 7) :
 * l'encodeur rendu par JPEGCodec, qui code réellement en JPEG par le JDK (javax.imageio).
 */
public interface JPEGImageEncoder {

  void encode(BufferedImage bi) throws IOException;
}
