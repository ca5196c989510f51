package taltalin;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MNGAnimTest {

    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();

    // redimensionne un MNG de test par MNGAnim.main, puis rouvre le résultat (3 images de l x h)
    private MNGAnim redimensionner(String ressource, int l, int h) throws Exception {
        // The resource must sit on the classpath as a plain file, since File(URI) needs a file:
        // URI.
        File in = new File(getClass().getResource(ressource).toURI());
        File out = dossier.newFile("out.mng");
        MNGAnim.main(new String[] {in.getPath(), out.getPath(), "" + l, "" + h});
        MNGAnim a = new MNGAnim();
        a.open(out);
        assertEquals(l, a.getWidth());
        assertEquals(h, a.getHeight());
        assertEquals(3, a.getImageCount());
        return a;
    }

    private static int couleur(MNGAnim a, int k, int x, int y) throws Exception {
        // Alpha is masked off, so only RGB is compared.
        return ((BufferedImage) a.getImage(k)).getRGB(x, y) & 0xffffff;
    }

    // anim.mng (ImageMagick) : 3 images 40x30 ayant chacune leur PLTE, nombre d'images absent du MHDR
    @Test
    public void redimensionneUneAnimation() throws Exception {
        MNGAnim a = redimensionner("anim.mng", 20, 15);
        // Images are read here with indices 1 to 3.
        assertEquals(0x0000ff, couleur(a, 1, 2, 2));
        assertEquals(0xff0000, couleur(a, 1, 15, 10));
        assertEquals(0xffff00, couleur(a, 2, 15, 10));
        assertEquals(0xffffff, couleur(a, 3, 3, 12));
        a.close();
    }

    // palette_globale.mng : MNG-LC 60x40, PLTE global de 5 couleurs sans tRNS, images à PLTE vide
    // placées par DEFI ; la couleur transparente ajoutée ne doit pas décaler les couleurs
    @Test
    public void paletteGlobaleSansTransparence() throws Exception {
        MNGAnim a = redimensionner("palette_globale.mng", 30, 20);
        assertEquals(0xff0000, couleur(a, 1, 5, 10));
        assertEquals(0x00ff00, couleur(a, 1, 25, 10));
        assertEquals(0x0000ff, couleur(a, 2, 15, 10));
        assertEquals(0xffff00, couleur(a, 3, 25, 2));
        assertEquals(0xff0000, couleur(a, 3, 5, 10));
        a.close();
    }

    // fond_transparent.mng : 3 images 40x40 à palette (index 0 transparent), carré rouge 10x10 en 12 i, 12 i
    @Test
    public void fondTransparentGarde() throws Exception {
        MNGAnim a = redimensionner("fond_transparent.mng", 20, 20);
        BufferedImage bi = (BufferedImage) a.getImage(3);
        assertEquals(0xffff0000, bi.getRGB(2, 2));
        assertEquals(0xffff0000, bi.getRGB(14, 14));
        // Alpha 0 at (15, 2): the transparent background survives the scaling.
        assertEquals(0, bi.getRGB(15, 2) >>> 24);
        a.close();
    }
}
