/*
 * Holds one permission name constant inside a nested permission class.
 */
package com.zenlato;

/** Permission name constants. */
public final class Manifest {
    
    public static final class permission {
        public static final String C2D_MESSAGE = "com.apollocasino.videopokerfree.permission.C2D_MESSAGE";
    }
}
