package taltalin;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * JTree over a DOM Document in which every node is held only as its label string. Elements appear
 * as <tag a="v">, and text and CDATA appear as their raw value. The selection fields are static,
 * so every DOMTree instance shares them.
 */
public class DOMTree extends JTree 
{
	
	/** initialisations **/
	static TreeNode activeNode = null;
	static Object activeNodes = null;
	static TreePath activePath = null;
	static TreeNode activeParentNode = null;

	/**
	* Constructeur : cree un nouveau DOMTree 
	*   
	*/
	public DOMTree()
	{
		this(null);
	}

	/**
	* Constructeur DOMTree / 1 : cree un nouveau DOMTree 
	*
	* @param document un document xml
	*   
	*/
	public DOMTree(Document document)
	{
		super(new Model());
		setInvokesStopCellEditing(true);

		/* initialisation de la variable de la classe DOMTree */
		addTreeSelectionListener(new TreeSelectionListener() {
			// On deselection only activeNode is cleared. activePath and activeParentNode keep the
			// values from the last selection.
			public void valueChanged(TreeSelectionEvent e) 
			{
				/* chemin enleve de la selection : plus de noeud selectionne */
				if (!e.isAddedPath()) {
					activeNode = null;
					return;
				}
				activePath = e.getPath();
				activeNode = (TreeNode) e.getPath().getLastPathComponent();
				activeParentNode = (TreeNode) e.getPath().getParentPath().getLastPathComponent();
			}
		});
	    setCellRenderer(new DOMTreeCellRenderer(this));
		// The hidden root is the document node, so the top visible row is the document element.
		setRootVisible(false);
		setDocument(document);
	}

	/**
	* indique si un noeud est selectionné
	* @return true si un noeud est selectionné, sinon false
	*/  
	public boolean isSelectNode()
	{
		if (activeNode!=null)
			return true;
		else 
			return false;
	}

	/**
	* Renvoie le nom du noeud selectionné et cela a chaque fois
	* que ce noeud est selectionné
	* @return le nom du noeud selectionné 
	*/ 
	public String nameSelectNode()
	{
		// Requires a selection (isSelectNode true), otherwise activeNode is null. ParentNameNode
		// has the same precondition.
		return activeNode.toString();
	}

	/**
	* Renvoie le noeud parent du noeud qui a été selectionné et cela a chaque fois 
	* que ce noeud est selectionné
	* @return le noeud du parent du noeud sélectioné
	*/ 
	public String ParentNameNode()
	{
		return activeParentNode.toString();
	}

	/**
	* Renvoie le nom de l'element racine, sans les chevrons ni les attributs
	* @return le nom de l'element racine
	*/
	public String nameRoot()
	{
		return  nameElement(((Model) getModel()).nameRoot());
	}

	/**
	* Operations sur le noeud selectionné, déléguées au modele
	*/
	public void supprimerNoeud()
	{
		((Model) getModel()).supprimerNoeud(activeNode);
		activeNode = null;
	}

	/**
	 * The new child is inserted at index 0, so it becomes the first child. activePath comes from
	 * the most recent selection.
	 */
	public void ajouterFils(String nomNoeud)
	{
		((Model) getModel()).ajouterFils(activeNode,nomNoeud);
		expandPath(activePath);
	}

	public void ajouterFrere(String nomNoeud)
	{
		((Model) getModel()).ajouterFrere(activeNode,nomNoeud);

	}

	public void modifierNoeud(String nomNoeud)
	{
		((Model) getModel()).modifierNoeud(activeNode,nomNoeud);
	}

	/**
	* renvoie un boolean definissant s'il le noeud
	* appartient ou non a un arbre désativé
	*/
	public boolean haveDesacParent(DefaultMutableTreeNode myNode)
	{
		// Checks getLevel() ancestors, including the hidden root. The match is on the exact text
		// activer="faux" as written by insertElementNode.
		boolean desac = false;
		TreeNode parent = myNode.getParent();
		for(int i=0; i<myNode.getLevel() ; i++)
		{
			if (parent.toString()!= null && parent.toString().indexOf("activer=\"faux\"")!=-1)
				desac = true;
			parent = parent.getParent();
		}
		return desac;
	}

