package taltalin;

import java.util.ArrayList;

/**
 * Each of the dim^3 cells lists palette indices near its center, never indtrans.
 */
public class CartePalette {
	ArrayList[][][] cube;
	int[] palette;
	int indtrans = 0;
	int dim = 0;

	public CartePalette(int[] palette, int indtrans, int dim) {
		this.palette = palette;
		this.indtrans = indtrans;
		this.dim = dim;
		this.cube = new ArrayList[dim][dim][dim];
		remplirCube();
	}

	protected void remplirCube() {
		// Squared bound, the squared diagonal of one cell: with dim=8, 3*32*32 = 3072.
		double threshold = 3 * (256.0 / dim) * (256.0 / dim);
		// Boucle sur les composantes R,G,B avec indices de cube i,j,k
		for (int ri = 0; ri < dim; ri++) {
			for (int gi = 0; gi < dim; gi++) {
				for (int bi = 0; bi < dim; bi++) {
					// Coordonnées RGB exactes du centre de la case i,j,k du
					// cube:
					int rc = (ri * 255 + 128) / dim;
					int gc = (gi * 255 + 128) / dim;
					int bc = (bi * 255 + 128) / dim;
					// Cherche les couleurs dans la palette à moins de la
					// distance maximale et met leur index dans un ArrayList
					// stockée dans une case du cube.
					cube[ri][gi][bi] = rechercheIndex(rc, gc, bc, threshold);
				}
			}
		}
	}

	protected ArrayList rechercheIndex(int r, int g, int b, double threshold) {
		ArrayList rep = null;
		int pmin = -1; // Index de la plus proche couleur
		long dmin = 0; // Distance à cette couleur (sans racine)
		for (int i = 0; i < palette.length; i++) {
			if (i != indtrans) {
				int c = palette[i];
				int rr = ((c >> 16) & 0xff) - r;
				int rg = ((c >> 8) & 0xff) - g;
				int rb = (c & 0xff) - b;
				long rd = rr*rr+rg*rg+rb*rb; // Distance sans racine
				// Si plus près que la couleur la plus près trouvée jusqu'à date
				// ou si il n'y a pas de couleur la plus près - Pour s'assurer
				// qu'il y en a toujours au moins une, la première rencontrée.
				if (pmin == -1 || rd < dmin) {
					pmin = i;
					dmin = rd;
				}
				// Dans ce cas d'échec du seuil, on trouvera toujours au moins
				// une "index" et ça sera de toute façon celle la plus près.
				if (rd < threshold) {
					if (rep == null) rep = new ArrayList();
					rep.add(new Integer(i)); // Plus près que le seuil
				}
			}
		}
		// The list always holds the nearest color; if every entry is indtrans, it holds -1.
		if (rep == null) rep = new ArrayList();
		boolean trouve = false;
		for (int k = 0; k < rep.size(); k++) {
			if (((Integer) rep.get(k)).intValue() == pmin)
				trouve = true;
		}
		if (!trouve)
			rep.add(new Integer(pmin));
		return rep;
	}

	
	public int index(int rgb) {
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;
		// dim - .1 keeps channel 255 in the last cell: with dim=8, 255*7.9/255 = 7.9 gives 7,
		// where dim alone would give 8, past the cube.
		int ri = (int)(r*(dim-.1)/255.0);
		int gi = (int)(g*(dim-.1)/255.0);
		int bi = (int)(b*(dim-.1)/255.0);
		ArrayList arlist = cube[ri][gi][bi];
		if (arlist.size() == 1) { // Suivant combien il y a d'index qui conviennent...
			return ((Integer)arlist.get(0)).intValue(); 
		}
		int pmin = -1; // Index de la plus proche couleur
		long dmin = 0; // Distance à cette couleur (sans racine)
		for (int i=0; i<arlist.size(); i++) {
			int ib = ((Integer)arlist.get(i)).intValue();
			int c = palette[ib];
			int rr = ((c >> 16) & 0xff) - r;
			int rg = ((c >> 8) & 0xff) - g;
			int rb = (c & 0xff) - b;
			long rd = rr*rr+rg*rg+rb*rb; // Distance sans racine
			// Si plus près que la couleur la plus près trouvée jusqu'à date
			// ou si il n'y a pas de couleur la plus près - Pour s'assurer
			// qu'il y en a toujours au moins une, la première rencontrée.
			if (pmin == -1 || rd < dmin) {
				pmin = i; // i=0 de toute façon dans notre petit array
				dmin = rd;
			}
		}
		// pmin is a position in arlist, not a palette index, so the index is read back from the
		// list.
		return ((Integer)arlist.get(pmin)).intValue();
	}
	
}
