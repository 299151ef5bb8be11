/*
 * Builds every icon once, when the class loads, and keeps it in a static constant. The sets are
 * tinted 16-pixel SVGs from the icons folder, PNG emojis scaled to a size taken from the default
 * label font, and a few PNG and SVG images from the emojis folder at fixed sizes. Each loader
 * catches its own failures and returns a blank transparent image of the right size, so a missing
 * resource never stops the class from loading. Static fields initialize in textual order, so every
 * fallback icon and iconSize sit above the first field that uses them.
 */
package unnamed;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

class Icons {

	/**
	 * Transparent 16x16 fallback for the SVG loaders; it must stay above them, or they would
	 * return null while the class initializes.
	 */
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
			// The filter maps every color in the SVG to the one given RGB, so each icon comes out
			// single-colored and, since new Color(int) ignores alpha bits, opaque.
			svg.setColorFilter(new FlatSVGIcon.ColorFilter(_ -> new Color(color)));
			return svg;
		} catch (Exception _) {
			return blankIcon;
		}
	}

	/**
	 * 90% of a default label's line height, truncated: a line height of 17 gives 15.3, so 15
	 * pixels.
	 */
	public static final int iconSize = (int) (new JLabel().getFontMetrics(new JLabel().getFont()).getHeight() * .9);
	public static final Icon blankEmojiIcon = new ImageIcon(new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB));

	public static final Icon questionIcon = loadEmoji("question");
	public static final Icon refreshIcon  = loadEmoji("arrows_counterclockwise");
	public static final Icon bugIcon      = loadEmoji("ladybug");
	public static final Icon cardIcon     = loadEmoji("credit_card");
	public static final Icon idIcon       = loadEmoji("identification_card");
	public static final Icon mailIcon     = loadEmoji("mailbox_with_mail");
	public static final Icon megaIcon     = loadEmoji("mega");
	public static final Icon trophyIcon   = loadEmoji("trophy");
	public static final Icon rocketIcon   = loadEmoji("rocket");
	public static final Icon partyIcon    = loadEmoji("tada");
	public static final Icon waveIcon     = loadEmoji("wave");
	public static final Icon compassIcon  = loadEmoji("compass");

	private static final Icon loadEmoji(String name)
	{
		try
		{
			// A missing resource gives a null URL, and the exception it causes lands in the catch
			// like any other, yielding the blank image.
			var res = Icons.class.getClassLoader().getResource("emojis/%s.png".formatted(name));
			var icon = new ImageIcon(res);
			return new ImageIcon(icon.getImage().getScaledInstance(iconSize, iconSize, Image.SCALE_SMOOTH));
		}
		catch (Exception e)
		{
			return blankEmojiIcon;
		}
	}
	public static final Icon signoffIcon      = loadPngIcon("martian-signoff", 32, 33);

	public static final Icon externalLinkIcon = loadSvgIcon("external-link", iconSize, 0x808080);
	private static Icon loadSvgIcon(String name, int size, int rgb)
	{
		try
		{
			var icon = new FlatSVGIcon("emojis/%s.svg".formatted(name), size, size);
			if (!icon.hasFound()) return missingIcon; // the art is missing
			icon.setColorFilter(new FlatSVGIcon.ColorFilter(c -> new Color(rgb)));
			return icon;
		}
		catch (Exception e)
		{
			return missingIcon;
		}
	}

	public static Icon progressIcon(int i)
	{
		// Index 0 is 64 pixels square and every other index 192, so progressIcon(2) loads
		// progress_2.png at 192 by 192.
		int px = i == 0 ? 64 : 192;
		return loadPngIcon("progress_%d".formatted(i), px, px);
	}

	private static Icon loadPngIcon(String name, int widthPx, int heightPx)
	{
		try
		{
			var res = Icons.class.getClassLoader().getResource("emojis/%s.png".formatted(name));
			var icon = new ImageIcon(res);
			return new ImageIcon(icon.getImage().getScaledInstance(widthPx, heightPx, Image.SCALE_SMOOTH));
		}
		catch (Exception e)
		{
			return blankEmojiIcon;
		}
	}
}
