/*
 * Listens to each input of the add panel and calls the owning dialog's fermeture on Escape,
 * closing it without applying.
 */
package taltalin;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// evenement provoqué par le champ d'ajout
class AddFieldKeyListener extends KeyAdapter {
    private final DialogueArbre owner;

    AddFieldKeyListener(DialogueArbre owner)
    {
        this.owner = owner;
    }

    public void keyPressed(KeyEvent ke)
    {
        if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
            owner.fermeture();
    }
}
