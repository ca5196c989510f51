/*
 * Drives the real ChaineEdition window end to end. Each test builds a temporary site folder
 * holding a small course file, starts the application through main, and locates the frame and its
 * DOMTree on the event dispatch thread. Tests then select tree nodes, click buttons found by
 * action command, fill dialogue fields by index, and check the results. The checks either save and
 * query the rewritten coursvirtuel.xml with XPath or read the journal text. Helpers poll for
 * windows and option panes opened by clicks, and after each test every window is disposed, so the
 * next test finds only its own showing frame.
 */
package taltalin;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

// pilote la vraie fenetre ChaineEdition et ses dialogues (sous xvfb-run)
public class ChaineEditionTest {
	/**
	 * Nine elements in all: the second CHAPITRE is disabled with activer="faux", and its
	 * SOUSCHAPITRE has no flag of its own.
	 */
	static final String COURS = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<COURS>\n"
			+ " <CHAPITRE label=\"1\" titre=\"Un\" contrib=\"c1\" liencontenu=\"contribXML/c1/doc.xml\">\n"
			+ "  <AUTEUR/>\n  <SOUSCHAPITRE label=\"1.1\" titre=\"Sous\"><SECTION titre=\"Sec\"/></SOUSCHAPITRE>\n </CHAPITRE>\n"
			+ " <CHAPITRE titre=\"Désactivé\" activer=\"faux\"><SOUSCHAPITRE titre=\"Caché\"/></CHAPITRE>\n"
			+ " <TP titre=\"Travaux\"><INTRODUCTION>Bonjour</INTRODUCTION></TP>\n</COURS>\n";
	/**
	 * Foreground expected for disabled nodes and for nodes under a disabled one.
	 */
	static final Color GRIS = new Color(155, 155, 155);

	static { // le FileDialog d'AWT lui-meme (pas celui de GTK), dont un test peut remplir les champs
		// Set in a static block before any dialogue is created, so the file chooser is AWT's own,
		// made of TextField and Button components that choisirFichier can fill.
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File site;
	ChaineEdition ce;
	DOMTree tree;

	@Before
	public void ouvrir() throws Exception {
		site = tmp.newFolder("site");
		new File(site, "contribXML/c1").mkdirs();
		new File(site, "site").mkdir();
		ecrire("contribXML/c1/doc.xml", "<doc/>");
		ecrire("coursvirtuel.xml", COURS);
		// main only queues the construction; the invokeAndWait in edt runs after that queued task,
		// so the frame exists by then.
		ChaineEdition.main(new String[] { site.getPath() });
		edt(() -> { // apres la creation de la fenetre par main
			// Keeping only showing frames skips frames disposed by earlier tests.
			ce = (ChaineEdition) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof ChaineEdition && f.isShowing()).findFirst().get();
			tree = tous(ce, DOMTree.class).get(0);
		});
	}

