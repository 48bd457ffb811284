package tools;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A JTextPane which offers a modified version of its append method to print
 * colored text.
 * 
 * 
 */
public class ColorPane extends JTextPane {

	public static String newline = System.getProperty("line.separator");

	private static final long serialVersionUID = 1L;

	/**
	 * Appends a line of text to the JTextPane with given color.
	 * 
	 * @param c
	 *            the desired color
	 * @param s
	 *            the string
	 */
	public void append(Color c, final String s) {
		StyledDocument doc = getStyledDocument();
		// Each call reuses the style name "style" with no parent, so the foreground color set next
		// is its only attribute.
		Style style = addStyle("style", null);
		StyleConstants.setForeground(style, c);

		try {
			// Inserting at getLength() always appends at the end, and the added separator puts
			// each call on its own line.
			doc.insertString(doc.getLength(), s + newline, style);
		} catch (Exception e) {
			// Failures are only logged to stderr, so the text is not appended and the caller gets
			// no signal.
			if (e instanceof BadLocationException) {
				System.err
						.println("Bad location exception in ColorPane: "
								+ e.getMessage());
			} else {
				System.err
						.println("Unhandeled exception in ColorPane: "
								+ e.getMessage());
			}
		}
	}

	/**
	 * Appends text with default color black
	 * 
	 * @param s
	 *            the string
	 */
	public void append(final String s) {
		append(Color.black, s);
	}
}
