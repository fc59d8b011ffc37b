package com.garredor.rainbow.idj;

/**
 * Please do not modify this class. This file is generated automatically.
 */
public final class Manifest {

  /**
   * Permissions declared with the Android "<permission>" tag
   */
  public final static class permission {
    /**
     * Generated from the manifest's permission tag; change it there.
     */
    public static final String C2D_MESSAGE = "com.garredor.rainbow.idj.permission.C2D_MESSAGE";
  }
}
