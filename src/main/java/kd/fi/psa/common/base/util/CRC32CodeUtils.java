/*
 * Computes the CRC32 checksum of a byte array and returns the unsigned 32-bit value as a Long.
 */
package kd.fi.psa.common.base.util;

import java.util.zip.CRC32;

/**
 * CRC32 校验码
 */
public class CRC32CodeUtils {

    public static Long encode(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        return crc32.getValue();
    }
}
