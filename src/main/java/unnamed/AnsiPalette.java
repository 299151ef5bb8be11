package unnamed;

import java.awt.Color;

/** The colours in which the console shows ANSI (SGR) colour codes. */
public enum AnsiPalette {
    DARK(0x1E1E1E, 0xCCCCCC,
         // black, red, green, yellow, blue, magenta, cyan, white; then their bright forms
         0x000000, 0xCD3131, 0x0DBC79, 0xE5E510, 0x2472C8, 0xBC3FBC, 0x11A8CD, 0xE5E5E5,
         0x666666, 0xF14C4C, 0x23D18B, 0xF5F543, 0x3B8EEA, 0xD670D6, 0x29B8DB, 0xFFFFFF);

    private final Color background;
    private final Color foreground;
    private final Color[] colors;

    AnsiPalette(int background, int foreground, int... rgb) {
        this.background = new Color(background);
        this.foreground = new Color(foreground);
        this.colors = new Color[rgb.length];
        for (int i = 0; i < rgb.length; i++) colors[i] = new Color(rgb[i]);
    }

    public Color defaultBackground() {
        return background;
    }

    public Color defaultForeground() {
        return foreground;
    }

    /** The colour of a foreground (30-37, 90-97, 39) or background (40-47, 100-107, 49) code. */
    public Color colorFor(int sgrCode) {
        if (sgrCode >= 30 && sgrCode <= 37) return colors[sgrCode - 30];
        if (sgrCode >= 40 && sgrCode <= 47) return colors[sgrCode - 40];
        if (sgrCode >= 90 && sgrCode <= 97) return colors[sgrCode - 90 + 8];
        if (sgrCode >= 100 && sgrCode <= 107) return colors[sgrCode - 100 + 8];
        if (sgrCode == 49) return background;
        return foreground;
    }
}