	/**
	* verifie que les noeud commence par < et fini par >
	* @return true si c'est un element xml, sinon false
	*/
	public boolean isElement(String node)
	{
		// node must be non-empty, since charAt(0) is read unconditionally.
		StringBuffer nodeBuffer = new StringBuffer();
		nodeBuffer.append(node);

		if (nodeBuffer.charAt(0)=='<' && nodeBuffer.charAt(nodeBuffer.length()-1)=='>')
			return true;
		else
			return false;
	}

	/**
	* verifie que le noeud selectionné commence par < et fini par >
	* @return true si c'est un element xml, sinon false
	*/
	public boolean isElement()
	{
		StringBuffer nodeBuffer = new StringBuffer();
		nodeBuffer.append(activeNode.toString());

		if (nodeBuffer.charAt(0)=='<' && nodeBuffer.charAt(nodeBuffer.length()-1)=='>')
			return true;
		else
			return false;
	}

	/**
	* methode qui est en charge de sortir la string voulu
	* sans les attributs pour les mettre dans l'arbre.
	* @param la string originale
	* @return la string original nettoyée
	*/

	public String nameElement(String s)
	{
		// Example: <cours contrib="a"> gives cours. StringTokenizer skips the leading space, so <
		// html ...> gives html.
		StringBuffer nodeBuffer = new StringBuffer();
		nodeBuffer.append(s);
		if (nodeBuffer.charAt(0)=='<')
			nodeBuffer.deleteCharAt(0);

		if (nodeBuffer.charAt(nodeBuffer.length()-1)=='>')
			nodeBuffer.deleteCharAt(nodeBuffer.length()-1);

		String nodeStringToken = nodeBuffer.toString();
		StringTokenizer st = new StringTokenizer(nodeStringToken, " ");

		return st.nextToken();
	}

	/**
	* Affecte un document dans l' arrangement en arbre des noeud
	* @param document un document xml
	*/
	public void setDocument(Document document)
	{
		((Model) getModel()).setDocument(document);
		// With the root hidden, row 0 is the document element. Expanding it shows its children.
		expandRow(0);
	}

	/**
	* Recuperation du document xml de base
	* @return documente xml choisis
	*/ 
	public Document getDocument() 
	{
		// Le document
		return ((Model) getModel()).getDocument();
	}
	
	/**
	* gestion des objets noeud 
	*/
	public Node getNode(Object node)
	{
		// Nodes created by ajouterFils, ajouterFrere or modifierNoeud have no DOM node, so they
		// map to null.
		return ((Model) getModel()).getNode(node);
	}

	public DefaultMutableTreeNode getMutNode(Node node)
	{
		return ((Model) getModel()).getMutNode(node);
	}

	/**
	* Classe qui gere tout ses noeud
	*/
	static class Model extends DefaultTreeModel implements Serializable 
	{

		private Document document;
		Document docu;

		private Hashtable nodeMap = new Hashtable();
		private Hashtable nodeMapInv = new Hashtable();
	
		/**
		* Constructeur : cree un nouveau DOMTree.Model vide
		*/
		public Model() {
			this(null);
		}
	
		/**
		* Constructeur Model / 1 : cree un nouveau DOMTree.Model a partir d'un document.
		* 
		* @param document le document a utiliser
		*/
		public Model(Document document) {
			super(new DefaultMutableTreeNode());
	
			setDocument(document);
		}
	
		/**
		* Recupere le document
		* 
		* @return le document utilisé
		*/
		public Document getDocument() {
			// Builds a new Document from the current labels on every call, so edits made in the
			// tree are included. The stored document field is not returned.
			return domGenerate();
		}
	
