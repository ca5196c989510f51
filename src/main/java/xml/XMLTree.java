package xml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/** Cette classe represente l'arbre qui stocke
  * l'information lue dans le fichier XML
  */
public class XMLTree {
  
  public String tag;
  public Vector attr;
  public String val;
  public XMLTree first_child;
  public XMLTree next_brother;
  public XMLTree father;

  /**
   * Each row holds entity name, character, and the numeric reference used when declaring it in a
   * DOCTYPE.
   */
  static final String[][] const_ent={{"amp","&","&#38;"},{"lt","<","&#60;"},{"gt",">","&#62;"}, {"quot","\"","&#34;"},{"apos","'","&#39;"},{"agrave","à","&#224;"},{"acirc","â","&#226;"},{"ccedil","ç","&#231;"},{"egrave","è","&#232;"},{"eacute","é","&#233;"},{"ecirc","ê","&#234;"},{"icirc","î","&#238;"}};

/** Ce constructeur sera appelé lors de l'appel de la methode
  * open_tag de Parser_xml
  * @param f Balise père
  * @param n Nom de la Balise
  * @param a Valeur des attributs
  * @param v Valeur Balise 
  * @see Parser_XML
  */
  public XMLTree( XMLTree f, String n, Vector a, String v ) {
    tag = n;
    attr = a;
    val = v;
    first_child = null;
    next_brother = null;
    father = f;
  }

  /** Ajout d'un enfant à la liste. Il se place au bout de la liste
    * @param fils le nouvel enfant
    */
  public void addChild(XMLTree fils) {
    // Walks to the end of the list, so each append costs one step per existing child.
    if (first_child != null) {

      XMLTree temp = first_child;
      while (temp.next_brother != null)
        temp=temp.next_brother;
      temp.next_brother = fils;

    } else first_child = fils;
    
    // fils is not unlinked from any earlier parent's list.
    fils.father = this;
  }

  /** Ajout d'un enfant à la liste
    * @param n tag du fils
    * @param a Liste des attributs du fils
    * @param v Valeur du fils (si c'est une feuille)
    * @return l'enfant ajouté
    */
  public XMLTree addChild(String n, Vector a, String v) {
    XMLTree tree = new XMLTree(this,n,a,v);
    addChild(tree);
    return tree;
  }

  /** Ajout d'un frère à la liste. Il se place juste derrière
    * @param frere le nouveau frere
    */
  public void addBrother(XMLTree frere) {
    // Inserts right after this node, not at the end of the list.
    if (next_brother != null) {

      frere.next_brother = next_brother;
      next_brother=frere;

    } else {
      next_brother = frere;
    }
    
    // Takes this node's father; a brother of the root has a null father.
    frere.father = father;
  }

  /** Ajout d'un frere à la liste. 
    * @param n tag du l'arbre
    * @param a Liste des attributs
    * @param v Valeur  (si c'est une feuille)
    * @return le frere ajouté
    */
  public XMLTree addBrother(String n, Vector a, String v) {
    XMLTree tree = new XMLTree(father,n,a,v);
    addBrother(tree);
    return tree;
  }
  
  public XMLTree getNode(String nomenfant) {
    XMLTree temp = first_child;
    while( temp != null ) {
      // First match only, case-sensitive; null when no child matches.
      if( temp.tag.equals(nomenfant) )
         return temp;
      else 
         temp=temp.next_brother;
    }
    return null;
  }

  public XMLTree getChildAt(int n) {
    XMLTree temp = first_child;
    int i=0;

    while(temp != null && i<n) {
	i++;
        temp=temp.next_brother;
    }
    // Null past the end; n of 0 or less returns the first child.
    return temp;
  }

  /**
   * An n past the end throws NullPointerException; the removed node keeps its father and
   * next_brother links.
   */
  public void removeChildAt(int n) {
    if (n==0) {
	XMLTree temp = getChildAt(n);
	temp.father.first_child= temp.next_brother;
    }
    else {
	XMLTree temp = getChildAt(n-1);
	temp.next_brother= getChildAt(n).next_brother;
    }
    
  }
  
