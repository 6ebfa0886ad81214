package org.melrovex.gessie.server;

import java.util.Optional;

/**
 * Under NullMarked, an unknown date is Optional.empty, never null.
 */
public interface InstallationDateProvider {
  /**
   * Returns the installation date of the instance, empty if not available.
   */
  Optional<Long> getInstallationDate();
}
