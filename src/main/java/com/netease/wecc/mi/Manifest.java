/*
 * Holds this app package's permission name strings as constants, grouped in a nested permission
 * class.
 */
package com.netease.wecc.mi;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.netease.wecc.mi.permission.MIPUSH_RECEIVE";
    public static final String ngpush = "com.netease.wecc.mi.permission.ngpush";
  }
}