		/**
		* Fixe le document et reinitialise les donnees.
		* 
		* @param document le document a utiliser
		*/
		public synchronized void setDocument(Document document) {
			// A null document leaves the root without children. nameRoot and domGenerate then fail
			// on getFirstChild.
			this.document = document;
	
			((DefaultMutableTreeNode) getRoot()).removeAllChildren();
			nodeMap.clear();
			nodeMapInv.clear();
	
			buildTree();
	    
			fireTreeStructureChanged(this, new Object [] { getRoot() }, new int [] {
			  }, new Object [] {
		    });
		}
	
		/**
		* Recuperation du noeud qui correspond au noeud de l'arbre.
		* 
		* @param treeNode le noeud de l'arbre
		* @return le noeud d'origine, ou rien
		*/
		public Node getNode(Object treeNode) {
			return (Node) nodeMap.get(treeNode);
		}
	
		/**
		* Recuperation du noeud de l'arbre qui correspond au noeud du DOM.
		* 
		* @param node le noeud du DOM
		* @return le noeud de l'arbre, ou rien
		*/
		public DefaultMutableTreeNode getMutNode(Node node) {
			return (DefaultMutableTreeNode) nodeMapInv.get(node);
		}
		/**
		* Recuperation du nom du DOM.
		* 
		* @return le nom du document du DOM
		*/
		public String nameRoot()
		{
			return ((DefaultMutableTreeNode) getRoot()).getFirstChild().toString();
		}
		/**
		* fonction qui distribue toute les executions du DOM en attendant une document DOM en retour
		* 
		* @return un document DOM complet
		*/
		
		public Document domGenerate() {
	
			try {
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        docu = (factory.newDocumentBuilder()).newDocument();
			} catch (ParserConfigurationException exc) {
	      		System.err.println(exc);
		  	}
		  	/*** l'element racine est cree ici, puis insertFils
		  	     ajoute recursivement tous ses descendants
		  	 ***/
		  	TreeNode rootNode = ((DefaultMutableTreeNode) getRoot()).getFirstChild();
		  	// Requires a document element under the root.
		  	StringBuffer nodeBuffer = new StringBuffer();
		  	nodeBuffer.append(rootNode.toString());

		  	/*** PRIMORDIAL ! ***/
		  	/* verifie le chargement de < tag > dans la string stocker par rapport au DOMTREE */
		  	if (nodeBuffer.charAt(0)=='<' && nodeBuffer.charAt(nodeBuffer.length()-1)=='>') {
		  		nodeBuffer.deleteCharAt(0);
		  		nodeBuffer.deleteCharAt(nodeBuffer.length()-1);
		  	}

		  	/*** fait appelle a la methode formate et l'associe directement a un string ***/
		  	StringBuffer nodeString = formate(nodeBuffer);
		  	
		  	/* Permet de trier les attributs et d'etablir un arbre 
	         * en ajoutant les attributs en arbres -fils- des tag/balises /si on peut*/
			StringTokenizer st = new StringTokenizer(nodeString.toString(), " ");
		  	// Example: cours titre="a b" becomes cours titre="a&nbsp;b" after formate. Splitting
		  	// on spaces then gives cours and titre="a&nbsp;b", and the stored attribute is titre =
		  	// a b.
		  	Element racine = docu.createElement(st.nextToken());
	
			while (st.hasMoreTokens()) {
				// The limit of 2 keeps any '=' inside a value. Every token after the tag name must
				// contain '='.
				String[] stattributes = st.nextToken().split("=", 2);
		  		// All double quotes are removed from the value, and every &nbsp; becomes a space,
		  		// including one that was literally in the original value.
		  		racine.setAttribute(stattributes[0],strReplace(strReplace(stattributes[1],"&nbsp;"," "), "\"",""));
			}


			/* append racine au DOM */
			docu.appendChild(racine);

		  	/* insert ses fils */
		  	insertFils(docu,rootNode,racine);
	
			return docu;
		}

