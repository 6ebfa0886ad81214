@NullMarked
package org.melrovex.gessie.server.telemetry;

import org.jspecify.annotations.NullMarked;
