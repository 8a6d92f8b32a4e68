package com.sg2.upload.cli.tools;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Singleton;

/**
 * Tells how a stream is compressed from its first bytes.
 */
@Singleton
public class Compression {
    private static final int FEXTRA = 0x04;

    /**
     * True for a gzip stream that is not BGZF. BGZF (the block format of BAM files) is gzip too,
     * but its members carry an extra field with the subfield "BC"; such a stream is the file
     * itself, stored as it is, while a plain gzip stream wraps the file. Reads only the header of
     * the first member.
     */
    public boolean streamIsGzip(InputStream in) throws IOException {
        // Consumes up to 12 bytes plus the extra field, so the caller cannot read the stream from
        // its start afterwards.
        byte[] header = in.readNBytes(12);
        // Fewer than 10 bytes cannot hold a gzip header; bytes 0 and 1 are the gzip magic.
        if (header.length < 10 || (header[0] & 0xff) != 0x1f || (header[1] & 0xff) != 0x8b) {
            return false;
        }
        // Without FEXTRA, or without the two bytes of its length, the stream cannot be BGZF.
        if ((header[3] & FEXTRA) == 0 || header.length < 12) {
            return true;
        }
        // XLEN, little-endian: bytes 06 00 give 6.
        byte[] extra = in.readNBytes((header[10] & 0xff) | (header[11] & 0xff) << 8);
        // Subfields: SI1, SI2, then a 2-byte little-endian length and the data.
        for (int i = 0; i + 4 <= extra.length; i += 4 + ((extra[i + 2] & 0xff) | (extra[i + 3] & 0xff) << 8)) {
            // One BC subfield is enough to take the stream as BGZF.
            if (extra[i] == 'B' && extra[i + 1] == 'C') {
                return false;
            }
        }
        return true;
    }
}
