/*
 * Turns per-strand read counts into binary files and sends parsed samples to a server.
 * processSamples collects settings from TSSGui and calls FileParser.parseFiles for each sample's
 * plus and minus library files. parseFiles calls back into writeMap to write one file per strand.
 * The resulting file paths and settings go into a two-level map that is posted with
 * Server.postServer after Server.checkServer succeeds, and a filtered part of the reply is shown
 * in a popup. Pooled mode makes one submission covering every input row; otherwise each row is
 * submitted on its own.
 */
package components;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import tools.ColorPane;
import tools.Utils;

public class DataHandler {

	/**
	 * @param prefix to use for the temporary files to store the expression data
	 * @param dir directory where to store the files
	 * @param expressionMap expression map from libraries which should be stored
	 * @return an array of stored files or null if an exception or an error occurred
	 */
	public static File[] writeMap(String prefix, File dir, Map<Boolean, HashMap<Integer, Integer>> expressionMap){
		ColorPane log = TSSGui.getLogPanel();
		File[] files = new File[2];
		DataOutputStream dos = null;
		try {
			// The TreeSet orders false before true, so the minus strand (direction 0) is written
			// first and each file lands at array index direction; a strand missing from the map
			// leaves its slot null.
			for(Boolean strand : new TreeSet<Boolean>(expressionMap.keySet())){
				int direction = strand? 1 : 0;
				// The strand digit is appended to the prefix, e.g. name "sample1_P" gives a temp
				// file for "sample1_P0" (minus) and "sample1_P1" (plus).
				File tmpFile = Utils.createTempFile(dir,prefix + direction);
				log.append("Write to file "+ tmpFile.getCanonicalPath());
				dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));
				int last = 0;
				int diff = 0;
				// The header is two 4-byte big-endian ints, the constant 1 then the genome size,
				// followed by (position delta, count) int pairs.
				dos.writeInt(1);
				dos.writeInt(TSSGui.getGenomeSize());
				// Positions are visited in ascending order, so every delta is non-negative; e.g.
				// keys 5, 12, 30 with counts 2, 1, 4 are written as pairs (5,2), (7,1), (18,4).
				for(Integer key : new TreeSet<Integer>(expressionMap.get(strand).keySet())){
					diff = key-last;
					dos.writeInt(diff);
					dos.writeInt(expressionMap.get(strand).get(key));
					System.err.println("Strand = "+strand+", Key = "+ key + ", Relative = " + diff+ ", Value = " + expressionMap.get(strand).get(key));
					last = key;
				}
				// Closing flushes the BufferedOutputStream; without it the tail of the data would
				// stay unwritten.
				dos.close();
				log.append("Data sucessfully written to" + tmpFile.getCanonicalPath());
				files[direction] = tmpFile;
			}
		} catch (Exception e){
			if(e instanceof IOException){
				log.append(Color.red,"IOException in FileParser.writeMap " + e.getMessage());
				return null;
			} else if(e instanceof FileNotFoundException) {
				log.append(Color.red,"FileNotFoundException in FileParser.writeMap " + e.getMessage());
				return null;
			} else {
				log.append(Color.red,"Unhandeled Exception in FileParser.writeMap " + e.getMessage());
				e.printStackTrace();
				return null;
			}
		} 
		return files;
	}
	
	/**
	 * Line separator taken from TSSGui, used to build the popup texts below.
	 */
	public static String newline = TSSGui.getNewline();
	
	/**
	 * parses all given sam, bam and bed files into the server specified 
	 * expression format
	 * and finally submits the calculation to the server
	 * 
	 * @return true if everything went fine, false otherwise 
	 */
	public static boolean processSamples(Object[][] input, File dir){
		ColorPane log = TSSGui.getLogPanel();
		// The "string" entry holds the form settings and the "file" entry holds paths keyed
		// library_<P|M><strand index>.
		HashMap<String, HashMap<String,String>> dataMap = new HashMap<String, HashMap<String,String>>();
		HashMap<String, String> settings = new HashMap<String, String>();
		// ncbiID is sent only when the GUI field is non-empty; the other settings are always sent.
		if(!TSSGui.getNcbiID().equals("")) settings.put("ncbiID", TSSGui.getNcbiID());
		settings.put("genomeSize", TSSGui.getGenomeSize().toString());
		settings.put("windowSize", TSSGui.getWindowSize().toString());
		settings.put("email", TSSGui.getEmail());
		// The token value comes from TSSGui.getConfig(); the debug printouts below mask it as
		// "***".
		settings.put("token", TSSGui.getConfig());
		settings.put("noclean", Integer.toString(TSSGui.getNoclean()));
		if(TSSGui.getPoolData()){
			HashMap<String, String> fileMap = new HashMap<String, String>();
			// Column 0 of each input row is the sample label, column 1 feeds library "P" and
			// column 2 library "M".
			for(int j = 1; j <= 2; j++){
				String lib = j == 1 ? "P": "M";
				File[] fs = new File[input.length];
				// With three input rows this gives "sample1-3_P", and notes become
				// "pooled_<label1>_<label2>_<label3>".
				String name = "sample1-"+input.length+"_"+lib;
				String description = "pooled";
				for(int i = 0; i < input.length; i++){
					description = description + "_" + input[i][0].toString();
					fs[i] = (File) input[i][j];
				}
				settings.put("notes", description);
				// All rows' files for one library go into a single parseFiles call, so their
				// counts are summed into one expression map.
				File[] files = FileParser.parseFiles(name, fs, dir);
				if(files == null || files.length > 2){
					log.append(Color.red,"Could not parse "+lib+" file of the samples!");
					return false;
				}
				for (int x = 0; x < files.length; x++) {
					// x is the writeMap strand index (0 minus, 1 plus), giving library_P0,
					// library_P1, library_M0 and library_M1, matching the "_sum" names in keys.
					fileMap.put("library_"+lib+x, files[x].toString());
				}
			}
			dataMap.put("string", settings);
			dataMap.put("file", fileMap);
			//for Debugging
			for (String sampleKey : dataMap.keySet()) {
				for (String libraryKey : dataMap.get(sampleKey).keySet()) {
					System.out.println(sampleKey + " " + libraryKey + " = >" + (libraryKey.equals("token") ? "***" : dataMap.get(sampleKey).get(libraryKey)) + "<");
				}
			}
			// Names of the reply fields handed to Server.postServer along with the request.
			String[] keys = {"windowSize","status","files","genomeSize","library_M0_sum","email","prorata","library_P1_sum","pvalue","notes","library_P0_sum","library_M1_sum","accession","results"};					
			if(!Server.checkServer(TSSGui.getDataServer())){
				log.append(Color.red,"Server not running or could not connect to: " + TSSGui.getDataServer());
				return false;
			}
			HashMap<String,String> result = Server.postServer(TSSGui.getDataServer(), dataMap, keys);
			if(result == null){
				return false;
			}
			// Only email, genomeSize, windowSize, results and accession from the reply are shown
			// to the user.
			HashMap<String, String> filteredResult = new HashMap<String, String>();
			for (String key : new TreeSet<String>(result.keySet())) {
				if (key.equalsIgnoreCase("email") || key.equalsIgnoreCase("genomeSize") || key.equalsIgnoreCase("windowSize") || key.equalsIgnoreCase("results") || key.equalsIgnoreCase("accession")) {
					filteredResult.put(key, result.get(key));
				}
			}
			PopUp.showInfo(filteredResult, "Success", "You successfuly submited your jobs with the following settings:"+newline, "You'll receive two emails i) sumarizing the submission details and ii) if the job has been finished on the web server."+newline+newline+"Please check the link behind results to retrieve your analyzed data.");
		} else {
			// Each row becomes its own submission; dataMap and fileMap are rebuilt per row while
			// settings is shared and only its notes value is replaced.
			for(int i = 0; i < input.length; i++){
				dataMap = new HashMap<String, HashMap<String,String>>();
				HashMap<String, String> fileMap = new HashMap<String, String>();
				for(int j = 1; j <= 2; j++){
					String lib = j == 1 ? "P": "M";
					// For the first row this gives "sample1_P" and "sample1_M".
					String name = "sample"+(i+1)+"_" + lib;
					log.append(name);
					File[] fs = new File[1];
					fs[0] = (File) input[i][j];
					File[] files = FileParser.parseFiles(name, fs, dir);
					if(files == null || files.length > 2){
						log.append(Color.red,"Could not parse "+lib+" file of sample " + (i+1));
						return false;
					}
					for (int x = 0; x < files.length; x++) {
						fileMap.put("library_"+lib+x, files[x].toString());
					}
				}
				// The row label is sent as notes, and notes is also kept in the popup filter
				// below.
				settings.put("notes", input[i][0].toString());
				dataMap.put("string", settings);
				dataMap.put("file", fileMap);
				//for Debugging
				for (String sampleKey : dataMap.keySet()) {
					for (String libraryKey : dataMap.get(sampleKey).keySet()) {
						System.out.println(sampleKey + " " + libraryKey + " = >" + (libraryKey.equals("token") ? "***" : dataMap.get(sampleKey).get(libraryKey)) + "<");
					}
				}
				String[] keys = {"windowSize","status","files","genomeSize","library_M0_sum","email","prorata","library_P1_sum","pvalue","notes","library_P0_sum","library_M1_sum","accession","results"};					
				if(!Server.checkServer(TSSGui.getDataServer())){
					log.append(Color.red,"Server not running or could not connect to: " + TSSGui.getDataServer());
					// Returning here leaves earlier rows already submitted, so a false result may
					// still follow partial submission.
					return false;
				}
				HashMap<String,String> result = Server.postServer(TSSGui.getDataServer(), dataMap, keys);
				if(result == null){
					return false;
				}
				HashMap<String, String> filteredResult = new HashMap<String, String>();
				for (String key : new TreeSet<String>(result.keySet())) {
					if (key.equalsIgnoreCase("email") || key.equalsIgnoreCase("genomeSize") || key.equalsIgnoreCase("windowSize") || key.equalsIgnoreCase("results") || key.equalsIgnoreCase("accession") || key.equalsIgnoreCase("notes")) {
						filteredResult.put(key, result.get(key));
					}
				}
				PopUp.showInfo(filteredResult, "Success", "You successfuly submited your jobs with the following settings:"+newline, "You'll receive two emails i) sumarizing the submission details and ii) if the job has been finished on the web server."+newline+newline+"Please check the link behind results to retrieve your analyzed data.");
			}
		}
		// Reached only after every parse and post in the chosen mode succeeded.
		return true;
	}


}
