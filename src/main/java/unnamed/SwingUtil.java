package unnamed;

import javax.swing.SwingUtilities;

/** Small helpers for running code on the Swing event thread. */
public final class SwingUtil
{
    private SwingUtil() {}

    /** Queues {@code r} to run later on the event thread. */
    public static void runLater(Runnable r)
    {
        SwingUtilities.invokeLater(r);
    }

    /** Runs {@code r} at once when called on the event thread, else queues it there. */
    public static void runOnEdt(Runnable r)
    {
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }
}
