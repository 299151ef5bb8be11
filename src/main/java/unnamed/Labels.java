package unnamed;

/**
 * The short markers written before a note, telling what kind of message it stands for.
 */
public class Labels {
    public static final String tool = "🛠️";
    public static final String assistant = "🤖";
    public static final String VOICE_INPUT = "🎙️";
    public static final String WEB_SEARCH = "🌐";
    public static final String CUSTOM_INSTRUCTIONS = "📋";
    public static final String REASONING = "🧠";
    public static final String TOOL_INVOKING = "⚙️";
    public static final String USED_RENDERER = "🔍";
}
