/*
 * Shows a modal Swing dialog that adds a child or sibling element to a DOMTree, or edits the
 * selected node, using two lookup tables: the element names allowed under each parent and the
 * attributes each name takes. The constructor refuses impossible actions, then builds either the
 * edit panel or the add panel, each holding one input per attribute in champs. OK runs valider,
 * which checks the uppercase attributes and lets appliquer turn the inputs into a tag string
 * passed to the tree. The static fields noeudActif, selectNoeud, nbAtt and actif carry the chosen
 * name, combo position, field count and inactive flag across panel rebuilds, and fermeture, which
 * every close path calls, resets them.
 */
package taltalin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class DialogueArbre extends JDialog implements ActionListener, ItemListener{
	/**
	 * Static: each constructor sets it and every lookup reads it, so only one dialog's tree and
	 * action are in force at a time.
	 */
	private static DOMTree MyTree;
	private static String activeType;
	
	/**
	 * Combo position that AddComponent restores when itemStateChanged rebuilds the panel;
	 * fermeture resets it to 0.
	 */
	static int selectNoeud = 0;
	/**
	 * Element name whose attributes are shown: "texte" for a text node, "" when the
	 * allowed-children row is empty, "null" when the reference element falls to the fallback row.
	 */
	static String noeudActif = "";
	JComboBox valNoeud;
	
	DialogueArbre dialogue;
	
	//pere_fils[numaretourné][0][0] = pere d'après le n°
	//pere_fils[numaretourné][1] = liste des fils possible d'après le n°
	String[][][] pere_fils;
	
	//attrib_balise[numaretourné][0][0] = balise d'après le n°
	//attrib_balise[numaretourné][1] = liste des attributs possible d'après le n°
	String[][][] attrib_balise;
	
	//nombre d'attributs possibles pour le noeud actif
	static int nbAtt = 0;
	
	static final String slash = File.separator;
	
	/**
	 * Set false by modifyComponent when the edited tag contains activer="faux", so appliquer
	 * writes that flag back.
	 */
	static boolean actif = true;//attribut activer

	/**
	 * Position in champs of the liencontenu field that selectLienContrib fills.
	 */
	int index;
	/**
	 * Parallel to listAttributs(noeudActif): champs[i] is the input for the i-th attribute, a
	 * JTextArea for "texte" and a JTextField otherwise.
	 */
	JComponent[] champs;

	/**
	 * Holds the current add or edit panel; itemStateChanged empties and refills it.
	 */
	JPanel dlgpane;
	JPanel pane;
	
	//Création de la fenetre Dialogue
	public DialogueArbre(DOMTree tree, String action, ChaineEdition cc) {
		// Modal, so setVisible(true) at the end blocks until dispose, and the constructor returns
		// only after the dialog has closed.
		super(cc, "Modification Arbre", true);
		MyTree = tree;
		activeType = action;
		
		String balise = MyTree.nameRoot();
		CE = cc;
		
		// Lookups take the last row whose first cell matches and fall back to row 0 otherwise; the
		// second row keys on the tree's actual root name, so the root accepts CHAPITRE and TP
		// whatever it is called.
		pere_fils = new String [][][]
		              {
				{ {""}, {"null"} },
					
				{ {balise}, {"CHAPITRE","TP"} },
				{ {"CHAPITRE"}, {"AUTEUR","DATE","INTRODUCTION","SOUSCHAPITRE"} },
				{ {"INTRODUCTION"}, {"texte"} },
				{ {"SOUSCHAPITRE"}, {"AUTEUR","DATE","SECTION"} },
				{ {"SECTION"}, {""} },
				{ {"TP"}, {"INTRODUCTION"} },
				{ {"AUTEUR"}, {"texte"} },
				{ {"DATE"}, {"texte"} }
				
				};
		
		
		 // Uppercase names are required (red label, checked by valider) and lowercase ones
		 // optional; appliquer writes all of them lowercased, and "texte" stands for the body of a
		 // text node.
		 attrib_balise = new String [][][]
	  	          {
		{ {""}, {""} },
		{ {balise}, {} },
		{ {"INTRODUCTION"}, {} },
		{ {"CHAPITRE"}, {"contrib","LABEL","liencontenu","TITRE"} },
		{ {"SOUSCHAPITRE"}, {"contrib","LABEL","liencontenu","TITRE"} },
		{ {"TP"}, {"contrib","LABEL","liencontenu","TITRE"} },
		{ {"AUTEUR"}, {}, },
		{ {"DATE"}, {}, },
		{ {"texte"}, {"texte"}, },
		{ {"SECTION"}, {"CONTRIB","LABEL","LIENCONTENU","TITRE"} }
		 };
		
		// Escape reaches this listener only while the dialog itself has focus, which is why each
		// field also gets its own Escape listener.
		addKeyListener( new EscapeKeyListener(this) );
		addWindowListener( new WindowCloseListener(this) );
				
		// A sibling of the root and a child of a text node are refused before any panel is built;
		// fermeture disposes the dialog before it is ever shown.
		if( MyTree.nameElement(MyTree.nameSelectNode()).equals(balise) && activeType.equals("frere") )
		{
			JOptionPane.showMessageDialog(this, "Impossible d'ajouter un élement frère à la racine !!", "Info.", JOptionPane.INFORMATION_MESSAGE);
        	fermeture();
		}
		else if( !MyTree.isElement() && activeType.equals("fils") )
		{
			JOptionPane.showMessageDialog(this, "Impossible d'ajouter un élement fils à du texte !!", "Info.", JOptionPane.INFORMATION_MESSAGE);
        	fermeture();
		}
		else
		{
			pane = new JPanel();
			dlgpane = new JPanel();
			
			// "modifier" edits the selected node; any other action, "fils" or "frere", adds one.
			if( activeType.equals("modifier") )
				dlgpane.add( modifyComponent() );
			else
				dlgpane.add( AddComponent() );
			
			pane.add(dlgpane);
			
			setContentPane(pane);
		    pack();
		    
		 // Positionne au milieu de l'écran.
		    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		    setLocation((dim.width-getSize().width)/2, (dim.height-getSize().height)/2);
		    
		    setResizable(false);
		    setVisible(true);
	    }
	   	}
	
	/**
	 * Only the ANNULER buttons register this dialog as listener, so this path closes without
	 * applying anything.
	 */
	public void actionPerformed(ActionEvent f1)
	{
	    fermeture();
	}
	
	//fermeture de la boite de dialogue
	public void fermeture()
	{
		//initalise le noeud acitf à vide
		noeudActif="";
		
		//initialise le choix du combo à zero
		selectNoeud = 0;
		
		//initialise l'attribut activer à vrai (actif=true)
		actif = true;
		
		// Runs on every close path, applied or cancelled, so the owner's buttons are re-enabled in
		// all cases.
		CE.enableButtons(true);
		
		//ferme la fenetre
	    dispose();
	}
	
	//validation sinon validation impossible
	public void valider(String attrib[]) {
		// An attribute is required when its name equals its uppercase form: "TITRE" is checked,
		// "liencontenu" and "texte" are not. Any blank required field leaves the dialog open
		// without a message.
		boolean champsValides = true;
		for (int i = 0; i < nbAtt; i++)
			if(listAttributs(noeudActif)[i].equals(listAttributs(noeudActif)[i].toUpperCase()))
				if (champs[i] instanceof JTextArea) {
					String val = ((JTextArea) champs[i]).getText();
					if ("".equals(val))
						champsValides = false;
				} else if (champs[i] instanceof JTextField) {
					String val = ((JTextField) champs[i]).getText();
					if ("".equals(val))
						champsValides = false;
				}
		if (champsValides) {
			appliquer();
		}
	}
	
	//prend en compte le choix du combo dans la fenetre
	public void itemStateChanged(ItemEvent e)
	{
		if (e.getSource() == valNoeud)
		{
			// A combo change also fires DESELECTED for the old item; reacting only to SELECTED
			// rebuilds the panel once.
			if(e.getStateChange() == ItemEvent.SELECTED)
			{
				//met à jour le choix du combo.
				selectNoeud = valNoeud.getSelectedIndex();
				//met à jour le noeud actif
				noeudActif = (String) valNoeud.getSelectedItem();
				
				//enlève tous le contenu de la fenetre de dialogue
				dlgpane.removeAll();
				//recharge tous par rapport à l'item choisi dans le combo
		    	dlgpane.add( AddComponent() );
		    	//met à jour la fenetre de dialogue
		    	pane.updateUI();
				// Resizes the dialog to fit the new attribute set.
				pack();
			}
		}
	}
	
public void appliquer()
	{
	
		// Builds the tag from the inputs; e.g. CHAPITRE with LABEL "a" and TITRE "T" gives
		// <CHAPITRE label="a" titre="T">, while a text node gives just its text.
		StringBuffer result = new StringBuffer("");
		
		// Text nodes get no angle brackets, so the result is the raw text.
		if(!noeudActif.equals("texte"))
		result.append("<"+noeudActif);
			
		//si le noeud n'est pas actif
		if(!actif)
		result.append(" activer=\"faux\"");
		
		for( int i = 0; i < nbAtt; i++)
		{
	    	String _valeur = "";
	    	
	    	if (champs[i] instanceof JTextField)
	    	{
	    		// Quotes are removed because each value is written inside double quotes; ab"c
	    		// becomes abc.
	    		_valeur = replace(((JTextField) champs[i]).getText(), "\"", "", true);
	    		
	    		// Blank values leave the attribute out entirely.
	    		if(!_valeur.equals(""))
	    			result.append(" "+listAttributs(noeudActif)[i].toLowerCase()+"=\""+_valeur+"\"");
	    	}
	    	else if (champs[i] instanceof JTextArea)
	    	{
	    		result.append(formTxt( ((JTextArea) champs[i]).getText() ));
	    	}
		}
		
		// The short-circuit on "texte" keeps charAt away from a buffer that may be empty.
		if(!noeudActif.equals("texte") && (result.charAt(result.length() - 1) != '>'))
		result.append(">");
		
		//un texte vide n'est pas un noeud de l'arbre (comme au chargement, voir DOMTree.insertTextNode)
		if (noeudActif.equals("texte") && result.toString().trim().length() == 0) {
			// Adding blank text does nothing; editing a text node to blank deletes it.
			if (activeType.equals("modifier"))
				MyTree.supprimerNoeud();
		}
		else if (activeType.equals("fils"))
			MyTree.ajouterFils(result.toString());
		else if (activeType.equals("frere"))
			MyTree.ajouterFrere(result.toString());
		else if (activeType.equals("modifier"))
			MyTree.modifierNoeud(result.toString());
			
		fermeture();
	}

	
	//-------------------------------------------------------- gestion acces VUE ----------------------------------------------



ChaineEdition CE;

	
	
	/*
	 * MODIFY  -------------------------------------------------------------------------------------------------------------*
	 */
	
	public JPanel modifyComponent()
	{
		// Builds the edit panel, pre-filling one input per attribute from the selected node's
		// label; text nodes and element names found in pere_fils are editable, others get an error
		// label.
		JPanel root = new JPanel();
		JPanel pananord = new JPanel();
		JPanel left = new JPanel();
		JPanel panesud = new JPanel();
		
		setTitle("Editer un noeud");
		
		root.setLayout(new BoxLayout(root,BoxLayout.Y_AXIS));
		
		//modification possible si la balise est répertoriée ou si le noeud est du texte
		if (existBalises() || !MyTree.isElement()) {
					
			JLabel intro = new JLabel("Modifier le noeud sélectionné :");
			
			if (MyTree.isElement())
				noeudActif = MyTree.nameElement(MyTree.nameSelectNode());
			else
				noeudActif = "texte";
			
			JLabel txt_combo = new JLabel(noeudActif);
			txt_combo.setForeground(new Color(184, 96, 96));
			
			pananord.add(intro);
			pananord.add(txt_combo);
			
			// Sets the field count that valider, appliquer and selectLienContrib loop over.
			nbAtt = listAttributs(noeudActif).length;
			
			champs = new JComponent[nbAtt];
			
			StringBuffer select = new StringBuffer(MyTree.nameSelectNode());
			if (MyTree.isElement()) {
				// Drops the first name-length-plus-one characters and the last one, so only the
				// attribute part is searched; a label like <CHAPITRE titre="T"> leaves titre="T"
				// with a leading space.
				select.delete(0, noeudActif.length()+1);
				select.deleteCharAt(select.length() - 1);
				// Any occurrence of activer="faux" marks the node inactive.
				if (subIndice(select,"activer=\"faux\"") != -1)
					actif = false;
			}
			String[] attrib = new String[nbAtt];
			{
				for (int i = 0; i < nbAtt; i++) {
					// A text node's whole label becomes the text area's content.
					if (listAttributs(noeudActif)[i].equals("texte"))
						attrib[i] = MyTree.nameSelectNode();
					else {
						// The value lies between name=" and the next quote; in ' label="a"
						// titre="T"' TITRE gives debut 11, the value starts at 11+5+2=18, fin is
						// 19, so the value is "T". A missing attribute yields "".
						int debut = subIndice(select,listAttributs(noeudActif)[i]
								.toLowerCase() + "=\"");
						int fin = subIndice(select,"\"", debut
								+ listAttributs(noeudActif)[i].length() + 2);
						if ((debut != -1) && (fin != -1)) {
							attrib[i] = select.substring(debut
									+ listAttributs(noeudActif)[i].length() + 2,
									fin);
						} else
							attrib[i] = "";
					}
					
				}
			}
			
			//titre de la partie sud
			panesud.setLayout(new GridBagLayout());

			panesud.setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(EtchedBorder.LOWERED, Color.white,
							new Color(70, 70, 70)), " Attributs ",
					TitledBorder.LEFT, TitledBorder.TOP));
			
			// One constraint object serves all rows, so an ipady set for a field also applies to
			// later cells until reset.
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.EAST;
			
			for (int i = 0; i < nbAtt; i++) {
				JLabel jl = new JLabel((listAttributs(noeudActif)[i] + " : ")
						.toLowerCase());
				
				// Red marks the same uppercase rule that valider enforces.
				if (listAttributs(noeudActif)[i]
						.equals(listAttributs(noeudActif)[i].toUpperCase()))
					jl.setForeground(Color.red); 
				
				c.gridx = 0;

				c.gridy = i;
				panesud.add(jl, c);

				if (listAttributs(noeudActif)[i].equals("texte")) {
					champs[i] = new JTextArea(attrib[i], 5, 30);
					JScrollPane jsp = new JScrollPane(champs[i]);
					jsp.setPreferredSize(new Dimension(300, 100));
					c.gridx = 1;

					c.gridy = i;
					panesud.add(jsp, c);
				}
				else {
				champs[i] = new JTextField(attrib[i], 35);
				c.gridx = 1;
	
				c.gridy = i;
				c.ipady = 6;
				panesud.add(champs[i], c);
				// The Sélection button fills this field and the contrib field, so index records
				// this row.
				if (listAttributs(noeudActif)[i].toLowerCase().equals("liencontenu")) {
					index = i;
					JButton jb = new JButton("Sélection");
	
					jb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ev) {
							selectLienContrib();
						}
					});
	
					c.gridx = 2;
	
					c.gridy = i;
					c.ipady = 0;
					panesud.add(jb, c);
				}
			}
			// Focus sits in the field, so Escape must be caught here for it to close the dialog.
			champs[i].addKeyListener( new ModifyFieldKeyListener(this) );
			}

			// With no attributes there is nothing to apply, so only ANNULER is offered.
			if (nbAtt == 0) {
				JLabel jl = new JLabel(
						"-- Pas d'attributs à modifier pour ce type d'élement --");
				jl.setOpaque(true);
				jl.setForeground(Color.gray);
				
				panesud.add(jl);
			} else {
				left.setLayout(new BoxLayout(left,BoxLayout.X_AXIS));
				JButton b = new JButton("OK");
				b.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						valider(attrib);
					}
				});
				// Enter triggers OK.
				getRootPane().setDefaultButton(b);
				
				left.add(b);
				left.add(Box.createHorizontalStrut(5));
			}
		} 
		else {
			// Elements whose name is not in pere_fils cannot be edited.
			JLabel messageErreur = new JLabel(
					"-- Cette balise n'est pas repertoriée --");
			messageErreur.setOpaque(true);
			messageErreur.setForeground(Color.red);
			pananord.add(messageErreur);
		}

		JButton b2 = new JButton("ANNULER");
		b2.addActionListener(this);
		b2.setActionCommand("Annuler");
		left.add(b2);

		root.add(pananord);
		root.add(Box.createVerticalStrut(3));
		root.add(panesud);
		root.add(Box.createVerticalStrut(10));
		root.add(left);
		
		return root;
	}
	
	/*
	 * ADD  -------------------------------------------------------------------------------------------------------------*
	 */
	
	//Autorisation de l'ajout de fils ou de frere ou pas
	public JPanel AddComponent()
	{
		// Builds the add panel: a combo of names allowed at the insertion point, plus inputs for
		// the attributes of the chosen name.
		JPanel root = new JPanel();
		JPanel pananord = new JPanel();
		JPanel panesud = new JPanel();
		JPanel left = new JPanel();
		
		setTitle("Ajouter un noeud");
		
		root.setLayout(new BoxLayout(root,BoxLayout.Y_AXIS));

		//pour la partie superieur
		pananord.setLayout(new BoxLayout(pananord,BoxLayout.X_AXIS));
		
		// Children allowed under the parent for a sibling, or under the selected node for a child.
		String[] s = listBalises();
		valNoeud = new JComboBox(s);
		
		// Defaults to the first allowed name only when nothing is chosen yet; after a combo
		// selection noeudActif already holds the choice and survives the rebuild. A SECTION row
		// yields "" and keeps it empty.
		if(noeudActif.equals("") && !valNoeud.getItemAt(0).equals(""))
			noeudActif = (String) valNoeud.getItemAt(0);
		
		//ajout autorisé
		if ( (existBalises() && !noeudActif.equals("")) || (!MyTree.isElement() && !noeudActif.equals("null")) )
		{
			//commentaire sur la ligne de séléction
			JLabel txt_combo = new JLabel("Choisissez le type de l'élement " + activeType + " à insérer : ");
			
    		// Selection is restored before the listener is attached, so it does not fire
    		// itemStateChanged and rebuild again.
    		valNoeud.setSelectedIndex(selectNoeud);
			valNoeud.addItemListener(this);
					    		
	        pananord.add(txt_combo);
			pananord.add(valNoeud);
	        
			//titre de la partie sud
			panesud.setLayout(new GridBagLayout());

			panesud.setBorder(BorderFactory
					.createTitledBorder(BorderFactory.createEtchedBorder(
							EtchedBorder.LOWERED, Color.white, new Color(70, 70,
									70)), " Attributs ",
							TitledBorder.LEFT, TitledBorder.TOP));
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.EAST;
			
			nbAtt = listAttributs(noeudActif).length;
			champs = new JComponent[nbAtt];
			
			if (nbAtt == 0) {
				JLabel jl = new JLabel(
						"-- Pas d'attributs pour ce type d'élement --");
				jl.setOpaque(true);
				jl.setForeground(Color.gray);

				c.gridy = 0;
				panesud.add(jl, c);
				c.gridy = 1;
				panesud.add(Box.createVerticalStrut(8), c);
			}

			for (int i = 0; i < nbAtt; i++) {
				JLabel jl = new JLabel((listAttributs(noeudActif)[i] + " : ")
						.toLowerCase());

				if (listAttributs(noeudActif)[i]
						.equals(listAttributs(noeudActif)[i].toUpperCase()))
					jl.setForeground(Color.red);
				c.gridx = 0;

				c.gridy = i;
				panesud.add(jl, c);

				if (listAttributs(noeudActif)[i].equals("texte")) {
					champs[i] = new JTextArea(4,30);
					JScrollPane jsp = new JScrollPane(champs[i]);
					jsp.setPreferredSize(new Dimension(300, 70));
					c.gridx = 1;

					c.gridy = i;
					panesud.add(jsp, c);
				} else {
				champs[i] = new JTextField("", 35);
				c.gridx = 1;

				c.gridy = i;
				c.ipady = 6;
				panesud.add(champs[i], c);
				if (listAttributs(noeudActif)[i].toLowerCase().equals("liencontenu")) {
					index = i;
					JButton jb = new JButton("Sélection");

					jb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ev) {
							selectLienContrib();
						}
					});

					c.gridx = 2;

					c.gridy = i;
					c.ipady = 0;
					panesud.add(jb, c);
				}
			}
			// Same Escape handling as in the edit panel.
			champs[i].addKeyListener( new AddFieldKeyListener(this) );
			}

			left.setLayout(new BoxLayout(left,BoxLayout.X_AXIS));
			JButton b = new JButton("OK");
			b.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					valider( listAttributs(noeudActif) );
				}
			} );
			getRootPane().setDefaultButton(b);

			left.add(b);
			left.add(Box.createHorizontalStrut(5));
		}
		//refus d'ajout
		else
		{
			JPanel panMessage = new JPanel();
			panMessage.setLayout(new BoxLayout(panMessage,BoxLayout.Y_AXIS));
			
			JLabel messageErreur = new JLabel();
			
			// "" comes from an empty allowed-children row; any other refused value, such as "null"
			// from the fallback row, means the reference element is unknown.
			if( noeudActif.equals("") )
				messageErreur.setText("-- Aucun ajout possible à ce niveau pour cette balise --");
			else
				messageErreur.setText("-- La balise de réference n'est pas repertoriée --");
			
			messageErreur.setOpaque(true);
			messageErreur.setForeground(Color.red);
			
			panMessage.add(Box.createVerticalStrut(15));
			panMessage.add(messageErreur);
			
			pananord.add(panMessage);
		}
	    
		JButton b2 = new JButton("ANNULER");
		b2.addActionListener(this);
		b2.setActionCommand("Annuler");
		left.add(b2);

		root.add(pananord);
		root.add(Box.createVerticalStrut(7));
		root.add(panesud);
		root.add(Box.createVerticalStrut(10));
		root.add(left); 
		
		return root;
	}
	
		
		//----------------------------------------------Méthodes techniques ----------------
		//Cherche tous les attributs possible d'après le noeud selectionné
	public String[] listAttributs(String nomNoeud) {
		// Scans every row, keeps the last match and falls back to row 0, which returns {""}; e.g.
		// "TP" gives its four attributes, "texte" gives {"texte"}.
		String[] result = null;
		int j=0,indice=0;
		for (j = 0; j <= attrib_balise.length-1; j++) 
			if (nomNoeud.equals(attrib_balise[j][0][0])) {
				indice = j;
			}
		result = attrib_balise[indice][1];
		return result;
	}
	
	//Cherche tous les noeuds fils possible d'après le noeud selectionné
	public String[] listBalises() {
		String[] result = null;

		int boucle = 0;
		int indice = 0;

		String noeud;
		// The reference node is the parent for a sibling and the selected node for a child; e.g.
		// "CHAPITRE" gives AUTEUR, DATE, INTRODUCTION, SOUSCHAPITRE, and an unknown name gives row
		// 0's {"null"}.
		if( DialogueArbre.activeType.equals("frere") )
			noeud = MyTree.nameElement(MyTree.ParentNameNode());
		else
			noeud = MyTree.nameElement(MyTree.nameSelectNode());
		
		
		for (boucle = 0; boucle <= pere_fils.length - 1; boucle++) {
			if ( noeud.equals(pere_fils[boucle][0][0]) )
				indice = boucle;
		}
		result = pere_fils[indice][1];

		return result;
	}

	//existe il ?
	public boolean existBalises() {
		int boucle = 0;
		int indice = 0;

		String noeud = MyTree.nameElement(MyTree
				.nameSelectNode());

		for (boucle = 0; boucle <= pere_fils.length - 1; boucle++) {
			if (noeud.equals(pere_fils[boucle][0][0]))
				indice = boucle;
		}
		// True only when the selected element's name matches a row other than the fallback; it
		// checks the selected node even when a sibling is being added.
		if(indice == 0)
			return false;
		return true;
	}

	public StringBuffer formTxt(String t)
	{
		int i = 0;
		StringBuffer r = new StringBuffer(t);

		// Strips every leading '<' and every trailing '>' but leaves inner ones: "<<a>b>>" becomes
		// "a>b", and all-bracket input becomes empty.
		while (r.length() > 0 && r.charAt(0) == '<') {
			r.deleteCharAt(0);
			if (r.length() == 0)
				break;
		}
		while (r.length() > 0 && r.charAt(r.length() - 1) == '>') {
			r.deleteCharAt(r.length() - 1);
			if (r.length() == 0)
				break;
		}

		return r;
	}

	public int subIndice(StringBuffer machaine, String souschaine) {
		return subIndice(machaine, souschaine, 0);
	}

	public int subIndice(StringBuffer machaine, String souschaine, int index) {
		int result = -1;
		// Returns the first position at or after index where souschaine occurs, or -1 if there is
		// none or it is longer than the buffer; "abab" with "b" from 2 gives 3.
		if (machaine.length() >= souschaine.length()) {
			for (int i = index; i <= (machaine.length() - souschaine.length()); i++)
				if (machaine.toString()
						.substring(i, i + souschaine.length()).equals(souschaine)) {
					if (result == -1)
						result = i;
				}
		}
		return result;
	}

	public static String replace(String string, String search, String replace,
			boolean replaceAll) {
		// Null arguments or an empty search string throw IllegalArgumentException.
		if ((string == null) || (search == null) || (search.length() == 0) || (replace == null))
			throw new IllegalArgumentException("pas d'arguments.");
		StringBuffer buffer = new StringBuffer(string);
		int position = 0;
		while (position + search.length() <= buffer.length()) {
			String sub = buffer.substring(position, position + search.length());
			if (sub.equals(search)) {
				buffer.replace(position, position + search.length(), replace);
				// Skipping past the replacement keeps it from being rescanned; with an empty
				// replacement the position stays put, so replace("a\"\"b", "\"", "", true) gives
				// "ab".
				if (replaceAll)
					position += replace.length();
				else
					return buffer.toString();
			} else
				position++;
		}
		return buffer.toString();
	}

	
 public void selectLienContrib()
	{  
		// Fills the liencontenu field with a path relative to the project, and every contrib field
		// with the chosen file's subfolder.
		String contribname = "contribXML";
		File dirref = new File(CE.cheminSite+slash+contribname);
		
		FileDialog fd = new FileDialog(CE,"Sélection du document XML");
		fd.setFilenameFilter( new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if(name.endsWith(".xml") || new File(dir, name).isDirectory())
					return true;
				else
					return false;
			}
		});
		
		// Starts in contribXML only if that folder exists.
		if(dirref.exists()) {
			fd.setDirectory(dirref.toString());
		}
		// FileDialog is modal, so this blocks until the user picks a file or cancels.
		fd.show();
		
		// getFile is null when the user cancels.
		if(fd.getFile() != null) {
			File fichierChoisi = new File(fd.getDirectory()+fd.getFile());
			
			// Files outside contribXML are rejected; the added separator keeps a sibling folder
			// whose name merely starts with contribXML from passing.
			if ( fichierChoisi.getAbsolutePath().startsWith(dirref.getAbsolutePath() + slash) == false ) {
				JOptionPane.showMessageDialog(CE,"Erreur : les contributions XML doivent être sous le répertoire \""+contribname+"\" du projet en cours !\n");
				return;
			}
			// E.g. <site>/contribXML/auteur1/doc.xml becomes contribXML/auteur1/doc.xml, with
			// backslashes turned into slashes.
			String txt_file = contribname+fichierChoisi.toString().substring(dirref.getAbsolutePath().length());
			txt_file = txt_file.replace('\\','/');
			 
			((JTextField)champs[index]).setText(txt_file);
			
			String contrib = txt_file;
			// Continuing the example, removing "contribXML/", then "doc.xml", then the trailing
			// slash leaves "auteur1"; a file directly in contribXML leaves "".
			if( contrib.startsWith(contribname) )
				contrib = contrib.substring(contribname.length()+1);
			
			if( contrib.endsWith(fd.getFile()) )
				contrib = contrib.substring(0,contrib.length()-fd.getFile().length());
			
			if( contrib.endsWith("/") )
				contrib = contrib.substring(0,contrib.length()-1);
			
			if( contrib.startsWith("/") )
				contrib = contrib.substring(1,contrib.length());
			
			if( contrib != null ) {
				// Writes the subfolder into every attribute named contrib, in either case.
				for (int i = 0; i < nbAtt; i++)
				{
					if( listAttributs(noeudActif)[i].toLowerCase().equals("contrib") )
						((JTextField)champs[i]).setText(contrib);
				}
			}
		}
	}
}
