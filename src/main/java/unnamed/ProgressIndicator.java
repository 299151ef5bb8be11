/*
 * Abstract base for progress output written to a PrintStream that subclasses share. create returns
 * the dot-printing variant. close is redeclared without a throws clause, so try-with-resources
 * needs no catch block.
 */
package unnamed;

import java.io.PrintStream;

public abstract class ProgressIndicator implements AutoCloseable {

    final PrintStream output;

    ProgressIndicator(PrintStream output) {
        this.output = output;
    }
    public static ProgressIndicator create(PrintStream output) {
        return new DotProgressIndicator(output);
    }

    public abstract void tick();

    @Override
    public abstract void close();

}
