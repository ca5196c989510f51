package MNGDecoder;

// Remplaçant de la classe MNGLib de la bibliothèque MNGDecoder : lit pour de vrai les morceaux (chunks)
// d'un fichier MNG avec le JDK ; chaque PNG inclus est rendu par MNGObject (décodé par javax.imageio).

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

public class MNGLib
{
    private static final byte[] SIGNATURE = {(byte)138, 'M', 'N', 'G', 13, 10, 26, 10};

    private File fichier;
    private ByteBuffer flux = null;
    private MNGParam param = null;
    private boolean fin = false;

    public MNGLib(File f)
    {
        fichier = f;
    }

    public static boolean checkSignature(File f) throws IOException
    {
        try (FileInputStream in = new FileInputStream(f))
        {
            return Arrays.equals(in.readNBytes(8), SIGNATURE);
        }
    }

    public void openStream() throws IOException
    {
        flux = ByteBuffer.wrap(Files.readAllBytes(fichier.toPath()));
    }

    public boolean existsStream()
    {
        return flux != null;
    }

    // lit les morceaux de l'en-tête jusqu'à la première image
    public boolean readInfo() throws IOException
    {
        flux.position(8);
        param = new MNGParam();
        fin = false;
        boolean mhdr = false;

        while (!isEOS() && !"IHDR".equals(typeSuivant()))
        {
            int debut = flux.position();
            String type = lireChunk();
            if (type.equals("MHDR")) mhdr = true;
            traiter(type, flux.slice(debut + 8, flux.position() - debut - 12));
        }

        return mhdr;
    }

    public MNGParam getInfo()
    {
        return param;
    }

    public boolean isEOS()
    {
        return fin || flux.remaining() < 12;
    }

    // l'image suivante (de IHDR à IEND), après les morceaux FRAM, DEFI... qui la précèdent
    public MNGObject getMNGObject() throws IOException
    {
        while (!isEOS())
        {
            int debut = flux.position();
            String type = lireChunk();

            if (type.equals("IHDR"))
            {
                while (!type.equals("IEND")) type = lireChunk();
                return new MNGObject(Arrays.copyOfRange(flux.array(), debut, flux.position()), param.pallet, param.trans);
            }

            traiter(type, flux.slice(debut + 8, flux.position() - debut - 12));
        }

        return null;
    }

    public void reopenStream() throws IOException
    {
        readInfo();
    }

    public void closeStream()
    {
        flux = null;
    }

    private String typeSuivant()
    {
        return new String(flux.array(), flux.position() + 4, 4);
    }

    // passe un morceau entier (longueur, type, données, CRC) et rend son type
    private String lireChunk() throws IOException
    {
        if (flux.remaining() < 12) throw new EOFException("MNG tronqué");
        String type = typeSuivant();
        int n = flux.getInt();
        flux.position(flux.position() + n + 8);
        return type;
    }

    private void traiter(String type, ByteBuffer d)
    {
        if (type.equals("MHDR"))
        {
            param.width = d.getInt();
            param.height = d.getInt();
            param.tps = d.getInt();
            param.frames = d.getInt(16);
            param.profile = d.getInt(24);
        }
        else if (type.equals("TERM"))
        {
            param.action = d.get() & 0xff;
            if (d.remaining() >= 9)
            {
                param.after = d.get() & 0xff;
                param.delay = d.getInt();
                param.limit = d.getInt();
            }
        }
        else if (type.equals("PLTE"))
        {
            param.p_len = d.remaining() / 3;
            param.pallet = new byte[3][param.p_len];
            for (int i = 0; i < param.p_len; i++)
                for (int c = 0; c < 3; c++) param.pallet[c][i] = d.get();
        }
        else if (type.equals("tRNS"))
        {
            param.t_len = d.remaining();
            param.trans = new byte[param.t_len];
            d.get(param.trans);
        }
        else if (type.equals("BACK"))
        {
            param.back = new int[] {d.getShort() & 0xffff, d.getShort() & 0xffff, d.getShort() & 0xffff};
        }
        else if (type.equals("FRAM") && d.hasRemaining())
        {
            int mode = d.get();
            if (mode != 0) param.f_mode = mode;
            while (d.hasRemaining() && d.get() != 0);   // nom
            if (d.remaining() >= 4)
            {
                int changeDelai = d.get();
                d.position(d.position() + 3);
                if (changeDelai != 0) param.f_delay = d.getInt();
            }
        }
        else if (type.equals("DEFI"))
        {
            param.x_location = (d.remaining() >= 12) ? d.getInt(4) : 0;
            param.y_location = (d.remaining() >= 12) ? d.getInt(8) : 0;
        }
        else if (type.equals("MEND"))
        {
            fin = true;
        }
    }
}
