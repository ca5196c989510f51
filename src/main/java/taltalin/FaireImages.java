/*
 * Copies contribution files, then reads an XML list of images whose root must be IMAGES. Each
 * entry shown in a page or as an icon, or whose name ends in .mng, .mpg or .mpeg, is processed.
 * When it exceeds its size limit, a resized copy goes under site/images_page, site/images_icone or
 * site/images_texte, along with HTML wrapper pages and still mosaics of animations. Each processed
 * entry whose source exists adds a row to imagespage2.html giving the original and new sizes and
 * whether a target copy and a .carte map exist. Copies and mosaics are redone only when the source
 * is newer than the existing target.
 */
package taltalin;

import com.keypoint.PngEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.imageio.ImageIO;

import xml.Parser_XML;
import xml.XMLTree;

public class FaireImages {
    /**
     * Paths under site are joined with '/', while dossier itself ends with the platform separator.
     */
    final static String slash = "/";
    final static String convert = "convert";
    final static String identify = "identify";
    final static String newline = System.getProperty("line.separator");
    /**
     * The output file lands in the input file's directory, because conversion prefixes
     * cheminSortie with dossier.
     */
    String cheminImages = "images.xml";
    String cheminSortie = "imagespage2.html";
    /**
     * Directory of the input file with a trailing separator, or empty when the path has no parent,
     * in which case paths resolve against the working directory.
     */
    String dossier = "";

    MessageHandler messhdl = null;

    /**
     * Command-line entry point: the optional first argument is the XML path, and with no handler
     * every message goes to the console.
     */
    public static void main(String[] args) {
        String cheminImages = null;
        if (args != null && args.length > 0)
            cheminImages = args[0];
        FaireImages faireImages = new FaireImages(cheminImages);
        faireImages.conversion(null);
        System.exit(0);
    }

    // constructeur
    public FaireImages(String cheminImages) {
        // A null argument keeps the default images.xml.
        if (cheminImages != null)
            this.cheminImages = cheminImages;
        File cheminXml = new File(this.cheminImages);
        if (cheminXml.getParent() != null)
            dossier = cheminXml.getParent() + File.separator;
    }

