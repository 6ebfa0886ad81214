package org.melrovex.gessie.server;

import java.util.Optional;

/**
 * Source of the metadata properties of the Gessie event.
 */
public interface GessieMetadataSource {
  String getId();

  /**
   * Empty Optional, not null, when the installation date is unknown.
   */
  Optional<Long> getInstallationDate();

  String getVersion();

  String getEdition();

  Optional<String> getLicenseType();
}
