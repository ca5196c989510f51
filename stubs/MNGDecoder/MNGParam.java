package MNGDecoder;

// Remplaçant de la classe MNGParam de la bibliothèque MNGDecoder : les informations lues dans les
// morceaux (chunks) d'un flux MNG par MNGLib, qui fait le vrai travail avec le JDK.

public class MNGParam
{
    // MHDR
    public int width, height, tps, frames, profile;

    // TERM
    public int action, after, delay, limit;

    // PLTE et tRNS globaux
    public byte[][] pallet = null;
    public int p_len = 0;
    public byte[] trans = null;
    public int t_len = 0;

    // BACK (trois valeurs sur 16 bits)
    public int[] back = null;

    // FRAM
    public int f_mode, f_delay;

    // DEFI
    public int x_location, y_location;
}
