package com.sg2.commons.lib.io;

import com.sg2.commons.lib.crypto.AesBytesEncryptor;
import com.sg2.commons.lib.crypto.Hex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Cuts a file into chunks of chunkSize plain bytes, starting with the chunk at the given plain
 * byte position, and encrypts them when an encryptor is given (format: see AesBytesEncryptor).
 * Chunk i holds the plain bytes [i * chunkSize, (i + 1) * chunkSize); chunk 0 of an encrypted
 * file also starts with the file's IV. Laid end to end, chunks 0..getChunkCount()-1 are the stored
 * file, whichever run of the program produced each of them. A file has at least one chunk, so an
 * empty encrypted file is stored as its IV alone.
 */
public class FileChunkReader implements AutoCloseable {
    private final long barId;
    private final long anaId;
    private final long ficId;
    private final RandomAccessFile file;
    private final long length;
    private final int chunkSize;
    private final int chunkCount;
    private final Cipher cipher;
    private final byte[] iv;
    private int index;

    /**
     * @param position     plain byte offset to start from; it is taken back to the start of its chunk
     * @param encryptor    null to send the file as it is
     * @param firstChunkIv the file's IV in hex (32 digits); unused without encryptor
     */
    public FileChunkReader(long barId, long anaId, long ficId, File file, long position, int chunkSize,
                           AesBytesEncryptor encryptor, String firstChunkIv) throws IOException, GeneralSecurityException {
        this.barId = barId;
        this.anaId = anaId;
        this.ficId = ficId;
        this.file = new RandomAccessFile(file, "r");
        this.length = this.file.length();
        this.chunkSize = chunkSize;
        // Ceiling division with a minimum of 1: length 10 and chunkSize 4 give 3 chunks, and
        // length 0 gives 1. The int cast limits a file to 2^31-1 chunks.
        this.chunkCount = (int) Math.max(1, (length + chunkSize - 1) / chunkSize);
        // Integer division takes the position back to its chunk start. For example, position 9
        // with chunkSize 4 resumes at chunk 2, byte 8. A position past the last chunk gives no
        // chunks at all.
        this.index = (int) (position / chunkSize);
        // With an encryptor, a null or malformed IV fails here.
        this.iv = encryptor == null ? null : Hex.decode(firstChunkIv);
        long start = (long) index * chunkSize;
        // The cipher starts at the chunk's first plain byte, so resumed output matches one pass
        // over the whole file.
        this.cipher = encryptor == null ? null : encryptor.encryptorAt(iv, start);
        this.file.seek(start);
    }

    public boolean hasNext() {
        // next() may only be called while this is true.
        return index < chunkCount;
    }

    /**
     * The next chunk, read and encrypted; chunks come in order and each only once.
     */
    public Chunk next() throws IOException {
        long start = (long) index * chunkSize;
        // The last chunk can be shorter: with length 10 and chunkSize 4, chunk 2 holds 2 bytes.
        // The single chunk of an empty file holds 0 bytes.
        int plainLength = (int) Math.min(chunkSize, length - start);
        // Only chunk 0 carries the IV, so its data is 16 bytes longer than its plain part.
        int offset = iv != null && index == 0 ? iv.length : 0;
        byte[] data = new byte[offset + plainLength];
        if (offset > 0) {
            System.arraycopy(iv, 0, data, 0, offset);
        }
        // readFully throws EOFException if the file has shrunk since its length was read.
        file.readFully(data, offset, plainLength);
        if (cipher != null) {
            try {
                // CTR keeps the length, so the chunk is encrypted in place.
                cipher.update(data, offset, plainLength, data, offset);
            } catch (GeneralSecurityException e) {
                throw new IOException("Cannot encrypt chunk " + index + " of " + this, e);
            }
        }
        return new Chunk(index++, data);
    }

    /**
     * Number of chunks of the whole file, the ones before the start position included.
     */
    public int getChunkCount() {
        return chunkCount;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    @Override
    public String toString() {
        return "FileChunkReader{barId=" + barId + ", anaId=" + anaId + ", ficId=" + ficId
                + ", chunk " + index + "/" + chunkCount + "}";
    }

    public static class Chunk {
        public final int index;
        /**
         * The bytes to store, IV included for chunk 0 of an encrypted file.
         */
        public final byte[] data;

        Chunk(int index, byte[] data) {
            this.index = index;
            this.data = data;
        }
    }
}
