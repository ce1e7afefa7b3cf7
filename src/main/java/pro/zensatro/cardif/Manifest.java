/*
 * Holds the app's custom messaging permission name as a constant.
 */
package pro.zensatro.cardif;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="pro.zensatro.cardif.permission.C2D_MESSAGE";
  }
}
