/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package dordario.remember_me;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="dordario.remember_me.permission.C2D_MESSAGE";
  }
}
