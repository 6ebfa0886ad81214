// Stand-in for the host server's plugin API (org.sonar.api), which cannot be had here; written from its callers in src/main.
package org.sonar.api;

public enum PropertyType {
  STRING,
  PASSWORD
}