	@After
	public void fermer() throws Exception {
		// Also disposes dialogues left open by a failed test.
		edt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	@Test
	public void ouvreLArbreEtGriseLesNoeudsDesactives() throws Exception {
		assertEquals("<COURS>", tree.getPathForRow(0).getLastPathComponent().toString());
		// Four rows: the root and its three children.
		assertEquals(4, tree.getRowCount());
		assertEquals(GRIS, couleur("<CHAPITRE activer=\"faux\""));
		assertEquals(GRIS, couleur("<SOUSCHAPITRE titre=\"Caché\""));
		// The enabled subchapter keeps its normal colour, so grey follows only the disabled
		// chapter and what lies under it.
		assertNotEquals(GRIS, couleur("<SOUSCHAPITRE label"));
	}

	@Test
	public void ajouteUnFils() throws Exception {
		JDialog d = dialogue("<COURS", "fils");
		JComboBox<?> combo = tous(d, JComboBox.class).get(0);
		assertEquals(Arrays.asList("CHAPITRE", "TP"), Arrays.asList(combo.getItemAt(0), combo.getItemAt(1)));
		edt(() -> combo.setSelectedItem("TP"));
		// Label and title are still empty, so OK leaves the dialogue open and the root keeps its 3
		// children.
		clic(bouton(d, "OK")); // label et titre requis, vides
		assertTrue(d.isShowing());
		assertEquals(3, noeud("<COURS").getChildCount());
		edt(() -> {
			// Field order in the dialogue is 0 contrib, 1 label, 2 liencontenu, 3 titre, as the
			// other tests also show.
			champ(d, 1).setText("2");
			champ(d, 3).setText("Nouveau TP");
		});
		clic(bouton(d, "OK"));
		vrai(() -> !d.isShowing());
		JDialog d2 = dialogue("<AUTEUR", "fils");
		assertEquals("texte", tous(d2, JComboBox.class).get(0).getItemAt(0));
		edt(() -> tous(d2, JTextArea.class).get(0).setText("Marie Curie"));
		clic(bouton(d2, "OK"));
		Document doc = enregistrer();
		// The new child is inserted as the first child of COURS.
		assertEquals("TP", x(doc, "name(/COURS/*[1])"));
		assertEquals("Nouveau TP", x(doc, "/COURS/*[1]/@titre"));
		assertEquals("Marie Curie", x(doc, "//AUTEUR"));
	}

	@Test
	public void ajouteUnFrere() throws Exception {
		choisir("<COURS");
		clic(bouton(ce, "frère"));
		// Adding a sibling to the root only shows this message, after which the buttons come back
		// enabled.
		assertEquals("Impossible d'ajouter un élement frère à la racine !!", avis());
		vrai(() -> bouton(ce, "fils").isEnabled());
		JDialog d = dialogue("<CHAPITRE contrib", "frère");
		edt(() -> {
			champ(d, 1).setText("2");
			champ(d, 3).setText("Frère");
		});
		clic(bouton(d, "OK"));
		Document doc = enregistrer();
		// Four children now, and position 2 shows the sibling goes right after the selected
		// chapter.
		assertEquals("4", x(doc, "count(/COURS/*)"));
		assertEquals("Frère", x(doc, "/COURS/*[2]/@titre"));
	}

	@Test
	public void modifieEnGardantLesFils() throws Exception {
		JDialog d = dialogue("<SOUSCHAPITRE label", "modifier");
		assertEquals("Sous", champ(d, 3).getText());
		edt(() -> champ(d, 3).setText("Modifié"));
		clic(bouton(d, "OK"));
		Document doc = enregistrer();
		assertEquals("Modifié", x(doc, "/COURS/CHAPITRE[1]/SOUSCHAPITRE/@titre"));
		assertEquals("Sec", x(doc, "/COURS/CHAPITRE[1]/SOUSCHAPITRE/SECTION/@titre"));
	}

	@Test
	public void selectionDansContribXML() throws Exception {
		JDialog d = dialogue("<COURS", "fils");
		choisirFichier(d, "contribXML/c1/doc.xml");
		// Polled because contrib is filled after liencontenu.
		vrai(() -> "c1".equals(champ(d, 0).getText())); // contrib est rempli après liencontenu
		assertEquals("contribXML/c1/doc.xml", champ(d, 2).getText());
		choisirFichier(d, "coursvirtuel.xml");
		// A file outside contribXML is refused with a message.
		assertTrue(avis().contains("sous le répertoire \"contribXML\""));
	}

	@Test
	public void egalDansLesValeursEtTexteVide() throws Exception {
		// Attribute values containing '=' and '?' and an element with empty text must survive a
		// reload and a save.
		ecrire("coursvirtuel.xml", "<COURS lien=\"p.html?a=1\"><CHAPITRE titre=\"x=1\"><AUTEUR/></CHAPITRE></COURS>");
		edt(() -> tree.setDocument(ce.lireCours()));
		JDialog d = dialogue("<AUTEUR", "fils"); // texte laissé vide
		clic(bouton(d, "OK"));
		vrai(() -> !d.isShowing());
		Document doc = enregistrer();
		// The journal text is the failure message, so any error it holds is shown.
		assertFalse(journal(), journal().contains("Erreur"));
		assertEquals("p.html?a=1", x(doc, "/COURS/@lien"));
		assertEquals("x=1", x(doc, "//CHAPITRE/@titre"));
		assertEquals("0", x(doc, "count(//AUTEUR/node())"));
	}

	@Test
	public void supprime() throws Exception {
		choisir("<TP");
		clic(bouton(ce, "supprimer"));
		Document doc = enregistrer();
		assertEquals("0", x(doc, "count(//TP)"));
		assertEquals("2", x(doc, "count(/COURS/*)"));
	}

	@Test
	public void enregistreEnIso88591() throws Exception {
		Document doc = enregistrer();
		String s = new String(Files.readAllBytes(new File(site, "coursvirtuel.xml").toPath()), "ISO-8859-1");
		assertTrue(s, s.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
		assertTrue(s, s.contains("titre=\"Désactivé\""));
		// All nine elements of the sample survive the save.
		assertEquals("9", x(doc, "count(//*)"));
		assertEquals("Bonjour", x(doc, "/COURS/TP/INTRODUCTION"));
	}

	@Test
	public void configurationEtEtape4() throws Exception {
		// Relative to the working directory, so the XSL folder must exist there; the file is
		// deleted in the finally block.
		File autre = new File("XSL/test-autre.xsl");
		File index = new File(site, "site/index.html");
		try {
			Files.write(autre.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
					+ "<xsl:template match=\"/\">AUTRE <xsl:value-of select=\"count(//CHAPITRE)\"/></xsl:template></xsl:stylesheet>").getBytes());
			clic(bouton(ce, "étape 4"));
			String html = new String(Files.readAllBytes(index.toPath()), "ISO-8859-1");
			// The default stylesheet leaves out what lies under the disabled chapter.
			assertTrue(html, html.contains("Travaux") && html.contains("Sec") && !html.contains("Caché"));
			clic(bouton(ce, "configuration"));
			DialogueConfig d = attendre(() -> (DialogueConfig) fenetre(DialogueConfig.class));
			JTextField t = tous(d, JTextField.class).get(0);
			assertEquals(new File("XSL/etape4.xsl").getAbsolutePath(), t.getText());
			// The chooser field must point inside the XSL folder and at an existing file.
			assertTrue(valider(d, t, tmp.newFile("hors.xsl").getPath()).contains("dans le répertoire \"XSL\""));
			assertTrue(valider(d, t, "XSL/absent.xsl").contains("n'a pas été trouvé"));
			clic(bouton(d, "infoASM2"));
			assertEquals(ResourceBundle.getBundle("taltalin/aides").getString("modifConfig"), avis());
			edt(() -> t.setText(autre.getAbsolutePath()));
			clic(bouton(d, "Valider"));
			vrai(() -> !d.isShowing());
			assertTrue(journal().endsWith("désormais : " + autre.getAbsolutePath() + "\n"));
			clic(bouton(ce, "étape 4"));
			// The custom stylesheet prints the CHAPITRE count, which is 2 in the sample.
			assertTrue(new String(Files.readAllBytes(index.toPath())).contains("AUTRE 2"));
		} finally {
			autre.delete();
		}
	}

	@Test
	public void imagesDansLeJournal() throws Exception {
		ecrire("images.xml", "<IMAGES><IMAGE contrib=\"c1\" nomlocal=\"x.bmp\" localisation=\"page\"/></IMAGES>");
		ecrire("contribXML/c1/x.bmp", "x");
		clic(bouton(ce, "images"));
		String j = journal();
		// The unknown format message comes last, and the next assertion checks that it is red.
		assertTrue(j, j.endsWith("   Copie des fichiers des contributions...\nFormat inconnu: x.bmp\n"));
		StyledDocument doc = tous(ce, JTextPane.class).get(0).getStyledDocument();
		assertEquals(Color.red, StyleConstants.getForeground(doc.getCharacterElement(j.indexOf("Format")).getAttributes()));
	}

	@Test
	public void echapEtCaseDeFermeture() throws Exception {
		JDialog d = dialogue("<TP", "fils");
		assertFalse(bouton(ce, "fils").isEnabled());
		// Escape closes the dialogue, after which the buttons are enabled again.
		edt(() -> d.dispatchEvent(new KeyEvent(d, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
		vrai(() -> !d.isShowing() && bouton(ce, "fils").isEnabled());
		// Sending WINDOW_CLOSING goes through the closure listener, and the frame ends up no
		// longer displayable.
		edt(() -> ce.dispatchEvent(new WindowEvent(ce, WindowEvent.WINDOW_CLOSING)));
		assertFalse(ce.isDisplayable());
	}

	// ---- outils

	void ecrire(String nom, String texte) throws Exception {
		Files.write(new File(site, nom).toPath(), texte.getBytes("ISO-8859-1"));
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	// clic sur l'EDT ; un dialogue modal ouvert par le clic n'arrete pas le test
	static void clic(AbstractButton b) throws Exception {
		// doClick runs later on the event thread. The empty invokeAndWait then waits until the
		// click has run, or until a modal dialogue it opened is pumping events, so the test does
		// not block.
		SwingUtilities.invokeLater(b::doClick);
		edt(() -> {});
	}

	static <T> T attendre(Supplier<T> s) throws Exception {
		// 100 tries 100 ms apart, about 10 seconds before failing.
		for (int i = 0; i < 100; i++) {
			T t = s.get();
			if (t != null)
				return t;
			Thread.sleep(100);
		}
		throw new AssertionError("attente trop longue");
	}

	static void vrai(BooleanSupplier b) throws Exception {
		// Maps true to a non-null value and false to null so attendre can poll a condition.
		attendre(() -> b.getAsBoolean() ? b : null);
	}

	/**
	 * Depth-first in component order, including nested containers; champ's indices rely on this
	 * order.
	 */
	static <T> List<T> tous(Container c, Class<T> k) {
		List<T> l = new ArrayList<>();
		for (Component x : c.getComponents()) {
			if (k.isInstance(x))
				l.add(k.cast(x));
			if (x instanceof Container)
				l.addAll(tous((Container) x, k));
		}
		return l;
	}

	static AbstractButton bouton(Container c, String commande) {
		// get throws if no button carries that action command.
		return tous(c, AbstractButton.class).stream().filter(b -> commande.equals(b.getActionCommand())).findFirst().get();
	}

	static JTextField champ(Container c, int i) {
		return tous(c, JTextField.class).get(i);
	}

	static Window fenetre(Class<?> k) {
		return Arrays.stream(Window.getWindows()).filter(w -> k.isInstance(w) && w.isShowing()).findFirst().orElse(null);
	}

	// message du JOptionPane affiché, qui est ensuite fermé
	static String avis() throws Exception {
		// Takes the first option pane in any showing window, then closes it by clicking its first
		// button before returning its message.
		JOptionPane p = attendre(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.flatMap(w -> tous(w, JOptionPane.class).stream()).findFirst().orElse(null));
		clic(tous(p, AbstractButton.class).get(0));
		return p.getMessage().toString();
	}

	static String valider(DialogueConfig d, JTextField t, String chemin) throws Exception {
		edt(() -> t.setText(chemin));
		clic(bouton(d, "Valider"));
		return avis();
	}

	void choisirFichier(JDialog d, String nom) throws Exception {
		clic(bouton(d, "Sélection"));
		FileDialog fd = attendre(() -> (FileDialog) fenetre(FileDialog.class));
		List<TextField> t = tous(fd, TextField.class);
		// The last TextField of the AWT file dialogue is the file name; an absolute path is typed
		// so the directory field does not matter.
		edt(() -> t.get(t.size() - 1).setText(new File(site, nom).getPath()));
		Button ok = tous(fd, Button.class).stream().filter(b -> "OK".equals(b.getLabel())).findFirst().get();
		// AWT buttons have no doClick, so an action event is dispatched to the OK button directly.
		edt(() -> ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK")));
	}

	DefaultMutableTreeNode noeud(String debut) {
		// Preorder search for the first node whose text starts with the prefix; null if none,
		// which makes choisir fail.
		Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			if (String.valueOf(n).startsWith(debut))
				return n;
		}
		return null;
	}

	TreePath choisir(String debut) throws Exception {
		TreePath p = new TreePath(noeud(debut).getPath());
		edt(() -> tree.setSelectionPath(p));
		return p;
	}

	JDialog dialogue(String debut, String bouton) throws Exception {
		choisir(debut);
		clic(bouton(ce, bouton));
		return attendre(() -> (JDialog) fenetre(DialogueArbre.class));
	}

	Color couleur(String debut) throws Exception {
		TreePath p = choisir(debut);
		// Selection is cleared and the renderer is asked for an unselected cell, so selection
		// colours do not hide the node's own colour.
		edt(() -> tree.clearSelection());
		Object n = p.getLastPathComponent();
		return tree.getCellRenderer().getTreeCellRendererComponent(tree, n, false, false, true, tree.getRowForPath(p), false)
				.getForeground();
	}

	String journal() throws Exception {
		StyledDocument doc = tous(ce, JTextPane.class).get(0).getStyledDocument();
		return doc.getText(0, doc.getLength());
	}

	Document enregistrer() throws Exception {
		clic(bouton(ce, "enregistrer"));
		// Parsed from disk, so the assertions check what was actually written.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(site, "coursvirtuel.xml"));
	}

	static String x(Document doc, String expr) throws Exception {
		// XPath results come back as strings, counts included, for example "4".
		return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
	}
}
