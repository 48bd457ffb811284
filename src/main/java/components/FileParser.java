/*
 * Reads SAM/BAM or BED alignment files for one library and counts reads per 5' position and strand
 * into one shared map. parseFiles picks parseSam or parseBed by file extension. Both parsers add
 * into the same map and return it, or null on error, and any null makes parseFiles return null.
 * The filled map is written by DataHandler.writeMap, and each written file is then compressed with
 * Utils.xzFile. Both parsers allow a single reference name per file and skip positions beyond the
 * TSSGui genome size.
 */
package components;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import net.sf.samtools.SAMException;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFormatException;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

import tools.ColorPane;
import tools.Utils;

public class FileParser {

	public static File[] parseFiles(String name,File[] files, File dir){
		ColorPane log = TSSGui.getLogPanel();
		// Both strand keys are created up front, so the parsers' expressionMap.get(strand) never
		// returns null and writeMap writes two files.
		Map<Boolean, HashMap<Integer, Integer>> expressionMap = new HashMap<Boolean, HashMap<Integer,Integer>>();
		expressionMap.put(false, new HashMap<Integer,Integer>());
		expressionMap.put(true, new HashMap<Integer,Integer>());
		// Counts accumulate across all given files, so duplicate positions from different files
		// add up.
		for(int i = 0; i < files.length; i++){
			File file = files[i];
			try{
			log.append("Currently processing file: " + file.getCanonicalPath());
			} catch(IOException io) {
				System.err.println("Could not process file: " + files[i]);
				return null;
			}
			// The extension check ignores case; anything other than sam, bam or bed aborts the
			// whole call with null.
			String ext = Utils.getFileExtension(file);
			if(ext.equalsIgnoreCase("sam") || ext.equalsIgnoreCase("bam")){
				log.append("Parse sam/bam file: " + file.getName());
				if(FileParser.parseSam(file,expressionMap) == null){ 
					log.append(Color.red,"Sam/bam file parsing error: " + file.getName() + "  parsed");
					return null;
				} else {
					log.append("sam/bam file: " + file.getName() + " successfully parsed");
				}
			} else if(ext.equalsIgnoreCase("bed")){
				log.append("Parse bed file: " + file.getName());
				if(FileParser.parseBed(file,expressionMap) == null){
					log.append(Color.red,"Bed file parsing error: " + file.getName());
					return null;
				} else {
					log.append("Bed file: " + file.getName() + " successfully parsed");
				}
			} else {
				log.append(Color.red,"Error: Unknown file format " + ext + ". Only sam, bam and bed files are allowed");
				return null;
			}
		}
		// The returned array has the minus strand at index 0 and the plus strand at index 1.
		File[] writeFiles = DataHandler.writeMap(name, dir, expressionMap);
		if(writeFiles != null ){
			for (int i = 0; i < writeFiles.length; i++) {
				try {
					log.append(Color.blue,"Binary file " + writeFiles[i].getCanonicalPath() + " sucessfully written");
					// Each uncompressed file is replaced in the array by its compressed
					// counterpart, so the caller receives only compressed paths.
					File compressedFile = Utils.xzFile(writeFiles[i]);
					// A compressed result that is not a regular file is routed to the generic
					// Exception handler below and yields null.
					if(!compressedFile.isFile()) throw new Exception();
					else {
						log.append(Color.blue,"Compressed binary file " + compressedFile.getCanonicalPath() + " sucessfully written");
						writeFiles[i] = compressedFile;
					}
				} catch (IOException e) {
					log.append(Color.red,"An IOException thrown from FileParser.parseFiles(). Failed to write binary files. "+e.getMessage());
					return null;
				} catch (Exception e){
					log.append(Color.red,"An Exception thrown from FileParser.parseFiles(). Failed to write compressed binary files. "+e.getMessage());
					return null;
				}
			}
			return writeFiles;
		} else {
			log.append(Color.red,"Error while writting compressed binary file");
		}
		// Reached when writeMap returned null.
		return null;
	}
	
	public static String newline = TSSGui.getNewline();
	
	private static Map<Boolean, HashMap<Integer, Integer>> parseSam(File file,Map<Boolean,HashMap<Integer,Integer>> expressionMap){
		ColorPane log = TSSGui.getLogPanel();
		// A random 10-character string marks "no reference name seen yet"; the first accepted
		// record's name replaces it.
		String chrInit = Utils.randomString(10);
		String chr = chrInit;
		SAMFileReader inputSam = null;
		try{
			inputSam= new SAMFileReader(file);
			SAMRecordIterator it = inputSam.iterator();
			while(it.hasNext()){
				SAMRecord samRecord = it.next();
				// A record counts as plus strand unless its reverse-strand flag is set.
				boolean strand = !(samRecord.getReadNegativeStrandFlag());
				// The 5' end is taken as the one-based alignment start for plus reads and the
				// alignment end for minus reads.
				int s = strand ? samRecord.getAlignmentStart() : samRecord.getAlignmentEnd();
				// The genome size check comes before the unmapped and reference name filter, so
				// such records are logged under this message instead.
				if(s > TSSGui.getGenomeSize()){
					log.append("Selected genome size of "+TSSGui.getGenomeSize()+" is smaller than read start at "+ s +". Ignored line: "+samRecord.getSAMString());
				} else {
					String regex = ".*\\*.*";
					// The regex matches any reference name containing a literal '*'.
					if(samRecord.getReferenceName().equals("") || samRecord.getReadUnmappedFlag() || samRecord.getReferenceName().matches(regex)){
						//samRecord containes "*" in its reference name, has an empty one or is unmapped
						log.append("SAMRecord ignored due to empty reference name or the set ReadUnmappedFlag. Ignored input line is: "+samRecord.getSAMString());
						continue;
					}
					if(chr.equals(chrInit)){
						chr=samRecord.getReferenceName();
					} else {
						// A second distinct reference name throws a SAMException, which the catch
						// below turns into a null return.
						if(!chr.equals(samRecord.getReferenceName())){
							throw new SAMException("Found more than one reference name in the selected file: "+file.getName()+newline+
									"At least the reference names "+chr + " and "+samRecord.getReferenceName()+" are present in your file."+newline+
									"Please split the file and semperate it by the reference name.");
						}
					}
					// Increments the count at this position, starting from 1 for a new position.
					if(expressionMap.get(strand).containsKey(s)){
						expressionMap.get(strand).put(s, expressionMap.get(strand).get(s)+1); 
					} else {
						expressionMap.get(strand).put(s,1);
					}
				}
			}
		} catch (SAMException e){
			// SAMFormatException is a subclass of SAMException, so it is tested first to give the
			// more specific message.
			if(e instanceof SAMFormatException){
				log.append(Color.red,"A SAMFormatException has been thrown by the Picard tools."+newline+"Please validate your SAM/BAM files and check especially for: "+e.getMessage());
				return null;
			}
			log.append(Color.red,"SAM/BaM file error: "+e.getMessage());
			return null;
		} finally{
			// The reader is closed on every path, including the early null returns.
			if(inputSam != null) inputSam.close();
		}
		return expressionMap;
	}

