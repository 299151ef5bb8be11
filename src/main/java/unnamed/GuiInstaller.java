package unnamed;

/**
 * Holds the GUI's one {@link ConsolePanel}, shown on the Results page, and
 * sends {@code System.out} and {@code System.err} into it so that the
 * export's report and errors show there.
 */
public final class GuiInstaller
{
    private static ConsolePanel consolePanel;

    private GuiInstaller() {}

    public static synchronized ConsolePanel getConsolePanel()
    {
        if (consolePanel == null)
        {
            consolePanel = new ConsolePanel();
            System.setOut(consolePanel.out());
            System.setErr(consolePanel.err());
        }
        return consolePanel;
    }
}
