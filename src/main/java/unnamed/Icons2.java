package unnamed;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class Icons2
{
    public static final int iconSize = (int) (new JLabel().getFontMetrics(new JLabel().getFont()).getHeight() * .9);
    public static final Icon blankIcon   = new ImageIcon(new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB));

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
            var res = Icons2.class.getClassLoader().getResource("emojis/%s.png".formatted(name));
            var icon = new ImageIcon(res);
            var scaledIcon = new ImageIcon(icon.getImage().getScaledInstance(iconSize, iconSize, Image.SCALE_SMOOTH));
            return scaledIcon;
        }
        catch (Exception e)
        {
            return blankIcon;
        }
    }
    public static final Icon signoffIcon      = loadPngIcon("martian-signoff", 32, 33);

    public static final Icon externalLinkIcon = loadSvgIcon("external-link", iconSize, 0x808080);
    private static Icon loadSvgIcon(String name, int size, int rgb)
    {
        try
        {
            var icon = new FlatSVGIcon("emojis/%s.svg".formatted(name), size, size);
            if (!icon.hasFound()) return Icons.missingIcon; // the art is missing
            icon.setColorFilter(new FlatSVGIcon.ColorFilter(c -> new Color(rgb)));
            return icon;
        }
        catch (Exception e)
        {
            return Icons.missingIcon;
        }
    }

    public static Icon progressIcon(int i)
    {
        int px = i == 0 ? 64 : 192;
        return loadPngIcon("progress_%d".formatted(i), px, px);
    }

    private static Icon loadPngIcon(String name, int widthPx, int heightPx)
    {
        try
        {
            var res = Icons2.class.getClassLoader().getResource("emojis/%s.png".formatted(name));
            var icon = new ImageIcon(res);
            return new ImageIcon(icon.getImage().getScaledInstance(widthPx, heightPx, Image.SCALE_SMOOTH));
        }
        catch (Exception e)
        {
            return blankIcon;
        }
    }

}
