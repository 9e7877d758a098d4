/*
 * Holds the app's custom permission name as a string constant.
 */
package net.tellafen;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="net.tellafen.permission.JPUSH_MESSAGE";
  }
}
