package io.toro.martini.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the {@link ResourceLoader} that reads the resources from the class path.
 */
public final class ClassloaderResourceLoader implements ResourceLoader {

    /**
     * Opens the class path resource with the given name.
     * @param name The name of the resource, relative to the class path root.
     * @return The stream of the resource's content.
     * @throws IOException If the resource is not on the class path or could not be opened.
     */
    @Override
    public InputStream getResourceStream(String name) throws IOException {
        InputStream stream = ClassloaderResourceLoader.class.getClassLoader().getResourceAsStream(name);

        if (stream == null)
            throw new FileNotFoundException("Resource '" + name + "' is not on the class path");

        return stream;
    }
}
