package xml;

/** Classe utilisée lors de l'analyse pour memoriser les attributs
  * @see Parser_XML open_tag
  */

public class Attribute {
  /**
   * Plain holder; fields may be filled after the empty constructor.
   */
  public String name, val;

  public Attribute() {}

  public Attribute(String n, String v) {
    name = n;
    val = v;
  }
}
