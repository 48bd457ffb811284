/*
 * Checks the processing rules without a window: FileParser turning SAM and BED text into two
 * compressed count files, the int layout written by DataHandler.writeMap, the Utils field checks
 * and xz compression, and the key filter in Server.parseJson. setUp gives all tests one temp
 * directory, a log pane and a genome size of 5000, which bounds the counted positions. The helpers
 * write text to a file and parse it, read ints until the stream ends, and rebuild
 * position-to-count maps from the delta encoding.
 */
package components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tukaani.xz.XZInputStream;

import tools.ColorPane;
import tools.Utils;

/**
 * The rules that processing rests on: parsing, the count file format, the field checks, the reply parser.
 */
public class RulesTest {

	static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("rules").toFile();
		TSSGui.log = new ColorPane();
		TSSGui.genomeSize = 5000;
	}

	@Test
	public void samReadsCountAtTheirFivePrimeEndWithinTheGenome() throws Exception {
		// Flag 0 reads count at their POS in the plus file (files[1]), two at 100. The flag 16
		// read counts at POS plus the 10M length minus one, 200+10-1 = 209, in the minus file
		// (files[0]). The read at 6000 is dropped because it lies past genome size 5000, even
		// though LN is 9000.
		String sam = "@SQ\tSN:chr\tLN:9000\n" + sam("chr", 0, 100) + sam("chr", 0, 100) + sam("chr", 16, 200) + sam("chr", 0, 6000);
		File[] files = parse("reads.sam", sam);
		assertEquals("{209=1}", counts(files[0]).toString());
		assertEquals("{100=2}", counts(files[1]).toString());

		// Two reference sequences in one file make the parse return null.
		assertNull(parse("two.sam", "@SQ\tSN:chr\tLN:9000\n@SQ\tSN:chr2\tLN:9000\n" + sam("chr", 0, 100) + sam("chr2", 0, 100)));
	}

	@Test
	public void bedLinesCountFromTheFirstAndBadLinesRefuseTheFile() throws Exception {
		// BED starts are 0-based, so a plus line starting at 10 counts at 11.
		File[] files = parse("one.bed", "chr\t10\t20\tx\t0\t+\n");
		assertEquals("{11=1}", counts(files[1]).toString());
		// A minus line from 10 to 20 counts at its end, 20. The plus line at 7000 is past the
		// genome, so the plus map stays empty.
		files = parse("two.bed", "chr\t10\t20\tx\t0\t-\nchr\t7000\t7010\ty\t0\t+\n");
		assertEquals("{20=1}", counts(files[0]).toString());
		assertEquals("{}", counts(files[1]).toString());

		// A strand other than + or -, fewer than six columns, a second chromosome or a .txt file
		// name each give null.
		assertNull(parse("strand.bed", "chr\t10\t20\tx\t0\t.\n"));
		assertNull(parse("columns.bed", "chr\t10\t20\tx\t0\n"));
		assertNull(parse("chromosomes.bed", "chr\t10\t20\tx\t0\t+\nchr2\t10\t20\tx\t0\t+\n"));
		assertNull(parse("reads.txt", "chr\t10\t20\tx\t0\t+\n"));
	}

	@Test
	public void writeMapWritesHeaderThenDeltaCountPairsInOrder() throws Exception {
		Map<Boolean, HashMap<Integer, Integer>> map = new HashMap<Boolean, HashMap<Integer, Integer>>();
		map.put(false, new HashMap<Integer, Integer>());
		map.put(true, new HashMap<Integer, Integer>());
		map.get(true).put(30, 4);
		map.get(true).put(5, 2);
		map.get(true).put(12, 1);
		// The false map comes back as files[0] and the true map as files[1]. These files are read
		// without xz, unlike the output of parse.
		File[] files = DataHandler.writeMap("map", dir, map);
		assertArrayEquals(new int[] {1, 5000}, ints(new DataInputStream(new FileInputStream(files[0]))));
		// Each file starts with 1 and the genome size, followed by position deltas with their
		// counts in ascending position order: positions 5, 12 and 30 become deltas 5, 7 and 18.
		assertArrayEquals(new int[] {1, 5000, 5, 2, 7, 1, 18, 4}, ints(new DataInputStream(new FileInputStream(files[1]))));
	}

	@Test
	public void fieldChecks() {
		// An email needs a dotted domain and no spaces. An NCBI ID needs letters, an underscore
		// and digits, with an optional version. isInteger takes only unsigned digits up to
		// 2147483647, the int maximum.
		assertTrue(Utils.isEmail("me@example.org"));
		assertFalse(Utils.isEmail("me@example"));
		assertFalse(Utils.isEmail("m e@example.org"));
		assertFalse(Utils.isEmail(""));

		assertTrue(Utils.isNCBI("NC_000913"));
		assertTrue(Utils.isNCBI("NC_000913.3"));
		assertFalse(Utils.isNCBI("12_345678"));
		assertFalse(Utils.isNCBI("1"));
		assertFalse(Utils.isNCBI("NC000913"));
		assertFalse(Utils.isNCBI(""));

		assertTrue(Utils.isInteger("2147483647"));
		assertFalse(Utils.isInteger("2147483648"));
		assertFalse(Utils.isInteger("-5"));
		assertFalse(Utils.isInteger("1e3"));
		assertFalse(Utils.isInteger(""));
	}

	@Test
	public void xzFileDecompressesToItsInput() throws Exception {
		File file = new File(dir, "plain");
		// The bytes 0, 1 and 2 between the text check that binary content survives the round trip.
		byte[] data = "counts\0\1\2 and more counts".getBytes(StandardCharsets.ISO_8859_1);
		Files.write(file.toPath(), data);
		XZInputStream in = new XZInputStream(new FileInputStream(Utils.xzFile(file)));
		// The buffer is one byte longer than the data, so any extra output shows up as a length
		// mismatch instead of being cut off. Once the buffer is full, read is asked for 0 bytes
		// and the loop ends.
		byte[] back = new byte[data.length + 1];
		int n = 0;
		for (int r; (r = in.read(back, n, back.length - n)) > 0;) {
			n += r;
		}
		in.close();
		assertEquals(new String(data, StandardCharsets.ISO_8859_1), new String(back, 0, n, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void parseJsonKeepsOnlyTheListedKeys() throws Exception {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setEntity(new StringEntity("{\"status\": \"1\", \"results\": \"http://127.0.0.1:8080/results?id=1\", \"extra\": \"x\"}"));
		// accession is requested but absent, so it maps to null. extra is present but not
		// requested, so it is left out.
		Map<String, String> map = Server.parseJson(response, new String[] {"status", "results", "accession"});
		assertEquals("1", map.get("status"));
		assertEquals("http://127.0.0.1:8080/results?id=1", map.get("results"));
		assertTrue(map.containsKey("accession"));
		assertNull(map.get("accession"));
		assertFalse(map.containsKey("extra"));
	}

	/**
	 * One SAM line with the given flag, reference and 1-based position. The 10M CIGAR makes every
	 * read 10 bases long.
	 */
	static String sam(String chr, int flag, int pos) {
		return "r\t" + flag + "\t" + chr + "\t" + pos + "\t60\t10M\t*\t0\t0\tACGTACGTAC\tIIIIIIIIII\n";
	}

	/** FileParser.parseFiles on one file with this text: the compressed minus and plus count files, or null. */
	static File[] parse(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return FileParser.parseFiles(name, new File[] {file}, dir);
	}

	/**
	 * Reads big-endian ints until EOFException, the only way out of the loop, and closes the
	 * stream there. A trailing partial int is dropped.
	 */
	static int[] ints(DataInputStream in) throws Exception {
		List<Integer> list = new ArrayList<Integer>();
		try {
			while (true) {
				list.add(in.readInt());
			}
		} catch (EOFException end) {
			in.close();
		}
		int[] out = new int[list.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = list.get(i);
		}
		return out;
	}

	/** Position to count, from a compressed count file. */
	static Map<Integer, Integer> counts(File xz) throws Exception {
		int[] ints = ints(new DataInputStream(new XZInputStream(new FileInputStream(xz))));
		Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
		for (int i = 2, position = 0; i < ints.length; i += 2) {
			position += ints[i];
			counts.put(position, ints[i + 1]);
		}
		return counts;
	}
}
