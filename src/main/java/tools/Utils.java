package tools;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.UnsupportedOptionsException;
import org.tukaani.xz.XZIOException;
import org.tukaani.xz.XZOutputStream;

/**
 * This class includes a variety of different utilities used frequently
 * throughout the whole application.
 * 
 * 
 */
public class Utils {
	public static String newline = System.getProperty("line.separator");
	/**
	 * Read once at class load and lowercased, so getOS only needs substring tests.
	 */
	private static String OS = System.getProperty("os.name").toLowerCase();

	/**
	 * Redirects System.out and System.err to a file.
	 * 
	 * @param error
	 *            the file to be used as logfile.
	 * 
	 * @return true if successful.
	 */
	public static boolean redirectSystemOut(File error) throws IOException {
		try {
			FileOutputStream fos = new FileOutputStream(error);
			PrintStream ps = new PrintStream(fos);
			// Both streams share one PrintStream, so output and errors interleave in the same
			// file. If opening fails, the catch message still goes to the old stderr.
			System.setErr(ps);
			System.setOut(ps);
		} catch (FileNotFoundException e) {
			System.err
					.println("Could not redirect stderr to file! If you can read this the program does not work properly.");
			return false;
		}
		// This confirmation is written into the new log file.
		System.err.println("Succesfully redirect stderr to "
				+ error.getCanonicalPath());
		return true;
	}

	/**
	 * Determines the operating system the program is running on.
	 * 
	 * @return String with the operating system.
	 */
	public static String getOS() {
		String system = new String();

		// The first matching test wins, so the order of these checks decides ties.
		if ((OS.indexOf("win") >= 0)) {
			system = "win";
		} else if (OS.indexOf("mac") >= 0) { /* test for Mac */
			system = "mac";
		} else if ((OS.indexOf("nix") >= 0) || (OS.indexOf("nux") >= 0)
				|| (OS.indexOf("aix") > 0)) { /* test for Unix */
			system = "unix";
		} else if (OS.indexOf("sunos") >= 0) { /* test for Solaris */
			system = "solaris";
		} else { /* test for unsupported operating system. */
			system = "unsupported";
		}
		return system;
	}