  public int getChildrenCount() {
    int i=0;
    XMLTree temp = first_child;

    while(temp!=null) {
	i++;
	temp=temp.next_brother;
    }
    
    return i;
  }

  /**
   * Leaf children count 1 each; a node without children returns 0.
   */
  public int getLeavesCount() {
    XMLTree tempTree = first_child;
    int leavesCount = 0;

    while( tempTree != null ) {
      if( tempTree.first_child != null )
        leavesCount += tempTree.getLeavesCount();
      else
        leavesCount++;

      tempTree = tempTree.next_brother;
    }
    return leavesCount;
  }

  /**
   * Case-sensitive; Parser_XML stores names lowercased, so lookups must use lowercase.
   */
  public String getAttVal(String att) {
    int i=0;
    if( attr != null )
      for (i=0;i<attr.size();i++)
        if ( ((Attribute)attr.elementAt(i)).name.equals(att) )
          return ((Attribute)attr.elementAt(i)).val;


    return null;
  }

  public void setAttVal(String att,String val) {
    int i=0;
    boolean trouve=false;
    if( attr != null ) {
      for (i=0;i<attr.size();i++) {
        if ( ((Attribute)attr.elementAt(i)).name.equals(att) ) {
          ((Attribute)attr.elementAt(i)).val = val;
          trouve=true;
          break;
        }
      }

      if (!trouve) attr.addElement(new Attribute(att,val));

    } else {
       attr = new Vector();
       attr.addElement(new Attribute(att,val));
    }
  }

  public void writeTree(OutputStream o,String type) {
    PrintWriter p;

    try {
      // Characters outside ISO-8859-1 cannot be encoded and are replaced.
      p = new PrintWriter( new OutputStreamWriter(o,"ISO-8859-1") );
    } catch (UnsupportedEncodingException e) {
      System.err.println(e.getClass().getName() + " : " +e.getMessage());
      return;
    }

    p.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
    if (type != null) {
      // Declaring the accented entities lets them be written by name below.
      p.println("<!DOCTYPE "+type+" SYSTEM \""+type+".dtd\" [");
      for (int i=0;i<const_ent.length;i++) {
        p.println("        <!ENTITY "+const_ent[i][0]+"    \""+const_ent[i][2]+"\">");
      }
      p.println("] >");
    }
    writeTree(p, type != null);
    // Flushed but not closed; the caller keeps the stream.
    p.flush();
  }



  private void writeTree(PrintWriter o, boolean entites) {

    Attribute att;
    XMLTree temp;
    o.print("<"+tag);

    if (attr != null) {
      for (int i=0;i<attr.size();i++) {
        att=(Attribute)attr.elementAt(i);
        o.print(" "+att.name+"=\""+substEntities(att.val, entites)+"\"");
      }
    }
    // val must be non-null. A leaf is written as "<t> v </t>"; Parser trims those spaces back on
    // reading. A value on a node with children is not written.
    if (!val.equals("") && first_child==null) {
      o.print("> "+substEntities(val, entites));
    } else if (val.equals("") && first_child==null) {
      o.println("/>");
    } else {
      o.println(">");
    }

    if (!val.equals("") || first_child != null) {

      temp=first_child;
      while (temp != null) {
        temp.writeTree(o, entites);
        temp=temp.next_brother;
      }
      
      if (!val.equals("") && first_child==null) {
        o.println(" </"+tag+">");
      } else {
        o.println("</"+tag+">");
      }
    }
  }

  /**
   * Escapes one character at a time; the loop increments j once more after a match, so the
   * matching row is j-1.
   */
  private String substEntities(String s, boolean entites) {
    int i;
    int j;
    boolean trouve;
    String news = "";

    for (i=0;i<s.length();i++) {
      trouve= false;
      for (j=0;j<const_ent.length && !trouve;j++) {
        if (const_ent[j][1].charAt(0) == s.charAt(i)) {
          trouve=true;
        }
      }
      // sans DOCTYPE, seules les entités prédéfinies du XML sont connues : les lettres accentuées restent telles quelles (ISO-8859-1)
      if (trouve && (entites || s.charAt(i) < 128))
        news=news+"&"+const_ent[j-1][0]+";";
      else
        news=news+s.charAt(i);
    }

    return news;
  }

}
