/*
 * Declares the C2D_MESSAGE permission name string constant, matching the other two Manifest
 * classes.
 */
package jp.co.misarel.toto;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.misarel.toto.permission.C2D_MESSAGE";
    }
}
