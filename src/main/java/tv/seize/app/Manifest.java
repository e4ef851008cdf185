/*
 * Declares the string name of this app's own permission as a constant.
 */
package tv.seize.app;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="tv.seize.app.permission.C2D_MESSAGE";
    
  }
  
}
