package unnamed;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

class Icons {

	public static final Icon blankIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	public static final Icon missingIcon = blankIcon;

	public static final Icon asteriskIcon = loadIcon("ast2.svg", 0xF44336);
	public static final Icon errorIcon = loadIcon("error.svg", 0xF44336);
	public static final Icon checkIcon = loadIcon("check2.svg", 0x4CAF50);
	public static final Icon helpIcon = loadIcon("help.svg", 0x2196F3);
	public static final Icon circleIcon = loadIcon("circle.svg", 0xFF9800);
	public static final Icon indeterminateIcon = loadIcon("check_indeterminate_small.svg", 0x4CAF50);
	public static final Icon lockIcon = loadIcon("lock.svg", 0x000000);

	private static Icon loadIcon(String name, int color) {
		try {
			FlatSVGIcon svg = new FlatSVGIcon("icons/%s".formatted(name), 16, 16);
			if (!svg.hasFound()) return blankIcon; // the art is missing
			svg.setColorFilter(new FlatSVGIcon.ColorFilter(_ -> new Color(color)));
			return svg;
		} catch (Exception _) {
			return blankIcon;
		}
	}
}
