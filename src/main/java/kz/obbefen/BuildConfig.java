package kz.obbefen;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
