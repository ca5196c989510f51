/*
 * Tests GIFAnim.main on animated GIFs. ecrire writes small indexed animations with chosen frame
 * offsets, delays, transparency and a looping extension. After main rescales them, the tests read
 * back the stream and frame metadata and use composer to paint the frames one after another onto
 * an ARGB canvas, without clearing, matching the doNotDispose setting. The pixel checks then show
 * that placement, colours and transparency survive the scaling.
 */
package taltalin;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.image.*;
import java.io.File;
import javax.imageio.*;
import javax.imageio.metadata.*;
import javax.imageio.stream.ImageOutputStream;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class GIFAnimTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Native GIF image metadata format used both to build and to read frame nodes.
     */
    static final String IM = "javax_imageio_gif_image_1.0";

    /**
     * av holds name, value pairs; the node is appended to p unless p is null.
     */
    static IIOMetadataNode n(IIOMetadataNode p, String nom, String... av) {
        IIOMetadataNode e = new IIOMetadataNode(nom);
        for (int i = 0; i < av.length; i += 2) e.setAttribute(av[i], av[i + 1]);
        if (p != null) p.appendChild(e);
        return e;
    }

    static IIOMetadataNode noeud(IIOMetadata m, String nom) {
        // Returns the first element of that name in a fresh metadata tree.
        return (IIOMetadataNode) ((IIOMetadataNode) m.getAsTree(IM)).getElementsByTagName(nom).item(0);
    }

    static int att(IIOMetadataNode e, String a) {
        return Integer.parseInt(e.getAttribute(a));
    }

    // écrit une animation GIF : image i en pos[2i], pos[2i+1], délai 10 (i + 1), boucle infinie
    static void ecrire(File in, int[] pos, String transparent, BufferedImage... f) throws Exception {
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream os = ImageIO.createImageOutputStream(in);
        w.setOutput(os);
        w.prepareWriteSequence(null);
        for (int i = 0; i < f.length; i++) {
            // Default metadata for the frame type, into which the tree built below is merged.
            IIOMetadata m = w.getDefaultImageMetadata(new ImageTypeSpecifier(f[i]), null);
            IIOMetadataNode r = n(null, IM);
            n(r, "ImageDescriptor", "imageLeftPosition", "" + pos[2 * i], "imageTopPosition", "" + pos[2 * i + 1],
                "imageWidth", "" + f[i].getWidth(), "imageHeight", "" + f[i].getHeight(), "interlaceFlag", "FALSE");
            n(r, "GraphicControlExtension", "disposalMethod", "doNotDispose", "userInputFlag", "FALSE",
                "transparentColorFlag", transparent, "delayTime", "" + 10 * (i + 1), "transparentColorIndex", "0");
            if (i == 0) {
                // NETSCAPE 2.0 block with sub-block 1 and loop count 0, meaning endless looping;
                // only the first frame carries it.
                n(n(r, "ApplicationExtensions"), "ApplicationExtension", "applicationID", "NETSCAPE",
                    "authenticationCode", "2.0").setUserObject(new byte[] {1, 0, 0});
            }
            m.mergeTree(IM, r);
            w.writeToSequence(new IIOImage(f[i], null, m), null);
        }
        w.endWriteSequence();
        os.close();
    }

    // compose l'image i de la sortie sur g
    static void composer(ImageReader r, Graphics2D g, int i) throws Exception {
        IIOMetadataNode d = noeud(r.getImageMetadata(i), "ImageDescriptor");
        // Drawn over what earlier frames left, at the frame's own offset.
        g.drawImage(r.read(i), att(d, "imageLeftPosition"), att(d, "imageTopPosition"), null);
    }

    // 0 transparent, 1 bleu, 2 rouge ; carré 16x16 en 4 + 20 i, 12 ; images 1, 2 partielles
    @Test
    public void rescaleAnimation() throws Exception {
        // 2-bit palette: index 0 white and transparent, 1 blue, 2 red, 3 black.
        IndexColorModel icm = new IndexColorModel(8, 4, new byte[] {-1, 0, -1, 0}, new byte[] {-1, 0, 0, 0},
            new byte[] {-1, -1, 0, 0}, 0);
        File in = tmp.newFile("a.gif"), out = new File(tmp.getRoot(), "b.gif");
        BufferedImage[] f = new BufferedImage[3];
        for (int i = 0; i < 3; i++) {
            // Frame 0 covers the whole 60x40 screen; frames 1 and 2 are 36x16 strips at x 4 and
            // 24, y 12, matching the positions given to ecrire.
            int x0 = (i == 0) ? 0 : 20 * i - 16, y0 = (i == 0) ? 0 : 12;
            f[i] = new BufferedImage((i == 0) ? 60 : 36, (i == 0) ? 40 : 16,
                BufferedImage.TYPE_BYTE_INDEXED, icm);
            for (int y = 0; y < f[i].getHeight(); y++) {
                for (int x = 0; x < f[i].getWidth(); x++) {
                    // X is the screen x minus 20i, so the square is red where 4 <= X < 20. Left of
                    // it, blue covers the previous square. For frame 1, x = 0 gives X = 0 + 4 - 20
                    // = -16, so blue over the old red at screen x 4 to 19.
                    int X = x + x0 - 20 * i, Y = y + y0;
                    f[i].getRaster().setSample(x, y, 0,
                        (X >= 4 && X < 20 && Y >= 12 && Y < 28) ? 2 : (i == 0 || X < 0) ? 1 : 0);
                }
            }
        }
        ecrire(in, new int[] {0, 0, 4, 12, 24, 12}, "TRUE", f);

        // Halves the 60x40 screen to 30x20.
        GIFAnim.main(new String[] {in.getPath(), out.getPath(), "30", "20"});

        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        r.setInput(ImageIO.createImageInputStream(out));
        assertEquals(3, r.getNumImages(true));
        IIOMetadataNode ecran = (IIOMetadataNode) ((IIOMetadataNode) r.getStreamMetadata()
            .getAsTree("javax_imageio_gif_stream_1.0")).getElementsByTagName("LogicalScreenDescriptor").item(0);
        assertEquals(30, att(ecran, "logicalScreenWidth"));
        assertEquals(20, att(ecran, "logicalScreenHeight"));
        // The looping extension must be kept on the first frame.
        assertArrayEquals(new byte[] {1, 0, 0},
            (byte[]) noeud(r.getImageMetadata(0), "ApplicationExtension").getUserObject());
        BufferedImage c = new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = c.createGraphics();
        for (int i = 0; i < 3; i++) {
            assertEquals(10 * (i + 1), att(noeud(r.getImageMetadata(i), "GraphicControlExtension"), "delayTime"));
            composer(r, g, i);
            // After halving, square i spans screen x 2 + 10i to 9 + 10i, so x 6 + 10i is red. The
            // other index is blue: plain background for frames 0 and 1, and for frame 2, x 6 is
            // the first square repainted blue.
            assertEquals(0xffff0000, c.getRGB(6 + 10 * i, 10));
            assertEquals(0xff0000ff, c.getRGB(6 + 10 * ((i + 1) % 3), 10));
            assertEquals(0xff0000ff, c.getRGB(11, 10));
        }
    }

    // deux images 20x20, carré 8x8 de la couleur c en 0,0 puis en 12,12, réduites en 10x10 par GIFAnim.main
    ImageReader carresReduits(IndexColorModel icm, int c, String transparent) throws Exception {
        File in = tmp.newFile(), out = new File(in.getPath() + ".gif");
        BufferedImage[] f = new BufferedImage[2];
        for (int i = 0; i < 2; i++) {
            f[i] = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_INDEXED, icm);
            // k % 8 and k / 8 cover an 8x8 block starting at 12i, 12i.
            for (int k = 0; k < 64; k++) f[i].getRaster().setSample(12 * i + k % 8, 12 * i + k / 8, 0, c);
        }
        // new int[4] places both frames at 0, 0.
        ecrire(in, new int[4], transparent, f);

        // Halving to 10x10 puts the squares at 0 to 3 and 6 to 9.
        GIFAnim.main(new String[] {in.getPath(), out.getPath(), "10", "10"});

        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        r.setInput(ImageIO.createImageInputStream(out));
        return r;
    }

    // fond transparent (index 0), carré rouge : le fond reste transparent
    @Test
    public void animationAFondTransparent() throws Exception {
        ImageReader r = carresReduits(new IndexColorModel(8, 3, new byte[] {-1, 0, -1}, new byte[] {-1, 0, 0},
            new byte[] {-1, -1, 0}, 0), 2, "TRUE");
        BufferedImage c = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = c.createGraphics();
        for (int i = 0; i < 2; i++) {
            composer(r, g, i);
            assertEquals(0xffff0000, c.getRGB(1, 1));
            // Pixels never covered by either square must keep zero alpha after scaling.
            assertEquals(0, c.getRGB(8, 1) >>> 24);
            assertEquals(0, c.getRGB(1, 8) >>> 24);
        }
        // After both frames the second square is also visible.
        assertEquals(0xffff0000, c.getRGB(7, 7));
    }

    // sans transparence, fond blanc, carré noir : le blanc de la première image reste blanc opaque
    @Test
    public void animationOpaqueAFondBlanc() throws Exception {
        // White and black with no transparent index; the square uses index 1, black.
        ImageReader r = carresReduits(new IndexColorModel(8, 2, new byte[] {-1, 0}, new byte[] {-1, 0},
            new byte[] {-1, 0}), 1, "FALSE");
        BufferedImage c = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        composer(r, c.createGraphics(), 0);
        assertEquals(0xff000000, c.getRGB(1, 1));
        // Scaling must not turn the opaque white background transparent.
        assertEquals(0xffffffff, c.getRGB(8, 1));
        assertEquals(0xffffffff, c.getRGB(1, 8));
    }
}
