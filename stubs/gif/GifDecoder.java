package gif;

// Remplaçant de gif.GifDecoder (décodeur GIF de Kevin Weiner, FM Software, modifié pour Taltalin) :
// seuls les membres appelés par taltalin.GIFAnim ; le décodage est fait pour de vrai par le lecteur GIF
// de javax.imageio et ses métadonnées (arbres javax_imageio_gif_stream_1.0 et javax_imageio_gif_image_1.0).

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

public class GifDecoder {

    private static final List<String> DISPOSITIONS =
        Arrays.asList("none", "doNotDispose", "restoreToBackgroundColor", "restoreToPrevious");

    private boolean indexation = false;
    private final List<BufferedImage> images = new ArrayList<>();
    private final List<Integer> delais = new ArrayList<>();
    private final List<Integer> transparents = new ArrayList<>();
    private final List<Integer> dispositions = new ArrayList<>();
    /**
     * Starts at -1 when there is no NETSCAPE extension; the imitated decoder starts from 1.
     */
    private int boucle = -1;
    private int[] gct = null;
    private int indexFond = 0;

    // true : images TYPE_BYTE_INDEXED avec la palette du GIF et son index transparent
    public void setIndexation(boolean indexation) {
        this.indexation = indexation;
    }

    // 0 : ok, 1 : erreur de format, 2 : erreur d'ouverture
    public int read(String chemin) {
        ImageInputStream flux;
        try {
            flux = ImageIO.createImageInputStream(new FileInputStream(chemin));
        } catch (IOException e) {
            return 2;
        }
        ImageReader lecteur = ImageIO.getImageReadersByFormatName("gif").next();
        try {
            lecteur.setInput(flux, false, false);
            IIOMetadataNode entete = (IIOMetadataNode) lecteur.getStreamMetadata()
                .getAsTree("javax_imageio_gif_stream_1.0");
            IIOMetadataNode ecran = noeud(entete, "LogicalScreenDescriptor");
            IIOMetadataNode table = noeud(entete, "GlobalColorTable");
            if (table != null) {
                gct = new int[table.getLength()];
                for (int i = 0; i < gct.length; i++) {
                    IIOMetadataNode c = (IIOMetadataNode) table.item(i);
                    gct[i] = 0xff000000 | (entier(c, "red") << 16) | (entier(c, "green") << 8) | entier(c, "blue");
                }
                indexFond = entier(table, "backgroundColorIndex");
            }
            // écran logique composé en ARGB, image après image
            BufferedImage toile = new BufferedImage(entier(ecran, "logicalScreenWidth"),
                entier(ecran, "logicalScreenHeight"), BufferedImage.TYPE_INT_ARGB);
            int nb = lecteur.getNumImages(true);
            for (int n = 0; n < nb; n++) {
                BufferedImage image = lecteur.read(n);
                IIOMetadataNode meta = (IIOMetadataNode) lecteur.getImageMetadata(n)
                    .getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode desc = noeud(meta, "ImageDescriptor");
                IIOMetadataNode gce = noeud(meta, "GraphicControlExtension");
                int delai = 0;
                int disposition = 0;
                int trans = -1;
                if (gce != null) {
                    delai = 10 * entier(gce, "delayTime");
                    disposition = Math.max(0, DISPOSITIONS.indexOf(gce.getAttribute("disposalMethod")));
                    if ("TRUE".equals(gce.getAttribute("transparentColorFlag"))) {
                        trans = entier(gce, "transparentColorIndex");
                    }
                }
                IIOMetadataNode appli = noeud(meta, "ApplicationExtension");
                if (appli != null && "NETSCAPE".equals(appli.getAttribute("applicationID"))) {
                    byte[] donnees = (byte[]) appli.getUserObject();
                    boucle = (donnees[1] & 0xff) | ((donnees[2] & 0xff) << 8);
                }
                delais.add(delai);
                transparents.add(trans);
                dispositions.add(disposition);

                int x = entier(desc, "imageLeftPosition");
                int y = entier(desc, "imageTopPosition");
                BufferedImage avant = (disposition == 3) ? copie(toile) : null;
                Graphics2D g = toile.createGraphics();
                g.drawImage(image, x, y, null);
                images.add(indexation ? indexee(toile, (IndexColorModel) image.getColorModel(), trans) : copie(toile));
                // disposition avant l'image suivante
                if (disposition == 2) {
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(x, y, image.getWidth(), image.getHeight());
                } else if (disposition == 3) {
                    toile = avant;
                }
                g.dispose();
            }
        } catch (IOException e) {
            return 1;
        } finally {
            lecteur.dispose();
            try {
                flux.close();
            } catch (IOException e) {
            }
        }
        return 0;
    }

