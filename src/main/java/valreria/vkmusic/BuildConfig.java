package valreria.vkmusic;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
