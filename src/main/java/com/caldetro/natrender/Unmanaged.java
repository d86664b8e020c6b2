/*
 * Reads the native address of a direct buffer from Buffer's address field through Unsafe, and uses
 * raw addresses to copy RGBA frames. The Unsafe instance and field offset are looked up once in
 * the static initializer; if either lookup fails, every use of the class throws.
 */
package com.caldetro.natrender;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/** Access to the native memory behind direct buffers. */
public final class Unmanaged {

    private static final Unsafe unsafe;
    private static final long addressOffset;
    static {
        try {
            final Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafe = (Unsafe)field.get(null);
            addressOffset = unsafe.objectFieldOffset(Buffer.class.getDeclaredField("address"));
        } catch (ReflectiveOperationException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Get the native address of a direct buffer.
     * @param buffer Direct buffer.
     * @return Address of the buffer's first byte.
     */
    public static long baseAddress (ByteBuffer buffer) {
        return unsafe.getLong(buffer, addressOffset);
    }

    /**
     * Copy an RGBA frame whose rows may be padded into a packed destination.
     * @param source Address of the source frame.
     * @param width Frame width in pixels.
     * @param height Frame height in pixels.
     * @param rowStride Bytes between the starts of two source rows.
     * @param destination Address of the packed destination, width * height * 4 bytes long.
     */
    public static void copyFrame (long source, int width, int height, int rowStride, long destination) {
        // Copy row by row, dropping the padding
        final int rowSize = width * 4;
        // With width 2 and rowStride 12, rows start at 0 and 12 in the source and at 0 and 8 in
        // the destination, so 4 padding bytes per row are dropped; offsets widen to long before
        // multiplying so they cannot overflow int.
        for (int i = 0; i < height; i++)
            unsafe.copyMemory(source + (long)i * rowStride, destination + (long)i * rowSize, rowSize);
    }
}
