/*
 * Builds the main window once, then checks that loading the small example gives two named samples
 * and a genome size, with sample files that exist and parse, and that the documentation PDF is
 * copied out of the jar into the temp directory.
 */
package components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Load > Small Example and Help > documentation: the files they copy out of the jar.
 */
public class ExampleTest {

	@BeforeClass
	public static void build() {
		// Both tests read TSSGui's static state, so the window is built once before them.
		new TSSGui();
	}

	@Test
	public void smallExampleLoadsTwoReadableSamples() throws Exception {
		TSSGui.setToySampleData();
		assertEquals(2, TSSGui.sampleData.length);
		assertEquals("MidLog", TSSGui.sampleData[0][0]);
		assertEquals("AcidStress", TSSGui.sampleData[1][0]);
		assertEquals("1667867", TSSGui.gs.getText());
		assertEquals(Integer.valueOf(1667867), TSSGui.getGenomeSize());
		for (Object[] row : TSSGui.sampleData) {
			// Columns 1 and 2 of each row hold the sample's two files. Each file is parsed alone
			// under the name sample_column, and a null result fails with the file's name.
			for (int j = 1; j <= 2; j++) {
				File file = (File) row[j];
				assertTrue(file.isFile());
				assertNotNull(file.getName(), FileParser.parseFiles(row[0] + "_" + j, new File[] {file}, TSSGui.getTempDir()));
			}
		}
	}

	@Test
	public void documentationIsCopiedOutAsPdf() throws Exception {
		File pdf = new File(TSSGui.getTempDir(), "tssar_doc.pdf");
		assertTrue(TSSGui.copyFileFromJarToDisc("/tex/tssar_doc.pdf", pdf));
		// ISO-8859-1 maps each byte to one char, so the first four bytes compare directly with the
		// PDF signature.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}
}
