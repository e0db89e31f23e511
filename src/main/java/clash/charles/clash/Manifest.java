/*
 * Exposes the app's messaging permission name as a string constant.
 */
package clash.charles.clash;

public final class Manifest {
    public static final class permission {
        /**
         * Permission for cloud-to-device messaging.
         */
        public static final String C2D_MESSAGE = "clash.charles.clash.permission.C2D_MESSAGE";
    }
}
