package unnamed;

/**
 * Resolves values that the program holds.  The value handed in is returned as it is:
 * no environment variable or setting may replace it.
 */
public class EnvironmentVariables {

    public static String resolveVariable(String value, String context) {
        return value;
    }
}
