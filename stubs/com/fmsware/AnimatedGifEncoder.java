package com.fmsware;

// Remplaçant de com.fmsware.AnimatedGifEncoder (encodeur GIF animé de Kevin Weiner, FM Software, modifié pour
// Taltalin) : seuls les membres appelés par taltalin.GIFAnim ; le GIF89a est écrit pour de vrai par l'écrivain GIF
// de javax.imageio et ses métadonnées (arbres javax_imageio_gif_stream_1.0 et javax_imageio_gif_image_1.0).
// Les images à palette (TYPE_BYTE_INDEXED) gardent leurs index ; leur palette sert de table locale quand elle
// n'est pas la table globale.

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class AnimatedGifEncoder {

    private static final String[] DISPOSITIONS =
        {"none", "doNotDispose", "restoreToBackgroundColor", "restoreToPrevious"};

    private FileOutputStream fichier;
    private ImageOutputStream sortie;
    private ImageWriter ecrivain;
    private boolean premiere = true;
    private int repetition = -1;
    private byte[] gct = null;
    private int delai = 0;
    /**
     * Disposal stays 0 unless set; the imitated encoder switches to 2 when a transparent colour is
     * given and no disposal was set.
     */
    private int disposition = 0;
    private Color couleurTransparente = null;
    private int indexTransparent = -1;

    public void start(String chemin) throws IOException {
        fichier = new FileOutputStream(chemin);
        sortie = ImageIO.createImageOutputStream(fichier);
        ecrivain = ImageIO.getImageWritersByFormatName("gif").next();
        ecrivain.setOutput(sortie);
    }

    // nombre de boucles (0 : sans fin)
    public void setRepeat(int repetition) {
        this.repetition = repetition;
    }

    // table de couleurs globale (r, g, b, r, g, b...)
    public void setGct(byte[] rgb) {
        gct = rgb;
    }

    // en millisecondes
    public void setDelay(int ms) {
        delai = Math.round(ms / 10.0f);
    }

    public void setDispose(int disposition) {
        this.disposition = disposition;
    }

    // couleur transparente, utilisée si aucun index transparent n'est donné
    public void setTransparent(Color c) {
        couleurTransparente = c;
    }

    public void setTransparentIndex(int index) {
        indexTransparent = index;
    }

    public void addFrame(BufferedImage image) throws IOException {
        addFrame(image, new int[] {0, 0, image.getWidth(), image.getHeight()});
    }

    // image placée en x, y de l'écran logique : dimension = {x, y, largeur, hauteur}
    public void addFrame(BufferedImage image, int[] dimension) throws IOException {
        // An image without an IndexColorModel fails this cast, whereas the imitated encoder
        // quantizes any image itself.
        IndexColorModel icmImage = (IndexColorModel) image.getColorModel();
        int[] palette = new int[icmImage.getMapSize()];
        icmImage.getRGBs(palette);
        int trans = indexTransparent;
        // Only an exact RGB match gives a transparent index here; the imitated encoder takes the
        // closest palette colour.
        for (int i = 0; trans == -1 && couleurTransparente != null && i < palette.length; i++) {
            if ((palette[i] & 0xffffff) == (couleurTransparente.getRGB() & 0xffffff)) {
                trans = i;
            }
        }
        // la palette de l'image avec l'index transparent demandé (l'écrivain le prend dans la palette)
        IndexColorModel icm = new IndexColorModel(icmImage.getPixelSize(), palette.length, palette, 0, false, trans,
            icmImage.getTransferType());
        BufferedImage bi = new BufferedImage(icm, image.getRaster(), false, null);

        if (premiere) {
            IIOMetadata flux = ecrivain.getDefaultStreamMetadata(null);
            IIOMetadataNode racine = new IIOMetadataNode("javax_imageio_gif_stream_1.0");
            IIOMetadataNode ecran = noeud(racine, "LogicalScreenDescriptor");
            ecran.setAttribute("logicalScreenWidth", "" + (dimension[0] + dimension[2]));
            ecran.setAttribute("logicalScreenHeight", "" + (dimension[1] + dimension[3]));
            ecran.setAttribute("colorResolution", "8");
            ecran.setAttribute("pixelAspectRatio", "0");
            if (gct != null) {
                IIOMetadataNode table = noeud(racine, "GlobalColorTable");
                table.setAttribute("sizeOfGlobalColorTable", "" + gct.length / 3);
                table.setAttribute("backgroundColorIndex", "0");
                table.setAttribute("sortFlag", "FALSE");
                for (int i = 0; i < gct.length / 3; i++) {
                    IIOMetadataNode c = noeud(table, "ColorTableEntry");
                    c.setAttribute("index", "" + i);
                    c.setAttribute("red", "" + (gct[3 * i] & 0xff));
                    c.setAttribute("green", "" + (gct[3 * i + 1] & 0xff));
                    c.setAttribute("blue", "" + (gct[3 * i + 2] & 0xff));
                }
            }
            flux.mergeTree("javax_imageio_gif_stream_1.0", racine);
            ecrivain.prepareWriteSequence(flux);
        }

        IIOMetadata meta = ecrivain.getDefaultImageMetadata(new ImageTypeSpecifier(bi), null);
        IIOMetadataNode racine = new IIOMetadataNode("javax_imageio_gif_image_1.0");
        IIOMetadataNode desc = noeud(racine, "ImageDescriptor");
        desc.setAttribute("imageLeftPosition", "" + dimension[0]);
        desc.setAttribute("imageTopPosition", "" + dimension[1]);
        desc.setAttribute("imageWidth", "" + dimension[2]);
        desc.setAttribute("imageHeight", "" + dimension[3]);
        desc.setAttribute("interlaceFlag", "FALSE");
        IIOMetadataNode gce = noeud(racine, "GraphicControlExtension");
        gce.setAttribute("disposalMethod", DISPOSITIONS[disposition]);
        gce.setAttribute("userInputFlag", "FALSE");
        gce.setAttribute("transparentColorFlag", (trans != -1) ? "TRUE" : "FALSE");
        gce.setAttribute("delayTime", "" + delai);
        gce.setAttribute("transparentColorIndex", "" + Math.max(trans, 0));
        if (premiere && repetition >= 0) {
            IIOMetadataNode appli = noeud(noeud(racine, "ApplicationExtensions"), "ApplicationExtension");
            appli.setAttribute("applicationID", "NETSCAPE");
            appli.setAttribute("authenticationCode", "2.0");
            appli.setUserObject(new byte[] {1, (byte) repetition, (byte) (repetition >> 8)});
        }
        meta.mergeTree("javax_imageio_gif_image_1.0", racine);
        ecrivain.writeToSequence(new IIOImage(bi, null, meta), null);
        premiere = false;
    }

    public void finish() throws IOException {
        if (!premiere) {
            ecrivain.endWriteSequence();
        }
        ecrivain.dispose();
        sortie.close();
        fichier.close();
    }

    private static IIOMetadataNode noeud(IIOMetadataNode parent, String nom) {
        IIOMetadataNode n = new IIOMetadataNode(nom);
        parent.appendChild(n);
        return n;
    }
}
