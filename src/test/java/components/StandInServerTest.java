/*
 * Runs the server-facing jobs against a local Python server started from stubs/server.py. That
 * server's first output line is taken as its base address, and it stores what it receives in the
 * store directory, which the tests read back. start builds one window and loads server info, and
 * the tests then drive the window through its fields and buttons. process and window poll for
 * dialogs and log lines with 30-second limits, so a hung job fails instead of blocking.
 */
package components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that talk to the web server, run against the stand-in in stubs/.
 */
public class StandInServerTest {

	static Process stub;
	static String base;
	static File store;
	static File data;
	static TSSGui gui;

	@BeforeClass
	public static void start() throws Exception {
		store = Files.createTempDirectory("store").toFile();
		data = Files.createTempDirectory("data").toFile();
		// Port 0 lets the system pick the port. readLine blocks until the server prints its
		// address, so the window is built only once the server is listening.
		stub = new ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--store", store.getPath()).start();
		base = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		gui = new TSSGui();
		// setServerInfos depends on config: with an empty value it fails, as the end of
		// serverIsReplacedThroughTheWindow shows.
		TSSGui.config = "test-token";
		assertTrue(Server.setServerInfos(base + "serverinfo"));
		TSSGui.server = base;
	}

	@AfterClass
	public static void stop() {
		stub.destroy();
	}

	@Test
	public void serverIsReplacedThroughTheWindow() {
		// Locking the field to an address that yields no server info returns the field to
		// serverInit and leaves all three derived server URLs empty.
		lockServer("http://127.0.0.1:1/");
		assertEquals(gui.serverInit, gui.serverField.getText());
		assertEquals("", TSSGui.getNCBIServer() + TSSGui.getDataServer() + TSSGui.getErrorServer());

		// A working address sets the ncbi, submit and report URLs under it and logs the
		// replacement.
		lockServer(base);
		assertEquals(base + "ncbi", TSSGui.getNCBIServer());
		assertEquals(base + "submit", TSSGui.getDataServer());
		assertEquals(base + "report", TSSGui.getErrorServer());
		assertTrue(log().contains("Replaced server with " + base));

		// The config value is restored afterwards so that any later test still gets server info.
		TSSGui.config = "";
		assertFalse(Server.setServerInfos(base + "serverinfo"));
		TSSGui.config = "test-token";
	}

	@Test
	public void ncbiCheckSetsTheGenomeSize() {
		// The .1 version suffix is dropped from the stored ID, the server's genome size is filled
		// in, and the size field is locked.
		enter(gui.ncbi, "NC_000915.1");
		assertEquals("NC_000915", TSSGui.getNcbiID());
		assertEquals(Integer.valueOf(1667867), TSSGui.getGenomeSize());
		assertFalse(TSSGui.gs.isEditable());

		// An unknown ID clears the stored ID, unlocks the size field and logs the not-found
		// message.
		enter(gui.ncbi, "NC_123456");
		assertEquals("", TSSGui.getNcbiID());
		assertTrue(TSSGui.gs.isEditable());
		assertTrue(log().contains("NCBI number not found in database!"));
	}

	@Test
	public void processDataSendsTheCountsOfEverySample() throws Exception {
		// In the sums, P and M stand for row columns 1 and 2, and 0 and 1 for the minus and plus
		// strand counts. Sample a gives P0=1 (the flag 16 read), P1=2, M0=3 (the flag 16 reads at
		// 400 and 500), M1=1. Sample b gives P1=2 and P0=1 from the BED strands, and M0=0, M1=1.
		String header = "@SQ\tSN:chr\tLN:5000\n";
		File samPlus = write("a_plus.sam", header + RulesTest.sam("chr", 0, 100) + RulesTest.sam("chr", 0, 100) + RulesTest.sam("chr", 16, 200));
		File samMinus = write("a_minus.sam", header + RulesTest.sam("chr", 0, 300) + RulesTest.sam("chr", 16, 400) + RulesTest.sam("chr", 16, 400) + RulesTest.sam("chr", 16, 500));
		File bedPlus = write("b_plus.bed", "chr\t10\t20\tx\t0\t+\nchr\t10\t20\ty\t0\t+\nchr\t30\t40\tz\t0\t-\n");
		File samMinus2 = write("b_minus.sam", header + RulesTest.sam("chr", 0, 700));
		enter(gui.emailField, "me@example.org");
		enter(TSSGui.gs, "5000");
		TSSGui.getSampleSelector().setSelectedIndex(1);
		TSSGui.sampleData[0] = new Object[] {"a", samPlus, samMinus};
		TSSGui.sampleData[1] = new Object[] {"b", bedPlus, samMinus2};

		// Two samples give two Success dialogs, one for each submission.
		process("Success", "Success");
		Map<String, String> sent = submissions();
		assertEquals(2, sent.size());
		assertSums(sent.get("a"), 1, 2, 3, 1);
		assertSums(sent.get("b"), 1, 2, 0, 1);

		// Pooling sends one submission, named pooled_a_b, whose sums are the per-sample sums
		// added: 1+1, 2+2, 3+0, 1+1.
		find(gui, AbstractButton.class, "Pool samples?").doClick();
		process("Success");
		assertSums(submissions().get("pooled_a_b"), 2, 4, 3, 2);
		find(gui, AbstractButton.class, "Pool samples?").doClick();

		// The window size of 5 is refused before anything is sent. With no dialogs expected,
		// process does not wait, so the message must already be in the log when the click returns.
		enter(gui.ncbi, "NC_000915");
		enter(gui.ws, "5");
		process();
		assertTrue(log().contains("Selected window size must be greater than 10"));

		// The missing file is reported by its 1-based sample number. Three stored submissions show
		// that neither refused run sent anything.
		TSSGui.sampleData[1][2] = null;
		process();
		assertTrue(log().contains("Missing file for sample 2"));
		assertEquals(3, submissions().size());
	}

