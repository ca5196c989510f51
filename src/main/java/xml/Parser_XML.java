package xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

/** Classe d'analyse de fichier XML heritant de Parser
  * Elle stocke l'information sous un arbre XMLTree
  * 
  * @see Parser 
  * @see XMLTree 
  */

public class Parser_XML extends Parser {

  /**
   * "&amp;" comes last so "&amp;lt;" becomes "&lt;" and not "<".
   */
  static final String[][] const_ent = {{"&lt;","<"},{"&gt;",">"},{"&quot;","\""},{"&apos;","'"},{"&agrave;","à"},{"&acirc;","â"},{"&ccedil;","ç"},{"&egrave;","è"},{"&eacute;","é"},{"&ecirc;","ê"},{"&icirc;","î"},{"&amp;","&"}};

  private String last_tag = "";
  private String last_data = "";
  private Vector last_attr;
  private XMLTree tree;

/** Constructeur privilegié. Les données sont
  * stockées dans l'arbre t
  * @param f1 URL du fichier à lire.
  * @param f2 OutputStream à partir duquel on peut écrire sur le réseau
  * ou dans un fichier
  */
  public Parser_XML(URL f1, OutputStream f2, XMLTree t) {
    super(f1,f2);
    tree=t;
  }

/** Deuxième constructeur.
  * @param i Flux d'entrée ou l'on peut lire sur le réseau
  * ou dans un fichier
  * @param o Flux de sortie sur lequel on peut écrire
  * sur le réseau
  * ou dans un fichier
  */
  public Parser_XML(InputStream i, OutputStream o, XMLTree t) {
    super(i,o);
    tree=t;
  }
  
  public void error(int type, String msg) {
    System.err.println("Error : " + msg);
  }
  

/** Cette fonction est appelée à chaque nouveau tag ouvert dans le fichier
  */
  public void open_tag(String name, int off) {
	
    last_tag = name.toUpperCase();
      
    // The caller's tree must start with an empty tag: the first element fills it, and each later
    // one becomes a child and the new current node.
    if (tree.tag.equals("")) {
      tree.tag = name;
      tree.attr = null;
    } else {
      // Text read before a child opens becomes the parent's value; later text overwrites it.
      if (!last_data.equals("")) tree.val = last_data;
      tree = tree.addChild(name,null,"");
    }

    last_data = "";
    last_attr = null;
  }
  
/** Cette fonction est appelée à la fin de chaque tag
  */
  public void close_tag(String name) {

    if (tree.tag.equalsIgnoreCase(name) && !last_data.equals("")) {
      tree.val = last_data;
    }

    // Closing the root stops parsing, so nothing after the root element is read.
    if (tree.father == null) {
      stop_parsing = true;
    } else {
      tree = tree.father;
    }
    
    last_data = "";
    last_tag = "";
    last_attr = null;
  }

/** Cette fonction est appelée dans un tag entre
  * "<tag>" et "</tag>".
  * Ces informations sont en théorie utiles à partir du
  * moment où les attributs ont été extraits
  */
  public void data_in_tag(String data) {

    last_data = substEntities(data);

    
  }


/** Cette fonction est appelée lors de la lecture d'un attribut
  */
  public void attribute(String att, String val) {
    if (last_attr == null) {	
      last_attr = new Vector();
      // The vector is shared with the node, so later attributes reach tree.attr without
      // reassigning.
      tree.attr = last_attr;
    }
    Attribute attri = new Attribute();
    attri.name = att.toLowerCase();
    attri.val  = substEntities(val);



    last_attr.addElement(attri);
  }





/** Cette methode remplace dans la chaine de caractères
  * les entités propres au XML.<br><br>
  *
  * Par exemple la suite de caractères "&amp;lt;" est remplacée par "&lt;"<br>
  * Les entités transformées sont celles données par le tableau const_ent
  * @param s chaine à traiter
  * @return chaine dont les entités sont remplacées
  */
  private String substEntities(String s) {
    int index;
    String newS= s;

    for (int i=0;i<const_ent.length;i++) {
	
      int debut=0;
      while ((index=newS.indexOf(const_ent[i][0],debut)) != -1) {
        newS=newS.substring(0,index)+const_ent[i][1]+newS.substring(index+const_ent[i][0].length());
        // Searching resumes after the replacement, so "&amp;amp;" becomes "&amp;" in one pass.
        debut=index+const_ent[i][1].length();
      }
      
    }
    return newS;

  }

}
