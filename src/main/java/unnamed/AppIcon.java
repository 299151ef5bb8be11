/*
 * Loads the application icon once from a classpath resource and sets it on windows that are
 * already open at install time and on each window opened later, through a global AWT window-event
 * listener. If the resource is missing or cannot be read, the icon stays null and installation
 * does nothing.
 */
package unnamed;

import java.awt.AWTEvent;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class AppIcon {
    private static final Image icon;

    static {
        BufferedImage temp = null;
        try (final InputStream is = AppIcon.class.getClassLoader().getResourceAsStream("icons/app.png")) {
            if (is != null) {
                temp = ImageIO.read(is);
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        icon = temp;
    }

    public static Image getIcon() {
        return icon;
    }

    /**
     * Set on the first successful install so that repeated calls do not register a second
     * listener.
     */
    private static boolean iconInstalled = false;

    public static void installWindowIcons() {
        if (icon == null || iconInstalled) return;
        iconInstalled = true;
        applyIconToOpenWindows();
        Toolkit.getDefaultToolkit().addAWTEventListener(
                (AWTEvent event) -> {
            // Only WINDOW_OPENED events count, so each window gets the icon when it first appears.
            if (event instanceof final WindowEvent we && we.getID() == WindowEvent.WINDOW_OPENED) {
                applyIcon(we.getWindow());
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
    }

    private static void applyIconToOpenWindows() {
        for (final Window w : Window.getWindows()) {
            applyIcon(w);
        }
    }

    private static void applyIcon(final Window w) {
        if (w == null || icon == null) return;
        w.setIconImage(icon);
    }
}
