/* Stand-in for the native library __40ff__ that util001.framework.load loads: empty. */
