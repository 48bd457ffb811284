package tools;

import java.awt.Desktop;
import java.io.File;

/**
 * This class opens PDF documents. A native PDF reader installed is manadatory.
 * Returns 1 if the file could be succesfully opened, -1 if it does not exist or
 * Awt.desktop is not supported and -2 if an other exception is thrown.
 * 
 * 
 */
public class DisplayPDF {

	/**
	 * Returns 1 once the open call returns, -1 for a missing file or no desktop support, and -2
	 * for any exception thrown while opening.
	 */
	public static int show(File pdf) {
		try {
			if (pdf.exists()) {
				if (Desktop.isDesktopSupported()) {
					Desktop.getDesktop().open(pdf);
					return 1;
				} else {
					System.err
							.println("Could not open PDF File due to missin Awt Desktop support!");
				}
			} else {
				System.err.println("File " + pdf.getAbsolutePath()
						+ " does not exist!");
			}

		} catch (Exception pdfException) {
			pdfException.printStackTrace();
			return -2;
		}
		// Reached only when neither the open nor the exception path returned.
		return -1;
	}

	public static void main(String[] args) {
		File file = new File("tipsandtricks/tipsandtricks.pdf");
		show(file);
	}
}
