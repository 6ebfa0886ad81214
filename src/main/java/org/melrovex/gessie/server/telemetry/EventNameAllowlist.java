/*
 * Decides whether an event type may be sent by taking the name after its last dot, after first
 * rejecting malformed types and permanently excluded names. The remaining check uses a Policy held
 * in an AtomicReference. The policy starts permissive and lets every name through, and
 * replaceAllowedEventNames swaps in a restricted policy in one step, so concurrent allows calls
 * see either the old set or the new one.
 */
package org.melrovex.gessie.server.telemetry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

/**
 * Enforces Gessie's event-name policy.
 *
 * <p>Event names excluded from telemetry are rejected up front, while all remaining events are allowed unless an
 * allowlist is installed.
 */
public final class EventNameAllowlist {

  private static final Set<String> BASE_ALLOWED_EVENT_NAMES = Set.of(
      "ServerStarted");
  private static final Set<String> PERMANENTLY_EXCLUDED_EVENT_NAMES = Set.of(
    "AnalysisFinished",
    "IssueFixed");

  private final AtomicReference<Policy> currentPolicy = new AtomicReference<>(Policy.permissive());

  public boolean allows(String eventType) {
    // Example: com.Foo passes and yields the name Foo, while Foo, .Foo, com. and a..Foo all return
    // false.
    if (!eventType.contains(".")
        || eventType.startsWith(".")
        || eventType.endsWith(".")
        || eventType.contains("..")) {
      return false;
    }

    String eventName = StringUtils.substringAfterLast(eventType, '.');

    if (PERMANENTLY_EXCLUDED_EVENT_NAMES.contains(eventName)) {
      return false;
    }

    return currentPolicy.get().allows(eventName);
  }

  public void replaceAllowedEventNames(Collection<String> allowedEventNames) {
    currentPolicy.set(Policy.restrictedTo(allowedEventNames));
  }

  private record Policy(boolean restricted, Set<String> allowedEventNames) {

    private static Policy permissive() {
      return new Policy(false, Set.of());
    }

    private static Policy restrictedTo(Collection<String> allowedEventNames) {
      // ServerStarted always stays allowed, even when the supplied collection is empty.
      Set<String> effectiveAllowedEventNames = new HashSet<>(EventNameAllowlist.BASE_ALLOWED_EVENT_NAMES);
      effectiveAllowedEventNames.addAll(allowedEventNames);
      return new Policy(true, effectiveAllowedEventNames);
    }

    private boolean allows(String eventName) {
      return !restricted || allowedEventNames.contains(eventName);
    }
  }
}
