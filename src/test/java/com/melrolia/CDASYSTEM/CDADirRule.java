/*
 * Runs around each test that declares it: before precedes the test, and after follows it even when
 * the test fails.
 */
package com.melrolia.CDASYSTEM;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/** Makes the phone's fixed folder /hidden/data/CDA for a test and removes it, and the empty folders above it, after. */
public class CDADirRule extends ExternalResource
{
    static final File CDA_DIR = new File("/hidden/data/CDA");

    @Override
    protected void before()
    {
        CDA_DIR.mkdirs();
    }

    @Override
    protected void after()
    {
        try (Stream<Path> paths = Files.walk(CDA_DIR.toPath()))
        {
            // Reverse order puts every path after its children, so files go before the folders
            // holding them. File.delete returns false instead of throwing, so anything it cannot
            // delete stays silently.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        // File.delete removes only empty folders, so /hidden/data and /hidden survive whenever
        // anything else is inside them.
        CDA_DIR.getParentFile().delete();
        CDA_DIR.getParentFile().getParentFile().delete();
    }
}