	public static List<String> readTextFromJar(String s) {
		InputStream is = null;
		BufferedReader br = null;
		String line;

		List<String> list = new ArrayList<String>();

		try {
			is = Utils.class.getResourceAsStream(s);
			if (is != null) {
				br = new BufferedReader(new InputStreamReader(is));
				while ((line = br.readLine()) != null) {
					list.add(line);
				}
			} else {
				/*
				 * The resource could not be found.
				 */
				throw new Exception("Input stream was null for " + s
						+ " in Utils.readTextFromJar().");
			}
		} catch (Exception e) {
			// On any failure the caller gets an empty list, never a partial one. An empty resource
			// also yields an empty list.
			list.clear();
			System.err
					.println("Failed to read string and thrown exception. "
							+ e.getMessage());
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (is != null) {
					is.close();
				}

			} catch (IOException e) {
				list.clear();
				System.err
						.println("Failed to read string and thrown exception. "
								+ e.getMessage());
			}
		}
		return list;
	}

	/**
	 * Returns a lowercase String with the length of the input integer.
	 * 
	 * @param Integer
	 *            length
	 * @return String
	 */

	public static String randomString(Integer length) {
		Random r = new Random();
		String random = "";

		for (int i = 0; i < length; i++) {
			// 97 is 'a' and nextInt(25) yields 0 to 24, so characters run from 'a' to 'y'. Each
			// one is prepended.
			char data = (char) (r.nextInt(25) + 97);
			random = data + random;
		}
		return random;
	}

	/**
	 * Copies a file to a different file
	 * 
	 * @param source
	 * @param dest
	 * @return true if the file was copied
	 */
	public static boolean copyFile(File source, File dest) {
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			inStream = new FileInputStream(source);
			// An existing dest is overwritten.
			outStream = new FileOutputStream(dest);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, length);
			}

			inStream.close();
			outStream.close();
		} catch (IOException e) {
			System.err.println("IOException while copying file "
					+ source.getAbsolutePath() + " to "
					+ dest.getAbsolutePath() + " " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Recursively deltes a folder with all its content from the hard drive.
	 * Does not work with links.
	 * 
	 * @param path
	 *            a file object that represents a folder to be deleted.
	 * @return void
	 */
	public static void deleteDirectory(File path) {
		// A null or nonexistent path is ignored silently.
		if (path == null) {
			return;
		}
		if (path.exists()) {
			File[] files = path.listFiles();
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f);
					// File.delete removes only empty directories, so contents go first. The result
					// of every delete is ignored.
					f.delete();
				} else {
					f.delete();
				}
			}
		} else {
			return;
		}
		path.delete();
	}

	/**
	 * Check if input is an email address.
	 * 
	 * @param String
	 */
	public static boolean isEmail(String s) {
		boolean isEmail = true;
		if (s.equals("") || s.length() == 0) {
			return false;
		} else if (!s.contains(" ") && s.matches(".+@.+\\.[a-z]+")) {
			return isEmail;
		} else {
			return false;
		}
	}

	/**
	 * Check if input matches the NCBI accession format. This only checks for
	 * the format not the actual content of a matching string!
	 * 
	 * @param s
	 *            the string to be checked.
	 * @return true if the string is an NCBI id.
	 */
	public static boolean isNCBI(String s) {
		boolean isNCBI = true;
		char c;
		if (s.equals("") || s.length() == 0) {
			return false;
		} else {
			for (int i = 0; i < s.length(); i++) {
				c = s.charAt(i);
				if (isNCBI) {
					isNCBI = (i >= 0 && i <= 1 && Character.isLetter(c) || // First
																			// 2
																			// characters
							i == 2 && c == '_' || // Third character
							i >= 3 && i <= 8 && Character.isDigit(c) || // Characters
																			// 4-9
							i == 9 && c == '.' || // Character 10
							i >= 9 && Character.isDigit(c)); // Characters 11+
				}
			}
			return isNCBI;
		}
	}

	/**
	 * Checks if string is an integer.
	 * 
	 * @param String
	 */
	public static boolean isInteger(String s) {
		boolean isInteger = true;
		if (s.equals("") || s.length() == 0) {
			isInteger = false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (isInteger) {
				isInteger = (c >= '0' && c <= '9');
			}
		}
		try {
			// The digit scan rejects signs, and parsing then rejects values above
			// Integer.MAX_VALUE, e.g. "2147483648".
			new Integer(s);
		} catch (NumberFormatException nfe) {
			isInteger = false;
		}
		return isInteger;
	}

	/**
	 * Checks if the integer input is between 0 and 1000000000 (no minus sign).
	 * Can be used to avoid large memory allocations through string split on BED
	 * files with regular sized chromosomes.
	 * 
	 * @param i
	 */
	public static boolean regularSizeInteger(int i) {
		// Both bounds are inclusive, so 0 and 1000000000 pass.
		if (i >= 0 && i <= 1000000000) { // must be at least 0 and at most
											// 1000000000.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates an xz archived version of the given file.
	 * 
	 * @param File
	 *            file input file to be archived.
	 */
	public static File xzFile(File f) {
		if (!f.exists()) {
			return null;
		}
		// The archive is written next to the input as its name plus ".xz" and is removed when the
		// JVM exits.
		File xz = new File(f.getPath() + ".xz");
		int size;
		try {
			FileInputStream fstream = new FileInputStream(f);
			DataInputStream in = new DataInputStream(fstream);
			byte[] buf = new byte[1024];

			xz.createNewFile();
			xz.deleteOnExit();

			FileOutputStream outfile = new FileOutputStream(xz);
			// Preset 8 trades speed and memory for a higher compression ratio.
			XZOutputStream outxz = new XZOutputStream(outfile,
					new LZMA2Options(8), 10);
			while ((size = in.read(buf)) != -1) {
				outxz.write(buf, 0, size);
			}
			in.close();
			// Closing the xz stream writes its end data, so it must happen before outfile is
			// closed.
			outxz.close();
			outfile.close();
		} catch (Exception e) {
			// Every failure returns null, and the exception type appears only in the log.
			if (e instanceof FileNotFoundException) {
				System.err.println("FileNotFoundException in Utils.xzFile: "
						+ e.getMessage());
				return null;
			} else if (e instanceof UnsupportedOptionsException) {
				System.err
						.println("UnsupportedOptionsException in Utils.xzFile: "
								+ e.getMessage());
				return null;
			} else if (e instanceof XZIOException) {
				System.err.println("XZIOException in Utils.xzFile: "
						+ e.getMessage());
				return null;
			} else if (e instanceof IOException) {
				System.err.println("IOException in Utils.xzFile: "
						+ e.getMessage());
				return null;
			} else {
				System.err.println("Unhandeled exception in Utils.xzFile: "
						+ e.getMessage());
				return null;
			}
		}
		return xz;
	}

	/**
	 * Creates a temporary dir in the system's tmp directory that is deleted on
	 * exit of the JVM.
	 * 
	 * @param prefix
	 *            the prefix of the tmp dir name.
	 * @return File the tmp file.
	 */
	public static File createTempDir(String prefix) {
		File tempDir = null;
		try {
			String tempDirName = System.getProperty("java.io.tmpdir");

			// The name has no random part, so a directory that already exists, made by anyone, is
			// refused and null is returned. deleteOnExit removes the directory only if it is
			// empty at exit.
			tempDir = new File(tempDirName, prefix
					+ System.getProperty("file.separator"));
			if (!tempDir.mkdir()) {
				throw new IOException("Could not create " + tempDir);
			}
			tempDir.deleteOnExit();
		} catch (Exception e) {
			tempDir = null;
			if (e instanceof IOException) {
				System.err.println("IOException in Utils.creatTempDir: "
						+ e.getMessage());
			} else {
				System.err.println("Unhandeld Exception in Utils.creatTempDir: "
						+ e.getMessage());
			}
		}
		return tempDir;
	}

	/**
	 * Creates an empty temporary file with the given name in the provided
	 * directory that is deleted on exit of the JVM.
	 * 
	 * @param dir
	 *            the directory to create the file in.
	 * @param fileName
	 *            the name of the file.
	 * @return File pointing to the new location.
	 */
	public static File createTempFile(File dir, String fileName) {
		File f = null;
		String sep;
		try {
			if (!dir.isDirectory()) {
				System.err
						.println("Utils.createTempFile: Given dir variable is not a directory!");
				return null;
			}
			sep = System.getProperty("file.separator");
			// A separator is added only when dir does not already end with one.
			if (!dir.getAbsoluteFile().toString().endsWith(sep)) {
				f = new File(dir + sep + fileName);
			} else {
				f = new File(dir + fileName);
			}
			// An existing file is left as it is. createNewFile then returns false, and that result
			// is ignored.
			f.createNewFile();
			f.deleteOnExit();
		} catch (Exception e) {
			if (e instanceof IOException) {
				System.err.println("IOException in Utils.creatTempFile: "
						+ e.getMessage());
			} else {
				System.err.println("Unhandeld Exception in Utils.creatTempFile: "
						+ e.getMessage());
			}
		}
		// Null when dir is not a directory. Otherwise the path is returned even if creation
		// failed.
		return f;
	}

	/**
	 * Adds all values from an array as keys with null values into a hash map.
	 * 
	 * @param keys
	 *            the keys to be added.
	 * @param map
	 *            the map to add the keys to.
	 * @return the given map
	 */
	public static HashMap<String, String> addToHashMap(String[] keys,
			HashMap<String, String> map) {
		for (int i = 0; i < keys.length; i++) {
			// Keys already present have their value replaced by null.
			map.put(keys[i], null);
		}
		return map;
	}

	/**
	 * Returns null if the file has no (valid) extension, else the extension in
	 * lowercase.
	 * 
	 * @param File
	 *            file to parse for extension
	 */
	public static String getFileExtension(File file) {
		String ext = null;
		String s = file.getName();
		int i = s.lastIndexOf('.');

		// i > 0 skips a leading dot, as in ".bashrc", and the upper bound rejects a trailing dot,
		// as in "file.".
		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}
		return ext;
	}

	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 * 
	 * @param String
	 *            path
	 */
	public static ImageIcon createImageIcon(String path) {
		URL imgURL = Utils.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			// Missing resources give null, so callers must check before use.
			System.err.println("Couldn't find file: " + path + newline);
			return null;
		}
	}

	/**
	 * Convert an icon to an image so it can be saved
	 * 
	 * @param icon
	 *            the icon to be converted
	 * @return the image
	 */
	public static Image iconToImage(Icon icon) {

		if (icon instanceof ImageIcon) {
			return (((ImageIcon) icon).getImage());
		} else {
			// Icons that are not ImageIcons are painted into a new image of their own size. This
			// needs a local screen device and fails in a headless JVM.
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			GraphicsEnvironment ge = GraphicsEnvironment
					.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gd.getDefaultConfiguration();
			BufferedImage image = gc.createCompatibleImage(w, h);
			Graphics2D g = image.createGraphics();
			icon.paintIcon(null, g, 0, 0);
			g.dispose();
			return image;
		}
	}
}
