/*
 * Holds one global debug switch.
 */
package com.zennenix.xclauncher;

public class Constant {
    public static boolean USE_DEBUG = false;
}
