/*
 * Builds the main Swing window for editing a course tree that is read from coursvirtuel.xml in a
 * site folder, with a column of buttons and a styled message log below. main schedules
 * construction on the event dispatch thread, and the constructor parses the file into a DOMTree.
 * Each button then delegates: tree edits open a DialogueArbre after the buttons are disabled,
 * saving writes the tree's document back to the same file in ISO-8859-1, and step 4 runs the ASM2
 * stylesheet over it to produce site/index.html. Results and failures go through message and
 * erreur, which append coloured lines to the journal.
 */
package taltalin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

// fenetre principale : l'arbre du cours, les boutons et le journal des messages
public class ChaineEdition extends JFrame implements MessageHandler {
	/**
	 * Separator used to build every path under cheminSite, so the paths follow the host platform.
	 */
	static final String slash = File.separator;
	/**
	 * The same relative name is read by lireCours and overwritten by enregistrer, so saving
	 * replaces the file the tree came from.
	 */
	static final String coursVirtuel = "coursvirtuel.xml";

	//chemin du dossier du site
	String cheminSite;

	//feuille de style de l'étape 4
	File ASM2 = new File(MyResourceBundle.getConfig().getString("ASM2"));

	DOMTree tree;
	/**
	 * Read-only for the user; only message appends to it.
	 */
	JTextPane journal;
	/**
	 * Holds only the buttons added through bouton, so enableButtons toggles exactly those.
	 */
	JPanel panBoutons;

