package org.melrovex.gessie.server.telemetry;

/**
 * Functional so a lambda such as () -> false can act as a fallback status.
 */
@FunctionalInterface
public interface GessieTelemetryEnabledStatus {

  /** Returns {@code true} when Gessie telemetry is enabled for this installation. */
  boolean enabled();
}
