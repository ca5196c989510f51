/*
 * Reads an MNG animation through MNGLib, composites its objects onto a full-size canvas, resamples
 * each composited frame to a new size, and writes the result as a new MNG file one chunk at a
 * time. The reader state (mng, param, nbimages) is set by open and then used by getImageCount,
 * getImage and rescale, each of which calls reopenStream after walking the stream so the next
 * reader starts again from the first object. The chunk writers build the chunk type and data in
 * the shared pngBytes buffer, with bytePos as the cursor, through the
 * writeInt/writeByte/writeString helpers, then copy it to the DataOutputStream with a CRC32. The
 * command-line entry runs open and then rescale, so open must come first.
 */
package taltalin;

import MNGDecoder.MNGLib;
import MNGDecoder.MNGObject;
import MNGDecoder.MNGParam;

import com.keypoint.PngEncoderB;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.CRC32;

public class MNGAnim implements ImAnim
{
    /**
     * Bit mask 8 of the MHDR simplicity profile, tested against the source profile to set
     * encode_alpha and added into the profile written to the output.
     */
    private static final int PROFILE_TRANS = 8;

    // lecture
    private MNGLib mng = null;
    /**
     * Header information from MNGLib, replaced by getInfo after each object is read, so its fields
     * describe the latest getInfo result rather than always the file header.
     */
    private MNGParam param = null;
    private Image screen = null;
    /**
     * Cached frame count, where -1 means it has not been computed yet.
     */
    private int nbimages = -1;

    // écriture
    protected byte[] pngBytes;
    /**
     * Write cursor into pngBytes; every chunk writer sets it back to 0 before building its chunk.
     */
    protected int bytePos;

    /**
     * Expects the input path, the output path, the new width and the new height; it prints a
     * message and returns on a wrong argument count, a missing input file or a non-numeric size.
     */
    public static void main(String[] args)
    {
        if (args.length != 4) { System.err.println("il faut 4 arguments"); return; } 

        File fe = new File(args[0]);
        if (!fe.exists()) { System.err.println("le fichier n'existe pas"); return; }

        File fs = new File(args[1]);


        int x,y;

        try
        {
            // A non-numeric argument makes the Integer constructor throw NumberFormatException,
            // which is caught here and ends the run after printing the stack trace.
            x = new Integer(args[2]).intValue();
            y = new Integer(args[3]).intValue();
        }
        catch (Exception ee) { ee.printStackTrace(); return; }


        MNGAnim a = new MNGAnim();

        try 
        {
            a.open(fe);
            a.rescale(fs, x, y);
        }
        catch (IOException ioe) 
        { 
            System.err.println("IOException : " + ioe.getMessage()); 
        }
    
    
        return;
    }

    /**
     * Throws IOException at the first step that fails (signature, stream, header), so param stays
     * null and getWidth returns -1 unless every step succeeds.
     */
    public void open(File f) throws IOException
    {
        if (!MNGLib.checkSignature(f)) 
            throw new IOException("Ce n'est pas la signature d'un MNG");

        mng = new MNGLib(f);

        mng.openStream();

        if (!mng.existsStream()) throw new IOException("!mng.existsStream()");

        // The stream is closed before throwing so a header that cannot be read does not leave it
        // open.
        if (!mng.readInfo()) { mng.closeStream(); throw new IOException("!mng.readInfo()"); }

        //Information about MNG
        param = mng.getInfo();

        return;
    }

    public void close() throws IOException
    {
        mng.closeStream();

        return;
    }

    /**
     * Returns -1 before open; afterwards it reports the width from the latest getInfo result.
     */
    public int getWidth()
    {
        if (param == null) return -1;

        return param.width;
    }

    public int getHeight()
    {
        if (param == null) return -1;

        return param.height;
    }

    /**
     * The result is cached in nbimages; the header frame count is used when it is nonzero,
     * otherwise objects are counted by reading until end of stream or until a null object or
     * image. For example, with frames 0 in the header and five images in the stream, the loop
     * counts 5, caches it and rewinds.
     */
    public int getImageCount()
    {
        if (nbimages != -1) return nbimages;
        if (param == null) return 0;

        if (param.frames != 0) { nbimages = param.frames; return nbimages; }

        // pas de nombre de frames dans l'entête: il faut parcourir le flux

        int n = 0;

        try
        {
            while (!mng.isEOS())
            {
                MNGObject m = mng.getMNGObject();
                // Each read replaces param, so after a scan param holds the info of the last
                // object read.
                param = mng.getInfo();
    
                if (m == null) break;
                Image i = m.getImage();
                if (i == null) break;
                n++;
                int x = i.getWidth(null);
            }

            // Rewinds so that getImage or rescale, called after the count, reads from the first
            // object again.
            mng.reopenStream();
        }
        catch (IOException e)
        {
            System.err.println("IOException: " + e.getMessage());
            // compte partiel non gardé ; flux repris au début pour la lecture suivante
            try { mng.reopenStream(); }
            catch (IOException e2) { System.err.println("IOException: " + e2.getMessage()); }
            return n;
        }

        nbimages = n;

        return nbimages;
    }

