// Stand-in for Niimbot's native Minilzo library (not served): hands on to the served
// org.anarres.lzo (LZO1X-1), the algorithm miniLZO implements.
package com.niimbot.printsdk.minilzo;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

import java.util.Arrays;

public class Minilzo {

    /**
     * The first length bytes of data, LZO1X-1 compressed.
     */
    public static byte[] compress(byte[] data, int length) {
        LzoCompressor compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
        byte[] out = new byte[length + compressor.getCompressionOverhead(length)];
        lzo_uintp outLength = new lzo_uintp();
        compressor.compress(data, 0, length, out, 0, outLength);
        return Arrays.copyOf(out, outLength.value);
    }
}