	private static Map<Boolean, HashMap<Integer, Integer>> parseBed(File file,Map<Boolean,HashMap<Integer,Integer>> expressionMap){
		ColorPane log = TSSGui.getLogPanel();
		// Same random sentinel as in parseSam for detecting the first chromosome name.
		String chrInit = Utils.randomString(10);
		String chr = chrInit;
		DataInputStream inputStream = null;
		BufferedReader reader = null;
		try{
		// Open the file
		
		FileInputStream fileStream = new FileInputStream(file);
		inputStream = new DataInputStream(fileStream);
		reader = new BufferedReader(new InputStreamReader(inputStream));
		String strLine;
		//Read File Line By Line
		while ((strLine = reader.readLine()) != null){
			//Bed files are file with at least six-column (SeqName Start Stop Name List Strand

			String[] bedData = strLine.split("[\\t]");
			//Check if a new entry contains at least 6 data entries
			if(bedData.length < 6){
				log.append(Color.red,"BED file error: to few data entries in " + strLine);
				return null;
			}
			//Check for possbile errors in the bed file
			if(!Utils.isInteger(bedData[1]) || !Utils.isInteger(bedData[2])){
				log.append(Color.red,"BED file error: Given coordinates in bed file "+ file.getName() +" are not a valid number in line " + strLine + " Parsed Start: " + bedData[1] + " End: " + bedData[2] + newline);
				return null;
			}
			// Only the exact strings "+" and "-" are accepted in column 5; anything else stops
			// parsing with null.
			if(!bedData[5].equals("+") && !bedData[5].equals("-")){
				log.append(Color.red,"BED file error: Wrong strand information in bed file "+ file.getName() +" in line " + strLine + newline + "Parsed strand: >" + bedData[5] + "<" + newline);
				return null;
			} 
			//Set the chromosome of the first line to chr and throw an exception if more than one chromosome is given
			if(chr.equals(chrInit)){
				chr=bedData[0];
			} else {
				if(!chr.equals(bedData[0])){
					// Throws a plain Exception, which the catch below logs and turns into a null
					// return.
					throw new Exception("Found more than one chromosome name in the selected file: "+file.getName()+newline+
							"At least the names "+chr + " and "+bedData[0]+" are present in your file."+newline+
							"Please split the file and semparate it by the chromosome names.");
				}
			}
			//Map the postion and strand information of the bed file into the same format as in BAM files
			Boolean strand = true;
			// This mirrors the one-based SAM mapping: "+" entries use the zero-based start column plus
			// one and "-" entries the end column. Example: a "+" line with start 100 counts position
			// 101 on the plus strand, and a "-" line with start 100 and end 150 counts position 150
			// on the minus strand.
			Integer s = new Integer(bedData[1]) + 1;
			if(bedData[5].equals("-")) {
				s = new Integer(bedData[2]);
				strand = false;
			}
			// Positions beyond the genome size are logged and skipped without stopping the parse.
			if(s > TSSGui.getGenomeSize()){
				log.append("Selected genome size of "+TSSGui.getGenomeSize()+" is smaller than read start at "+ s +". Ignored line: "+strLine);
			} else {
				if(bedData[0].equals("")){
					log.append("BED entry ignored due to empty reference name. Ignored input line is: "+strLine);
					continue;
				}
				// Same increment logic as parseSam, so BED and SAM counts combine in one map.
				if(expressionMap.get(strand).containsKey(s)){
					expressionMap.get(strand).put(s, expressionMap.get(strand).get(s)+1); 
				} else {
					expressionMap.get(strand).put(s,1);
				}
			}
		}
		} catch (Exception e){
			// Any exception, including a missing file, logs a message and returns null.
			if(e instanceof FileNotFoundException) 
				log.append(Color.red,"Bed file not found exception: "+e.getMessage()); 
			else log.append(Color.red,"Bed file exception: "+e.getMessage());
			return null;
		} finally {
            try {
       			// Closing the reader also closes the streams it wraps; exceptions while closing
       			// are dropped so the earlier result stands.
       			if(reader != null) reader.close();
				if(inputStream != null) inputStream.close();
			} catch (IOException e) {}	
		}
		return expressionMap;
	}
}
