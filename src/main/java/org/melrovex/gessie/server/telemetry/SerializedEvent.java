/*
 * Holds an event's JSON bytes. Equality and hashing compare array contents, so two instances built
 * from different arrays with the same bytes are equal.
 */
package org.melrovex.gessie.server.telemetry;

import java.util.Arrays;

public record SerializedEvent(byte[] json) {

  public int size() {
    return json.length;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof SerializedEvent(byte[] otherJson) && Arrays.equals(this.json, otherJson);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(this.json);
  }

  @Override
  public String toString() {
    return "SerializedEvent[" + "json=" + Arrays.toString(this.json) + ']';
  }
}
