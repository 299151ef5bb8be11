/*
 * Shared color constants as static fields, mostly opaque RGB values; errorRed and successGreen
 * carry alpha 180 of 255, so they are partly transparent, and grayText is the same object as gray.
 */
package unnamed;

import java.awt.Color;

public class Colors
{
    public static final Color white      = Color.WHITE;
    public static final Color lightGray = new Color(240, 240, 240);
    public static final Color blue       = new Color(0x0066CC);
    public static final Color red        = Color.RED;
    public static final Color successGreen  = new Color(46, 125, 50, 180);
    public static final Color errorRed      = new Color(211, 47, 47, 180);
    public static final Color gray          = new Color(100, 102, 102);
    public static final Color grayText      = gray;
    public static final Color brightGreen = new Color(1, 142, 66);
    public static final Color brightRed   = new Color(221, 53, 63);

}
