/*
 * Receives plain messages, messages with colour and bold/italic style, and errors.
 */
package taltalin;

import java.awt.Color;

public interface MessageHandler {
  public void message (String str);
  public void message (String str, Color color, boolean bold, boolean italic);
  public void erreur (String str);
}
