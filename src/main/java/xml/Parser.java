package xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;

/** Classe d'Analyse syntaxique d'un fichier XML<br>

  Pour creer un analyseur héritier de cette classe :  <BR>
  redéfinir les fonctions error, open_tag, close_tag,
  data_in_tag qui sont appelées par la fonction principale parse()<BR><br>      
                                                                               
  error (entier, message)<BR>
  open_tag(balise ouverte, byte offset)<BR>  
  close_tag(balise fermée)<BR>   
  data_in_tag(données lues)<BR>      
  attribute(attribut, valeur)

  La fonction interne attribute
  est appelée lorsqu'un attribut <BR>
  est reconnu dans une balise

  @see xml.Parser_XML
*/
public class Parser {

/** Variable interne. URL du fichier en lecture
  */
  URL file_url = null;

/** Variable interne. Flux de sortie sur lequel dump
  * l'information si les méthodes ne sont pas
  * redéfinies
  * @see Parser()
  */
  PrintWriter sortie = null;

/** Variable interne. Flux d'entrée
  */
  InputStream is = null;

/** Variable interne. Permet d'arréter l'analyse avant la fin du fichier
  */
  boolean stop_parsing = false;

/** Constructeur privilegié.
  * @param in_f URL du fichier à lire.
  * @param o Stream utilisé pour dumper l'information sur les méthodes <br>
  * laissées ici
  */
  public Parser(URL in_f, OutputStream o) {
    file_url = in_f;
    if (o != null) {
      // Default callbacks print to sortie, so a null o is only valid when every callback is
      // overridden.
      sortie = new PrintWriter(o, true);
    }
  }

/** Deuxième constructeur, à partir d'un flux d'entrée.
  * @param i Flux d'entrée
  * @param o Stream utilisé pour dumper l'information sur les méthodes <br>
  * laissées ici
  */  
  public Parser(InputStream i, OutputStream o) {
    is = i;
    if (o != null) {
      sortie = new PrintWriter(o, true);
    }
  }

/** En cas de sortie sur erreur. Cette méthode doit
  * être utilisée pour dumper des informations sur
  * des piles d'erreur par exemple.
  * @param type code de l'erreur
  * @param msg Message d'erreur correspondant
  */
  public void error(int type, String msg) {
    System.err.println("Error :\n" + msg);
  }

/** Début d'un tag
  * @param name Nom du Tag
  * @param off Offset en nombre d'octets à partir du debut
  * du fichier
  */
  public void open_tag(String name, int off) {
    sortie.println("Open tag " + name);
  }

/** Fin d'un Tag
  * @param name Nom du Tag
  */
  public void close_tag(String name) {
    sortie.println("Close tag " + name);
  }

/** Information lue dans un tag, entre "<tag>" et "</tag>"
  * Ces informations sont en théorie utiles à partir du
  * moment où les attributs ont été extraits
  * @param data Informations lues
  */
  public void data_in_tag(String data) {
    sortie.println("Data in tag:");
    sortie.println(data);
  }

/** Méthode appelée lorsque un attribut est lu
  * dans un tag.
  * @param att Nom de l'attribut
  * @param val Valeur de l'attribut
  */
  public void attribute(String att, String val) {
    sortie.println("Attribute: ");
    sortie.println(att + " = " + val);
  }

