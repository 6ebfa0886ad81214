// Stand-in for the host server's events API (org.melrovex.sonarqube.events.api), which cannot be had here; written from its callers in src/main.
package org.melrovex.sonarqube.events.api;

public record Event<T>(EventMetadata metadata, T payload) {
}
