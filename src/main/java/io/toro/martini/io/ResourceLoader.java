package io.toro.martini.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens named resources, such as the Redis LUA script files.
 */
@FunctionalInterface
public interface ResourceLoader {

    /**
     * Opens the resource with the given name.
     * @param name The name of the resource.
     * @return The stream of the resource's content.
     * @throws IOException If the resource does not exist or could not be opened.
     */
    InputStream getResourceStream(String name) throws IOException;
}
