package ru.albeno.mtrade;

/** Which rows the list filter keeps: mode 0 all, 1 favourites, 2 new. */
public final class EviLocalRules {
    public static boolean keep(int mode, boolean favorite, boolean fresh) {
        return mode == 1 ? favorite : mode == 2 ? fresh : true;
    }
}