    /**
     * Draws the first pos objects, each at its x/y location, onto a transparent ARGB canvas of
     * header size, so the result is the accumulated picture after pos objects; pos 0 yields a
     * blank canvas. open must be called first, since a -1 size makes the BufferedImage constructor
     * throw.
     */
    public Image getImage(int pos) throws IOException
    {
        BufferedImage bi = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();

        int i;

        for (i = 0; i < pos; i++)
        {
            // The loop ends early at end of stream or on a null object or image, returning
            // whatever was drawn up to that point.
            if (mng.isEOS()) break;

            MNGObject m = mng.getMNGObject();
            param = mng.getInfo();

            if (m == null) break;
            Image im = m.getImage();
            if (im == null) break;

            g.drawImage(im, param.x_location, param.y_location, null);
        }

        g.dispose();

        // Rewinds so a later call composites from the first object again.
        mng.reopenStream();

        return bi;
    }

    /**
     * Delegates to AWT smooth scaling; the returned Image may be produced lazily by the toolkit.
     */
    public Image rescaleImage(Image image, int nx, int ny)
    {
        return image.getScaledInstance(nx, ny, Image.SCALE_SMOOTH);
    }

    /**
     * Box-filter resampling: each destination pixel's center is mapped back into the source, a
     * window 1/ratio source pixels wide is averaged with partial weights on its edge pixels, and
     * the average is made opaque, optionally snapped to the nearest palette color, and made
     * transparent when the source pixel nearest the center is fully transparent. Example with w=4
     * and nw=2 (ratioX 0.5): i=0 gives x=0.5 and a window from -0.5 to 1.5, so columns 0 and 1 get
     * weight 1 and column 2 gets weight 0.
     */
    public BufferedImage getMyScaledBufferedImage(Image src, int w, int h, int nw, int nh, 
        IndexColorModel icm)
    {
        double ratioX = nw*1.0/w;
        double ratioY = nh*1.0/h;

        BufferedImage imSrc = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = imSrc.createGraphics();
        // The source is copied into an ARGB buffer so its pixels can be read as one int array with
        // getRGB.
        g.drawImage(src, 0, 0, null);
        g.dispose();


        int rvbTrans = 0;
        boolean trans = false;
        int posTrans = -1;
        if (icm != null)
        {
            // When the palette has a transparent index, its RGB is kept so transparent pixels can
            // be written as that exact palette color.
            posTrans = icm.getTransparentPixel();
            if (posTrans == -1) System.out.println("pas de transparence(2)!");
            else { rvbTrans = icm.getRGB(posTrans); trans = true; }
        }


        int[] tableCouleurs = null;
        Hashtable<Integer, Integer> cached = null;

        BufferedImage im;
        if (icm == null)
            im = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        else
        {
            im = new BufferedImage(nw, nh, BufferedImage.TYPE_BYTE_INDEXED, icm);

            tableCouleurs = new int[icm.getMapSize()];
            icm.getRGBs(tableCouleurs);

            // Maps each averaged ARGB value to the palette RGB chosen for it, so repeated colors
            // skip the palette scan.
            cached = new Hashtable<Integer, Integer>();
        }

        // Source pixels are row-major, so pixel (a, b) sits at index b*w + a.
        int[] srcRGB = imSrc.getRGB(0, 0, w, h, null, 0, w);
        int[] dstRGB = new int[nw*nh];

        for (int i = 0; i < nw; i++)
        {
            for (int j = 0; j < nh; j++)
            {
                // Maps the destination pixel center back to source coordinates; the window bounds
                // below are this center plus or minus half a scaled pixel.
                double x = (i+0.5)/ratioX - 0.5;
                double y = (j+0.5)/ratioY - 0.5;
                double aminmoy = x-1/(2*ratioX);
                double amaxmoy = x+1/(2*ratioX);
                double bminmoy = y-1/(2*ratioY);
                double bmaxmoy = y+1/(2*ratioY);
                int aminround = (int)Math.floor(aminmoy + 0.5);
                // The rounded bounds are clamped to the source so the window never reads outside
                // the image.
                if (aminround < 0) aminround = 0;
                int amaxround = (int)Math.floor(amaxmoy + 0.5);
                if (amaxround > w-1) amaxround = w-1;
                int bminround = (int)Math.floor(bminmoy + 0.5);
                if (bminround < 0) bminround = 0;
                int bmaxround = (int)Math.floor(bmaxmoy + 0.5);
                if (bmaxround > h-1) bmaxround = h-1;
                // Coverage of the first and last pixel in each direction; in the w=4, nw=2 example
                // borneax is 0+0.5-(-0.5)=1 and borneaz is 1.5-2+0.5=0.
                double borneax = aminround + 0.5-aminmoy;
                double borneaz = amaxmoy-amaxround + 0.5;
                double bornebx = bminround + 0.5-bminmoy;
                double bornebz = bmaxmoy-bmaxround + 0.5;
                double r = 0;
                double vv = 0;
                double bb = 0;
                double div = 0;

                for (int a = aminround; a <= amaxround; a++)
                {
                    for (int b = bminround; b <= bmaxround; b++)
                    {
                        int rvb2 = srcRGB[b*w + a];
                        // Weight of this source pixel: 1 inside the window, multiplied by the edge
                        // coverage on a border row or column; a one-pixel window gets both
                        // factors.
                        double n = 1;
                        if (a == aminround) n *= borneax;
                        if (a == amaxround) n *= borneaz;
                        if (b == bminround) n *= bornebx;
                        if (b == bmaxround) n *= bornebz;
                        r += n*((rvb2 >> 16)&0xff);
                        vv += n*((rvb2 >> 8)&0xff);
                        bb += n*(rvb2&0xff);
                        div += n;
                    }
                }

                // Normalizes by the total weight so partial edge pixels do not darken the average.
                r /= div;
                vv /= div;
                bb /= div;

                int rr = (int)r;
                int vvv = (int)vv;
                int bbb = (int)bb;

                // Alpha is forced to 255 because only RGB is averaged; transparency is decided
                // separately below.
                int rvb = (255 << 24) | (rr << 16) | (vvv << 8) | bbb;

                if (icm != null)
                {
                    Integer ii = cached.get(new Integer(rvb));

                    if (ii == null)
                    {
                        // palette
                        int pp = -1;
                        long dmin = -1;

                        for (int k = 0; k < tableCouleurs.length; k++)
                        {
                            // The transparent entry is excluded, so opaque pixels are never mapped
                            // to it.
                            if (trans && k == posTrans) continue;

                            int cc = tableCouleurs[k];
                            int r2 = (cc>>16)&0xff;
                            int v2 = (cc>>8)&0xff;
                            int b2 = cc&0xff;

                            // distance ^ 2

                            long dd = (r2-rr)*(r2-rr) + (v2-vvv)*(v2-vvv) + (b2-bbb)*(b2-bbb);

                            // With the strict comparison, ties keep the lowest palette index.
                            if (pp == -1 || dd < dmin)
                            {
                                pp = k;
                                dmin = dd;
                                continue;
                            }
                        }

                        if (pp != -1)
                        {
                            cached.put(new Integer(rvb), new Integer(tableCouleurs[pp]));
                            rvb = tableCouleurs[pp];
                        }

                    }
                    else rvb = ii.intValue();
                }

                // Transparency comes from the single source pixel nearest the window center, not
                // from an average, so edges stay either fully opaque or fully transparent.
                if ((srcRGB[((int)Math.round(y))*w + ((int)Math.round(x))]&(255 << 24)) == 0)
                {
                    // simule de la transparence en recopiant celle de la palette
                    // ou s'il n'y a pas de palette, mettre l'alpha à zéro

                    if (trans) rvb = rvbTrans;
                    else rvb = rvb & ((255 << 16) | (255 << 8) | 255);
                }

                // Destination pixels are stored row-major as j*nw + i to match the setRGB call
                // below.
                dstRGB[j*nw + i] = rvb;
            }
        }

        im.setRGB(0, 0, nw, nh, dstRGB, 0, nw);
        return im;
    }

