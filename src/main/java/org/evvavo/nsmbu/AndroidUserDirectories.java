package org.evvavo.nsmbu;

import java.io.File;

/** All user-writable game data on Android, kept under the app's external files directory. */
public final class AndroidUserDirectories {
    private AndroidUserDirectories() {}

    /**
     * A null parent would make new File resolve to the relative path config/nsmbu, so fail
     * instead.
     */
    public static File config(File externalData) {
        if (externalData == null)
            throw new IllegalStateException("Los archivos externos de la app no est\u00e1n disponibles");
        return new File(externalData, "config/nsmbu");
    }
}
