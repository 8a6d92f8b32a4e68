/*
 * Stores service sessions as JSON on disk under a base directory. General sessions go in
 * tokens.json, and account sessions go in one tokens_<clientId>.json file per client. Each lookup
 * rereads the relevant file and then filters by IAM host, audience and client id. The public
 * methods are synchronized and the file work takes a reentrant write lock; loadAll is not
 * synchronized but still goes through that lock. logout rewrites tokens.json from the in-memory
 * set without this host's sessions and deletes every per-client file.
 */
package com.sg2.ddm.iam.sdk;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import io.micronaut.context.annotation.Value;
import io.micronaut.core.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FileSessionPersistence implements ServiceSessionPersistence<DefaultServiceSession> {
  private static final Logger LOG = LoggerFactory.getLogger(FileSessionPersistence.class);
  private final Path location;
  /**
   * Jdk8Module adds Jackson support for java.util.Optional and the other JDK 8 types.
   */
  private final ObjectMapper mapper = new ObjectMapper().registerModule(new Jdk8Module());
  /**
   * These sets are changed only in the synchronized public methods; the lock serializes file reads
   * and writes.
   */
  private Set<DefaultServiceSession> cache= new HashSet<>();
  /**
   * Holds only the sessions of the last client file read or written, not those of all clients.
   */
  private Set<DefaultServiceSession> accountCache = new HashSet<>();

  /**
   * A stored session matches only when its IAM host equals this canonicalized value.
   */
  private final String iamhost;
  private final File basedir;
  private final Path basedirPath;

  private final ReentrantReadWriteLock rwLock
      = new ReentrantReadWriteLock();

  public FileSessionPersistence(@Value("${iam.host:`https://iam.vendor.example`}") String iamhost,
                                @Nullable @Value("${iam.config.dir}") Path basedir) {
    this.iamhost = URIUtils.canonicalize(iamhost);
    if (basedir == null) {
      // With no configured directory, the files live under .sophia in the user's home directory.
      basedir = Paths.get(System.getProperty("user.home")).resolve(".sophia");
    }
    basedirPath = basedir;
    this.basedir = basedir.toFile();
    this.location = basedir.resolve("tokens.json");
  }

  /**
   * Returns a new set from tokens.json on each call, or an empty set when the file does not exist.
   * A JSON syntax or mapping error and any other read failure both become IAMSessionFileException.
   */
  private Set<DefaultServiceSession> reload() {
    rwLock.writeLock().lock();
    try {
      if (!location.toFile().exists()) {
        return new HashSet<>();
      }

      try (FileInputStream fis = new FileInputStream(location.toAbsolutePath().toString())) {
        return mapper.readValue(fis, new TypeReference<HashSet<DefaultServiceSession>>() {});
      } catch (JsonParseException | JsonMappingException ex) {
        LOG.warn("Failed to parse file {}", location, ex);
        throw new IAMSessionFileException("Could not parse Session file at : " + location );
      } catch (Exception e) {
        LOG.warn("Could not load " + location, e);
        throw new IAMSessionFileException("Could not load file at location : " + location);
      }
    } finally {
      rwLock.writeLock().unlock();
    }
  }

  /**
   * Works like reload() but on one client's file. Client 42 reads tokens_42.json, and a null
   * clientId reads tokens_null.json because string concatenation prints null.
   */
  private Set<DefaultServiceSession> reload(Long clientId) {
    rwLock.writeLock().lock();
    try {
      Path accountTokensLocation = basedirPath.resolve("tokens_" + clientId + ".json");
      if (!accountTokensLocation.toFile().exists()) {
        return new HashSet<>();
      }

      try (FileInputStream fis = new FileInputStream(accountTokensLocation.toAbsolutePath().toString())) {
        return mapper.readValue(fis, new TypeReference<HashSet<DefaultServiceSession>>() {});
      } catch (JsonParseException | JsonMappingException ex) {
        LOG.warn("Failed to parse file {}", accountTokensLocation, ex);
        throw new IAMSessionFileException("Could not parse Session file at : " + accountTokensLocation );
      } catch (Exception e) {
        LOG.warn("Could not load " + accountTokensLocation, e);
        throw new IAMSessionFileException("Could not load file at location : " + accountTokensLocation);
      }
    } finally {
      rwLock.writeLock().unlock();
    }
  }

  @Override
  public synchronized void save(DefaultServiceSession session) throws IAMSessionFileException {
    cache.remove(session); // we want to override reference is similar
    // HashSet.add keeps an equal element that is already present, so the remove above is what
    // makes this new instance, with its new tokens, the stored one.
    cache.add(session);
    save();
  }
  @Override
  public synchronized void save(DefaultServiceSession session, Long clientId) {
    // The set is read from this client's file first, so the file keeps its own sessions and no
    // other client's.
    accountCache = reload(clientId);
    accountCache.remove(session); // we want to override reference is similar
    accountCache.add(session);
    // Only accountCache is written, so this file ends up holding exactly what was read from it
    // plus this session.
    save(clientId);
  }

  /**
   * Creates the base directory if needed, then overwrites this client's file with accountCache.
   */
  private void save(Long clientId) throws IAMSessionFileException {
    Path accountTokensLocation = basedirPath.resolve("tokens_" + clientId + ".json");
    LOG.debug("Saving client account details to {}", accountTokensLocation);

    rwLock.writeLock().lock();
    try {
      if (validateBaseDir()) {
        try {
          mapper.writeValue(accountTokensLocation.toFile(), accountCache);
        } catch (IOException e) {
          LOG.warn("Could not write " + accountTokensLocation, e);
          throw new IAMSessionFileException("Could not write Session file at : " + accountTokensLocation);
        }
      }
    } finally {
      rwLock.writeLock().unlock();
    }
  }

  /**
   * Overwrites tokens.json with the whole in-memory cache.
   */
  private void save() throws IAMSessionFileException {
    LOG.debug("Saving {}", location);

    rwLock.writeLock().lock();
    try {
      if (validateBaseDir()) {
        try {
          mapper.writeValue(location.toFile(), cache);
        } catch (IOException e) {
          LOG.warn("Could not write " + location, e);
          throw new IAMSessionFileException("Could not write Session file at : " + location);
        }
      }
    } finally {
      rwLock.writeLock().unlock();
    }
  }

  @Override
  public synchronized Optional<DefaultServiceSession> loadClient(ServiceAudience audience, Long clientId) {
    // The account set is fully replaced by one client's file.
    accountCache = reload(clientId);

    // findFirst over a HashSet has no defined order, so if several sessions match, which one comes
    // back is not fixed.
    return accountCache.stream().filter(s -> Objects.equals(s.getIAMHost(), iamhost))
            .filter(s -> Objects.equals(s.getAudience(), audience))
            .filter(s -> Objects.equals(s.getClient().orElse(null), clientId))
            .findFirst();
  }

  @Override
  public synchronized Optional<DefaultServiceSession> load(ServiceAudience audience, Long clientId) throws IAMSessionFileException {
    // Sessions read from the file replace equal ones already in the cache, and cache entries
    // absent from the file stay, so the file wins on conflicts.
    Set<DefaultServiceSession> tempCache = reload();
    if (tempCache != null) {
      for (DefaultServiceSession tempCacheItem : tempCache) {
        cache.remove(tempCacheItem);
      }
    }
    cache.addAll(tempCache);
     return cache.stream()
         .filter(s -> Objects.equals(s.getIAMHost(), iamhost))
         .filter(s -> Objects.equals(s.getAudience(), audience))
         .filter(s -> Objects.equals(s.getClient().orElse(null), clientId))
         .findFirst();
  }

  @Override
  public synchronized void logout() {
    // Sessions for other IAM hosts stay in both sets, and save() writes them back to tokens.json.
    cache.removeIf(s -> Objects.equals(s.getIAMHost(), iamhost));
    accountCache.removeIf(s -> Objects.equals(s.getIAMHost(), iamhost));
    save();
    deleteClientLocation();
  }

  private void deleteClientLocation() {
    // listFiles returns null when basedir is not a readable directory; the check below treats that
    // the same as finding no files.
    File[] matchingFiles = basedir.listFiles((dir, name) -> name.startsWith("tokens_") && name.endsWith(".json"));
    if (matchingFiles == null || matchingFiles.length == 0) {
      LOG.info("No matching files found.");
      return;
    }
   for (File file : matchingFiles){
     // A failed delete is only logged, and the loop goes on to the remaining files.
     if (file.delete()) {
       LOG.info("Deleted: {}", file.getName());
     } else {
       LOG.info("Failed to delete: {}", file.getName());
     }
   }
  }

  @Override
  public Set<DefaultServiceSession> loadAll() {
    return reload();
  }

  /**
   * Returns true or throws. A failed mkdirs is caught by the isDirectory check, which also rejects
   * a regular file at that path.
   */
  private boolean validateBaseDir() throws IAMSessionFileException {
    if (!basedir.exists()) {
      basedir.mkdirs();
    }
    if (!basedir.isDirectory()) {
      throw new IAMSessionFileException(basedir + " is not a directory");
    }
    return true;
  }
}
