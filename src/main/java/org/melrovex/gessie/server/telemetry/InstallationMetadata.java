/*
 * Installation details read once for enrichment; the date and license type may be null.
 */
package org.melrovex.gessie.server.telemetry;

import org.jspecify.annotations.Nullable;

public record InstallationMetadata(
  String installationId,
  @Nullable String installationDate,
  String version,
  String edition,
  @Nullable String licenseType,
  String os) {
}
