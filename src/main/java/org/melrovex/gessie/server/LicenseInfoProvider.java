/*
 * Supplies the instance's license type as an optional value.
 */
package org.melrovex.gessie.server;

import java.util.Optional;

public interface LicenseInfoProvider {
  Optional<String> getLicenseType();
}
