/*
 * Reads only the frame size of an MPEG file. open slides a four-byte window over the stream until
 * it matches the sequence header code, then decodes the width and height that follow. The frame
 * and rescale operations print or throw a not-implemented error. main prints the size of one file.
 */
package taltalin;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MPEGAnim implements ImAnim {

  /**
   * Stay 0 when open finds no header.
   */
  int largeur;
  int hauteur;

  public static void main (String[] argv) {
    if (argv.length != 1) {
      System.err.println ("il faut 1 argument");
      return;
    }

    File f = new File (argv[0]);
    if (!f.exists()) {
      System.err.println ("le fichier n'existe pas");
      return;
    }

    MPEGAnim anim = new MPEGAnim();
    try {
      anim.open(f);
      System.out.println("largeur: "+anim.getWidth());
      System.out.println("hauteur: "+anim.getHeight());
    } catch (IOException e) {
      System.err.println ("IOException : "+e.getMessage());
    }
  }

  public void open (File f) throws IOException {
    FileInputStream is = new FileInputStream(f);
    // code de début d'en-tête de séquence MPEG
    long CodeDebut = 0x000001b3l;
    int caractInput = 0;

    int donnee1 = is.read();
    int donnee2 = is.read();
    int donnee3 = is.read();
    int donnee4 = is.read();
    long donnee = ((donnee1&0xff)<<24) | ((donnee2&0xff)<<16) | ((donnee3&0xff)<<8) | (donnee4&0xff);
    // Each new byte shifts the window by one until it matches or the stream ends; reading starts
    // with four bytes already loaded.
    while ((caractInput != -1) && (donnee != CodeDebut)) {
      caractInput = is.read();
      if (caractInput != -1) {
        donnee1 = donnee2;
        donnee2 = donnee3;
        donnee3 = donnee4;
        donnee4 = caractInput;
        donnee = ((donnee1&0xff)<<24) | ((donnee2&0xff)<<16) | ((donnee3&0xff)<<8) | (donnee4&0xff);
      }
    }
    if (donnee == CodeDebut) {
      // largeur et hauteur codées sur 12 bits chacune
      int h1 = is.read();
      int h2 = is.read();
      int h3 = is.read();
      // Example: bytes 0x14, 0x00, 0xF0 give width 0x140 = 320 and height 0x0F0 = 240.
      largeur = ((h1&0xff)<<4) | ((h2&0xf0)>>4);
      hauteur = ((h2&0xf)<<8) | (h3&0xff);
    } else {
      System.err.println ("Erreur: Dimensions non trouvées pour "+f.getPath());
    }
    is.close();
  }

  public int getWidth() {
    return largeur;
  }

  public int getHeight() {
    return hauteur;
  }

  public int getImageCount() {
    System.err.println ("Erreur: getImageCount n'est pas implémenté pour les vidéo MPEG");
    return 0;
  }

  public Image getImage(int i) {
    System.err.println ("Erreur: getImage n'est pas implémenté pour les vidéo MPEG");
    return null;
  }

  public void rescale(File f, int newwidth, int newheight) throws IOException {
    throw new IOException("rescale n'est pas implémenté pour les vidéo MPEG");
  }

}
