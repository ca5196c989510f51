package MNGDecoder;

// Remplaçant de la classe MNGObject de la bibliothèque MNGDecoder : une image PNG incluse dans un MNG,
// décodée pour de vrai par javax.imageio (avec le PLTE et le tRNS globaux quand son PLTE est vide ou absent).

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

public class MNGObject
{
    private byte[] chunks;
    private byte[][] pallet;
    private byte[] trans;

    MNGObject(byte[] chunks, byte[][] pallet, byte[] trans)
    {
        this.chunks = chunks;
        this.pallet = pallet;
        this.trans = trans;
    }

    public BufferedImage getImage() throws IOException
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte)137, 'P', 'N', 'G', 13, 10, 26, 10});

        ByteBuffer b = ByteBuffer.wrap(chunks);
        boolean indexee = (chunks[8 + 9] == 3);
        boolean plte = false, trns = false, globale = false, idat = false;

        while (b.hasRemaining())
        {
            int debut = b.position();
            int n = b.getInt();
            String type = new String(chunks, debut + 4, 4);
            b.position(debut + n + 12);

            if (indexee && pallet != null && (type.equals("PLTE") && n == 0 || type.equals("IDAT") && !plte))
            {
                byte[] rvb = new byte[3 * pallet[0].length];
                for (int i = 0; i < rvb.length; i++) rvb[i] = pallet[i % 3][i / 3];
                ecrireChunk(png, "PLTE", rvb);
                plte = globale = true;
                if (type.equals("PLTE")) continue;
            }
            if (type.equals("IDAT") && !idat && globale && !trns && trans != null) ecrireChunk(png, "tRNS", trans);

            plte |= type.equals("PLTE");
            trns |= type.equals("tRNS");
            idat |= type.equals("IDAT");
            png.write(chunks, debut, n + 12);
        }

        return ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
    }

    private static void ecrireChunk(ByteArrayOutputStream png, String type, byte[] donnees)
    {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(donnees);
        png.writeBytes(ByteBuffer.allocate(4).putInt(donnees.length).array());
        png.writeBytes(type.getBytes());
        png.writeBytes(donnees);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int)crc.getValue()).array());
    }
}
