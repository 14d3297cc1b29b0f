package jp.co.bririnix.eko_tw;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
