/*
 * Source block of an analytics event: the original event's domain plus installation details; date
 * and license type may be null.
 */
package org.melrovex.gessie.server.telemetry;

import org.jspecify.annotations.Nullable;

public record GessieSqsSource(
  String domain,
  String installationId,
  @Nullable String installationDate,
  String installationVersion,
  String installationEdition,
  @Nullable String installationLicenseType,
  String installationOs) {
}