	public static void main(String[] args) {
		// Without a site path nothing is built: the usage line goes to standard error and main
		// returns.
		if (args.length < 1) { // le param est le chemin du site
			System.err.println("usage: java taltalin.ChaineEdition cheminSite");
			return;
		}
		final String chemin = args[0];
		// Swing components are created on the event dispatch thread, so main returns before the
		// window exists.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ChaineEdition(chemin);
			}
		});
	}

	//Création de la fenetre principale
	public ChaineEdition(String chemin) {
		super("Taltalin - " + chemin);
		cheminSite = chemin;

		// The close box does nothing by itself; closing is left entirely to the
		// ChaineEditionClosure listener.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener( new ChaineEditionClosure(this) );

		journal = new JTextPane();
		journal.setEditable(false);
		JScrollPane jspJournal = new JScrollPane(journal);
		jspJournal.setBorder(BorderFactory.createTitledBorder(" Messages "));

		// The journal must exist before this line, because a read failure in lireCours is reported
		// through erreur, which writes into the journal.
		tree = new DOMTree(lireCours());
		JScrollPane jspArbre = new JScrollPane(tree);
		jspArbre.setBorder(BorderFactory.createTitledBorder(" Arbre du cours "));

		// Zero rows means any number of rows in one column, 5 pixels apart, stacked in the order
		// bouton is called.
		panBoutons = new JPanel(new GridLayout(0, 1, 0, 5));
		bouton("fils", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button label is also its action command, which the tests search for; the
				// string given to the dialogue is separate, and for the sibling case it is written
				// without the accent.
				dialogue("fils");
			}
		});
		bouton("frère", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialogue("frere");
			}
		});
		bouton("modifier", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialogue("modifier");
			}
		});
		bouton("supprimer", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Deletion needs no dialogue and is ignored when no node is selected.
				if (tree.isSelectNode())
					tree.supprimerNoeud();
			}
		});
		bouton("enregistrer", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enregistrer();
			}
		});
		bouton("images", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This window is passed as the message handler, so the conversion's progress and
				// errors land in the journal.
				new FaireImages(cheminSite + slash + "images.xml").conversion(ChaineEdition.this);
			}
		});
		bouton("étape 4", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				etape4();
			}
		});
		bouton("configuration", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new DialogueConfig(ChaineEdition.this);
			}
		});
		// Placing the grid at NORTH keeps the buttons at their preferred height instead of
		// stretching them over the whole column.
		JPanel est = new JPanel(new BorderLayout());
		est.add(panBoutons, BorderLayout.NORTH);

		JPanel haut = new JPanel(new BorderLayout(5, 5));
		haut.add(jspArbre, BorderLayout.CENTER);
		haut.add(est, BorderLayout.EAST);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, haut, jspJournal);
		// The tree area receives 70% of any extra height when the window is resized.
		split.setResizeWeight(0.7);
		setContentPane(split);
		setSize(800, 600);

		// Positionne au milieu de l'écran.
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// For a 1920x1080 screen this gives (1920-800)/2 = 560 and (1080-600)/2 = 240.
		setLocation((dim.width-getSize().width)/2, (dim.height-getSize().height)/2);
		setVisible(true);
	}

	void bouton(String texte, ActionListener al) {
		JButton b = new JButton(texte);
		b.addActionListener(al);
		panBoutons.add(b);
	}

	//lecture de coursvirtuel.xml
	Document lireCours() {
		try {
			// A missing file or malformed XML is caught, reported in red, and turned into a null
			// result.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(cheminSite + slash + coursVirtuel));
		} catch (Exception e) {
			erreur("Erreur de lecture de " + coursVirtuel + " : " + e.getMessage());
			return null;
		}
	}

	//ouverture de la boite de dialogue d'édition de l'arbre
	void dialogue(String action) {
		// With nothing selected the click does nothing; otherwise every button is disabled before
		// the dialogue opens, so no second edit or save can start meanwhile.
		if (tree.isSelectNode()) {
			enableButtons(false);
			new DialogueArbre(tree, action, this);
		}
	}

	//écriture de l'arbre dans coursvirtuel.xml
	void enregistrer() {
		File fich = new File(cheminSite + slash + coursVirtuel);
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Writes with the same encoding the course file declares, so accented titles
			// round-trip.
			t.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			t.transform(new DOMSource(tree.getDocument()), new StreamResult(fich));
			message("Arbre du cours enregistré dans " + fich);
		} catch (Exception e) {
			erreur("Erreur d'enregistrement de " + fich + " : " + e.getMessage());
		}
	}

	//étape 4 : la feuille de style ASM2 appliquée à l'arbre du cours
	void etape4() {
		File fich = new File(cheminSite + slash + "site" + slash + "index.html");
		try {
			// The stylesheet is compiled again on each click, so whatever file ASM2 names at that
			// moment is used; the output overwrites site/index.html.
			Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(ASM2));
			t.transform(new DOMSource(tree.getDocument()), new StreamResult(fich));
			message("Étape 4 : " + fich + " créé avec " + ASM2);
		} catch (Exception e) {
			erreur("Erreur à l'étape 4 : " + e.getMessage());
		}
	}

	//rend les boutons actifs ou non
	public void enableButtons(boolean b) {
		// Walks the panel's children by index, which are exactly the buttons.
		for (int i = 0; i < panBoutons.getComponentCount(); i++)
			panBoutons.getComponent(i).setEnabled(b);
	}

	public void message(String str) {
		message(str, Color.black, false, false);
	}

	//ajoute le message au journal, sur sa propre ligne
	public void message(String str, Color color, boolean bold, boolean italic) {
		SimpleAttributeSet att = new SimpleAttributeSet();
		StyleConstants.setForeground(att, color);
		StyleConstants.setBold(att, bold);
		StyleConstants.setItalic(att, italic);
		// The newline is added only when missing, so each message sits on its own line without
		// blank lines between them.
		if (!str.endsWith("\n"))
			str = str + "\n";
		StyledDocument doc = journal.getStyledDocument();
		try {
			doc.insertString(doc.getLength(), str, att);
		} catch (BadLocationException e) {
			System.err.println(e);
		}
		// Moving the caret to the end scrolls the log to the newest message.
		journal.setCaretPosition(doc.getLength());
	}

	public void erreur(String str) {
		// Errors use the same path as messages, only in red and plain style.
		message(str, Color.red, false, false);
	}

	//fermeture de la fenetre
	public void fermer() {
		dispose();
	}
}
