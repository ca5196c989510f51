/*
 * Loads the configuration and help resource bundles once, when the class initialises, and shares
 * them statically; only the help bundle can later be replaced.
 */
package taltalin;

import java.util.ResourceBundle;

public class MyResourceBundle {

	// fichier de configuration
	static ResourceBundle config = ResourceBundle.getBundle("taltalin/config");
	static ResourceBundle aides = ResourceBundle.getBundle("taltalin/aides");

	public static ResourceBundle getAides() {
		return aides;
	}

	public static ResourceBundle getConfig() {
		return config;
	}

	public static void setAides(ResourceBundle bundle) {
		aides = bundle;
	}

}
