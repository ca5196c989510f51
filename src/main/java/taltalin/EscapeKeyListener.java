package taltalin;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// fermeture de la fenetre en cliquant sur echap
class EscapeKeyListener extends KeyAdapter {
    private final DialogueArbre owner;

    EscapeKeyListener(DialogueArbre owner)
    {
        this.owner = owner;
    }

    /**
     * Escape while the dialog itself has focus closes it through fermeture.
     */
    public void keyPressed(KeyEvent ke)
    {
        if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
            owner.fermeture();
    }
}
