/*
 * Prints one dot per tick to the given stream and ends the dotted line with a newline on close.
 */
package unnamed;

import java.io.PrintStream;

public class DotProgressIndicator extends ProgressIndicator {

    public DotProgressIndicator(PrintStream output) {
        super(output);
    }

    @Override
    public void tick() {
        output.print('.');
    }

    @Override
    public void close() {
        output.println();
    }
}
