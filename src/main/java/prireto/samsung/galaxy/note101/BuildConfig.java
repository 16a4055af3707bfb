package prireto.samsung.galaxy.note101;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