	@Test
	public void bugReportReachesTheServer() throws Exception {
		PopUp.submitBug();
		Window form = window("TSSAR-client Feature Request/Bug Report");
		JTextField email = find((Container) form, JTextField.class, "");
		final AbstractButton send = find((Container) form, AbstractButton.class, "Send");
		email.setText("not an email");
		// The click is queued on the event thread because a modal dialog opened by it would block
		// the caller. close then polls for that dialog from this thread.
		SwingUtilities.invokeLater(send::doClick);
		close("Please enter valid email address!");
		assertEquals(0, store.listFiles(f -> new File(f, "logfile").isFile()).length);

		// No folder with a logfile may exist before this point, so the single report found below
		// is this one.
		email.setText("me@example.org");
		find((Container) form, JComboBox.class, null).setSelectedIndex(1);
		find((Container) form, JTextArea.class, null).setText("Message for the team");
		SwingUtilities.invokeLater(send::doClick);
		close("has been submitted");
		File[] reports = store.listFiles(f -> new File(f, "logfile").isFile());
		assertEquals(1, reports.length);
		String logfile = new String(Files.readAllBytes(new File(reports[0], "logfile").toPath()), StandardCharsets.UTF_8);
		assertTrue(logfile.contains("Message for the team"));
	}

	static String log() {
		return TSSGui.getLogPanel().getText();
	}

	static void enter(JTextField field, String text) {
		field.setText(text);
		// postActionEvent fires the field's action listeners, as pressing Enter would.
		field.postActionEvent();
	}

	/**
	 * The first click unlocks the field and the second locks it with the new text. The assertions
	 * after each call show the address is applied on that second click.
	 */
	static void lockServer(String address) {
		gui.serverUnLock.doClick();
		gui.serverField.setText(address);
		gui.serverUnLock.doClick();
	}

	static File write(String name, String text) throws Exception {
		File file = new File(data, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Presses Process Data, closes the dialogs with these texts, and waits for the job's end. */
	static void process(String... dialogs) throws Exception {
		// split with limit -1 yields one more piece than there are matches, so a change in piece
		// count means one more job end was logged.
		String ends = "Sample data parsing failed!|Parsed sample data successfully!";
		int before = log().split(ends, -1).length;
		find(gui, AbstractButton.class, "Process Data").doClick();
		for (String text : dialogs) {
			close(text);
		}
		long end = System.currentTimeMillis() + 30000;
		// Waits only when dialogs were expected, since only those runs go on to a job end.
		while (dialogs.length > 0 && log().split(ends, -1).length == before) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		assertTrue(dialogs.length == 0 || log().endsWith("Parsed sample data successfully!" + TSSGui.newline));
	}

	/** The stand-in's stored submissions, by their notes. */
	static Map<String, String> submissions() throws Exception {
		// Keyed by the notes value, so a later submission with the same notes replaces an earlier
		// one in the map.
		Map<String, String> sent = new HashMap<String, String>();
		for (File folder : store.listFiles(f -> new File(f, "submission.json").isFile())) {
			String json = new String(Files.readAllBytes(new File(folder, "submission.json").toPath()), StandardCharsets.UTF_8);
			sent.put(value(json, "notes"), json);
		}
		return sent;
	}

	static String value(String json, String key) {
		// Takes the key, a colon and a space, an optional quote, then the value up to the next
		// quote, comma or newline, so quoted strings and bare numbers both come back as text.
		Matcher m = Pattern.compile("\"" + key + "\": \"?([^\",\n]*)").matcher(json);
		assertTrue(key, m.find());
		return m.group(1);
	}

	static void assertSums(String json, int p0, int p1, int m0, int m1) {
		assertNotNull(json);
		assertEquals(p0 + " " + p1 + " " + m0 + " " + m1, value(json, "library_P0_sum") + " " + value(json, "library_P1_sum") + " "
				+ value(json, "library_M0_sum") + " " + value(json, "library_M1_sum"));
	}

	/** The first component of this type whose text is text (any text when null), depth first. */
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		// A button matches by its text and a text field only if it is editable and holds that
		// text. With a null text, any component of the type matches. An empty text therefore finds
		// the first empty editable field, which is how the bug form's email field is reached.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null
					|| c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())
					|| c instanceof JTextField && ((JTextField) c).isEditable() && text.equals(((JTextField) c).getText()))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static Window window(String title) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (!w.isVisible()) {
					continue;
				}
				// A window matches by exact title, or, for a dialog holding a JOptionPane, by a
				// message that contains the text. Invisible windows are skipped, so dialogs
				// already closed by dispose are not found again.
				String t = w instanceof JDialog ? ((JDialog) w).getTitle() : w instanceof JFrame ? ((JFrame) w).getTitle() : null;
				JOptionPane pane = w instanceof JDialog ? find(((JDialog) w).getContentPane(), JOptionPane.class, null) : null;
				if (title.equals(t) || pane != null && String.valueOf(pane.getMessage()).contains(title)) {
					return w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	static void close(String title) throws Exception {
		window(title).dispose();
	}
}