		/**
		* Insert tout les fils du noeud donne sous l'element correspondant :
		* pour chaque noeud enfant, cree un element (ou un noeud texte)
		* puis traite recursivement ses propres fils.
		* 
		* @param docum le document DOM, node le noeud de l'arbre, element l'element DOM parent
		*/
		public void insertFils(Document docum, TreeNode node, Element element) {
		
			for (int i=0 ; i<getChildCount(node) ; i++) {
				TreeNode child = node.getChildAt(i);
				StringBuffer nodeChild = new StringBuffer();
				nodeChild.append(child.toString());

				// A child becomes an element if it has children, or if it is bracketed and not
				// mapped to a Text. A CDATA section is also a Text, so it comes out as ordinary
				// text. Unmapped user-added nodes are judged by their label alone.
				if ((!(getNode(child) instanceof Text) && nodeChild.charAt(0)=='<' && nodeChild.charAt(nodeChild.length()-1)=='>') || (child.getChildCount()>0)) {
					if (nodeChild.charAt(0)=='<')
						nodeChild.deleteCharAt(0);
					if (nodeChild.charAt(nodeChild.length()-1)=='>')
						nodeChild.deleteCharAt(nodeChild.length()-1);

					StringBuffer nodeString = formate(nodeChild);

					StringTokenizer st = new StringTokenizer(nodeString.toString(), " ");
					Element enfant = docum.createElement(st.nextToken());

		            while (st.hasMoreTokens()) {
		      	        String[] stattributes = st.nextToken().split("=", 2);
		      	        enfant.setAttribute(stattributes[0],strReplace(strReplace(stattributes[1],"&nbsp;"," "), "\"",""));
		            }
		            /* append du DOM */
		            element.appendChild(enfant);
					
					/* on repart dans la recherche des sous fils du fils a la meme hauteur*/
					insertFils(docum,child,enfant);
				/* si le noeud n'a ni fils ni attributs*/
				} else {
					/* se charge de l'appendChild lorsque le fils ne contient 
	     		     * que du texte.
	     			 */
		  			element.appendChild(docum.createTextNode(nodeChild.toString()));
		  			
				}
			}
		}
		/* supprime un noeud */
		public void supprimerNoeud(TreeNode node)
		{
			// The node must have a parent, so the hidden root cannot be removed.
			removeNodeFromParent((MutableTreeNode) node);
		}
		/* ajout un fils a un noeud */
		public void ajouterFils(TreeNode node,String child)
		{
			insertNodeInto(new DefaultMutableTreeNode(child), (MutableTreeNode) node,0);
		}
		/* ajout un frere a un noeud */
		public void ajouterFrere(TreeNode node,String brother)
		{
			// Inserted directly after node, under the same parent.
			insertNodeInto(new DefaultMutableTreeNode(brother), (MutableTreeNode) node.getParent(),getIndexOfChild(node.getParent(),node)+1);
		}
		/* modifie un noeud */
		public void modifierNoeud(TreeNode node,String newNode)
		{

			/* creation de la copie du nouveau noeud */
			DefaultMutableTreeNode copyNewNode = new DefaultMutableTreeNode(newNode);
			// add() detaches each child from node, so index 0 always holds the next child. The
			// count is therefore taken beforehand. The new node has no DOM mapping, so its label
			// alone decides how insertFils treats it.
			int nombreEnfant = node.getChildCount();
			
			for (int i=0 ; i<nombreEnfant ; i++)
				copyNewNode.add((MutableTreeNode)node.getChildAt(0));
		
			insertNodeInto(copyNewNode,(MutableTreeNode)node.getParent(),getIndexOfChild(node.getParent(),node));
			removeNodeFromParent((MutableTreeNode)node);
		}

		public int subIndice(StringBuffer s, String pattern)
		{
			return subIndice(s,pattern,0);
		}

