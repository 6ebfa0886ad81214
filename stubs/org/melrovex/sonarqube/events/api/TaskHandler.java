// Stand-in for the host server's events API (org.melrovex.sonarqube.events.api), which cannot be had here; written from its callers in src/main.
package org.melrovex.sonarqube.events.api;

public interface TaskHandler<T> {
  boolean supportsEventName(String eventName);

  String getHandledEventName();

  Class<T> getPayloadType();

  void handle(Event<T> event);

  Task<T> getTask();

  default ExecutingProcess getServerExecutingProcess() {
    return ExecutingProcess.WEB_SERVER;
  }
}
