package taltalin;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// fermeture de la fenetre en poussant la croix de la fenetre
class WindowCloseListener extends WindowAdapter {
    private final DialogueArbre owner;

    WindowCloseListener(DialogueArbre owner)
    {
        this.owner = owner;
    }

    /**
     * The close box goes through fermeture too, so shared state resets.
     */
    public void windowClosing(WindowEvent arg0)
    {
        owner.fermeture();
    }
    
    /**
     * Focus lets the dialog's Escape listener receive keys.
     */
    public void windowActivated(WindowEvent arg0)
    {
        owner.requestFocus();
    }
}
