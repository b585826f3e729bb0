package style;

/**
 * A screen's theme: held in fields, read by no screen of this part.
 */
public class ThemeStyle {
}
