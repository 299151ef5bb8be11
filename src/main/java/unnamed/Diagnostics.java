package unnamed;

/**
 * Switches for diagnosing the renderers, off unless set.
 */
public class Diagnostics {

    /** records each used renderer in the conversation's front matter */
    public static boolean traceRenderers = false;

    /** writes a note naming the renderer after each message */
    public static boolean logRenderers = false;

    /**
     * The span of rendering one message, logged at its start and end.
     */
    public static class Span implements AutoCloseable {
        private final String messageId;

        public Span(String messageId) {
            this.messageId = messageId;
            Log.debug("rendering message %s", messageId);
        }

        @Override
        public void close() {
            Log.debug("rendered message %s", messageId);
        }
    }
}
