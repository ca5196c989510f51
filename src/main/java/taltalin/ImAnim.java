/*
 * Common operations of the image readers: open a file, query size and frames, write a rescaled
 * copy.
 */
package taltalin;

import java.awt.Image;
import java.io.File;
import java.io.IOException;


public interface ImAnim {

  public void open(File file) throws IOException;
  public int getWidth();
  public int getHeight();
  public int getImageCount();
  public Image getImage(int i) throws IOException;
  public void rescale(File file, int width, int height) throws IOException;
}
