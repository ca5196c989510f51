/*
 * Modal dialog that lets the user pick the XSL stylesheet used at step 4 and stores it in the
 * owning ChaineEdition's ASM2 field. The constructor builds the layout, fills the text field from
 * the current ASM2 path and shows the dialog, so construction blocks until the dialog is closed.
 * The browse button opens a chooser limited to .xsl files, and its approve step already checks
 * that the file exists, ends in .xsl and sits directly in the XSL directory. valider repeats those
 * checks on the field's text before assigning, because the field can also be edited by hand.
 */
package taltalin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class DialogueConfig extends JDialog implements ActionListener {
    /**
     * Holds the candidate stylesheet path; it is the only input valider reads, whether it was
     * filled by newFile or typed directly.
     */
    JTextField TextFileASM2 = new JTextField(35);

    JButton bValider;
    JButton bAnnuler;
    JButton bASM2;
    JButton binfo;

    /**
     * Owner whose ASM2 field is read at construction and replaced by valider.
     */
    ChaineEdition ChaineEdit;

    final static String slash = File.separator;

    /**
     * Relative path, so it resolves against the process working directory; valider and
     * MyFileChooser.validation compare a file's parent directory with its absolute path, so only
     * files directly inside it are accepted, not files in subfolders.
     */
    File repXSL = new File("XSL");
    /**
     * Icon for the info button, loaded as a resource located beside the ChaineEdition class.
     */
    Image infoImage = Toolkit.getDefaultToolkit().getImage(ChaineEdition.class.getResource("info.gif"));
    Icon infoIcon = new ImageIcon(infoImage);

    public DialogueConfig(ChaineEdition cht) {
        // The third argument makes the dialog modal over the editor window.
        super(cht, "Configuration", true);

        ChaineEdit = cht;

        JPanel panRoot = new JPanel();
        panRoot.setLayout(new BoxLayout(panRoot, BoxLayout.Y_AXIS));

        JPanel panModifTraitement = new JPanel();
        panModifTraitement.setLayout(new BoxLayout(panModifTraitement, BoxLayout.Y_AXIS));
        panModifTraitement.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, Color.white, new Color(70, 70, 70)), " Modifier le traitement ",
                TitledBorder.LEFT, TitledBorder.TOP));

        JPanel panInserImage = new JPanel();

        // Pre-filled with the current stylesheet, so validating without a change keeps ASM2 as it
        // is and emits no message (see the equality check in valider).
        TextFileASM2.setText(cht.ASM2.getAbsoluteFile().toString());

        bASM2 = new JButton("XSL \u00e9tape 4");
        bASM2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newFile();
            }
        });

        binfo = new JButton("", infoIcon);
        // The info button is the only component wired to this dialog's own actionPerformed, and it
        // is identified there by its action command.
        binfo.addActionListener(this);
        binfo.setActionCommand("infoASM2");
        binfo.setToolTipText("Infos concernant cette action");

        panInserImage.add(TextFileASM2);
        panInserImage.add(bASM2);
        panInserImage.add(binfo);

        panModifTraitement.add(panInserImage);

        JPanel panBouton = new JPanel(new FlowLayout());

        bValider = new JButton("Valider");
        bValider.setForeground(new Color(13, 155, 73));
        bValider.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                valider();
            }
        });

        bAnnuler = new JButton("Annuler");
        bAnnuler.setForeground(new Color(13, 155, 73));
        bAnnuler.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                annuler();
            }
        });

        panBouton.add(bValider);
        panBouton.add(bAnnuler);

        panRoot.add(panModifTraitement);
        panRoot.add(panBouton);

        setContentPane(panRoot);
        pack();

        // Centres the dialog on the screen; this must follow pack so that getSize returns the
        // packed size.
        Dimension dim1 = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((dim1.width - this.getSize().width) / 2, (dim1.height - this.getSize().height) / 2);
        setResizable(false);
        // Because the dialog is modal, this call blocks until dispose, so the constructor returns
        // only after the user has validated or cancelled.
        setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        // Reacts only to the info button's command and shows the help text stored under the key
        // modifConfig.
        if ("infoASM2".equals(e.getActionCommand())) {

            // fenêtre de présentation
            JOptionPane.showMessageDialog(this, MyResourceBundle.getAides().getString("modifConfig"), "info", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Opens the chooser in the XSL directory; the text field changes only when the user approves,
     * and approval has already passed MyFileChooser.validation.
     */
    public void newFile() {
        String[] ext = { "xsl" };
        MyFileChooser chooser = new MyFileChooser(this, repXSL.getAbsolutePath());
        chooser.addChoosableFileFilter(new MyFileFilter(this, ext, "feuille de style \u00e9tape 4 "));
        int retour = chooser.showOpenDialog(this);
        if (chooser.getSelectedFile() != null && retour == JFileChooser.APPROVE_OPTION)
            TextFileASM2.setText(chooser.getSelectedFile().toString());
    }

    /**
     * Checks the typed path in this order: the file exists and ends in .xsl in any case, then its
     * parent directory equals the XSL directory. The dialog closes only when all checks pass.
     * Example with working directory /app: /app/XSL/a.XSL is accepted, but /app/XSL/sub/a.xsl is
     * rejected with the directory error.
     */
    public void valider() {
        File fich = new File(TextFileASM2.getText());
        if (fich.exists() && fich.toString().toLowerCase().endsWith(".xsl")) {
            if (repXSL.getAbsolutePath().equals(fich.getAbsoluteFile().getParentFile().getAbsolutePath())) {
                // Compares the text with the current absolute path, so ASM2 is replaced and the
                // change reported only when the two strings differ.
                if (!TextFileASM2.getText().equals(ChaineEdit.ASM2.getAbsoluteFile().toString())) {
                    ChaineEdit.ASM2 = fich;
                    ChaineEdit.message("La feuille de style utilis\u00e9e \u00e0 l'\u00e9tape 4 est d\u00e9sormais : "+fich.toString()+"\n");
                }
                dispose();
            }
            else
                JOptionPane.showMessageDialog(this, "Erreur : La feuille de style doit \u00eatre dans le r\u00e9pertoire \"XSL\" de l'application !\n");
        } else if (!fich.exists()) {
            // Reached only for a missing file; a file that exists but lacks the suffix falls
            // through to the last branch.
            JOptionPane.showMessageDialog(this, "Erreur : Le fichier choisi n'a pas \u00e9t\u00e9 trouv\u00e9 !\n");
        } else {
            JOptionPane.showMessageDialog(this, "Erreur : Le fichier choisi n'a pas l'extension xsl !\n");
        }
    }

    public void annuler() {
        dispose();
    }

    // classe pour filtrer les fichiers
    static class MyFileFilter extends FileFilter {
        private final DialogueConfig owner;

        /**
         * Stores each extension lowercased as a key of filtres, so duplicate extensions collapse
         * into a single key.
         */
        public MyFileFilter(DialogueConfig owner, String[] extension, String description) {
            this.owner = owner;
            filtres = new Hashtable<String, MyFileFilter>(extension.length);
            for (int i = 0; i < extension.length; i++) {
                filtres.put(extension[i].toLowerCase(), this);
            }

            this.description = description;
        }

        /**
         * Accepts directories so the user can navigate, plus files whose lowercased extension is a
         * key of filtres; a null file gives false.
         */
        public boolean accept(File f) {
            boolean retour = false;
            if (f != null) {
                if (f.isDirectory())
                    retour = true;
                if (getExtension(f) != null && filtres.get(getExtension(f)) != null)
                    retour = true;
            }
            return retour;
        }

        // retourner la description à afficher dans la jcombobox
        public String getDescription() {
            // Built on the first call and cached: the description followed by the extensions in
            // the Hashtable's enumeration order, for example "feuille de style étape 4  (.xsl)"
            // for the single xsl key.
            if (descriptionWithExt == null) {
                if (description != null)
                    descriptionWithExt = description;
                Enumeration<String> extensions = filtres.keys();
                if (extensions != null) {
                    descriptionWithExt = descriptionWithExt + " (";
                    descriptionWithExt = descriptionWithExt + "." + extensions.nextElement();
                    while (extensions.hasMoreElements())
                        descriptionWithExt = descriptionWithExt + ", ." + extensions.nextElement();
                    descriptionWithExt = descriptionWithExt + ")";
                }
            }
            return descriptionWithExt;
        }

        // retourner l'extension du fichier sélectionné
        public String getExtension(File f) {
            if (f != null) {
                String filename = f.getName();
                int i = filename.lastIndexOf('.');
                if (i > 0 && i < filename.length() - 1)
                    return filename.substring(i + 1).toLowerCase();
            }
            return null;
        }

        private Hashtable<String, MyFileFilter> filtres;
        private String description;
        private String descriptionWithExt;
    }

    // classe de sélection de fichier
    static class MyFileChooser extends JFileChooser {
        private final DialogueConfig owner;

        public MyFileChooser(DialogueConfig owner) {
            super();
            this.owner = owner;
        }

        public MyFileChooser(DialogueConfig owner, String s) {
            super(s);
            this.owner = owner;
        }

        /**
         * Keeps the chooser open when validation fails, so showOpenDialog returns APPROVE_OPTION
         * only for a file that passed it.
         */
        public void approveSelection() {
            File fich = getSelectedFile();
            if (!validation(fich))
                return;
            super.approveSelection();
        }

        // controle le fichier
        private boolean validation(File f) {
            boolean retour = false;
            if (f.exists()) {
                if (f.toString().toLowerCase().endsWith(".xsl")) {
                    if (owner.repXSL.getAbsolutePath().equals(f.getParentFile().getAbsolutePath()))
                        return true;
                    else {
                        JOptionPane.showMessageDialog(this,
                                "Erreur : La feuille de style doit \u00eatre dans le r\u00e9pertoire \"XSL\" de l'application !\n");
                    }
                } else
                    JOptionPane.showMessageDialog(this, "Erreur : Le fichier choisi n'a pas l'extension xsl !\n");
            } else
                JOptionPane.showMessageDialog(this, "Erreur : Le fichier choisi n'a pas \u00e9t\u00e9 trouv\u00e9 !\n");
            return retour;
        }
    }
}
