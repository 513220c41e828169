package es.norretia.desafiogp;

/**
 * Holds the C2D_MESSAGE permission name, which is prefixed with the package name.
 */
public final class Manifest {
    public static final class permission {
        /**
         * >Must<  be qualified with your apps
         * package name prefix
         */
        public static final String C2D_MESSAGE = "es.norretia.desafiogp.permission.C2D_MESSAGE";
    }
}
