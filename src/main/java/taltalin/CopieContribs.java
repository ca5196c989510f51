/*
 * Copies the contribution folders listed in a site's course file into the site's images folder.
 * The course file is parsed into an XML tree, and its enabled nodes give two lists: folder names
 * from the contrib attribute and file paths from liencontenu. Each named folder under contribXML
 * is copied recursively, and any earlier copy is replaced. Then, for each listed file, the file of
 * the same name is deleted inside images, under a folder named after the file's parent directory.
 * Errors are printed and the run goes on with the next item.
 */
package taltalin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import xml.Parser_XML;
import xml.XMLTree;

public class CopieContribs {
  
	String cheminSite;
  static final String cheminContrib = "contribXML";
  static final String cheminCoursVirtuel = "coursvirtuel.xml";
  static final String slash = File.separator;
	
  /**
   * Both arrays are filled by getContribs and read by copie; they are empty when the course file
   * cannot be opened.
   */
  File [] contribs;
  File [] fichiersXML;

  public static void main(String [] argv) {

    if (argv.length != 1) { // le param est le chemin du site
    	System.err.println("usage: java CopieContribs cheminSite");
			System.exit(1);
    }

    new CopieContribs().copie(argv[0]);
    System.exit(0);
  }
  
  public void copie(String s) {
  	cheminSite = s;
	
		getContribs();
		
		File dossierImages = new File(cheminSite + slash + 
			"site" + slash + "images");
		dossierImages.mkdir();
		
		for(int i=0;i<contribs.length;i++) {
			File dossierCible = new File(dossierImages, contribs[i].getName());
			
			if(dossierCible.exists()) {
				System.out.println("dossier effacé et remplacé : " + 
					dossierCible.getPath());
			} else System.out.println("dossier traité : " + dossierCible.getPath());
			
			try {
				// Deleting first lets copierDossier's mkdir succeed, since mkdir fails on a folder
				// that already exists.
				if(dossierCible.exists()) effacerDossier(dossierCible);
				copierDossier(contribs[i], dossierCible);
			} catch(IOException e) {
				erreur(e);
			}
		}
		
		for(int i=0;i<fichiersXML.length;i++) {
			// For a liencontenu of a/b/c.xml, nom is b and the deleted file is images/b/c.xml; the
			// listed path itself is used as given, not resolved under cheminSite.
			String nom = fichiersXML[i].getParentFile().getName();
			File fichierCible = new File(dossierImages + slash + nom + slash +
				fichiersXML[i].getName());
			
			System.out.println("fichier effacé : " + fichierCible.getPath());
			if(fichierCible.exists())
				if(!fichierCible.delete())
					erreur("Impossible d'effacer le fichier : " + fichierCible.getPath());
		}
		
	} /* copie */
	
	void erreur(Exception e) {
		erreur(e.getClass().getName() + ": " + e.getMessage());
	}
	
	void erreur(String msg) {
		System.err.println(msg);
	}
	
