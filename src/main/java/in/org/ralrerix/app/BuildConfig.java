package in.org.ralrerix.app;

/** Build constants, as Android's build writes them for a release build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
