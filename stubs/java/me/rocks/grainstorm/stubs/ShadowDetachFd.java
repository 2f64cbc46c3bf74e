package me.rocks.grainstorm.stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stand-in for the device's ParcelFileDescriptor.detachFd, which Robolectric lacks: hands the
 * open descriptor to the caller and closes the ParcelFileDescriptor without closing it.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor
{
    @RealObject private ParcelFileDescriptor pfd;

    @Implementation
    protected int detachFd() throws Exception
    {
        FileDescriptor descriptor = pfd.getFileDescriptor();
        Field fdField = FileDescriptor.class.getDeclaredField("fd");
        fdField.setAccessible(true);
        int fd = fdField.getInt(descriptor);
        fdField.setInt(descriptor, -1);
        pfd.close();
        return fd;
    }
}
