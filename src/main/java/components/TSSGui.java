package components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import tools.ColorPane;
import tools.MappingFilter;
import tools.Utils;

/**
 * The main TSSGUI class. 
 * Contains the biggest part of the GUI code.
 */
public class TSSGui extends JPanel
implements FocusListener, ActionListener, MouseListener{

	/* Development tag */
	private static final boolean develop = false;

	/*
	 *  version
	 *  advantage of serialVersionUID: Java RMI tries to match the serialVersionUID 
	 *  of a deserialized object to that of the local class
	 */
	private static final long serialVersionUID = 1457945232L;

	/**
	 * The client version is the serialVersionUID.
	 */
	public static long getVersion(){
		return serialVersionUID;
	}
	
	/* platform dependent line separator */
	public static String newline = System.getProperty("line.separator");
	public static String getNewline(){
		return newline;
	}

	/* GUI elements */
	/* main frame */
	static JFrame frame = new JFrame("TSSAR-Client");

	/** File Chooser Dialog */
	JFileChooser fc;

	/**
	 * Entry i of the selector means i + 1 samples, up to five.
	 */
	static String[] samples = {"1","2","3","4","5"};
	final static JComboBox sampleSelector = new JComboBox (samples);

	/** input for each sample */
	public static Object [][] sampleData = {{"sample1", null, null}};	// Short name, plus library, minus library

	/* log that lists differents things */
	static ColorPane log;

	/* Directory handling */
	static File tempDir;

	public static JComboBox getSampleSelector(){
		return sampleSelector;
	}

	/**
	 * Index i selects i + 1 samples; indexes past the last entry, 4, are ignored.
	 */
	public static void setSampleSelector(Integer i){
		if(i < samples.length){
			sampleSelector.setSelectedIndex(i);
		}
	}

	public static ColorPane getLogPanel(){
		return log;
	}

	public static File getTempDir(){
		return tempDir;
	}

	/* pooling information */
	static boolean poolData = false;
	public static boolean getPoolData(){
		return poolData;
	}

	/* window size */
	static Integer windowSize = 1000;
	/**
	 * Captured once per instance from windowSize, so invalid entries later revert to this text:
	 * 1000 unless windowSize changed before construction.
	 */
	String wsInit = windowSize.toString();
	JTextField ws;

	public static Integer getWindowSize(){
		return windowSize;
	}

	/* genome sequence information */
	static Integer genomeSizeDefault = Integer.MAX_VALUE;
	/**
	 * Integer.MAX_VALUE marks a genome size that was never entered, and processing refuses it.
	 */
	static Integer genomeSize = genomeSizeDefault;
	String gsInit = "Please enter genome size";
	static JTextField gs;

	/* NCBI ID handling */
	static String ncbiIDDefault = "";
	/**
	 * ncbiIDDefault marks that no NCBI ID is set, and code compares ncbiID against it with equals.
	 */
	static String ncbiID = ncbiIDDefault;
	String ncbiInit = "Please enter NCBI ID";
	JTextField ncbi;

	public static Integer getGenomeSize(){
		return genomeSize;
	}
	public static String getNcbiID(){
		return ncbiID;
	}

	JButton ncbiCheck = new JButton("Check", Utils.createImageIcon("images/1371689789_Network_small.png"));

	/* server handling */
	static String server = "http://compute.example/TSSAR/";
	public static String getServer(){
		return server;
	}
	String serverInit = "http://service.example/TSSAR/";
	JTextField serverField;
	final JButton serverUnLock = new JButton("Unlock");

	/* NCBI server handling */
	static String ncbiServer = "";
	static String dataServer = "";
	static String errorServer = "";
	public static String getNCBIServer(){
		return ncbiServer;
	}
	public static void setNCBIServer(String value){
		ncbiServer = value;
	}
	public static String getDataServer(){
		return dataServer;
	}
	public static void setDataServer(String value){
		dataServer = value;
	}
	public static String getErrorServer(){
		return errorServer;
	}
	public static void setErrorServer(String value){
		errorServer = value;
	}

	/* email address */
	static String email = "";
	String emailInit = "Please enter an email address";
	JTextField emailField;
	public static String getEmail(){
		return email;
	}

	/* token handling */
	static String config = "";
	public static String getConfig(){
		return config;
	}

	/* cleaning options */
	static int noclean = 1;
	public static int getNoclean(){
		return noclean;
	}

	/* log file */
	static File logFile = null;
	public static File getLogFile(){
		return logFile;
	}

	/* for easy tests inside TSSAR GUI */
	public static void setToySampleData() throws Exception{
		// gs must exist, so call this only after a TSSGui has been built. The example files are
		// copied into tempDir and deleted when the JVM exits.
		sampleData = new Object [2][3];

		/* MidLog sample data */
		sampleData[0][0] = "MidLog";
		String dest = getTempDir()+System.getProperty("file.separator")+"MidLog_TEX_plus.subset.bam";
		File dF = new File(dest);
		dF.deleteOnExit();
		if(!copyFileFromJarToDisc("/files/MidLog_TEX_plus.subset.bam", dF)){
			throw new Exception("Example file not found\n");
		}
		sampleData[0][1] = dF;

		dest = getTempDir()+System.getProperty("file.separator")+"MidLog_TEX_minus.subset.bam";
		dF = new File(dest);
		dF.deleteOnExit();
		if(!copyFileFromJarToDisc("/files/MidLog_TEX_minus.subset.bam",dF)){
			throw new Exception("Example file not found\n");
		}
		sampleData[0][2] = dF;

		/* acid  sample data */
		sampleData[1][0] = "AcidStress";
		dest = getTempDir()+System.getProperty("file.separator")+"Acid_TEX_plus.subset.bam";
		dF = new File(dest);
		dF.deleteOnExit();
		if(!copyFileFromJarToDisc("/files/Acid_TEX_plus.subset.bam",dF)){
			throw new Exception("Example file not found\n");
		}
		sampleData[1][1] = dF;

		dest = getTempDir()+System.getProperty("file.separator")+"Acid_TEX_minus.subset.bam";
		dF = new File(dest);
		dF.deleteOnExit();
		if(!copyFileFromJarToDisc("/files/Acid_TEX_minus.subset.bam",dF)){
			throw new Exception("Example file not found\n");
		}
		sampleData[1][2] = dF;

		/* select two samples, each with a plus and a minus library */
		setSampleSelector(1);
		genomeSize = 1667867;
		gs.setText(genomeSize.toString());
	}
	
	/**
	 * Copy a file from inside the jar file to disc.
	 * @param source resource path inside the jar
	 * @param dest target file on disc
	 * @return true if the file was copied
	 */
	public static boolean copyFileFromJarToDisc(String source, File dest){	
		// The path starts with "/", so it is resolved from the classpath root. Returns false when
		// the resource is missing, in which case dest is untouched, or when copying fails.
		InputStream is = Utils.class.getResourceAsStream(source);
		OutputStream os = null;
		if(is != null){
			try{
				os = new FileOutputStream(dest);
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((length = is.read(buffer))>0){
					os.write(buffer, 0, length);
				}
				is.close();
				os.close();
				return true;
			}
			catch (FileNotFoundException e){
				System.err.println("FileNotFoundException in copyFileFromJarToDisc()"+e.getMessage());
				return false;
			}
			catch (IOException e){
				System.err.println("IOException in copyFileFromJarToDisc()"+e.getMessage());
				e.printStackTrace();
				return false;
			}
		}
		else{
			System.err.println("Input stream was null for "+source+" in Utils.copyFileFromJarToDisc().");
			return false;
		}
	}

	/**
	 * Constructor.
	 * Create the GUI and lots of other objects handling the all
	 * required data 
	 */
	public TSSGui() {
		// Builds the information panel (north), the sample rows (center) and the log (south). The
		// log and tempDir are set up first because later steps append to log. An IOException or
		// interruption is only printed, so any parts not yet added stay missing.
		super(new BorderLayout());
		
		/* set default fonts */
		Font font = new Font("Verdana", Font.BOLD, 15);
	    // Fonts go into UIManager before any field is created, since Swing components read these
	    // defaults when they are built.
	    UIManager.put("TextField.font", font);
	    UIManager.put("CheckBox.font", font);

		try{
			/* constraints for GridBagLayouts */
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.weightx = 0.0;
			c.weighty = 0.0;

			/* 
			 * Log panel
			 * Put the text pane in a scroll pane
			 */
			log = new ColorPane();
			log.setMargin(new Insets(5, 5, 5, 5));
			log.setEditable(false);

			JPanel logPanel = new JPanel(new BorderLayout());
			logPanel.setBorder(BorderFactory.createLineBorder(Color.black));

			JScrollPane logScrollPane = new JScrollPane(log);
			logScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			logScrollPane.setPreferredSize(new Dimension(650, 100));
			logScrollPane.setMinimumSize(new Dimension(650, 100));

			/* button to send error message to server */
			JButton errorButton = new JButton("Send Feature Request/Report Problem");
			errorButton.setToolTipText(Text.getSubmitError());
			errorButton.setFont(new Font("Verdana", Font.PLAIN, 10));
			errorButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae1){
					PopUp.submitBug();
				}
			});

			logPanel.add(logScrollPane, BorderLayout.CENTER);
			logPanel.add(errorButton, BorderLayout.SOUTH);


			/* 
			 * handle log and work directories
			 * create a new temporary directory to work in.
			 * use time information to get a unique directory
			 */
			tempDir = Utils.createTempDir("TSSAR"+Long.toString(System.nanoTime())+System.getProperty("file.separator"));

			// The nanoTime suffix gives every client start its own directory. Without it nothing
			// else can be written, so the IOException thrown below skips the rest of the
			// constructor.
			if(tempDir != null){
				log.append(Color.blue, "The temporarly working directory is: "+tempDir.getCanonicalPath());
			}
			else{
				throw new IOException("Tempdir not created IOException!"+newline);
			}

			/* log file */
			logFile = Utils.createTempFile(tempDir, "logfile.txt");
			boolean logCreate = Utils.redirectSystemOut(logFile);
			/* check if we could redirect System.out to a file */
			if(logCreate){
				log.append(Color.blue, "Log file "+logFile.getCanonicalPath()+" created!");
			}
			else{
				// Without a log file the client waits 60 seconds and then exits with status 0.
				log.append(Color.red, "Could not create log file! Please contact the TSSAR team!"+newline+"TSSAR-client will terminate automatically!");
				logFile.delete();
				Thread.sleep(60000);
				System.exit(0);
			}

			/* file chooser to select files */
			fc = new JFileChooser();
			// Only the MappingFilter is offered, so "All Files" cannot be chosen.
			fc.setAcceptAllFileFilterUsed(false);

			MappingFilter filter = new MappingFilter();
			fc.addChoosableFileFilter(filter);

			/* 
			 * samples panel 
			 * creates addition, differents panels for each sample
			 */
			final JPanel samplePanel = new JPanel(new GridBagLayout());
			samplePanel.setBorder(BorderFactory.createLineBorder(Color.black));

			/* default rows */
			/* default sample 1 */
			final int sN = 1;
			fillPanel(samplePanel, sN, c);

			/* 
			 * information panel 
			 */
			JPanel informationPanel = new JPanel(new GridBagLayout());
			informationPanel.setBorder(BorderFactory.createLineBorder(Color.black));

			/* server stuff */
			c.gridx = 0;
			c.gridy = 0;
			informationPanel.add(PopUp.infoLabel(Text.getServer()), c);

			JTextField serverText = new JTextField();
			serverText.setEditable(false);
			serverText.setText("Server: ");

			c.gridx = 1;
			c.gridy = 0;
			informationPanel.add(serverText, c);

			serverField = new JTextField(serverInit);
			serverField.setEditable(false);
			serverField.addActionListener(this);

			c.gridx = 2;
			c.gridy = 0;
			informationPanel.add(serverField, c);

			// if the button is selected again the text field will be unlocked
			serverUnLock.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae1) {
					/* change to editable */
					if(!serverField.isEditable()){
						// The first press unlocks the field. The second press loads the serverinfo
						// of the typed address, and only when that succeeds is the server switched
						// and the field locked again.
						serverField.setEditable(true);
						serverUnLock.setText("Lock");
					}
					/* replace the server and set editable false again */
					else{
						/* use optional server info file to check exchange of server */
						if(Server.setServerInfos(serverField.getText()+"serverinfo")){
							server = serverField.getText();
							log.append(Color.blue, "Replaced server with "+server+" and everything works fine!");
							serverField.setEditable(false);
							serverUnLock.setText("Unlock");
						}
						else{
							/* reset the server info fields xml requests will fail */
							serverField.setText(serverInit);
							log.append(Color.red, "Server address replacement failed! The server does not offer all recomended services! The analysis will not work! Automatically reset to "+serverInit+newline+"Please, try to set a valid server.");
							setNCBIServer("");
							setDataServer("");
							setErrorServer("");
						}
					}
				}

			});

			c.gridx = 3;
			c.gridy = 0;
			informationPanel.add(serverUnLock, c);

			/* email information */
			c.gridx = 0;
			c.gridy = 1;
			informationPanel.add(PopUp.infoLabel(Text.getEmail()), c);

			JTextField emailText = new JTextField();
			emailText.setEditable(false);
			emailText.setText("Email: ");

			c.gridx = 1;
			c.gridy = 1;
			informationPanel.add(emailText, c);

			emailField = new JTextField(emailInit);
			emailField.setEditable(true);
			emailField.addActionListener(this);
			emailField.addMouseListener(this);
			emailField.addFocusListener(this);

			c.gridx = 2;
			c.gridy = 1;
			informationPanel.add(emailField, c);

			/* sample information */
			c.gridx = 0;
			c.gridy = 2;
			informationPanel.add(PopUp.infoLabel(Text.getSample()), c);

			JTextField sampleText = new JTextField();
			sampleText.setEditable(false);
			sampleText.setText("Number of samples:");

			c.gridx = 1;
			c.gridy = 2;
			informationPanel.add(sampleText, c);

			/*
			 * A combo box listener updates number of samples GUI fields
			 */ 
			sampleSelector.setSelectedIndex(0);
			sampleSelector.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					// Index 0 stands for one sample and index 4 for five.
					final int max = sampleSelector.getSelectedIndex() + 1;
					log.append("Number of samples: "+(sampleSelector.getSelectedIndex() + 1));

					samplePanel.removeAll();

					fillPanel(samplePanel, max, c);

					// After removeAll the old layout is stale, so the panel is laid out again and
					// repainted to show the new rows.
					TSSGui.this.invalidate();
					TSSGui.this.validate();
					TSSGui.this.repaint();	
				}

			});

			c.gridx = 2;
			c.gridy = 2;
			informationPanel.add(sampleSelector, c);

			/*
			 * A togle button for pool data or not
			 */
			JCheckBox check = new JCheckBox("Pool samples?");
			check.setMnemonic(KeyEvent.VK_C); 
	        check.addItemListener(new ItemListener()
	        {  
	            public void itemStateChanged(ItemEvent e)
	            {  
	                if (check.isSelected())
	                {  
	                	poolData = true;
	                }  
	                else
	                {
	                	poolData = false;
	                }
	                log.append("pool data selection: "+check.isSelected());
	            }  
	        });
	        
			c.gridx = 3;
			c.gridy = 2;
			informationPanel.add(check, c);
			
			/* NCIB information */
			c.gridx = 0;
			c.gridy = 3;
			informationPanel.add(PopUp.infoLabel(Text.getNCBI()), c);

			JTextField ncbiText = new JTextField();
			ncbiText.setEditable(false);
			ncbiText.setText("NCBI ID (optional): ");

			c.gridx = 1;
			c.gridy = 3;
			informationPanel.add(ncbiText, c);

			ncbi = new JTextField(ncbiInit);
			ncbi.addActionListener(this);
			ncbi.addMouseListener(this);
			ncbi.addFocusListener(this);

			c.gridx = 2;
			c.gridy = 3;
			informationPanel.add(ncbi, c);

			/* check NCBI ID with web service */
			final Map<String,HashMap<String,String>> ncbiMap = new HashMap<String,HashMap<String,String>>();
			ncbiCheck.setToolTipText(Text.getCheckNCBI());
			ncbiCheck.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent ae1){

					/* check if server is available */
					if(Server.checkServer(ncbiServer)){
						/* switch between correct and false NCIB inputs */
						if(Utils.isNCBI(ncbiID)){

							HashMap<String,String> tmp = new HashMap<String,String>();

							/* cross checking with server */
							if(ncbiID.contains(".")){
								// Only the part before the first dot is kept, so "ABC123.2"
								// becomes "ABC123".
								ncbiID = ncbiID.substring(0, ncbiID.indexOf('.'));
								log.append("The latest genome version is used automatically. The given id "+ncbi.getText()+" has been replaced by "+ncbiID+".");
								ncbi.setText(ncbiID);
							}
							tmp.put("ncbiID", ncbiID);
							tmp.put("token", getConfig());
							ncbiMap.put("string", tmp);

							String[] keys = {"status","genome_size","taxonomy_name","taxonomy_id"};

							tmp = Server.postServer(ncbiServer, ncbiMap, keys);

							/* evaluate return check keys */
							/* server was not running */
							if(tmp == null){
								gs.setEditable(true);
								if(!Utils.isInteger(genomeSize.toString())){
									genomeSize = genomeSizeDefault;
									gs.setText(gsInit);
								}
								ncbi.setText(ncbiInit);
								ncbiID = ncbiIDDefault;
								log.append(Color.red, "Server failed to check NCBI number! Reset to default!");
							}
							/* genome size found and retrieved */
							else if(tmp.get("status").equals("1")){
								if(Utils.isInteger(tmp.get("genome_size"))){
									if(genomeSize != genomeSizeDefault){
										log.append(Color.red, "Replaced the given genome size of "+genomeSize+" with automatically retrieved value "+tmp.get("genome_size")+" for "+ncbiID+".");
									}
									genomeSize = new Integer(tmp.get("genome_size"));
									gs.setText(tmp.get("genome_size"));
									// Locking the field keeps the genome size equal to the value
									// returned for this ID. The field becomes editable again
									// whenever the ID is reset.
									gs.setEditable(false);
									log.append(Color.blue, "NCBI ID: "+ncbi.getText()+" valid and found on server. "+"For "+tmp.get("taxonomy_id")+" ("+tmp.get("taxonomy_name")+") set genome size to "+genomeSize.toString());
								}
								else{
									gs.setEditable(true);
									if(!Utils.isInteger(genomeSize.toString())){
										genomeSize = genomeSizeDefault;
										gs.setText(gsInit);
									}
									log.append(Color.red, "Recieved genome size is not an integer! Reset to default!");
								}
							}
							/* invalid NCBI at server side */
							else if(tmp.get("status").equals("0")){
								ncbi.setText(ncbiInit);
								ncbiID = ncbiIDDefault;
								gs.setEditable(true);
								if(!Utils.isInteger(genomeSize.toString())){
									genomeSize = genomeSizeDefault;
									gs.setText(gsInit);
								}
								log.append(Color.red, "NCBI number not found in database!");
							}
							/* NCBI term rejected by server */
							else if(tmp.get("status").equals("-1")){
								ncbi.setText(ncbiInit);
								ncbiID = ncbiIDDefault;
								gs.setEditable(true);
								if(!Utils.isInteger(genomeSize.toString())){
									genomeSize = genomeSizeDefault;
									gs.setText(gsInit);
								}
								log.append(Color.red, "NCBI number syntactically rejected by server!");
							}
						}
						else{
							ncbi.setText(ncbiInit);
							ncbiID = ncbiIDDefault;
							gs.setEditable(true);
							if(!Utils.isInteger(genomeSize.toString())){
								genomeSize = genomeSizeDefault;
								gs.setText(gsInit);
							}
							log.append(Color.red, "NCBI ID: "+ncbi.getText()+" not valid to check on server");
						}
					}
					else{
						log.append(Color.red, "Server not running or could not connect to check NCIB id. "+ncbiServer);
					}
				}
			});

			c.gridx = 3;
			c.gridy = 3;
			informationPanel.add(ncbiCheck, c);

			/* genome size information */
			c.gridx = 0;
			c.gridy = 4;
			informationPanel.add(PopUp.infoLabel(Text.getGenome()), c);

			JTextField gsText = new JTextField();
			gsText.setEditable(false);
			gsText.setText("Genome size: ");

			c.gridx = 1;
			c.gridy = 4;
			informationPanel.add(gsText, c);

			gs = new JTextField(gsInit);
			gs.addActionListener(this);
			gs.addMouseListener(this);
			gs.addFocusListener(this);

			c.gridx = 2;
			c.gridy = 4;
			informationPanel.add(gs, c);

			/* window size information */
			c.gridx = 0;
			c.gridy = 5;
			informationPanel.add(PopUp.infoLabel(Text.getWindow()), c);

			JTextField wsText = new JTextField();
			wsText.setEditable(false);
			wsText.setText("Window size: ");

			c.gridx = 1;
			c.gridy = 5;
			informationPanel.add(wsText, c);

			ws = new JTextField(wsInit);
			ws.addActionListener(this);
			ws.addMouseListener(this);
			ws.addFocusListener(this);

			c.gridx = 2;
			c.gridy = 5;
			informationPanel.add(ws, c);

			/* generate main panel */
			add(informationPanel, BorderLayout.NORTH);
			add(samplePanel, BorderLayout.CENTER);
			add(logPanel, BorderLayout.SOUTH);
		}
		catch(IOException e){
			System.err.println("IOException thrown by TSSGui constructor. "+e.getMessage());
		}
		catch (InterruptedException e) {
			System.err.println("InterruptedException thrown by TSSGui constructor due to thread waiting. "+e.getMessage());
		}
	}

	/**
	 * allocate data necessary for each GUI row
	 * @param panel panel receiving the sample rows
	 * @param max number of samples
	 * @param c layout constraints
	 */
	public void fillPanel(final JPanel panel, final int max, final GridBagConstraints c){
		/* initial pos for start insert data */

		int line = 1;
		// Rows start at grid row 1. Each sample row uses columns 0 to 6: info label, "Short name",
		// name field, then the plus file name and button, then the minus file name and button.
		int column = 0;

		/*
		 * create a new array and store already 
		 * selected element
		 * reinsert them after destroying sampleData
		 */
		Object [][] saved = new Object[sampleData.length][3];
		// The current rows are copied before sampleData is replaced, so names and library files
		// survive a change of the sample count. Rows past the new count are dropped: going from 3
		// samples to 2 discards sample 3. Going from 2 to 4 keeps samples 1 and 2 and gives
		// samples 3 and 4 the names "sample3" and "sample4" with no libraries.
		for(int i=0; i < saved.length; i++){
			for(int j=0; j < saved[i].length; j++){
				saved[i][j] = sampleData[i][j];
			}
		}

		 // create also two library selections with already selected
		 // files if these exist, as replacing sample data array
		 // otherwise remove the already selected data
		sampleData = new Object [max][3];	// Short name, plus library, minus library
		// The listeners below capture sampleIndex and write through the static sampleData when the
		// event fires, so they always update the array built by the latest call.
		for(int sN=1; sN <= max; sN++){
			// i,j indexing for columns and rows
			final int sampleIndex = sN-1;

			// compile rows
			column = 0;
			c.gridx = column;
			c.gridy = line;
			c.weightx = 0.0;
			c.weighty = 0.0;
			panel.add(PopUp.infoLabel(Text.getShortName()), c);

			/* print short name info */
			column = column+1;
			final JTextField noteText = new JTextField("Short name: ");
			noteText.setEditable(false);

			final JTextField description = new JTextField("sample"+sN);
			// set sampleData to own initialized value
			sampleData[sampleIndex][0] = description.getText();
			// overwrite initialized sampleData if stored data exists at same position
			// (might have different size)
			if(sampleIndex < saved.length){
				if(!sampleData[sampleIndex][0].equals(saved[sampleIndex][0])){
					sampleData[sampleIndex][0] = saved[sampleIndex][0];
					description.setText(sampleData[sampleIndex][0].toString());
				}
			}
			description.setEditable(true);
			description.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent ae) {
					sampleData[sampleIndex][0] = description.getText();
				}
			});
			// The name is stored on both focus gain and focus loss, so it is kept without pressing
			// Enter.
			description.addFocusListener(new FocusListener(){
				@Override
				public void focusGained(FocusEvent e) {
					sampleData[sampleIndex][0] = description.getText();
				}
				@Override
				public void focusLost(FocusEvent e) {
					sampleData[sampleIndex][0] = description.getText();
				}
			});

			c.gridx = column;
			c.gridy = line;
			c.weightx = 0.7;
			c.weighty = 1.0;
			panel.add(noteText, c);

			column = column+1;
			c.gridx = column;
			c.gridy = line;
			c.weightx = 1.0;
			c.weighty = 1.0;
			panel.add(description, c);

			/*
			 * library selection
			 * two file choosers, one for the plus and one for the minus library
			 */
			for(int i=1; i <= 2; i++){
				column = column+1;

				String lib = (i == 1) ? "plus" : "minus";

				// need to be final
				final int dataIndex = i;
				final String buttonName = "Select "+lib+" library "+sN;

				final JButton b = new JButton(buttonName, Utils.createImageIcon("images/1371686174_Folder_small.png"));
				b.setName(buttonName);
				if(lib.equals("plus"))
					b.setToolTipText(Text.getPlusLibrary());
				if(lib.equals("minus"))
					b.setToolTipText(Text.getMinusLibrary());

				final JTextField text = new JTextField(30);
				text.setEditable(false);
				if(sampleIndex < saved.length){
					/* restore library information, plus library at index 1 and minus library at index 2 */
					if(saved[sampleIndex][dataIndex] != null){
						sampleData[sampleIndex][dataIndex] = saved[sampleIndex][dataIndex];
						File file = (File) saved[sampleIndex][dataIndex];
						text.setText(file.getName());
					}
				}

				b.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent ae1) {
						/* 
						 * Handle open button action
						 */
						log.append("Button pressed is: "+b.getName());
						int returnVal = fc.showOpenDialog(TSSGui.this);

						/* Show if open was cancelled */
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							File file = fc.getSelectedFile();
							log.append("Selected library file: "+file.getName()+".");
							text.setText(file.getName());
							sampleData[sampleIndex][dataIndex] = file;
						} 
						else {
							log.append("Open command cancelled by user.");
						}
						log.setCaretPosition(log.getDocument().getLength());
					}
				});

				c.gridx = column;
				c.gridy = line;
				c.weightx = 1.0;
				c.weighty = 1.0;
				panel.add(text, c);

				column = column+1;
				c.gridx = column;
				c.gridy = line;
				c.weightx = 0.0;
				c.weighty = 0.0;
				panel.add(b, c);
			}

			// next row
			line = line+1;
		}

		/* process data button */
		final JButton process = new JButton("Process Data", Utils.createImageIcon("images/1371689751_HP-Control-Dock-512_small.png"));
		process.setToolTipText(Text.getProcess());
		process.addActionListener(new ActionListener(){
			/*
			 * check the input and process the samples
			 */
			public void actionPerformed(ActionEvent ae){
				log.append("Process data!");
				boolean proceed = true;

				/* check if all necessary server are working */
				if(!Server.checkServer(server) || !Server.checkServer(dataServer) || !Server.checkServer(ncbiServer)){
					// All three server addresses must answer before any input is checked.
					log.append(Color.red, "The selected server is not working as expected! Please, try to set a valid server.");
					proceed = false;
				}
				else if(emailField.getText().equals(emailInit) || !Utils.isEmail(emailField.getText())){
					log.append(Color.red, "Please enter a valid email address!");
					proceed = false;
				}
				else{
					/* number of filled sampleData entries and max should be the same */
					if(sampleData.length != max){
						log.append(Color.red, "Number of selected samples and number of selected files does not match!");
						proceed = false;
					}
					/* NCBI id is set and a valid id */
					else if(!ncbiID.equals(ncbiIDDefault)){
						if(Utils.isNCBI(ncbiID)){
							/* validate genome size */
							boolean gsV = false;
							Map<String,HashMap<String,String>> ncbiMap = new HashMap<String,HashMap<String,String>>();
							HashMap<String,String> tmp = new HashMap<String,String>();
							tmp.put("ncbiID", ncbiID);
							tmp.put("token", getConfig());
							ncbiMap.put("string", tmp);

							String[] keys = {"status","genome_size","taxonomy_name","taxonomy_id"};

							tmp = Server.postServer(ncbiServer, ncbiMap, keys);

							if(tmp != null){
								if(tmp.get("status").equals("1")){
									/* genome size corresponding to NCBI id */
									if(Integer.parseInt(tmp.get("genome_size")) == genomeSize){
										gsV = true;
									}
									/* correct NCBI id and wrong genome size entry */
									else{
										log.append(Color.red, "The genome size corresponding to the given NCBI ID ("+ncbiID+"="+tmp.get("genome_size")+") did not match the entered genome size. Please use the Check button to validate the NCBI ID with the server.");
									}
								}
								/* invalid NCBI number */
								else{
									// The genome size field is unlocked here only if a successful
									// Check had locked it.
									ncbi.setText(ncbiInit);
									ncbiID = ncbiIDDefault;
									/* set also genome size to earlier value or default */
									if(gs.isEditable() == false){
										gs.setEditable(true);
										if(!Utils.isInteger(genomeSize.toString())){
											genomeSize = genomeSizeDefault;
											gs.setText(gsInit);
										}
									}
									log.append(Color.red, "The given NCBI number was not valid and has been reset to default. Please cross check with the server again.");
									gsV = false;
								}
							}
							/* server connection problem, no status data, set inactive */
							else{
								ncbi.setText(ncbiInit);
								ncbiID = ncbiIDDefault;
								/* set also genome size to earlier value or default */
								if(gs.isEditable() == false){
									gs.setEditable(true);
									if(!Utils.isInteger(genomeSize.toString())){
										genomeSize = genomeSizeDefault;
										gs.setText(gsInit);
									}
								}
								log.append(Color.red, "The given NCBI number was not valid and has been reset to default. Please cross check with the server again.");
								gsV = false;
							}
							if(!gsV){
								proceed = false;
							}
						}
						/* invalid NCBI format */
						else{
							ncbi.setText(ncbiInit);
							ncbiID = ncbiIDDefault;
							/* set also genome size to earlier value or default */
							if(gs.isEditable() == false){
								gs.setEditable(true);
								if(!Utils.isInteger(genomeSize.toString())){
									genomeSize = genomeSizeDefault;
									gs.setText(gsInit);
								}
							}
							log.append(Color.red, "The given NCBI number was not valid and has been reset to default. Please cross check with the server again.");
							proceed = false;
						}
					}
					/* window and genome size are checked with or without an NCBI id */
					if(!Utils.isInteger(windowSize.toString()) || !Utils.isInteger(genomeSize.toString()) || genomeSize == Integer.MAX_VALUE){
						log.append(Color.red, "Window Size and genome size must be valid integer less than 2147483647");
						proceed = false;
					}
					else if(windowSize >= genomeSize){
						log.append(Color.red, "Selected window size must be less than the genome size!");
						proceed = false;
					}
					else if(windowSize <= 10){
						log.append(Color.red, "Selected window size must be greater than 10");
						proceed = false;
					}
					else if(genomeSize.equals(gsInit)){
						log.append(Color.red, "Please enter a genome size or a valid NCBI number!");
						proceed = false;
					}
				}

				/* check if sample data are ok */
				for(int i=0; i < sampleData.length; i++){
					if(sampleData[i][1] == null || sampleData[i][2] == null){
						log.append(Color.red, "Missing file for sample "+(i+1));
						proceed = false;
					}
				}

				log.setCaretPosition(log.getDocument().getLength());

				// When every check passes, the frame and all sample rows are disabled so a second
				// run cannot start. processSamples runs on a separate single-thread executor so
				// the event thread stays free.
				if(proceed){
					/* abort other simultaneous processing data */
					frame.setEnabled(false);
					// Only the sample panel's direct children are disabled; the information fields
					// are covered by disabling the frame itself.
					Component[] com = panel.getComponents();
					for(int i=0; i < com.length; i++){
						com[i].setEnabled(false);
					}
					final JDialog dialog = PopUp.getProcessingDialog();

					Executor executor = Executors.newSingleThreadExecutor();
					executor.execute(new Runnable() {
						public void run() {
							if(DataHandler.processSamples(sampleData, tempDir)){
								log.append(Color.blue, "Parsed sample data successfully!");
							}
							else{
								log.append(Color.red, "Sample data parsing failed!");
							}
							log.setCaretPosition(log.getDocument().getLength());
							// Swing components must be changed on the event thread, so closing the
							// dialog and re-enabling the widgets go through invokeLater. This runs
							// after processSamples returns, whether it succeeded or failed;
							// otherwise the window would stay locked.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									dialog.setVisible(false);
									dialog.dispose();
									for(int i=0; i < com.length; i++){
										com[i].setEnabled(true);
									}
									frame.setEnabled(true);
								}
							});
						}
					});
				}
			}
		});
		// The process button sits one row below a blank row: with 2 samples the sample rows are 1
		// and 2 and the button is in row 4. gridx still holds the last button column, 6.
		line = line + 1;
		c.gridy = line;
		c.ipady = 5;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(process, c);

		// c is shared with the constructor and with later rebuilds, so ipady is set back to 0
		// before it is used again.
		c.ipady = 0;
	}

	/**
	 * Create the GUI and show it.  For thread safety,
	 * this method should be invoked from the
	 * event-dispatching thread.
	 */
	private static void createAndShowGUI() {

		/*
		 * Set up the window.
		 */

		/* add icon */
		frame.setIconImage(Utils.createImageIcon("images/client_logo.png").getImage());

		/* add menu */
		frame.setJMenuBar(PopUp.getMenuBar());

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		/*
		 * Add content to the window.
		 */
		frame.getContentPane().add(new TSSGui());

		/*
		 * Display the window.
		 */
		frame.setLocation(10, 50);
		Toolkit tk = Toolkit.getDefaultToolkit();
		int xSize = ((int) tk.getScreenSize().getWidth() - 50);
		int ySize = ((int) tk.getScreenSize().getHeight() - 200);
		frame.setSize(xSize, ySize);
		// The second setSize wins, so the window is always 1000 x 600 whatever screen size was
		// computed above.
		frame.setSize(1000, 600);
		frame.setResizable(false);
		frame.setVisible(true);
	}

	/**
	 * Main method
	 */
	public static void main(String[] args) {
		//Schedule a job for the event-dispatching thread:
		//creating and showing this application's GUI.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();

				// A TSSAR environment variable takes precedence over the token read from the jar.
				// config is sent as "token" with every NCBI lookup.
				String tmp = System.getenv("TSSAR");
				if (tmp != null) {
					config = tmp;
					System.err.println("Used development token.");
				}
				else{
					System.err.println("Did not use development token.");
					/* read the token shipped inside the jar */
					List<String> l =  Utils.readTextFromJar("/files/TSSARtoken");
					if(l.size() > 0){
						config = l.get(0);
						log.append(Color.blue, "Verified source of TSSAR Java client!");
					}
					else{
						log.append(Color.red, "Your program seems not to be valid for TSSAR analysis!"+
								"We can't guarantee successful analysis."+
								getNewline()+"Please download the latest version of the TSSAR-Client at "+
								"http://service.example/TSSAR");
						config = "";
					}
				}

				/* check server */
				/* use optional server info file to check exchange of server */
				if(Server.setServerInfos(getServer()+"serverinfo")){
					log.append(Color.blue, "Everything OK, server is running!");
				}
				else{
					log.append(Color.red, "The server does not offer all recomended services! The analysis will not work! Please, try to set a valid server.");
				}
			}
		});
	}

	/**
	 * A click commits the field's text if it is valid. Invalid text is cleared rather than
	 * reverted, unlike Enter and focus loss, which restore the initial text.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		/* check window size */
		if(e.getSource().equals(ws)){
			if(Utils.isInteger(ws.getText())){
				ws.setText(ws.getText());
				windowSize = new Integer(ws.getText());
				log.append("Selected window size: "+windowSize.toString());
			}
			else{
				ws.setText("");
			}
		}
		/* check genome size */
		else if(e.getSource().equals(gs)){
			if(Utils.isInteger(gs.getText())){
				gs.setText(gs.getText());
				genomeSize = new Integer(gs.getText());
				log.append("Selected genome size: "+genomeSize.toString());
			}
			else{
				gs.setText("");
			}
		}
		/* check NCBI number */
		else if(e.getSource().equals(ncbi)){
			if(Utils.isNCBI(ncbi.getText())){
				ncbi.setText(ncbi.getText());
				ncbiID = ncbi.getText();
				log.append("Selected NCBI ID: "+ncbiID);

			}
			else{
				/* do not print if startup info */
				ncbi.setText("");
				ncbiID = ncbiIDDefault;
			}
		}

		/* check email address */
		else if(e.getSource().equals(emailField)){
			if(Utils.isEmail(emailField.getText())){
				emailField.setText(emailField.getText());
				email = emailField.getText();
				log.append("Given email address: "+email);
			}
			/* 
			 * only display if new entry is wrong
			 * default init entry is a still valid entry
			 */
			else if(emailField.getText().equals(emailInit) || emailField.getText().equals("") || email.equals("")){
				emailField.setText("");
				email ="";
			}
			else{
				// The error is logged only when an address had been accepted before and the new
				// text is neither empty nor the placeholder.
				log.append(Color.red, "Invalid email address "+emailField.getText()+"!");
				log.append(emailField.getText());
				emailField.setText("");
				email = "";
			}
		}
		else{
			log.append(Color.red, "Unhandeled mouseClick Event by: "+e.getSource());
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {}

	/**
	 * Enter commits valid text. Invalid window or genome size text reverts to the initial text,
	 * and an invalid NCBI ID resets the ID and unlocks the genome size. Enter in the server field
	 * acts like the lock button.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		/* check window size */
		if(e.getSource().equals(ws)){
			if(Utils.isInteger(ws.getText())){
				windowSize = new Integer(ws.getText());
				ws.setText(ws.getText());
				log.append("Selected window size: "+windowSize.toString());
			}
			else{
				/* change to previous setting */
				ws.setText(wsInit);
			}
		}
		/* check genome size */
		else if(e.getSource().equals(gs)){
			if(Utils.isInteger(gs.getText())){
				genomeSize = new Integer(gs.getText());
				gs.setText(gs.getText());
				log.append("Selected genom size: "+genomeSize.toString());
			}
			else{
				gs.setText(gsInit);
			}
		}
		/* check NCBI number and cross check with server */
		else if(e.getSource().equals(ncbi)){
			if(Utils.isNCBI(ncbi.getText())){
				// Pressing Enter with a valid ID also runs the server check through the Check
				// button, which may replace the genome size.
				ncbiID = ncbi.getText();
				ncbi.setText(ncbiID);
				log.append("Selected NCBI ID: "+ncbiID);

				/* cross checking with server */
				ncbiCheck.doClick();
			}
			else{
				log.append(Color.red, "Invalid NCBI id: "+ncbi.getText());
				ncbi.setText(ncbiInit);
				ncbiID = ncbiIDDefault;
				/* make the genome size editable again */
				gs.setEditable(true);
			}
		}
		/* check email address */
		else if(e.getSource().equals(emailField)){
			if(Utils.isEmail(emailField.getText())){
				emailField.setText(emailField.getText());
				email = emailField.getText();
				log.append("Given email address: "+email);
			}
			/* 
			 * only display if new entry is wrong
			 * default init entry is a still valid entry
			 */
			else if(emailField.getText().equals(emailInit) || emailField.getText().equals("") || email.equals("")){
				emailField.setText("");
				email ="";
			}
			else{
				log.append(Color.red, "Invalid email address "+emailField.getText()+"!");
				log.append(emailField.getText());
				emailField.setText(emailInit);
				email ="";
			}
		}
		/* check and replace server address */
		else if(e.getSource().equals(serverField)){
			/* simulate click on serverUnLock button to replace text in server string */
			serverUnLock.doClick();
		}
		else{
			log.append(Color.red, "Unhandeled actionPerformed Event by: "+e.getSource());
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		// window size keeps its default value
		if(e.getSource().equals(ws)){
			// The window size field is never cleared on focus, since its initial text is a real
			// default value.
			if(ws.getText().equals(wsInit)){
				ws.setText(wsInit);
			}
		}
		// clear the field only if it still shows the default text
		else if(e.getSource().equals(gs)){
			if(gs.getText().equals(gsInit)){
				gs.setText("");
			}
			
		}
		// clear the field only if it still shows the default text
		else if(e.getSource().equals(ncbi)){
			if(ncbi.getText().equals(ncbiInit)){
				ncbi.setText("");
			}

		}
		// clear the field only if it still shows the default text
		else if(e.getSource().equals(emailField)){
			if(emailField.getText().equals(emailInit)){
				emailField.setText("");
			}

		}
		else{
			log.append(Color.red, "Unhandeled focusGained Event by: "+e.getSource());
		}
	}

	/**
	 * Leaving a field commits valid text. Invalid text restores the initial text, and for the NCBI
	 * ID and email it also clears the stored value.
	 */
	@Override
	public void focusLost(FocusEvent e) {
		/* check window size */
		if(e.getSource().equals(ws)){
			if(Utils.isInteger(ws.getText())){
				ws.setText(ws.getText());
				windowSize = new Integer(ws.getText());
				log.append("Selected window size: "+windowSize.toString());
			}
			else{
				/* change to previous setting */
				ws.setText(wsInit);
			}
		}
		/* check genome size */
		else if(e.getSource().equals(gs)){
			if(Utils.isInteger(gs.getText())){
				gs.setText(gs.getText());
				genomeSize = new Integer(gs.getText());
				log.append("Selected genome size: "+genomeSize.toString());
			}
			else{
				gs.setText(gsInit);
			}
		}
		/* check NCBI number */
		else if(e.getSource().equals(ncbi)){
			if(Utils.isNCBI(ncbi.getText())){
				ncbi.setText(ncbi.getText());
				ncbiID = ncbi.getText();
				log.append("Selected NCBI ID: "+ncbiID);
			}
			else{
				log.append(Color.red, "Invalid NCBI ID: "+ncbi.getText());
				ncbi.setText(ncbiInit);
				ncbiID = ncbiIDDefault;
			}
		}
		/* check email address */
		else if(e.getSource().equals(emailField)){
			if(Utils.isEmail(emailField.getText())){
				emailField.setText(emailField.getText());
				email = emailField.getText();
				log.append("Given email address: "+email);
			}
			/* 
			 * only display if new entry is wrong
			 * default init entry is a still valid entry
			 */
			else if(emailField.getText().equals(emailInit) || emailField.getText().equals("") || email.equals("")){
				// Empty or placeholder text brings the placeholder back and clears the stored
				// address.
				emailField.setText(emailInit);
				email ="";
			}
			else{
				log.append(Color.red, "Invalid email address "+emailField.getText()+"!");
				log.append(emailField.getText());
				emailField.setText(emailInit);
				email ="";
			}
		}
		else{
			log.append(Color.red, "Unhandeled mouseClick Event by: "+e.getSource());
		}
	}
}
