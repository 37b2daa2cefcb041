/*
 * Loads a native library when the class initializes, and calling the empty entry() triggers that.
 */
package util001.framework;

public class load {
    static {
        System.loadLibrary("__40ff__");
    }
    public static void entry() {
    }
}
