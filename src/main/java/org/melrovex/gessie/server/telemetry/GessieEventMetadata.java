/*
 * Immutable record of the identifying fields carried in each event's metadata.
 */
package org.melrovex.gessie.server.telemetry;

public record GessieEventMetadata(
  String eventId,
  GessieSqsSource source,
  String eventType,
  String eventTimestamp,
  String eventVersion
) {
}