    public int getFrameCount() {
        return images.size();
    }

    // image n (à partir de 0) : tout l'écran logique, composé
    public BufferedImage getFrame(int n) {
        // An index out of range throws here; the imitated decoder returns null.
        return images.get(n);
    }

    // en millisecondes
    public int getDelay(int n) {
        // An index out of range throws here; the imitated decoder returns -1.
        return delais.get(n);
    }

    // nombre de boucles NETSCAPE2.0 (0 : sans fin), -1 sans cette extension
    public int getLoopCount() {
        return boucle;
    }

    public int[] getGct() {
        return gct;
    }

    public int getBgColor() {
        return (gct == null) ? 0 : gct[indexFond];
    }

    public boolean getTransparency(int n) {
        return transparents.get(n) != -1;
    }

    // index transparent de la première image
    public int getTransIndex() {
        return transparents.get(0);
    }

    // 2 (restauration du fond) si une image le demande, sinon la disposition de la dernière image
    public int getDispose() {
        return dispositions.contains(2) ? 2 : dispositions.get(dispositions.size() - 1);
    }

    private static IIOMetadataNode noeud(IIOMetadataNode racine, String nom) {
        return (IIOMetadataNode) racine.getElementsByTagName(nom).item(0);
    }

    private static int entier(IIOMetadataNode n, String attribut) {
        return Integer.parseInt(n.getAttribute(attribut));
    }

    private static BufferedImage copie(BufferedImage bi) {
        BufferedImage c = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
        bi.copyData(c.getRaster());
        return c;
    }

    // l'écran composé en index de la palette de l'image (les pixels transparents sur l'index transparent)
    private BufferedImage indexee(BufferedImage toile, IndexColorModel icmImage, int trans) {
        int[] palette = new int[icmImage.getMapSize()];
        icmImage.getRGBs(palette);
        IndexColorModel icm = new IndexColorModel(8, palette.length, palette, 0, false, trans, DataBuffer.TYPE_BYTE);
        Map<Integer, Integer> index = new HashMap<>();
        for (int i = palette.length - 1; i >= 0; i--) {
            if (i != trans) {
                index.put(palette[i] | 0xff000000, i);
            }
        }
        BufferedImage bi = new BufferedImage(toile.getWidth(), toile.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, icm);
        WritableRaster r = bi.getRaster();
        for (int y = 0; y < bi.getHeight(); y++) {
            for (int x = 0; x < bi.getWidth(); x++) {
                int rgb = toile.getRGB(x, y);
                if ((rgb >>> 24) == 0) {
                    r.setSample(x, y, 0, (trans != -1) ? trans : indexFond);
                } else {
                    r.setSample(x, y, 0, index.computeIfAbsent(rgb, c -> plusProche(palette, trans, c)));
                }
            }
        }
        return bi;
    }

    // couleur opaque la plus proche dans la palette (images à palette locale)
    private static int plusProche(int[] palette, int trans, int rgb) {
        int meilleur = 0;
        long dmin = Long.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            long dr = ((palette[i] >> 16) & 0xff) - ((rgb >> 16) & 0xff);
            long dg = ((palette[i] >> 8) & 0xff) - ((rgb >> 8) & 0xff);
            long db = (palette[i] & 0xff) - (rgb & 0xff);
            long d = dr * dr + dg * dg + db * db;
            if (i != trans && d < dmin) {
                dmin = d;
                meilleur = i;
            }
        }
        return meilleur;
    }
}