    /**
     * The handler replaces messhdl only when it is non-null, so a later call with null keeps the
     * earlier handler.
     */
    public void conversion(MessageHandler mh) {
        if (mh != null)
            messhdl = mh;

        // contributions

        message("   Copie des fichiers des contributions...");
        // Contribution files are copied into the input file's absolute directory before the XML is
        // read.
        new CopieContribs().copie(new File(cheminImages).getAbsoluteFile().getParent());

        PrintWriter mInt = null;
        try {
            XMLTree arbreIn = new XMLTree(null, "", null, "");

            // Parses the whole file into arbreIn; the root tag must be IMAGES in any case,
            // otherwise the method returns before the output file is created.
            new Parser_XML(new FileInputStream(cheminImages), System.out, arbreIn).parse(0);
            if (!"IMAGES".equalsIgnoreCase(arbreIn.tag)) {
                erreur("Mauvais fichier XML !");
                return;
            }

            // création du fichier pour insertion des images en page
            mInt = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dossier
                    + cheminSortie), "ISO-8859-1")));
            mInt.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
            mInt.println("<html>");
            mInt.println("<head><title>Images en page ou icone</title></head>");
            mInt.println("<body>");
            mInt.println("<table border=\"1\">");
            mInt.println("<tr><th>nom</th><th>contribution</th><th>largeur1</th><th>hauteur1</th>"
                    + "<th>redim.</th><th>largeur2</th><th>hauteur2</th><th>carte</th>"
                    + "<th>nouveau nom</th><th>localisation</th></tr>");

            // Each child of the root is one image entry with attributes contrib, nomlocal and
            // localisation; its source is looked up at site/images/contrib/nomlocal.
            for (XMLTree image = arbreIn.first_child; image != null; image = image.next_brother) {
                String contrib = image.getAttVal("contrib");
                String nomLocal = image.getAttVal("nomlocal");
                String localisation = image.getAttVal("localisation");

                // chercher le fichier image local
                File fichierImage = new File(dossier + "site" + slash + "images" + slash + contrib + slash + nomLocal);
                // Entries that are neither page nor icon and do not have one of these extensions
                // are skipped and get no row.
                if ("page".equals(localisation) || "ic\u00f4ne".equals(localisation) || nomLocal.toLowerCase().endsWith(".mng")
                        || nomLocal.toLowerCase().endsWith(".mpg") || nomLocal.toLowerCase().endsWith(".mpeg")) {
                    // la taille max pour l'icône est 100x100 et pour page 300x300
                    int HAUTEURMAX = 500;
                    int LARGEURMAX = 500;
                    // Default for other entries, for example an .mng placed elsewhere: a 500 by
                    // 500 limit in images_texte. The branches below narrow the limit and switch
                    // the directory.
                    File fichierCible = new File(dossier + "site" + slash + "images_texte" + slash + contrib + slash + nomLocal);
                    if ("ic\u00f4ne".equals(localisation)) {
                        HAUTEURMAX = 100;
                        LARGEURMAX = 100;
                        fichierCible = new File(dossier + "site" + slash + "images_icone" + slash + contrib + slash + nomLocal);
                    } else if ("page".equals(localisation)) {
                        HAUTEURMAX = 300;
                        LARGEURMAX = 300;
                        fichierCible = new File(dossier + "site" + slash + "images_page" + slash + contrib + slash + nomLocal);
                    }

                    int hauteur = 0;
                    int largeur = 0;
                    int hauteurAp = 0;
                    int largeurAp = 0;

                    String aucarte = "non";
                    // test avec la carte
                    String nomLocalSansExt = nomLocal;
                    // Strips only the last extension, so a.b.png gives a.b; this base name is used
                    // for the .carte, .html and mosaic paths.
                    if (nomLocalSansExt.indexOf('.') != -1)
                        nomLocalSansExt = nomLocalSansExt.substring(0, nomLocalSansExt.lastIndexOf('.'));
                    File fichierCarte = new File(dossier + "site" + slash + "images" + slash + contrib + slash
                            + nomLocalSansExt + ".carte");
                    // aucarte records that a map sits beside the source image, whatever the
                    // localisation.
                    if (fichierCarte.exists())
                        aucarte = "oui";

                    if (fichierImage.exists() && fichierImage.isFile()) {

                        // récupérer les dimensions de l'image
                        ImAnim anim = ImAnimFactory.create(fichierImage);
                        // An unrecognised format is skipped entirely, without a row in the table.
                        if (anim == null) {
                            erreur("Format inconnu: " + fichierImage.getName());
                            continue;
                        }
                        anim.open(fichierImage);
                        largeur = anim.getWidth();
                        hauteur = anim.getHeight();
                        // Negative sizes mean the reader failed; zeroing them keeps the entry in
                        // the table, and with 0 below both limits no resize happens.
                        if (largeur < 0 || hauteur < 0) {
                            erreur("Erreur pour trouver les dimensions de " + contrib + slash + nomLocal);
                            largeur = 0; // image ignorée
                            hauteur = 0;
                        }

                        // MPEG files are never rescaled, only listed; the wrapper pages below are
                        // also written only for images that needed resizing.
                        if ((largeur > LARGEURMAX || hauteur > HAUTEURMAX) && !(anim instanceof MPEGAnim)) {
                            // redimensionner l'image et la sauvegarder dans
                            // le répertoire cible
                            // au cas où le répertoire n'existerait pas
                            File repCible = new File(fichierCible.getParent());
                            if (!repCible.exists())
                                repCible.mkdirs();

                            // Compares how far each side overflows and fits the larger overflow to
                            // its limit, keeping the aspect ratio. With a 300x300 limit, 900x600
                            // gives 3.0 > 2.0, so 300 wide and round(300/900*600)=200 high;
                            // 400x800 gives 300 high and round(300/800*400)=150 wide.
                            if (1.0 * largeur / LARGEURMAX > 1.0 * hauteur / HAUTEURMAX) {
                                // peut occuper toute la largeur
                                largeurAp = LARGEURMAX;
                                hauteurAp = (int) Math.round(1.0 * LARGEURMAX / largeur * hauteur);
                                // Clamps the computed side so rounding cannot push it past its
                                // limit.
                                if (hauteurAp > HAUTEURMAX)
                                    hauteurAp = HAUTEURMAX;
                            } else {
                                // peut occuper toute la hauteur
                                hauteurAp = HAUTEURMAX;
                                largeurAp = (int) Math.round(1.0 * HAUTEURMAX / hauteur * largeur);
                                if (largeurAp > LARGEURMAX)
                                    largeurAp = LARGEURMAX;
                            }

                            // Rescales only when the target is missing or older than the source;
                            // the new sizes are still computed and listed either way.
                            if (!fichierCible.exists() || fichierImage.lastModified() > fichierCible.lastModified()) {
                                message("   " + nomLocal + " dans " + contrib + " en " + largeur + " x " + hauteur, Color.GRAY,
                                        true, false);
                                anim.rescale(fichierCible, largeurAp, hauteurAp);
                            }

                            // copier la carte s'il y en a une
                            if (fichierCarte.exists() && "page".equals(localisation)) {
                                File fichierCibleCarte = new File(dossier + "site" + slash + "images_page" + slash
                                        + contrib + slash + nomLocalSansExt + ".carte");
                                copierFichier(fichierCarte, fichierCibleCarte);
                            }

                            // The wrapper page is written beside the source in site/images on
                            // every run and shows the full-size original at its original size.
                            if (anim instanceof PNGImage) {
                                // ajouter un fichier .html
                                File frame = new File(dossier + "site" + slash + "images" + slash + contrib + slash
                                        + nomLocalSansExt + ".html");
                                PrintWriter mFrame = new PrintWriter(new BufferedWriter(new FileWriter(frame)));
                                mFrame.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
                                mFrame.println("<html>");
                                mFrame.println("<head>");
                                mFrame.println("<title>" + fichierImage.getName() + "</title>");
                                mFrame.println("</head>");
                                mFrame.println("<body>");
                                mFrame.println("<img width=\"" + largeur + "\" height=\"" + hauteur + "\" src=\""
                                        + fichierImage.getName() + "\">");
                                mFrame.println("</body>");
                                mFrame.println("</html>");
                                mFrame.close();
                            } else if (anim instanceof MNGAnim) {
                                // ajouter un fichier .html
                                File frame = new File(dossier + "site" + slash + "images" + slash + contrib + slash
                                        + nomLocalSansExt + ".html");
                                PrintWriter mFrame = new PrintWriter(new BufferedWriter(new FileWriter(frame)));
                                mFrame.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
                                mFrame.println("<html>");
                                mFrame.println("<head>");
                                mFrame.println("<title>" + fichierImage.getName() + "</title>");
                                mFrame.println("</head>");
                                mFrame.println("<body>");

                                // From site/images/contrib, "../../" climbs back to site, and each
                                // '/' in the base name adds one level. Example: anim/a.mng gives
                                // ../../../, so applets/mngplay.jar resolves under site.
                                String codebase = "../../";
                                for (int i = 0; i < nomLocalSansExt.length(); i++)
                                    if (nomLocalSansExt.charAt(i) == '/')
                                        codebase = codebase + "../";

                                mFrame.println("<applet code=\"MNG_LC_Player.class\" width=\"" + largeur + "\" height=\"" + hauteur
                                        + "\" codebase=\"" + codebase + "\" archive=\"applets/mngplay.jar\">");
                                mFrame.println("<param name=\"src\" value=\"" + fichierImage.getName() + "\">");
                                mFrame.println("<param name=\"bgcolor\" value=\"#FFFFFF\">");
                                mFrame.println("<param name=\"caching\" value=\"off\">");
                                mFrame.println("</applet>");

                                mFrame.println("</body>");
                                mFrame.println("</html>");
                                mFrame.close();
                            }
                        }
                        // Mosaics are made for each MNG and multi-frame GIF, resized or not, under
                        // site/images_anims with the same base name; an MNG also needs positive
                        // sizes and is closed here.
                        if (anim instanceof MNGAnim) {
                            // créer une image fixe de 4 vues de l'animation
                            // et la sauver avec ".png"
                            File fichierAnim = new File(dossier + "site" + slash + "images_anims" + slash + contrib + slash
                                    + nomLocalSansExt + ".png");
                            if (largeur > 0 && hauteur > 0 && (!fichierAnim.exists() || fichierImage.lastModified() > fichierAnim.lastModified())) {
                                fichierAnim.getParentFile().mkdirs();
                                creerImageFixe(anim, fichierAnim);
                            }
                            ((MNGAnim) anim).close();
                        } else if (anim instanceof GIFAnim && anim.getImageCount() > 1) {
                            // créer une image fixe de 4 vues de l'animation
                            // et la sauver avec ".gif"
                            File fichierAnim = new File(dossier + "site" + slash + "images_anims" + slash + contrib + slash
                                    + nomLocalSansExt + ".gif");
                            if (!fichierAnim.exists() || fichierImage.lastModified() > fichierAnim.lastModified()) {
                                fichierAnim.getParentFile().mkdirs();
                                creerImageFixe(anim, fichierAnim);
                            }
                        }
                    }
                    // Any existing source gets a row, even when its sizes could not be read.
                    if (fichierImage.exists()) {
                        String aucrop = "non";
                        // aucrop is "oui" whenever a target copy exists, which can come from an
                        // earlier run even when no resize was needed now.
                        if (fichierCible.exists()) {
                            aucrop = "oui";
                        }

                        mInt.println("<tr>");
                        // New sizes of zero mean no resize was computed, so the row repeats the
                        // original sizes.
                        if (largeurAp == 0 && hauteurAp == 0) {
                            largeurAp = largeur;
                            hauteurAp = hauteur;
                        }
                        mInt.println("<td>" + nomLocal + "</td> <td>" + contrib + "</td> <td>" + largeur + "</td> <td>"
                                + hauteur + "</td> <td>" + aucrop + "</td> <td>" + largeurAp + "</td> <td>" + hauteurAp
                                + "</td> <td>" + aucarte + "</td><td>" + nomLocal + "</td><td>" + localisation + "</td>");
                        mInt.println("</tr>");
                    }
                }
            }

            // fermeture du fichier
            mInt.println("</table>");
            mInt.println("</body>");
            mInt.println("</html>");
            // Closed here and again in finally; a second close of a PrintWriter has no effect.
            mInt.close();
        } catch (Exception e) {
            // Any exception, including a missing input file, is reported and ends the whole run;
            // rows already written are flushed by the close in finally.
            erreur(e);
        } finally {
            if (mInt != null)
                mInt.close();
        }
    }

    // crée une image fixe à partir de l'image en paramètre
    public void creerImageFixe(ImAnim anim, File fichier) {
        // Builds a mosaic twice the source width and height from four frames at indexes n/4+1,
        // n/2+1, 3n/4+1 and n. For n=8 that gives 3, 5, 7 and 8; for n=4 it gives 2, 3, 4 and 4.
        int largeur = anim.getWidth();
        int hauteur = anim.getHeight();
        int nbimages = anim.getImageCount();

        try {

            BufferedImage bi = new BufferedImage(largeur * 2, hauteur * 2, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            WaitingObserver picobs = new WaitingObserver();

            // chaque image est lue puis tracée dans un quart de l'image fixe
            Image img = anim.getImage(nbimages / 4 + 1);
            // drawImage returns false while the frame is still loading; the observer then blocks
            // until ALLBITS or ABORT arrives, and the frame is drawn again.
            if (!g.drawImage(img, 0, 0, picobs)) {
                picobs.attendre();
                g.drawImage(img, 0, 0, null);
            }

            img = anim.getImage(nbimages / 2 + 1);
            if (!g.drawImage(img, largeur, 0, picobs)) {
                picobs.attendre();
                g.drawImage(img, largeur, 0, null);
            }

            img = anim.getImage(nbimages * 3 / 4 + 1);
            if (!g.drawImage(img, 0, hauteur, picobs)) {
                picobs.attendre();
                g.drawImage(img, 0, hauteur, null);
            }

            img = anim.getImage(nbimages);
            if (!g.drawImage(img, largeur, hauteur, picobs)) {
                picobs.attendre();
                g.drawImage(img, largeur, hauteur, null);
            }

            // A one-pixel black border and cross separate the four quarters.
            g.setColor(Color.black);
            g.drawRect(0, 0, largeur * 2 - 1, hauteur * 2 - 1);
            g.drawLine(0, hauteur, largeur * 2 - 1, hauteur);
            g.drawLine(largeur, 0, largeur, hauteur * 2 - 1);
            g.dispose();

            // The output format follows the target name: a .gif name is written through ImageIO,
            // where false means no writer was found, and anything else is encoded as PNG with
            // alpha and compression level 9.
            if (fichier.getName().endsWith(".gif")) {
                if (!ImageIO.write(bi, "gif", fichier))
                    throw new IOException("GIF encoding " + fichier.getPath());
                return;
            }

            PngEncoder encoder = new PngEncoder(bi, true, PngEncoder.FILTER_NONE, 9);
            FileOutputStream outstream = new FileOutputStream(fichier);

            try {
                byte[] pngbytes = encoder.pngEncode();

                if (pngbytes == null)
                    throw new IOException("PNG encoding " + fichier.getPath());

                outstream.write(pngbytes);
                outstream.flush();
            } finally {
                outstream.close();
            }

        }

        catch (IOException e) {
            erreur(e);
        }
    }

    class WaitingObserver implements ImageObserver {
        /**
         * volatile because imageUpdate runs on the image-loading thread while attendre polls on
         * the caller's thread.
         */
        volatile boolean stillwaiting = true;

        /**
         * Polls every 100 ms until imageUpdate clears the flag, then resets it so the same
         * observer can wait for the next frame; an interrupt is printed and the wait continues.
         */
        public void attendre() {
            while (stillwaiting) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    System.err.println("InterruptedException: " + e.getMessage());
                }
            }
            stillwaiting = true; // prêt pour l'image suivante
        }

        /**
         * Returning false tells the producer that no more updates are wanted; ERROR alone only
         * prints, and waiting continues until ALLBITS or ABORT.
         */
        public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
            if ((infoflags & ALLBITS) != 0) {
                stillwaiting = false;
                return false;
            }
            if ((infoflags & ERROR) != 0)
                System.err.println("imageUpdate: ERROR");
            if ((infoflags & ABORT) != 0) {
                System.err.println("imageUpdate: ABORT");
                stillwaiting = false;
                return false;
            }
            return true;
        }
    }

    /**
     * Prints the stack trace to standard error, then reports the class name and message through
     * the handler or the console.
     */
    void erreur(Exception e) {
        e.printStackTrace();
        erreur(e.getClass().getName() + ": " + e.getMessage());
    }

    void erreur(String m) {
        if (messhdl != null)
            messhdl.erreur(m);
        else
            System.err.println(m);
    }

    void message(String m) {
        if (messhdl != null)
            messhdl.message(m);
        else
            System.out.println(m);
    }

    /**
     * With a handler, colour and style are passed on; without one, the text goes to standard
     * output unstyled.
     */
    void message(String m, Color c, boolean gras, boolean italique) {
        if (messhdl != null)
            messhdl.message(m, c, gras, italique);
        else
            System.out.println(m);
    }

    // méthode de copie
    public static void copierFichier(File source, File cible) throws IOException {
        // Copies in 32-byte chunks through 1024-byte buffered streams, overwriting the target; the
        // caller has already created the target directory in the resize branch, and both streams
        // are closed even when a read or write fails.
        int len;
        int l_buffer = 1024;
        BufferedInputStream fsin = new BufferedInputStream(new FileInputStream(source), l_buffer);
        BufferedOutputStream fsout = new BufferedOutputStream(new FileOutputStream(cible), l_buffer);
        byte buf[] = new byte[32];
        try {
            while ((len = fsin.read(buf)) != -1)
                fsout.write(buf, 0, len);
            fsout.flush();
        } finally {
            fsin.close();
            fsout.close();
        }
    }

}
