package taltalin;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Gestionnaire de fermeture de la fenêtre d'édition de chaîne.<br>
 * La méthode windowClosing() demande à l'éditeur de se fermer.
 */
class ChaineEditionClosure extends WindowAdapter
{	private final ChaineEdition chaineEdition;
	
	/**
	 * The editor must not be null, since every window close request calls its fermer().
	 */
	ChaineEditionClosure(ChaineEdition chaineEdition)
	{	this.chaineEdition=chaineEdition;
	}

	/** Fermeture de la fenêtre */
	@Override public void windowClosing(WindowEvent evt)
	{	chaineEdition.fermer();
	}
}