	void getContribs() {
		File fichier = new File(cheminSite + slash + cheminCoursVirtuel);
		XMLTree arbre = new XMLTree(null, "", null, "");
		FileInputStream fichierIn;
		
		// parsing
		try {
			fichierIn = new FileInputStream(fichier);
		} catch(FileNotFoundException e) {
			erreur(e);
			// Empty arrays let both loops in copie run zero times instead of failing on null.
			contribs = fichiersXML = new File[0];
			return;
		}	  
		Parser_XML analyseur = new Parser_XML(fichierIn, System.out, arbre);
		analyseur.parse(0);
		
		Vector cVec = new Vector();
		Vector xmlVec = new Vector();
		contribsArbre(arbre, cVec, xmlVec);
		
		contribs = new File[cVec.size()];
		for(int i=0;i<cVec.size();i++)
			contribs[i] = new File(cheminSite + slash + cheminContrib + slash + 
				(String) cVec.get(i));
		
		fichiersXML = new File[xmlVec.size()];
		for(int i=0;i<xmlVec.size();i++) 
			fichiersXML[i] = new File((String) xmlVec.get(i));
	}

	
	/**
	 * Walks the children of tete depth first. A node with activer="faux" adds nothing and its
	 * whole subtree is skipped. Otherwise its contrib is added before its descendants' values and
	 * its liencontenu after them. Empty attribute values are ignored.
	 */
	void contribsArbre(XMLTree tete, Vector cVec, Vector xmlVec) {
		for(XMLTree cours = tete.first_child; cours != null;
			cours = cours.next_brother) {
		
			String s = cours.getAttVal("contrib");
			String act = cours.getAttVal("activer");
			
			if(s != null && !"".equals(s) && (act == null || !"faux".equals(act)))
				cVec.add(s);
			
			if(cours.first_child != null && (act == null || !"faux".equals(act)))
				contribsArbre(cours, cVec, xmlVec);
			
			s = cours.getAttVal("liencontenu");
			if(s != null && !"".equals(s) && (act == null || !"faux".equals(act)))
				xmlVec.add(s);
		}
	}
	
	/**
	 * Creates cible, which must not exist yet and whose parent must exist, then copies subfolders
	 * recursively before the files at this level.
	 */
	public void copierDossier(File source, File cible) 
  	throws IOException {
  
		// racine, à créer
		if(!cible.mkdir()) 
			throw new IOException("Impossible de créer le répertoire: " + 
				cible.getPath());
		File [] files = source.listFiles();
	  
		// ne doit pas arriver
		if(files == null) {
	  	erreur("pas un dossier? " + source.getPath());
	  	return;
	  }
			
		//1. sous-dossiers
		for(int i=0;i<files.length;i++) {
			if(files[i].isDirectory())
				copierDossier(files[i], new File(cible, files[i].getName()));
		}
		
		//2. sous-fichiers
		for(int i=0;i<files.length;i++) {
			if(!files[i].isDirectory())
				copierFichier(files[i], new File(cible, files[i].getName()));
		}
		
	} /* copierDossier */
	
	/**
	 * Deletes bottom-up: the recursive call empties and removes each subfolder, and its slot is
	 * set to null so the second loop deletes only the remaining files. The now empty root is
	 * deleted last, and any failed delete stops with an IOException.
	 */
	public static void effacerDossier(File obj) throws IOException {
	
		File [] files = obj.listFiles();
	  
		for(int i=0;i<files.length;i++) {
			
			// dossiers
	  	if(files[i].isDirectory()) {
	  		effacerDossier(files[i]);
	  		// deja efface par l'appel recursif
	  		files[i] = null;
			}
		}
		
		for(int i=0;i<files.length;i++) {
			// fichiers restants
			if(files[i] != null) {
				if(!files[i].delete())
		 			throw new IOException("Impossible d'effacer le fichier: " + 
					files[i].getPath());
		 	}
		}
	   
	  // racine
		if(!obj.delete())
			throw new IOException("Impossible d'effacer le dossier: " + obj.getPath());
	  
	} /* effacerDossier */
	
	public static void copierFichier(File source, File cible) throws IOException {
	
		int tailleBuffer = 1024;
		BufferedInputStream fichierIn = new BufferedInputStream(
			new FileInputStream(source), tailleBuffer);
		BufferedOutputStream fichierOut = new BufferedOutputStream(
			new FileOutputStream(cible), tailleBuffer);
		
		// Reads at most 32 bytes per pass; the buffered streams group these into 1024-byte disk
		// operations.
		byte [] tampon = new byte[32];
		
		try {
			int res;
			while((res = fichierIn.read(tampon)) != -1)
				fichierOut.write(tampon, 0, res);

			fichierOut.flush();
		} finally {
			fichierIn.close();
			fichierOut.close();
		}
		
		// Runs after close, so no later write changes the timestamp; the copy keeps the source's
		// modification time.
		cible.setLastModified(source.lastModified());

	} /* copierFichier */	
}
