package cyneren.translator;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
