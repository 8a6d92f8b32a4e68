package com.sg2.upload.cli.services;

import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.specialized.BlockBlobClient;
import com.sg2.commons.lib.io.FileChunkReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.LongConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a file to blob storage as one block blob, named "{sgacltId}/{fileServerRef}" in the
 * container: one block per chunk of the reader (Put Block), then the list of all blocks (Put Block
 * List). The id of a block is derived from its chunk index (Base64 of the index on 8 digits, e.g.
 * "00000003" gives "MDAwMDAwMDM="), so a resumed upload stages only the chunks from the reader's
 * position on and commits the ids of every chunk: blocks staged by an earlier, interrupted run stay
 * in the blob as uncommitted blocks until this commit, and the upload server can tell the resume
 * position from the uncommitted block list.
 */
public class UploadHelper {
    private static final Logger logger = LoggerFactory.getLogger(UploadHelper.class);

    private UploadHelper() {
    }

    /**
     * Busy or failing storage calls are retried by the storage client's own retry policy; what
     * still fails is thrown, and the caller runs the whole file again from the position the
     * upload server gives.
     *
     * @param bytesSent receives the number of bytes of each block once it is stored
     */
    public static void uploadFileInChunks(FileChunkReader reader, long sgacltId, String fileServerRef,
                                          String blobContainerSAS, String endpoint, String containerName,
                                          LongConsumer bytesSent) throws Exception {
        String blobName = sgacltId + "/" + fileServerRef;
        BlockBlobClient blob = new BlobContainerClientBuilder()
                .endpoint(endpoint)
                .containerName(containerName)
                .sasToken(blobContainerSAS)
                .buildClient()
                .getBlobClient(blobName)
                .getBlockBlobClient();
        while (reader.hasNext()) {
            FileChunkReader.Chunk chunk = reader.next();
            logger.debug("Staging block {} of {} ({} bytes) for {}", chunk.index, reader.getChunkCount(), chunk.data.length, reader);
            // The id comes from the chunk's index in the whole file, so a resumed block reuses the
            // id of the block staged for that chunk earlier.
            blob.stageBlock(blockId(chunk.index), new ByteArrayInputStream(chunk.data), chunk.data.length);
            // Counted only after stageBlock returns, so a failed block is never reported as sent.
            bytesSent.accept(chunk.data.length);
        }
        List<String> blockIds = new ArrayList<>();
        // All ids from chunk 0 are listed, not only the ones staged in this run. Each must already
        // be in the blob, staged now or by an earlier run.
        for (int i = 0; i < reader.getChunkCount(); i++) {
            blockIds.add(blockId(i));
        }
        // true lets the commit overwrite an existing blob of the same name.
        blob.commitBlockList(blockIds, true);
        logger.info("Committed {} blocks to blob {} of container {}", blockIds.size(), blobName, containerName);
    }

    static String blockId(int chunkIndex) {
        // "%08d" keeps every id of a blob the same length, as block blobs require, up to index
        // 99,999,999. E.g. index 12 encodes "00000012".
        return Base64.getEncoder().encodeToString(String.format("%08d", chunkIndex).getBytes(StandardCharsets.US_ASCII));
    }
}
