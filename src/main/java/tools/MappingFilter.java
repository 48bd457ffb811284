/*
 * Accepts directories and any file whose lowercased extension is sam, bam or bed, so a Swing file
 * chooser lists only these.
 */
package tools;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A filter to allow mapping files only, used by JFileChooser.
 * 
 * 
 */
public class MappingFilter extends FileFilter {

	@Override
	public boolean accept(File file) {
		// Directories must pass so the chooser can browse into them.
		if (file.isDirectory()) {
			return true;
		}

		// Null for names like "reads" or "reads."; "X.BAM" yields "bam".
		String extension = Utils.getFileExtension(file);

		if (extension != null) {
			if (extension.equals("sam") || extension.equals("bam")
					|| extension.equals("bed")) {
				return true;
			} 
			return false;
		} 
		return false;
	}

	@Override
	public String getDescription() {
		return "Mapping files in sam, bam and bed fomat only.";
	}
}
