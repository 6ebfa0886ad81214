/**
 * Makes every type in this package non-null by default unless it is annotated Nullable.
 */
@NullMarked
package org.melrovex.gessie.server;

import org.jspecify.annotations.NullMarked;
