/*
 * Builds one TSSGui and checks its static state and handlers: the log, working directory and log
 * file it sets up, how the sample selector resizes sampleData, and how the window size, genome
 * size and email fields accept or reset their text. The handlers are called directly with made-up
 * ActionEvent and FocusEvent objects, so no real typing or focus change is needed.
 */
package components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import tools.Utils;

/**
 * The main window: how it is built, the sample rows and the entry fields.
 */
public class TSSGuiTest {

	static TSSGui gui;

	@BeforeClass
	public static void build() {
		gui = new TSSGui();
	}

	@Test
	public void windowHasLogWorkingDirectoryAndServerButton() {
		assertNotNull(TSSGui.getLogPanel());
		assertTrue(TSSGui.getTempDir().isDirectory());
		assertTrue(TSSGui.getLogFile().isFile());
		assertTrue(SwingUtilities.isDescendingFrom(gui.serverUnLock, gui));
		assertTrue(TSSGui.getLogPanel().getText().contains("Log file"));

		// createTempDir returns null when a directory of that name already exists. nanoTime varies
		// the name between runs.
		File taken = new File(System.getProperty("java.io.tmpdir"), "TSSARtaken" + System.nanoTime());
		assertTrue(taken.mkdir());
		assertNull(Utils.createTempDir(taken.getName()));
		taken.delete();
	}

	@Test
	public void sampleCountKeepsFirstRowAndDropsTheOthers() {
		File plus = new File("a_plus.sam");
		File minus = new File("a_minus.sam");
		// The selector index is the sample count minus one. Raising it from 0 to 2 keeps row 0 as
		// the same objects and names the new third row sample3. Lowering it back to 0 keeps only
		// that first row.
		TSSGui.sampleSelector.setSelectedIndex(0);
		TSSGui.sampleData[0] = new Object[] {"mine", plus, minus};
		TSSGui.getSampleSelector().setSelectedIndex(2);
		assertEquals(3, TSSGui.sampleData.length);
		assertEquals("mine", TSSGui.sampleData[0][0]);
		assertSame(plus, TSSGui.sampleData[0][1]);
		assertSame(minus, TSSGui.sampleData[0][2]);
		assertEquals("sample3", TSSGui.sampleData[2][0]);
		TSSGui.getSampleSelector().setSelectedIndex(0);
		assertEquals(1, TSSGui.sampleData.length);
		assertEquals("mine", TSSGui.sampleData[0][0]);
	}

	@Test
	public void fieldsTakeValidEntriesAndRefuseOthers() {
		// A window size that is not a number makes the field revert to wsInit.
		gui.ws.setText("12x");
		gui.actionPerformed(new ActionEvent(gui.ws, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals(gui.wsInit, gui.ws.getText());

		TSSGui.gs.setText("5000");
		// The genome size field is read when it loses focus.
		gui.focusLost(new FocusEvent(TSSGui.gs, FocusEvent.FOCUS_LOST));
		assertEquals(Integer.valueOf(5000), TSSGui.getGenomeSize());

		gui.emailField.setText("me@example.org");
		gui.actionPerformed(new ActionEvent(gui.emailField, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals("me@example.org", TSSGui.getEmail());
		gui.emailField.setText("not an email");
		// An invalid address clears the stored email and logs the rejected text.
		gui.actionPerformed(new ActionEvent(gui.emailField, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals("", TSSGui.getEmail());
		assertTrue(TSSGui.getLogPanel().getText().contains("Invalid email address not an email"));
	}
}