    /**
     * Resamples with a bicubic AffineTransformOp instead of the box filter; ratioX and ratioY are
     * supplied by the caller and the output is clipped to nw × nh.
     */
    public BufferedImage getScaledBufferedImage(Image src, int w, int h, int nw, int nh, 
        double ratioX, double ratioY, IndexColorModel icm)
    {
        BufferedImage imSrc = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = imSrc.createGraphics();

        WaitingObserver wo = new WaitingObserver();
        // drawImage returns false while the source is still loading; the observer blocks until
        // loading completes or aborts, and the image is then drawn again with the Src composite so
        // its pixels replace the partial drawing.
        if (!g.drawImage(src, 0, 0, wo))
        {
            wo.attendre();

            // reprendre 
            g.setComposite(AlphaComposite.Src);
            g.drawImage(src, 0, 0, null);
        }
        g.dispose();


        AffineTransform at = AffineTransform.getScaleInstance(ratioX, ratioY);
        AffineTransformOp ato = new AffineTransformOp(at, 
            new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC));

        BufferedImage im;
        if (icm == null)
            im = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        else
            im = new BufferedImage(nw, nh, BufferedImage.TYPE_BYTE_INDEXED, icm);


        ato.filter(imSrc, im);

        return im;
    }

    /**
     * Writes, in order: the MNG signature, MHDR, TERM, optional PLTE and tRNS, optional FRAM mode,
     * then for each source object a FRAM when its delay changes, a DEFI offset and the PNG chunks
     * of the resampled and cropped frame, and finally MEND. On IOException the output is closed
     * and deleted and the exception is rethrown.
     */
    public void rescale(File f, int nx, int ny) throws IOException
    {
        System.out.println("rescale " + f.getName() + " " + nx + " " + ny);

        CRC32 crc = new CRC32();

        // Held false, so every test on it below takes the optimizing branch: a forced transparent
        // palette entry, cropped delta frames placed with DEFI, and profile bit 2 set.
        boolean pas_optimiser = false;

        DataOutputStream dos = null;
        try
        {
            dos = new DataOutputStream(new FileOutputStream(f));
            // The eight-byte MNG signature, written straight to the stream since it is not a
            // chunk.
            dos.writeByte(138);
            dos.writeBytes("MNG\r\n");
            dos.writeByte(26);
            dos.writeByte(10);

            // en-tete MNG

            int frames = getImageCount();
            int tps = param.tps;
            int w = getWidth();
            int h = getHeight();
            boolean simplicity_profile_FRAM = (param.f_mode == 3);
            boolean palette_globale = (param.p_len > 0);

            System.out.println("palette globale: " + palette_globale);

            pngBytes = new byte[1000];
            bytePos = 0;

            // The chunk length goes straight to the stream, while the type and data go to
            // pngBytes; the CRC is then computed over pngBytes only, that is over type and data,
            // as PNG chunks require. 28 is seven 4-byte fields.
            dos.writeInt(28);
            writeString("MHDR");
            writeInt4(nx);
            writeInt4(ny);
            writeInt4(tps);
            writeInt4(0); // layer count
            writeInt4(frames);
            writeInt4(0); // playtime
            // The profile written is 1+8+64+128+256 = 457 without bit 2, or 459 with it.
            if (!simplicity_profile_FRAM && pas_optimiser) writeInt4(1 + PROFILE_TRANS + 64 + 128 + 256);
            else writeInt4(1 + 2 + PROFILE_TRANS + 64 + 128 + 256);

            dos.write(pngBytes, 0, bytePos);
            crc.reset();
            crc.update(pngBytes, 0, bytePos);
            dos.writeInt((int)crc.getValue());


            // TERM

            bytePos = 0;
            // TERM data is 10 bytes: two single bytes followed by two 4-byte integers.
            dos.writeInt(10);
            writeString("TERM");
            writeByte(param.action);
            writeByte(param.after);
            writeInt4(param.delay);
            writeInt4(param.limit);
            //ecrire contenu
            dos.write(pngBytes, 0, bytePos);
            crc.reset();
            crc.update(pngBytes, 0, bytePos);
            dos.writeInt((int)crc.getValue());



            // PLTE

            IndexColorModel icm = null;

            if (palette_globale)
            {
                // The source PLTE is copied only when the source also has transparency; otherwise
                // the shifted palette from icmTrans is written below instead.
                if (param.t_len > 0 || pas_optimiser) writePLTE(dos, param.pallet);

                if (param.t_len > 0)
                {
                    System.out.print("couleur trans: " + (param.t_len-1) + "  ");
                    // The last tRNS entry becomes the transparent index; for example t_len 3 makes
                    // index 2 transparent.
                    icm = new IndexColorModel(8, param.pallet[0].length, 
                        param.pallet[0], param.pallet[1], param.pallet[2],
                        param.t_len-1);
                    System.out.println("rgb=" + Long.toString(icm.getRGB(param.t_len-1)&0xffFFffFFl, 16).toUpperCase());

                    writetRNS(dos, param.trans, param.t_len);
                }
                else
                {
                    icm = new IndexColorModel(8, param.pallet[0].length, 
                        param.pallet[0], param.pallet[1], param.pallet[2]);

                    if (pas_optimiser == false)
                    {
                        // brutalement forcer un pixel transparent

                        System.out.println("Création d'une palette avec un pixel transparent...");

                        // icmTrans either inserts a new entry at index 0 or marks an existing
                        // entry transparent, and the PLTE must be written from this changed
                        // palette so frame indices match it.
                        icm = icmTrans(icm);
                        byte[][] palette = new byte[3][icm.getMapSize()];
                        icm.getReds(palette[0]); icm.getGreens(palette[1]); icm.getBlues(palette[2]);
                        writePLTE(dos, palette); // la palette des images (décalée par icmTrans), avant le tRNS

                        int pos = icm.getTransparentPixel();
                        if (pos == -1) 
                        {
                            System.err.println("Erreur: impossible de trouver un volontaire pour devenir transparent");
                        }
                        else
                        {
                            // tRNS lists alpha for entries 0..pos: all 255 except the last, which
                            // is 0. For pos 5 that is five 255 bytes followed by 0; for pos 0 a
                            // single 0 byte.
                            int n = pos + 1;
                            byte[] bs = new byte[n];
                            for (int j = 0; j < n - 1; j++) bs[j] = (byte)255;
                            bs[n - 1] = 0;
                            writetRNS(dos, bs, n);
                        }
                    }
                }
            }


            if (simplicity_profile_FRAM && pas_optimiser)
            {
                writeFRAMmode(dos, 3);
            }


            boolean encode_alpha = ((param.profile & PROFILE_TRANS) != 0);
            System.out.println("encode_alpha: " + encode_alpha);

            // Forced on, since cropped delta frames need transparency whatever the source profile
            // says.
            if (pas_optimiser == false) encode_alpha = true;

            BufferedImage imPrev = null;

            int rvbback = 0;

            if (pas_optimiser == false && param.back != null && param.back.length == 3)
            {
                // Keeps the high byte of each 16-bit background channel, so a channel of 0xABCD
                // becomes 0xAB.
                rvbback = (((param.back[0]>>8)&0xff) << 16) |
                    (((param.back[1]>>8)&0xff) << 8) |
                    ((param.back[2]>>8)&0xff);

                System.out.println("backrgb: " + Long.toString(rvbback&0xffFFffFFl, 16).toUpperCase());
            }


            // Canvas of header size that accumulates every object and is never cleared, so each
            // frame is drawn over the previous ones, as in getImage.
            BufferedImage imFull = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = imFull.createGraphics();
    
            int last_delai = -1;

            while (!mng.isEOS())
            {
                MNGObject m = mng.getMNGObject();
                param = mng.getInfo();

                if (m == null) break;
                Image i = m.getImage();
                // Unlike the other readers, an object without an image is skipped rather than
                // ending the loop.
                if (i == null) continue;

                System.out.print(".");

                double ratioX = nx*1.0/param.width;
                double ratioY = ny*1.0/param.height;


                g.drawImage(i, param.x_location, param.y_location, null);


                // The whole accumulated canvas, not only the new object, is resampled to nx × ny.
                BufferedImage im = getMyScaledBufferedImage(imFull, 
                    param.width, param.height, nx, ny, icm);


                // A FRAM is written only when the delay is nonzero and differs from the last one
                // written; delays 10, 10, 20 produce FRAM chunks before the first and third
                // frames. Mode 1 is used since the mode-3 condition is false here.
                if (param.f_delay != 0)
                {
                    if (param.f_delay != last_delai)
                    {
                        writeFRAMdelay(dos, (simplicity_profile_FRAM && pas_optimiser) ? 3 : 1, param.f_delay);
                        last_delai = param.f_delay;
                    }
                }

                if (pas_optimiser == false)
                {
                    BufferedImage imOpt = optimiser(im, imPrev, rvbback, icm, false, dos);
                    // imPrev keeps the full resampled frame, not the cropped result, so each frame
                    // is diffed against the complete previous frame.
                    imPrev = im;
                    im = imOpt;
                }


                // Encodes with alpha, no row filter and compression level 9.
                PngEncoderB pe = new PngEncoderB(im, encode_alpha, PngEncoderB.FILTER_NONE, 9);

                pe.setPasDePalette(palette_globale);

                byte[] ab = pe.pngEncode();

                if (ab == null)
                {
                    System.out.println("image vide");
                    continue;
                }

                // Skips the eight-byte PNG signature so only the PNG chunks are embedded in the
                // MNG stream.
                dos.write(ab, 8, ab.length-8);
            }

            System.out.println();


            // MEND

            dos.writeInt(0);
            bytePos = 0;
            writeString("MEND");
            dos.write(pngBytes, 0, bytePos);
            crc.reset();
            crc.update(pngBytes, 0, bytePos);
            dos.writeInt((int)crc.getValue());

            // fin

            dos.flush();
            dos.close();


            // Rewinds after a successful write so the same object can be read or rescaled again.
            mng.reopenStream();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            // pas de fichier tronqué laissé derrière
            if (dos != null) { dos.close(); f.delete(); }
            throw ioe;
        }

        return;
    }


    /**
     * Returns a palette with a transparent index. With fewer than 256 entries, every color moves
     * up one index and white is inserted at index 0 as transparent; for example 16 colors become
     * 17 and old index 0 becomes 1. With 256 entries, no slot is free, so the first index of the
     * closest pair of colors is marked transparent and keeps its RGB.
     */
    public IndexColorModel icmTrans(IndexColorModel icm)
    {
        if (icm.getMapSize() < 256)
        {
            // ajouter une couleur

            int n = icm.getMapSize()+1; // +1 pour la couleur transparente
            System.out.print("ajout couleur (count=" + n + ")");

            byte[] r = new byte[n];
            byte[] v = new byte[n];
            byte[] b = new byte[n];

            // The arrays are one entry longer than the map, so the last slot stays empty until the
            // shift below moves the colors up by one.
            icm.getReds(r);
            icm.getGreens(v);
            icm.getBlues(b);


            for (int i = n-1; i > 0; i--)
            {
                r[i] = r[i-1];
                v[i] = v[i-1];
                b[i] = b[i-1];
            }

            r[0] = (byte)255;
            v[0] = (byte)255;
            b[0] = (byte)255;
            icm = new IndexColorModel(8, n, r, v, b, 0);
        }
        else
        {
            // trouver une couleur "réduntante"

            int n = icm.getMapSize();

            int pos = -1;
            long min = -1;


            // Compares each pair (i, j) with j > i once; with the strict comparison the first pair
            // at the minimum distance wins, so two identical entries 3 and 7 give pos 3 with
            // distance 0.
            for (int i = 0; i < n; i++)
            {
                int rvb = icm.getRGB(i);
                int r = (rvb>>16)&0xff;
                int v = (rvb>>8)&0xff;
                int b = rvb&0xff;

                for (int j = i+1; j < n; j++)
                {
                    int rvb2 = icm.getRGB(j);
                    int r2 = (rvb2>>16)&0xff;
                    int v2 = (rvb2>>8)&0xff;
                    int b2 = rvb2&0xff;

                    long d = (r-r2)*(r-r2) + (v-v2)*(v-v2) + (b-b2)*(b-b2);

                    if (min == -1 || d < min)
                    {
                        min = d;
                        pos = i;
                    }

                }
            }

            System.out.print("volontaire transparent: " + pos + " dist=" + min + " ");
            System.out.println("rgb=" + Long.toString(icm.getRGB(pos)&0xffFFffFFl, 16).toUpperCase());

            byte[] r = new byte[n];
            byte[] v = new byte[n];
            byte[] b = new byte[n];

            icm.getReds(r);
            icm.getGreens(v);
            icm.getBlues(b);

            icm = new IndexColorModel(icm.getPixelSize(), n, r, v, b, pos);
        }

        return icm;
    }

    /**
     * With no previous frame, returns the whole frame copied into an image of matching type.
     * Otherwise it finds the bounding box of pixels that differ from imPrev, crops to it, writes a
     * DEFI chunk with the box origin, and returns the crop with unchanged pixels made transparent.
     * For example, with 10×10 frames differing only at (2,3) and (4,5), the crop is 3×3 and DEFI
     * gets (2,3).
     */
    public BufferedImage optimiser(BufferedImage imOriginal, BufferedImage imPrev, 
        int rvbback, IndexColorModel icm, boolean premier, DataOutputStream dos)
        throws IOException
    {
        int w = imOriginal.getWidth();
        int h = imOriginal.getHeight();

        if (imPrev != null)
        {
            final int non_init = -1;
            int i, j;
            int aminnon = non_init;
            int bminnon = non_init;
            int amaxnon = non_init;
            int bmaxnon = non_init;

            for (i = 0; i < w; i++)
            {
                for (j = 0; j < h; j++)
                {
                    int rvb = imOriginal.getRGB(i, j);
                    int rvb2 = imPrev.getRGB(i, j);

                    if (rvb != rvb2)
                    {
                        if (aminnon == non_init || aminnon > i) aminnon = i;
                        if (bminnon == non_init || bminnon > j) bminnon = j;
                        if (amaxnon == non_init || amaxnon < i) amaxnon = i;
                        if (bmaxnon == non_init || bmaxnon < j) bmaxnon = j;
                    }
                }
            }

            // When nothing changed, a 1×1 crop at (0,0) is used, because a chunk cannot hold an
            // empty image; its single pixel is unchanged and so becomes transparent.
            if (aminnon == non_init) { aminnon = 0; bminnon = 0; amaxnon = 0; bmaxnon = 0; }

            int wPart = amaxnon-aminnon+1;
            int hPart = bmaxnon-bminnon+1;

            BufferedImage im;

            int rvbTrans = -1;

            if (icm == null)
                im = new BufferedImage(wPart, hPart, BufferedImage.TYPE_INT_ARGB);
            else
            {
                int pos = icm.getTransparentPixel();
                if (pos != -1) rvbTrans = icm.getRGB(pos);

                im = new BufferedImage(wPart, hPart, BufferedImage.TYPE_BYTE_INDEXED, icm);
            }

            int[] dstRGB = imOriginal.getRGB(aminnon, bminnon, wPart, hPart, null, 0, wPart);

            for (i = 0; i < wPart; i++)
            {
                for (j = 0; j < hPart; j++)
                {
                    int rvb = dstRGB[j*wPart + i];
                    int rvbPrec = imPrev.getRGB(i+aminnon, j+bminnon);


                    // Unchanged pixels become the palette's transparent color, or keep their RGB
                    // with alpha 0 when there is none, so the previous frame shows through.
                    if (rvb == rvbPrec) 
                    {
                        if (rvbTrans == -1)
                            dstRGB[j*wPart + i] = rvb & ((255 << 16) | (255 << 8) | 255);
                        else
                            dstRGB[j*wPart + i] = rvbTrans;
                    }
                    else if ((rvb & (255 << 24)) == 0)
                    {
                        // de toute façon pas de transparence partiel

                        dstRGB[j*wPart + i] |= (255 << 24);
                    }
                }
            }

            im.setRGB(0, 0, wPart, hPart, dstRGB, 0, wPart);

            // XXX bmaxnon pas totalement idiot parce que les cas non limites passe vu que c'est rectangulaire
            // - cas limite - rectangle vide
            // - dernier pixel est si différent qu'il agrandit le rectangle

            writeDEFI(dos, aminnon, bminnon);

            return im;
        }
        else
        {
            BufferedImage im;
            if (icm == null)
                im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            else
                im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, icm);

            Graphics2D g = im.createGraphics();

            // The Src composite is set only on Windows; elsewhere the default SrcOver composite
            // draws onto the blank image.
            if (System.getProperty("os.name").startsWith("Windows"))
                g.setComposite(AlphaComposite.Src);

            g.drawImage(imOriginal, 0, 0, null);

            return im;
        }
    }

    /**
     * Copies an Image into an indexed or ARGB buffer of the same size; the Src composite copies
     * alpha instead of blending it. The Image's size must already be known, since a -1 width or
     * height makes the constructor throw.
     */
    public static BufferedImage getBufferedImage(Image im, IndexColorModel icm)
    {
        int w = im.getWidth(null);
        int h = im.getHeight(null);
        BufferedImage bi;
        if (icm != null) bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, icm);
        else bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = bi.createGraphics();

        g.setComposite(AlphaComposite.Src);
        g.drawImage(im, 0, 0, null);

        return bi;
    }

    /**
     * Interleaves the three channel arrays into RGB triples, so two colors give 6 data bytes; here
     * the length, type, data and CRC all go through pngBytes before being written to the stream.
     */
    protected void writePLTE(DataOutputStream dos, byte[][] rvb) throws IOException
    {
        byte[] rgb = new byte[rvb.length*rvb[0].length];

        for (int i = 0; i < rvb[0].length; i++)
        {
            rgb[i*3] = rvb[0][i];
            rgb[i*3+1] = rvb[1][i];
            rgb[i*3+2] = rvb[2][i];
        }

        bytePos = 0;
        writeInt4(rgb.length);
        writeString("PLTE");

        CRC32 crc = new CRC32();

        // The CRC covers the type and data but not the length, as in the other chunks.
        crc.update("PLTE".getBytes());

        //ecrire contenu
        writeBytes(rgb);

        crc.update(rgb);
        writeInt4((int)crc.getValue());
        dos.write(pngBytes, 0, bytePos);

        return;
    }

    /**
     * Writes the first n entries of tra, so tra must hold at least n bytes.
     */
    protected void writetRNS(DataOutputStream dos, byte[] tra, int n) throws IOException
    {
        bytePos = 0;
        writeInt4(n);
        writeString("tRNS");

        CRC32 crc = new CRC32();
        crc.update("tRNS".getBytes());

        for (int i = 0; i < n; i++)
        {
            writeByte(tra[i]);
            crc.update(tra[i]);
        }

        writeInt4((int)crc.getValue());

        dos.write(pngBytes, 0, bytePos);
    }


    protected void writeFRAMmode(DataOutputStream dos, int mode) throws IOException
    {
        bytePos = 0;
        // FRAM with only a framing mode has a one-byte data length.
        dos.writeInt(1);
        writeString("FRAM");
        writeByte(mode);
        //ecrire contenu
        dos.write(pngBytes, 0, bytePos);
        CRC32 crc = new CRC32();
        crc.reset();
        crc.update(pngBytes, 0, bytePos);
        dos.writeInt((int)crc.getValue());

        return;
    }

    protected void writeFRAMdelay(DataOutputStream dos, int mode, int delai) throws IOException
    {
        bytePos = 0;
        // Data is 10 bytes: mode, a 0 byte ending the empty name, four single bytes, then the
        // 4-byte delay.
        dos.writeInt(10);
        writeString("FRAM");
        writeByte(mode);    // framing mode

        writeByte(0);   // name
        writeByte(2);
        writeByte(0);
        writeByte(0);
        writeByte(0);

        writeInt4(delai);

        //ecrire contenu
        dos.write(pngBytes, 0, bytePos);
        CRC32 crc = new CRC32();
        crc.reset();
        crc.update(pngBytes, 0, bytePos);
        dos.writeInt((int)crc.getValue());

        return;
    }

    protected void writeDEFI(DataOutputStream dos, int x, int y) throws IOException
    {
        // Data is 12 bytes: a 2-byte object id, two single bytes and two 4-byte coordinates.
        dos.writeInt(12);
        bytePos = 0;
        writeString("DEFI");

        writeInt2(0);   // object
        writeByte(0);   // visible
        writeByte(0);   // subframe mode

        writeInt4(x);
        writeInt4(y);

        CRC32 crc = new CRC32();
        crc.reset();
        // The CRC is computed before it is appended to pngBytes, so it covers only the type and
        // data.
        crc.update(pngBytes, 0, bytePos);
        writeInt4((int)crc.getValue());


        dos.write(pngBytes, 0, bytePos);

        return;
    }








    /**
     * Copies min(old length, n) bytes, so growing keeps every byte and shrinking truncates.
     */
    protected byte[] resizeByteArray(byte[] b, int n)
    {
        byte[] b2 = new byte[n];
        System.arraycopy(b, 0, b2, 0, Math.min(b.length, n));
        return b2;
    }

    /**
     * Grows by max(1000, b.length); since bytePos never exceeds the old length, the new buffer
     * always fits the incoming bytes.
     */
    protected void writeBytes(byte[] b)
    {
        int posCur = bytePos;

        if (b.length + posCur > pngBytes.length)
            pngBytes = resizeByteArray(pngBytes, pngBytes.length + Math.max(1000, b.length));

        System.arraycopy(b, 0, pngBytes, posCur, b.length);

        bytePos += b.length;

        return;
    }

    /**
     * Same growth rule as above, but copies only the first n bytes of b.
     */
    protected void writeBytes(byte[] b, int n)
    {
        int posCur = bytePos;

        if (n + posCur > pngBytes.length)
            pngBytes = resizeByteArray(pngBytes, pngBytes.length + Math.max(1000, n));

        System.arraycopy(b, 0, pngBytes, posCur, n);

        bytePos += n;

        return;
    }

    /**
     * Big-endian, keeping only the low 16 bits; 0x1234 is written as 0x12 then 0x34.
     */
    protected void writeInt2(int n)
    {
        byte[] b = new byte[2];
        b[0] = (byte)((n>>8)&255);
        b[1] = (byte)((n)&255);
        writeBytes(b);

        return;
    }

    /**
     * Big-endian as chunk fields require; 28 is written as 00 00 00 1C.
     */
    protected void writeInt4(int n)
    {
        byte[] b = new byte[4];
        b[0] = (byte)((n>>24)&255);
        b[1] = (byte)((n>>16)&255);
        b[2] = (byte)((n>>8)&255);
        b[3] = (byte)((n)&255);
        writeBytes(b);

        return;
    }

    /**
     * Keeps only the low 8 bits, so 138 and -118 write the same byte.
     */
    protected void writeByte(int n)
    {
        byte[] b = new byte[1];
        b[0] = (byte)n;
        writeBytes(b);

        return;
    }

    /**
     * Uses the platform default charset; the chunk type names are ASCII, so each character becomes
     * one byte.
     */
    protected void writeString(String s)
    {
        writeBytes(s.getBytes());

        return;
    }

    /**
     * Lets a thread wait for an asynchronously loading image: attendre polls every 100 ms until
     * imageUpdate reports ALLBITS or ABORT. ERROR alone is only logged, so waiting continues
     * unless ABORT is also set.
     */
    class WaitingObserver implements ImageObserver
    {
        /**
         * Written by the image-loading thread and read by the waiting thread; volatile makes the
         * change visible to the polling loop.
         */
        volatile boolean stillwaiting = true;

        public void attendre()
        {
            while (stillwaiting) 
            {
                // An interrupt is only logged, and the loop keeps waiting for the flag.
                try { Thread.sleep(100); } 
                catch (InterruptedException ine) { System.err.println("InterruptedException: " + ine.getMessage()); }
            }

            return;
        }
    
        public boolean imageUpdate(Image image, int infoflags, int x, int y, int w, int h)
        {
            if ((infoflags & ImageObserver.ALLBITS) != 0) 
            {
                stillwaiting = false;
                // Returning false tells the image producer that no more updates are wanted.
                return false;
            }
    
            if ((infoflags & ImageObserver.ERROR) != 0) 
            {
                System.err.println("imageUpdate: ERROR");
            }
    
            if ((infoflags & ImageObserver.ABORT) != 0) 
            {
                System.err.println("imageUpdate: ABORT");
                stillwaiting = false;
                return false;
            }
    
            return true;
        }
    
    
    }

}
