// Stand-in for the host server's plugin API (org.sonar.api), which cannot be had here; written from its callers in src/main.
package org.sonar.api.config;

import java.util.Optional;

public interface Configuration {
  Optional<String> get(String key);

  default Optional<Boolean> getBoolean(String key) {
    return get(key).map(value -> Boolean.parseBoolean(value.trim()));
  }
}
