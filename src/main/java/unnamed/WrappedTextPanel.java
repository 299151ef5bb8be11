package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WrappedTextPanel extends JPanel
{
  private static final Font boldFont;
  private static final Font italicFont;
  private static final Font plainFont = new JLabel("").getFont();
  private Color textColor;
  private final java.util.List<JComponent> components = new ArrayList<>();
  private static final Pattern BODY_END_PATTERN = Pattern.compile("(?i)</body\\s*>|</html\\s*>");
  /**
   * Each match is one word with its trailing whitespace, e.g. "a bc  d" gives "a ", "bc  " and
   * "d". Each word becomes its own label, so lines can break between words.
   */
  private static final Pattern TOKEN_PATTERN = Pattern.compile("\\S+\\s*"); // one token per word
  private static final Pattern LEADING_SPACE_PATTERN = Pattern.compile("^\\s+"); // leading carried whitespace


  public WrappedTextPanel()
  {
    super(new WrapLayout(0, 0, 0));
    setOpaque(false);
  }

  /**
   * Runs after plainFont's initializer because static initializers run in textual order, so
   * plainFont is already set here.
   */
  static
  {
    boldFont = plainFont.deriveFont(plainFont.getStyle() | Font.BOLD);
    italicFont = plainFont.deriveFont(plainFont.getStyle() | Font.ITALIC);
  }

  /** Add a custom component rather than a label.
   * automatically wrapped lines will not occur for this unless it's a label.
   *
   * @param c component to add
   */
  public WrappedTextPanel addComponent(JComponent c)
  {
    components.add(c);
    super.add(c);
    return this;
  }

  /** Change the color of the text.
   *
   * @param textColor
   */
  public WrappedTextPanel setTextColor(Color textColor)
  {
    this.textColor = textColor;
    return this;
  }


  /** Number of trailing whitespace characters (spaces, tabs, newlines) at the end of the text. */
  private static int trailingWhitespaceCount(String text)
  {
    int end = text.length();
    while (end > 0 && Character.isWhitespace(text.charAt(end - 1)))
      end--;
    return text.length() - end;
  }

  /** The most recently added wrapped component, if it's a {@link JLabel} we can append to. */
  private Optional<JLabel> lastLabel()
  {
    if(!components.isEmpty())
      if(components.getLast() instanceof JLabel label)
        if(label.getText() != null)
          return Optional.of(label);
    return Optional.empty();
  }

  /** Does the label's text start with an <code>html</code> tag, so a carry of
   * whitespace must be spliced into it (see {@link #insertBeforeBodyEnd}) rather than
   * concatenated (which would land it outside the markup). */
  private static boolean isHtml(String text)
  {
    // Only a case-insensitive "<html" at the very start counts; leading whitespace makes the text
    // plain.
    return text != null && text.regionMatches(true, 0, "<html", 0, 5);
  }

  /** Re-encode whitespace for a label's html so it survives HTML collapsing: a
   * tab becomes four {@code &nbsp;}, a newline or carriage return becomes {@code <br/>},
   * and any other character a single {@code &nbsp;}. */
  private static String toHtmlSpaces(String s)
  {
    // The capacity assumes six characters per input character, the length of one &nbsp;.
    StringBuilder b = new StringBuilder(s.length() * 6);
    for (int i = 0; i < s.length(); i++)
    {
      switch (s.charAt(i))
      {
        case '\t' -> b.append("&nbsp;&nbsp;&nbsp;&nbsp;");
        case '\n', '\r' -> b.append("<br/>"); // hard return
        default -> b.append("&nbsp;");
      }
    }
    return b.toString();
  }

  /** Insert {@code insert} just before {@code </body>} (or {@code </html>}) so
   * everything lands inside the markup rather than past it. Falls back to appending
   * when no closing tag is found. */
  private static String insertBeforeBodyEnd(String html, String insert)
  {
    Matcher m = BODY_END_PATTERN.matcher(html);
    if (m.find())
      return html.substring(0, m.start()) + insert + html.substring(m.start());
    return html + insert;
  }

  /** Append whitespace to the last label, or add it as a new plain label if there is none.
   * */
  private void appendText(String s)
  {
    Optional<JLabel> labelMaybe = lastLabel();
    if (labelMaybe.isEmpty())
    {
      addLabel(s, plainFont);
      return;
    }
    JLabel last = labelMaybe.get();
    String text = last.getText();

    if (isHtml(text))
      last.setText(insertBeforeBodyEnd(text, toHtmlSpaces(s)));
    else
    {
      last.setText(text + s);
    }
  }

  private WrappedTextPanel addText(String text, Font font)
  {
    // carry leading whitespace to the trailing edge of the previous item so wrapping can't drop it
    Matcher lead = LEADING_SPACE_PATTERN.matcher(text);
    // If there is no previous label, the whitespace becomes a label of its own in the plain font.
    if (lead.find())
    {
      appendText(lead.group());
      text = text.substring(lead.end());
    }

    Matcher m = TOKEN_PATTERN.matcher(text);
    while (m.find())
    {
      String token = m.group();
      // Long tokens become one label per character so that the layout can break inside them. The
      // length includes trailing whitespace, e.g. 22 letters plus two spaces gives 24, so that
      // token is split.
      if (token.length() < 24) // tokens of 24 or more chars are split into single characters
        addLabel(token, font);
      else
      {
        int trailing = trailingWhitespaceCount(token);
        // the token's trailing whitespace is appended to the last label instead of getting its own
        String word = trailing == 0 ? token : token.substring(0, token.length() - trailing);
        String ws = trailing == 0 ? "" : token.substring(token.length() - trailing);
        for (int i = 0; i < word.length(); i++)
        {
          addLabel(word.substring(i, i + 1), font);
        }
        if (!ws.isEmpty())
        {
          // This lands on the word's last character label.
          appendText(ws);
        }
      }
    }
    revalidate();
    repaint();
    return this;
  }

  public WrappedTextPanel addPlain(String s)
  {
    return addText(s, plainFont);
  }
  public WrappedTextPanel addBold(String s)
  {
    return addText(s, boldFont);
  }
  public WrappedTextPanel addItalic(String s)
  {
    return addText(s, italicFont);
  }

  /** Add a {@link JLabel}, which will be automatically wrapped.
   *
   * @param text
   * @param font
   */
  private void addLabel(String text, Font font)
  {
    JLabel label = new JLabel(text);
    label.setFont(font);
    // New labels take on the panel's current enabled state; later changes reach them through
    // setEnabled.
    label.setEnabled(isEnabled());
    if(textColor != null)
      label.setForeground(textColor);

    label.setOpaque(false);
    // The components list mirrors the children added here, and clear() empties both so lastLabel
    // and setEnabled stay in step.
    components.add(label);
    super.add(label);
  }

  /** Add a link, followed by an icon if the link is external.
   *
   * @param link
   * @return
   */
  public WrappedTextPanel addLink(LinkLabel link)
  {
    addComponent(link);
    if(link.isExternal())
      addIcon(Icons.externalLinkIcon);
    return this;
  }

  public WrappedTextPanel addIcon(Icon icon)
  {
    addComponent(new JLabel(icon));
    return this;
  }

  public WrappedTextPanel addLinkText(String linkText, String linkUrl)
  {
    return addLink(new LinkLabel(linkText, linkUrl));
  }

  public WrappedTextPanel clear()
  {
    components.clear();
    super.removeAll();
    return this;
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    components.stream().forEach(c -> c.setEnabled(enabled));
  }
}
