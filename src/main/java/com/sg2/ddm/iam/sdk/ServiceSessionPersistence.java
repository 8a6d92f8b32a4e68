/*
 * Stores sessions and finds one by audience and client id; FileSessionPersistence keeps the
 * clientId-taking save and loadClient in per-client files.
 */
package com.sg2.ddm.iam.sdk;

import java.util.Optional;
import java.util.Set;

public interface ServiceSessionPersistence<T extends ServiceSession> {

  void save(T session) throws IAMSessionFileException;
  void save(T session, Long clientId);
  Optional<T> loadClient(ServiceAudience audience, Long clientId);
  Optional<T> load(ServiceAudience audience, Long clientId);
  void logout();
  Set<T> loadAll();
}