		/**
		 * If debut is past the last possible start, the result is -1.
		 */
		public int subIndice(StringBuffer s, String pattern, int debut)
		{
			/*
			 * methode qui donne l'indice de la premiere occurrence
			 * du motif dans la STRINGBUFFER, a partir de l'indice debut,
			 * ou -1 si le motif n'est pas trouve
			 * par exemple :
			 * 1. StringBuffer strBuffer = new StringBuffer("abcdefgh");
			 * 2. int indice = subIndice(strBuffer,"cdef");
			 * 3. indice = 2;
			 */
			int indice = -1;
			if (s.length()>=pattern.length())
				for (int i=debut; i<=s.length()-pattern.length() ; i++) {
					if ((s.toString().substring(i,i+pattern.length())).equals(pattern))
						if (indice==-1)
							indice = i;
				}
			return indice;
		}

		private String strReplace(String s, String pattern, String replace)
		{


			/* 
			 * methode qui remplace chaque occurrence d'une sous string
			 * par une autre
			 * ex : soit s="un tt deux" et pattern="tt" et replace="all"
			 * s= "un all deux"	
			 */
			StringBuffer resultat = new StringBuffer();
			StringBuffer test = new StringBuffer(s);
			int indice = 0;
			int pointeur = 0;

			// pattern must not be empty, otherwise the match index never advances.
			while (subIndice(test, pattern, pointeur)>=0) {
				indice = subIndice(test, pattern, pointeur);
				resultat.append(s.substring(pointeur,indice));
				resultat.append(replace);
				pointeur = indice + pattern.length();
			}

			resultat.append(s.substring(pointeur));
			return resultat.toString();
		}

		private StringBuffer formate(StringBuffer nodeBuffSolo)
		{
			// Replaces spaces with &nbsp; inside each quoted value so the later split on spaces
			// keeps the value whole. Example: a="x y" b="z" becomes a="x&nbsp;y" b="z". Quotes
			// must be balanced: a value without a closing quote makes replace fail.
			for (int i=0; i<nodeBuffSolo.length()-2 ; i++) {
				if ((nodeBuffSolo.substring(i,i+2)).equals("=\"")) {
					nodeBuffSolo.replace(i, subIndice(nodeBuffSolo, "\"", i+2), strReplace(nodeBuffSolo.substring(i,subIndice(nodeBuffSolo, "\"", i+2)), " ", "&nbsp;"));
					// The closing quote is searched for again because the replacement lengthened
					// the buffer.
					i = subIndice(nodeBuffSolo, "\"", i+2);
				}
			}
			return nodeBuffSolo;
		}

		/**
		* Fonction qui gere la construction de l'arbre
		* 
		*/
		private void buildTree() 
		{
			if (document == null ) {
				// Pas de document, la racine reste vide
				return;
			}
	
	    /*
	     * On examine ses noeuds fils, et on choisi l'action adequate pour chacun d'entre eux
	     */
			NodeList children = document.getChildNodes();
		    // Only element children of the document are kept. Comments, processing instructions
		    // and the doctype are dropped.
		    int childrenCount = (children != null) ? children.getLength() : 0;
		    MutableTreeNode rootNode = (MutableTreeNode) getRoot();
	
		    for (int i = 0; i < childrenCount; ++i) {
				Node child = children.item(i);
	
				switch (child.getNodeType()) {
					case Node.ELEMENT_NODE :
					   insertElementNode(child, rootNode);
					   break;
					case Node.DOCUMENT_NODE :
					   rootNode = setDocumentNode(child);
					   break;
				}
			}
		}

		/**
		* Insertion d'un noeud
		*
		* @param nodeName le nom du noeud
		* @param parentNode le noeud parent
		* @return le noeud insere
		*/
		private MutableTreeNode insertNode(String nodeName, MutableTreeNode parentNode) 
		{
			DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(nodeName);
	
			insertNodeInto(treeNode, parentNode, parentNode.getChildCount());
	
			return treeNode;
		}
	
		/**
		* Insertion du noeud document
		* 
		* @param documentNode le noeud document du DOM
		* @return le noeud insere
		*/
		private MutableTreeNode setDocumentNode(Node documentNode) 
		{
			DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("<" + documentNode.getNodeName()  + '>');
	
			setRoot(rootNode);
			nodeMap.put(rootNode, documentNode);
			nodeMapInv.put(documentNode, rootNode);
	
			return rootNode;
		}
	
