package com.sun.image.codec.jpeg;

import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Remplaçant de com.sun.image.codec.jpeg.JPEGCodec (retiré du JDK depuis Java 7) :
 * seule la fabrique d'encodeur appelée par taltalin.JPEGImage ; le vrai codage JPEG
 * est fait par le JDK (javax.imageio).
 */
public class JPEGCodec {

  /** Encodeur qui écrit l'image en JPEG dans out (le flux n'est pas fermé). */
  public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
    return bi -> ImageIO.write(bi, "jpeg", out);
  }
}
