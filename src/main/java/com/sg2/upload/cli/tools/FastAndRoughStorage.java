/*
 * Keeps the upload client's local files in one directory under the user's home. That directory
 * holds a Tink AES128-GCM keyset stored as cleartext JSON, client data and last-login records
 * encrypted with that keyset through Encryptor, and plain upload and sample-sheet files.
 * keysets_check_and_create has to run first, because every encrypted read or write loads
 * keysets.json and data_read expects client_data.conf to exist. Client data goes either to the
 * default file or to a per-client file named after the client id, and reset removes the per-client
 * copies. A read/write lock on the single instance from get() is taken only by the data_read and
 * data_write methods.
 */
package com.sg2.upload.cli.tools;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.JsonKeysetReader;
import com.google.crypto.tink.JsonKeysetWriter;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.aead.AeadKeyTemplates;
import com.sg2.commons.lib.exceptions.SGEx_StorageIO;
import com.sg2.commons.lib.tools.Encryptor;
import com.sg2.upload.cli.gen2.domain.LastLogin;
import com.sg2.upload.cli.to.LocalClientData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FastAndRoughStorage {
    private static final Logger logger = LoggerFactory.getLogger(FastAndRoughStorage.class);
    /**
     * Every file name used below is resolved against this directory.
     */
    private final Path clientDataPath;
    private static final String KEYSETS_FILE_NAME = "keysets.json";
    /**
     * Per-client files are derived from this default name, for example client_data_42.conf.
     */
    private final String DATA_FILE_NAME = "client_data.conf";
    private final String LAST_LOGIN_FILE = "last_login.json";

    /**
     * Unknown JSON properties are ignored, so stored files holding fields that LocalClientData or
     * LastLogin lack still parse.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static FastAndRoughStorage instance;

    /**
     * Readers of client data share the read lock and can run together, while a writer takes the
     * write lock and shuts them all out until it finishes.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    /**
     * Package-private, so code in this package can point storage at another directory; get()
     * always uses the one in the home directory.
     */
    FastAndRoughStorage(Path clientDataPath){
        this.clientDataPath=clientDataPath;
    }
    public static FastAndRoughStorage get() {
        if (instance == null) {
            Path clientDataPath = Paths.get(System.getProperty("user.home"), ".sg-upload-client");
            instance = new FastAndRoughStorage(clientDataPath);
        }
        return instance;
    }

    /**
     * Sets up the directory in a fixed order: create it, create a keyset if none exists, migrate
     * the old data file, then create an empty data file. Any IO or Tink failure is rethrown as
     * SGEx_StorageIO.
     */
    public void keysets_check_and_create() {
        String oldDataFileName = "client_data.bin";
        try {
            if(!clientDataPath.toFile().exists()){
                Files.createDirectories(clientDataPath);
                logger.info("Have created {}", clientDataPath);
            }

            if (!exist_file(KEYSETS_FILE_NAME)) {
                Path keysetFile = clientDataPath.resolve(KEYSETS_FILE_NAME);
                Files.createFile(keysetFile);
                // The keyset has to exist before the empty data file is written below, since
                // data_write encrypts with it.
                KeysetHandle keysetHandle = KeysetHandle.generateNew(AeadKeyTemplates.AES128_GCM);
                CleartextKeysetHandle.write(keysetHandle, JsonKeysetWriter.withPath(keysetFile));
            }

            // client_data.bin is renamed to client_data.conf when that name is free and deleted
            // otherwise, so the newer file wins and at most one of the two remains.
            if(exist_file(oldDataFileName)){
                Path oldFile = clientDataPath.resolve(oldDataFileName);
                if(!exist_file(DATA_FILE_NAME)){
                    Files.move(oldFile,oldFile.resolveSibling(DATA_FILE_NAME));
                    logger.info("Have moved {} to {}",oldDataFileName,DATA_FILE_NAME);
                }else{
                    Files.delete(oldFile);
                    logger.info("Have deleted {}",oldDataFileName);
                }
            }

            if (!exist_file(DATA_FILE_NAME)) {
                Path file = clientDataPath.resolve(DATA_FILE_NAME);
                // The empty file is then overwritten by data_write with an encrypted empty
                // LocalClientData, so data_read finds a decryptable file from the start.
                Files.createFile(file);
                data_write(new LocalClientData());
                logger.info("Have initialized {} with empty data",DATA_FILE_NAME);
            }

            logger.info("All client data config files initialized");
        }
        catch (IOException | GeneralSecurityException e) {
            throw new SGEx_StorageIO("Could not initialize system files", e);
        }
    }

    /**
     * Sets ddmHost in the stored data only when it is null; a value already stored is kept and the
     * argument is ignored.
     */
    public void checkDdmHost(String ddmHost) {
        LocalClientData localClientData = data_read();
        if (localClientData.ddmHost == null) {
            localClientData.ddmHost = ddmHost;
            data_write(localClientData);
            logger.info("no DdmHost detected, set the conf value : {}", ddmHost);
        } else {
            logger.info("ddmHost already defined : {}", localClientData.ddmHost);
        }
    }

    /**
     * Reloads keysets.json from disk on every call; any failure, a missing file included, is
     * wrapped in SGEx_StorageIO.
     */
    private KeysetHandle keysets_read() {
        try {
            return CleartextKeysetHandle.read(JsonKeysetReader.withPath(clientDataPath.resolve(KEYSETS_FILE_NAME)));
        }
        catch (Exception e) {
            throw new SGEx_StorageIO("Could not read security keys", e);
        }
    }

    /**
     * Overwrites the default data file with the given data, then deletes the last-login file if
     * present and the per-client data files.
     */
    public void reset(LocalClientData data) {
        try {
            String json = mapper.writeValueAsString(data);
            logger.info("resetting client data");
            writeFile(DATA_FILE_NAME, Encryptor.encrypt(json, keysets_read()));
            if (exist_file(LAST_LOGIN_FILE)) {
                remove_file(LAST_LOGIN_FILE);
            }
            deleteClientData();
        }
        catch (Exception e) {
            throw new SGEx_StorageIO("Could not write local client data", e);
        }
    }

    /**
     * Serializes to JSON, encrypts with the stored keyset and overwrites the default file under
     * the write lock, so data_read calls wait until the write ends.
     */
    public void data_write(LocalClientData data) {
        writeLock.lock();
        try {
            String json = mapper.writeValueAsString(data);
            logger.info("Writing client data");
            writeFile(DATA_FILE_NAME, Encryptor.encrypt(json, keysets_read()));
        } catch (Exception e) {
            logger.error("Error while writing client data: ", e);
            throw new SGEx_StorageIO("Could not write local client data", e);

        } finally {
            writeLock.unlock();
        }
    }


    /**
     * An empty Optional still writes a LastLogin, only without a client id, so the file then names
     * no client.
     */
    private void writeLastLoginClientId(Optional<Long> clientId) {
        try {
            LastLogin lastLogin = new LastLogin();
            clientId.ifPresent(aLong -> lastLogin.setClientId(String.valueOf(aLong)));
            String json = mapper.writeValueAsString(lastLogin);
            writeFile(LAST_LOGIN_FILE, Encryptor.encrypt(json, keysets_read()));
        } catch (Exception e) {
            logger.error("Error while writing last login info: ", e);
            throw new SGEx_StorageIO("Could not write last login info", e);
        }
    }

    /**
     * Records the last login before writing the data, to client_data_<id>.conf when an id is given
     * or to the default file otherwise. If the data write then fails, the last-login file already
     * names the new client.
     */
    public void data_write(LocalClientData data, Optional<Long> clientId) {
        writeLock.lock();
        try {
            writeLastLoginClientId(clientId);
            String json = mapper.writeValueAsString(data);
            logger.info("Writing client data with client Id: {}", clientId.orElse(null));
            if (clientId.isPresent()) {
                writeFile(getModifiedFileName(clientId.get()), Encryptor.encrypt(json, keysets_read()));
            } else {
                writeFile(DATA_FILE_NAME, Encryptor.encrypt(json, keysets_read()));
            }
        } catch (Exception e) {
            logger.error("Error while writing client data: ", e);
            throw new SGEx_StorageIO("Could not write local client data", e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The dot in client_data.conf sits at index 11, giving base client_data and extension .conf,
     * so id 42 yields client_data_42.conf.
     */
    private String getModifiedFileName(long clientId) {
        int dotIndex = DATA_FILE_NAME.lastIndexOf('.');

        String baseName = DATA_FILE_NAME.substring(0, dotIndex);
        String extension = DATA_FILE_NAME.substring(dotIndex);

        return baseName + "_" + clientId + extension;
    }

    /**
     * Returns null when no last-login file exists; a file that cannot be read, decrypted or parsed
     * raises SGEx_StorageIO.
     */
    public LastLogin readLastLoginClientId() {
        try {
            if (!exist_file(LAST_LOGIN_FILE)) {
                return null;
            }
            String json = Encryptor.decrypt(readFile(LAST_LOGIN_FILE), keysets_read());
            return mapper.readValue(json,  LastLogin.class);
        } catch (Exception e) {
            logger.error("Error while reading last login info: ", e);
            throw new SGEx_StorageIO("Could not read last login info", e);
        }
    }

    /**
     * A missing data file or a keyset that cannot decrypt it surfaces as SGEx_StorageIO, and the
     * read lock is released in every case.
     */
    public LocalClientData data_read() {
        readLock.lock();
        try {
            String json = Encryptor.decrypt(readFile(DATA_FILE_NAME), keysets_read());
            return mapper.readValue(json, LocalClientData.class);
        } catch (Exception e) {
            logger.error("Error while reading client data: ", e);
            throw new SGEx_StorageIO("Could not read local client data", e);

        } finally {
            readLock.unlock();
        }
    }

    public LocalClientData data_read(Optional<Long> clientId) {
        readLock.lock();
        try {
            // Uses the per-client file when an id is present and the default file otherwise; a
            // missing per-client file does not fall back to the default one.
            String json = clientId.map(aLong -> Encryptor.decrypt(readFile(getModifiedFileName(aLong)), keysets_read())).orElseGet(() -> Encryptor.decrypt(readFile(DATA_FILE_NAME), keysets_read()));
            return mapper.readValue(json, LocalClientData.class);
        } catch (Exception e) {
            logger.error("Error while reading client data: ", e);
            throw new SGEx_StorageIO("Could not read local client data", e);

        } finally {
            readLock.unlock();
        }
    }

    private final String UPLOAD_PREFIX = "upload_bar_";
    private final String UPLOAD_SUFFIX = ".json";

    /**
     * Stores the JSON unencrypted as upload_bar_<barId>.json, replacing any earlier file for the
     * same bar id.
     */
    public void upload_write(long barId, String json) {
        try {
            final String uploadFileName = UPLOAD_PREFIX + barId + UPLOAD_SUFFIX;
            logger.info("Writing bar {}, filename {}", barId, uploadFileName);
            writeFile(uploadFileName, json);
        } catch (Exception e) {
            throw new SGEx_StorageIO("Could not write local client data", e);
        }
    }

    public List<String> upload_files(){
        return list_files(UPLOAD_PREFIX, UPLOAD_SUFFIX);
    }

    /**
     * Files are read in string order of their names, so upload_bar_10.json comes before
     * upload_bar_9.json; no matching files give an empty array.
     */
    public String[] upload_read() {
        List<String> listFiles = list_files(UPLOAD_PREFIX, UPLOAD_SUFFIX);
        Collections.sort(listFiles);

        int listSize = listFiles.size();
        String[] jsonContent = new String[listSize];
        for (int i = 0; i < listSize; i++) {
            jsonContent[i] = readFile(listFiles.get(i));
        }
        return jsonContent;
    }

    public String upload_read(long barId) {
        logger.info("Reading bar {}, filename {}", barId, UPLOAD_PREFIX + barId + UPLOAD_SUFFIX);
        return readFile(UPLOAD_PREFIX + barId + UPLOAD_SUFFIX);
    }

    /**
     * For upload_bar_17.json the prefix length 11 and the .json index 13 leave 17. A name without
     * the suffix makes indexOf return -1 and substring throw, and a non-numeric middle throws
     * NumberFormatException.
     */
    public long get_upload_bar_id(String fileName) {
        // remove prefix 'upload_bar_' and suffix '.json' to extract barId from filename
        return Long.parseLong(fileName.substring(UPLOAD_PREFIX.length(), fileName.indexOf(UPLOAD_SUFFIX)));
    }

    public void upload_delete(long barId) {
        logger.info("Deleting file {}, for bar {}", UPLOAD_PREFIX + barId + UPLOAD_SUFFIX, barId);
        remove_file(UPLOAD_PREFIX + barId + UPLOAD_SUFFIX);
    }

    /**
     * The first failed delete stops the loop with SGEx_StorageIO, leaving later files in place.
     */
    public void upload_deleteAll() {
        List<String> listFiles = list_files(UPLOAD_PREFIX, UPLOAD_SUFFIX);
        for (String listFile : listFiles) {
            remove_file(listFile);
        }
    }

    /**
     * Returns bare file names, not paths, of direct entries whose names start with the prefix and
     * end with the suffix, in the unspecified order of the directory stream.
     */
    private List<String> list_files(String prefix, String suffix) {
        try {
            List<String> listFiles = new ArrayList<>();
            try (DirectoryStream<Path> filePaths = Files.newDirectoryStream(clientDataPath)) {
                for (Path file : filePaths) {
                    if (file.getFileName().toString().startsWith(prefix) && file.getFileName().toString().endsWith(suffix)) {
                        listFiles.add(file.getFileName().toString());
                    }
                }
            }
            return listFiles;

        } catch (IOException e) {
            logger.error("Error while reading upload data: ", e);
            throw new SGEx_StorageIO("Could not read local upload data", e);

        }
    }
    /**
     * Lines are rejoined with \n, so line endings are normalized and a final line break is
     * dropped; Files.lines decodes as UTF-8, the encoding writeFile uses.
     */
    private String readFile(String file_name) {
        try {
            Path file = clientDataPath.resolve(file_name);
            if (!Files.exists(file)) {
                throw new IOException("File " + file_name + " does not exist!");

            }
            try (Stream<String> lines = Files.lines(file)) {
                return lines.collect(Collectors.joining("\n"));
            }
        }
        catch (Exception e) {
            throw new SGEx_StorageIO("Could not read file " + file_name, e);
        }
    }

    /**
     * createDirectory makes only the last level, so the home directory must already exist.
     * Files.write with default options truncates, so earlier content is fully replaced.
     */
    private void writeFile(String file_name, String text) {
        try {
            if (!Files.exists(clientDataPath)) {
                Files.createDirectory(clientDataPath);
            }
            Path file = clientDataPath.resolve(file_name);
            if(!Files.exists(file)) {
                Files.createFile(file);
                logger.info("Have created {}",file.toString());
            }

            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
            logger.info("Have written data to {}",file.toString());
        }
        catch (Exception e) {
            logger.error("Error while writing file {}", file_name, e);
            throw new SGEx_StorageIO("Could not store file " + file_name, e);
        }
    }

    private boolean exist_file(String file_name) {
        try {
            return Files.exists(clientDataPath.resolve(file_name));
        }
        catch (Exception e){
            throw new SGEx_StorageIO("Could not verify file existence " + file_name, e);
        }
    }

    private void remove_file(String file_name) {
        try {
            Files.delete(clientDataPath.resolve(file_name));
        }
        catch (Exception e) {
            throw new SGEx_StorageIO("Could not delete file " + file_name, e);
        }
    }

    /**
     * Returns null instead of throwing when the named file is not in the storage directory.
     */
    public String getSampleSheetInfo(String sampleSheetFile) {
        if(exist_file(sampleSheetFile)) {
            return readFile(sampleSheetFile);
        }

        return null;
    }

    /**
     * Only the path's file name is used, so the text always lands in the storage directory,
     * whatever folder the path names.
     */
    public void writeSampleSheetInfo(Path sampleSheetFile, String text) {
        writeFile(sampleSheetFile.getFileName().toString(), text);
    }

    public void removeSampleSheetInfo(String fileName){
       remove_file(fileName);
    }

    /**
     * Removes files whose names start with client_data_ and end with .conf, which keeps
     * client_data.conf itself. A file that fails to delete is only logged.
     */
    private void deleteClientData() {
        String fileNameWithoutExtension = getFileNameWithoutExtension(DATA_FILE_NAME);
        File[] matchingFiles = clientDataPath
                .toFile()
                .listFiles((dir, name) -> name.startsWith(fileNameWithoutExtension+"_")
                        && name.endsWith(".conf"));

        // listFiles returns null when the directory is missing or unreadable; both that and an
        // empty result only log.
        if (matchingFiles != null && matchingFiles.length != 0) {
            for (File file : matchingFiles) {
                try {
                    if (file.delete()) {
                        logger.info("Deleted: {}", file.getName());
                    } else {
                        logger.info("Failed to delete: {}", file.getName());
                    }
                } catch (Exception e){
                    throw new SGEx_StorageIO("Could not delete file " + file.getName(), e);
                }
            }
        } else {
            logger.info("No matching files found.");
        }
    }

    /**
     * Cuts at the last dot, so client_data.conf gives client_data; null, empty or dot-less names
     * come back unchanged.
     */
    private static String getFileNameWithoutExtension(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return fileName;
        }
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex == -1) {
            return fileName;
        }
        return fileName.substring(0, lastDotIndex);
    }
}
