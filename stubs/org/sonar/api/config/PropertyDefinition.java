// Stand-in for the host server's plugin API (org.sonar.api), which cannot be had here; written from its callers in src/main.
package org.sonar.api.config;

import org.sonar.api.PropertyType;

public record PropertyDefinition(String key, String name, PropertyType type, String defaultValue, boolean hidden) {

  public static Builder builder(String key) {
    return new Builder(key);
  }

  public static final class Builder {
    private final String key;
    private String name;
    private PropertyType type = PropertyType.STRING;
    private String defaultValue;
    private boolean hidden;

    private Builder(String key) {
      this.key = key;
      this.name = key;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder type(PropertyType type) {
      this.type = type;
      return this;
    }

    public Builder defaultValue(String defaultValue) {
      this.defaultValue = defaultValue;
      return this;
    }

    public Builder hidden() {
      this.hidden = true;
      return this;
    }

    /**
     * This stub's build runs no checks, unlike the plugin API's builder, which rejects an empty
     * key.
     */
    public PropertyDefinition build() {
      return new PropertyDefinition(key, name, type, defaultValue, hidden);
    }
  }
}
