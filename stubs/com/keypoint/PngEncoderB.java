package com.keypoint;

// Remplaçant de la classe PngEncoderB (variante de PngEncoder qui écrit les images à palette) : encode
// pour de vrai avec le JDK (java.util.zip) et les aides de PngEncoder (jcommon). Les autres images
// sont encodées par PngEncoder lui-même.

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class PngEncoderB extends PngEncoder
{
    private BufferedImage bi;
    private boolean pasDePalette = false;

    public PngEncoderB(BufferedImage bi, boolean encodeAlpha, int filter, int compressionLevel)
    {
        super(bi, encodeAlpha, filter, compressionLevel);
        this.bi = bi;
    }

    // PLTE vide et pas de tRNS : la palette globale du MNG s'applique
    public void setPasDePalette(boolean b)
    {
        pasDePalette = b;
    }

    public byte[] pngEncode()
    {
        if (!(bi.getColorModel() instanceof IndexColorModel)) return super.pngEncode();

        IndexColorModel icm = (IndexColorModel)bi.getColorModel();
        int w = bi.getWidth();
        int h = bi.getHeight();

        pngBytes = new byte[1000];
        maxPos = 0;
        bytePos = writeBytes(new byte[] {(byte)137, 'P', 'N', 'G', 13, 10, 26, 10}, 0);

        // 8 bits par pixel, type de couleur 3 (palette)
        ecrireChunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte)8).put((byte)3).array());

        byte[] rvb = new byte[pasDePalette ? 0 : 3 * icm.getMapSize()];
        for (int i = 0; i < rvb.length; i++) rvb[i] = (byte)(icm.getRGB(i / 3) >> (16 - 8 * (i % 3)));
        ecrireChunk("PLTE", rvb);

        int trans = icm.getTransparentPixel();
        if (!pasDePalette && trans != -1)
        {
            byte[] alpha = new byte[trans + 1];
            Arrays.fill(alpha, (byte)255);
            alpha[trans] = 0;
            ecrireChunk("tRNS", alpha);
        }

        // lignes précédées du filtre 0, compressées
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream dos = new DeflaterOutputStream(idat, new Deflater(compressionLevel)))
        {
            Raster r = bi.getRaster();
            byte[] ligne = new byte[w + 1];
            for (int y = 0; y < h; y++)
            {
                for (int x = 0; x < w; x++) ligne[x + 1] = (byte)r.getSample(x, y, 0);
                dos.write(ligne);
            }
        }
        catch (java.io.IOException e) { return null; }
        ecrireChunk("IDAT", idat.toByteArray());

        writeEnd();

        return resizeByteArray(pngBytes, maxPos);
    }

    private void ecrireChunk(String type, byte[] donnees)
    {
        bytePos = writeInt4(donnees.length, bytePos);
        int debut = bytePos;
        bytePos = writeBytes(type.getBytes(), bytePos);
        bytePos = writeBytes(donnees, bytePos);
        crc.reset();
        crc.update(pngBytes, debut, bytePos - debut);
        bytePos = writeInt4((int)crc.getValue(), bytePos);
    }
}
