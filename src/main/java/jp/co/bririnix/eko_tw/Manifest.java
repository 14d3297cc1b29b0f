package jp.co.bririnix.eko_tw;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="jp.co.bririnix.eko_tw.permission.C2D_MESSAGE";
  }
}
