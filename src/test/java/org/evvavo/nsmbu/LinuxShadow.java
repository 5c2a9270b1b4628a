package org.evvavo.nsmbu;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Completes Robolectric's libcore, which lacks two calls that SetupImport's copy makes: rename
 * does nothing there, and opening a directory to sync it fails.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class LinuxShadow extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }

    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        // A directory is only opened to be synced and closed, which need no descriptor here.
        return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
    }
}