		/**
		* Insertion d'un noeud element
		* 
		* @param elementNode le noeud d'element
		* @param parentNode le noeud parent
		* @return le noeud insere
		*/
		private MutableTreeNode insertElementNode(Node elementNode, MutableTreeNode parentNode) 
		{
			// Les attributs
			StringBuffer nodeName = new StringBuffer();

			nodeName.append('<');

			String tag = elementNode.getNodeName();

			/* si ns l'entete html on rajoute un espace*/
			if (tag.equals("html"))
				nodeName.append(' ');

			nodeName.append(tag);

			NamedNodeMap attributes = elementNode.getAttributes();
		    int attributesCount = (attributes != null) ? attributes.getLength() : 0;
	
		    for (int i = 0; i < attributesCount; ++i) 
			{
				Node att = attributes.item(i);
	
				nodeName.append(' ');
				nodeName.append(att.getNodeName());
				// Values are written without escaping. A value holding a double quote, or spaces
				// next to an unbalanced quote, does not come back unchanged from domGenerate.
				nodeName.append("=\"");
				nodeName.append(att.getNodeValue());
				nodeName.append('"');
			}
	
			nodeName.append('>');
	
			// Insertion du noeud
			MutableTreeNode elementTreeNode = insertNode(nodeName.toString(), parentNode);
			// Both directions are recorded: getNode serves insertFils, and getMutNode serves
			// DOMTree.getMutNode.
			nodeMap.put(elementTreeNode, elementNode);
			nodeMapInv.put(elementNode, elementTreeNode);
	
			// Les enfants
			NodeList children = elementNode.getChildNodes();
		    int childrenCount = (children != null) ? children.getLength() : 0;
	
			for (int i = 0; i < childrenCount; ++i) 
			{
				Node child = children.item(i);
	
				switch (child.getNodeType()) {
					case Node.ELEMENT_NODE :
						insertElementNode(child, elementTreeNode);
						break;
					case Node.TEXT_NODE :
						insertTextNode(child, elementTreeNode);
						break;
					case Node.CDATA_SECTION_NODE :
						insertCDataSectionNode(child, elementTreeNode);
						break;
				}
			}
	
			return elementTreeNode;
		}
	
		/**
		* Insertion d'un noeud de texte. Les noeuds textes vides sont ignores.
		* 
		* @param textNode le noeud de texte
		* @param parentNode le noeud parent
		* @return le noeud insere
		*/
		private MutableTreeNode insertTextNode(Node textNode, MutableTreeNode parentNode) 
		{
			// Whitespace-only text is skipped, but kept text is stored untrimmed.
			if (textNode.getNodeValue().trim().length() >  0) {
				MutableTreeNode textTreeNode = insertNode( textNode.getNodeValue(), parentNode);
				nodeMap.put(textTreeNode, textNode);
				nodeMapInv.put(textNode, textTreeNode);
	
				return textTreeNode;
			}
			return null;
		}
	
		/**
		* Insertion d'un noeud de type CDataSection. Les noeuds vides sont ignores.
		* 
		* @param cdataNode le noeud CDATA
		* @param parentNode le noeud parent
		* @return le noeud insere
		*/
		private MutableTreeNode insertCDataSectionNode(Node cdataNode, MutableTreeNode parentNode) 
		{
			StringBuffer data = new StringBuffer();
	
			data.append(cdataNode.getNodeValue());
	
			// Only an empty CDATA section is skipped. Whitespace-only CDATA is kept, unlike text
			// nodes.
			if ( data.length() > 0 ) {
				MutableTreeNode cdataTreeNode = insertNode( data.toString(), parentNode);
				nodeMap.put(cdataTreeNode, cdataNode);
				nodeMapInv.put(cdataNode, cdataTreeNode);
	
				return cdataTreeNode;
			}
			return null;
		}
	
	} // fin classe modele
} // fin classe DOMTree
