/*
 * Tests the site tools end to end, each on a fresh copy of the exemple folder. It covers
 * CopieContribs copying contributor images into site/images, and FaireImages run both as a child
 * JVM and in-process to produce resized images, HTML pages and the imagespage2.html table. It also
 * covers the errors for a wrong XML root and a missing coursvirtuel.xml, and MPEGAnim printing
 * video dimensions. The expected sizes and table rows are tied to the sample files, so changing
 * those files means updating these numbers.
 */
package taltalin;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Le site d'exemple du README, copié dans un dossier temporaire. */
public class SiteTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call copies the exemple folder, resolved against the working directory, into tmp/site.
	 * A test can therefore alter files without touching the originals.
	 */
	File site() throws Exception {
		File site = new File(tmp.getRoot(), "site");
		new CopieContribs().copierDossier(new File("exemple"), site);
		return site;
	}

	/**
	 * Reads f with ImageIO and fails, with the file name as the message, if its size is not l by h
	 * pixels.
	 */
	static void taille(File f, int l, int h) throws Exception {
		BufferedImage bi = ImageIO.read(f);
		assertEquals(f.getName(), l, bi.getWidth());
		assertEquals(f.getName(), h, bi.getHeight());
	}

	@Test
	public void copieContribs() throws Exception {
		File site = site();
		File images = new File(site, "site/images");
		new CopieContribs().copie(site.getPath());
		assertTrue(new File(images, "c1/grande.png").exists());
		assertTrue(new File(images, "c2/anim.mng").exists());
		// XML sources such as chapitre1.xml must not be copied, and c3 must get no folder at all.
		assertFalse(new File(images, "c1/chapitre1.xml").exists());
		assertFalse(new File(images, "c3").exists());
		// A stray file added to a copied folder must be gone after the next copy, so copie is
		// expected to replace folder contents rather than only add to them.
		File perime = new File(images, "c1/perime.txt");
		new FileWriter(perime).close();
		new CopieContribs().copie(site.getPath());
		assertFalse(perime.exists());
		assertTrue(new File(images, "c1/grande.png").exists());
	}

	@Test
	public void faireImagesSansArgumentDepuisLeSite() throws Exception {
		File site = site();
		// Starts a child JVM from the same java.home and classpath, with the site as its working
		// directory, to check that FaireImages runs without arguments from there. inheritIO sends
		// the child's output to the test log.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "taltalin.FaireImages").directory(site).inheritIO().start();
		assertEquals(0, p.waitFor());
		File s = new File(site, "site");
		// These sizes follow the table rows checked below: grande.png goes from 600x400 to 300x200
		// on the page, and photo.jpg goes from 400x300 to a 100x75 icon.
		taille(new File(s, "images_page/c1/grande.png"), 300, 200);
		taille(new File(s, "images_icone/c1/photo.jpg"), 100, 75);
		taille(new File(s, "images_page/c2/anim.gif"), 300, 150);
		taille(new File(s, "images_anims/c2/anim.gif"), 800, 400);
		taille(new File(s, "images_anims/c2/anim.png"), 800, 400);
		assertTrue(new File(s, "images_page/c2/anim.mng").length() > 0);
		assertTrue(new File(s, "images/c1/grande.html").exists());
		assertTrue(new File(s, "images/c2/anim.html").exists());
		// The table is decoded as ISO-8859-1.
		String table = new String(Files.readAllBytes(new File(site, "imagespage2.html").toPath()), "ISO-8859-1");
		assertTrue(table, table.contains("<td>grande.png</td> <td>c1</td> <td>600</td> <td>400</td> <td>oui</td> <td>300</td> <td>200</td>"));
		assertTrue(table, table.contains("<td>photo.jpg</td> <td>c1</td> <td>400</td> <td>300</td> <td>oui</td> <td>100</td> <td>75</td>"));
		assertTrue(table, table.contains("<td>video.mpg</td> <td>c2</td> <td>352</td> <td>288</td> <td>non</td>"));
		// Splitting on "<tr>" gives one piece more than there are rows, so 7 pieces means exactly
		// 6 rows.
		assertEquals(6, table.split("<tr>").length - 1);
	}

	@Test
	public void faireImagesMauvaisFichier() throws Exception {
		File site = site();
		// Replaces images.xml with a document whose root is AUTRES. conversion must reject it with
		// a message on System.err and must not write the table.
		Files.write(new File(site, "images.xml").toPath(), "<AUTRES/>".getBytes());
		PrintStream err = System.err;
		ByteArrayOutputStream capture = new ByteArrayOutputStream();
		System.setErr(new PrintStream(capture, true));
		try {
			new FaireImages(new File(site, "images.xml").getPath()).conversion(null);
		} finally {
			System.setErr(err);
		}
		assertTrue(capture.toString().contains("Mauvais fichier XML !"));
		assertFalse(new File(site, "imagespage2.html").exists());
	}

	@Test
	public void coursVirtuelAbsent() throws Exception {
		File site = site();
		new File(site, "coursvirtuel.xml").delete();
		new CopieContribs().copie(site.getPath());
		assertFalse(new File(site, "site/images/c1").exists());
	}

	@Test
	public void mngSansDimensionsNArretePasLaBoucle() throws Exception {
		File site = site();
		// Offset 16 comes after the 8 signature bytes and the chunk's length and type, so the -1
		// lands on the first MHDR field.
		java.io.RandomAccessFile mng = new java.io.RandomAccessFile(new File(site, "contribXML/c2/anim.mng"), "rw");
		mng.seek(16); // largeur du MHDR
		mng.writeInt(-1);
		mng.close();
		new FaireImages(new File(site, "images.xml").getPath()).conversion(null);
		String table = new String(Files.readAllBytes(new File(site, "imagespage2.html").toPath()), "ISO-8859-1");
		// The damaged file must still get a row showing 0 by 0, and the later video.mpg row must
		// still appear, so one bad file must not end the loop.
		assertTrue(table, table.contains("<td>anim.mng</td> <td>c2</td> <td>0</td> <td>0</td>"));
		assertTrue(table, table.contains("<td>video.mpg</td>"));
	}

	@Test
	public void mpegAnim() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream capture = new ByteArrayOutputStream();
		System.setOut(new PrintStream(capture, true));
		try {
			// This path is relative to the working directory, like the exemple copy made in
			// site().
			MPEGAnim.main(new String[] { "exemple/contribXML/c2/video.mpg" });
		} finally {
			System.setOut(out);
		}
		assertTrue(capture.toString().contains("largeur: 352"));
		assertTrue(capture.toString().contains("hauteur: 288"));
	}
}
