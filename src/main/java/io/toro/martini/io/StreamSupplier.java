package io.toro.martini.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies a new {@link InputStream} on each call, for the caller to read and close.
 */
@FunctionalInterface
public interface StreamSupplier {

    /**
     * Opens the stream.
     * @return The opened stream.
     * @throws IOException If the stream could not be opened.
     */
    InputStream get() throws IOException;
}