  /**
   * Byte-by-byte state machine; each byte becomes one char, with no multibyte decoding. All flags
   * are 0 or 1. offset is the 1-based byte number to start at: off=57 from open_tag means '<' was
   * byte 57, so parse(57) skips 56 bytes. Offsets reported after such a skip count from the resume
   * point.
   */
  public void parse(int offset) {

    int i;
    int in_tag = 0;
    int in_att = 0;
    int get_val = 0;
    int in_comment = 0;
    int in_DOCTYPE = 0;
    int last_was_att = 0;
    int get_att_name = 0;
    int eq_found = 0;
    int in_string = 0;
    int open_tag_call_done = 0;
    int char_autoClosed = 0;
    String current_tag_name = "";
    String current_data = "";
    String current_att_name = "";
    String current_att_val = "";
    int char_counter = 0;
    int last_open_tag_char_counter = 0;
    int delimiter = '"';

    // The URL is opened only when no stream was given; failure leaves is null, handled below.
    if (is == null) {
      try {
        is = file_url.openStream();
      } catch (Exception e) {
        System.err.println("Error in opening the input file");
        System.err.println("exception: " + e.getMessage());
        e.printStackTrace();
      }
    }

    if (is == null) {
      System.err.println("Error in opening the input stream");
      if (file_url != null) {
        System.err.println("for the file: " + file_url.toString());
      }
      return;
    }

    BufferedInputStream bufi = new BufferedInputStream(is, 4000);

    if (offset != 0) {
      try {
        // skip may stop short; single reads finish the count or stop at end of stream.
        long saute = bufi.skip(offset-1);
        while (saute < offset-1 && bufi.read() != -1) saute++;
      } catch (IOException e) {
        System.err.println("Error in skipping bytes");
        System.err.println("IOException: " + e.getMessage());
        e.printStackTrace();
        try {
          is.close();
        } catch (Exception ex) {
        }
        return;
      }
    }

    int fin_flux = 0;
    // stop_parsing, set by a callback, ends the loop after the current byte.
    while (fin_flux == 0 && !stop_parsing) {
      try {
        i = bufi.read();
        char_counter++;
      } catch (Exception e) {
        System.err.println("Error reading a character");
        System.err.println("exception: " + e.getMessage());
        e.printStackTrace();
        i = -1;
        fin_flux = 1;
      }
      if (i == -1) {
        fin_flux = 1;
      } else {

        if (in_comment == 0 && i == '<') {
          // A second '<' inside a tag is reported and dropped; the tag continues.
          if (in_tag != 0) {
            error(1, "<< ???");
          } else {
            last_open_tag_char_counter = char_counter;
            // Text inside a DOCTYPE internal subset is never reported; it is discarded when the
            // DOCTYPE ends.
            if (in_DOCTYPE == 0) {
              // Whitespace-only text is never reported.
              current_data = current_data.trim();
              if (!current_data.equals("")) {
                data_in_tag(current_data);
                current_data = "";
              }
            }

            in_tag = 1;
            get_att_name = 0;
            current_att_name = "";
            current_att_val = "";
            get_val = 0;
            eq_found = 0;
            current_tag_name = "";
            open_tag_call_done = 0;
            char_autoClosed = 0;
          }
        } else if (i == '>') {
          if (in_comment != 0 || in_tag != 0) {
            if (in_comment == 0) {
              in_tag = 0;
              if (in_DOCTYPE == 0) {
                // "</a>" reaches close_tag as "a".
                if (current_tag_name.startsWith("/")) {
                  close_tag(current_tag_name.substring(1));
                } else {
                  // "<a/>" leaves the name "a/"; "<a x='1'/>" or "<a x='1' />" leaves "/" as the
                  // pending attribute name. Either marks the element as self-closing.
                  if (current_tag_name.endsWith("/") || current_att_name.equals("/")) {
                    char_autoClosed = 1;
                  }
                  if (current_tag_name.endsWith("/")) {
                    current_tag_name = current_tag_name.substring(0,current_tag_name.length() - 1);
                  }
                  // open_tag may already have run when a first attribute ended; this keeps it to
                  // one call and always before attributes.
                  if (open_tag_call_done == 0) {
                    open_tag(current_tag_name, last_open_tag_char_counter);
                  }

                  // The last attribute, ended by '>' rather than a space or '/', is emitted here.
                  current_att_name = current_att_name.trim();
                  current_att_val = current_att_val.trim();
                  if (!current_att_name.equals("") && !current_att_name.equals("/")) {
                    attribute(current_att_name, current_att_val);
                  }
                  if (char_autoClosed != 0) {
                    close_tag(current_tag_name);
                  }
                }
              }
            } else {
              // Every byte of a comment or declaration, minus spaces, accumulates in
              // current_tag_name, so "<!-- a > b -->" ignores the first '>' because "!--a" does
              // not end with "--".
              if (current_tag_name.endsWith("--") || current_tag_name.endsWith("?")) {
                in_comment = 0;
                in_tag = 0;
              }
            }
          } else {
            // A '>' outside any tag ends a DOCTYPE, whether or not it has an internal subset.
            if (in_DOCTYPE != 0) {
              in_DOCTYPE = 0;
              current_data = "";
            } else {
              error(2, "> ???");
            }
          }
        } else if (in_tag != 0) {
          // '/' after an unquoted or closed value ends the attribute, as in <a x='1'/>.
          if (eq_found != 0 && in_string == 0 && i == '/') {
            if (open_tag_call_done == 0) {
              open_tag(current_tag_name, last_open_tag_char_counter);
            }
            open_tag_call_done = 1;
            attribute(current_att_name.trim(), current_att_val.trim());

            get_att_name = 1;
            eq_found = 0;
            current_att_name = "";
            current_att_val = "";
          }

          if (get_val == 0) {
            // Spaces never enter the tag name; the first one switches to attributes below.
            if (i != ' ') {
              current_tag_name += (char)i;
            }
          } else {
            if (get_att_name != 0) {
              current_att_name += (char)i;
            } else if (eq_found != 0) {
              // Quotes are not kept; inside a string only the opening delimiter ends it, so
              // x="it's" gives it's.
              if ((in_string != 0 && i != delimiter) || (in_string == 0 && i != '"' && i != '\'')) {
                current_att_val += (char)i;
              }
            }
          }

          if (current_tag_name.equals("!--") || current_tag_name.equals("?xml")) {
            in_comment = 1;
          }
          // in_tag is cleared so the rest of the DOCTYPE is read as data and discarded.
          if (current_tag_name.equals("!DOCTYPE")) {
            in_DOCTYPE = 1;
            in_tag = 0;
          }
          if (in_comment == 0 && get_val == 0 && in_DOCTYPE == 0 && i == ' ') {
            get_val = 1;
            get_att_name = 1;
            eq_found = 0;
          }
          if (get_val != 0) {
            if ((in_string != 0 && i == delimiter) || (in_string == 0 && (i == '"' || i == '\''))) {
              if (in_string == 0) {
                in_string = 1;
              } else {
                in_string = 0;
              }
              delimiter = i;
            }
          }

          if (get_att_name != 0 && i == '=') {
            // Drops the '=' already appended above: "x=" becomes "x".
            current_att_name = current_att_name.substring(0, current_att_name.length() - 1);
            get_att_name = 0;
            eq_found = 1;
          }

          // An unquoted space after a value ends the attribute.
          if (eq_found != 0 && in_string == 0 && i == ' ') {
            if (open_tag_call_done == 0) {
              open_tag(current_tag_name, last_open_tag_char_counter);
            }
            open_tag_call_done = 1;
            attribute(current_att_name.trim(), current_att_val.trim());

            get_att_name = 1;
            eq_found = 0;
            current_att_name = "";
            current_att_val = "";
          }

        } else {

          // Line breaks before any text are skipped; other whitespace is trimmed when the text is
          // reported.
          if ((i == '\n' || i == '\r') && current_data.equals("")) {
          } else {
            current_data += (char)i;
          }
        }

      }
    }

    // The stream is closed even when the caller supplied it.
    try {
      is.close();
    } catch (Exception e) {
    }
  }

}
