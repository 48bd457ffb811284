/*
 * Static Swing helpers that build the client's menu bar, a feature-request and problem-report
 * form, a non-modal processing dialog, a key/value info dialog and a clickable info icon. The Load
 * menu asks TSSGui to load toy data and reports the outcome, while the Help items copy the bundled
 * documentation PDF to the temp dir and open it, or show an About box. The report form checks the
 * email and subject, packs a token, email, subject and log file path into a nested map, confirms
 * the error server answers, then posts the map through Server and closes itself. The only state
 * the methods share is the newline string taken from TSSGui when the class loads.
 */
package components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import tools.ColorPane;
import tools.DisplayPDF;
import tools.Utils;

public class PopUp {


	/**
	 * Line separator read from TSSGui once at class initialisation; the report form uses it for
	 * its console output and dialog texts.
	 */
	public static String newline = TSSGui.getNewline();

	/**
	 * Builds a bar with the Load menu on the left and, after a horizontal glue, the Help menu on
	 * the right. Each item's work runs only in its listener when chosen, so building the bar loads
	 * nothing.
	 */
	public static JMenuBar getMenuBar(){

		JMenuBar menuBar = new JMenuBar();

		JMenu menu = new JMenu("Load");
		menu.setMnemonic(KeyEvent.VK_L);
		JMenuItem menuItem = new JMenuItem("Small Example", KeyEvent.VK_T);
		menuItem.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent ae){

				JFrame frame = new JFrame();

				String message ="";


				// If setToySampleData throws any exception, the message switches to the failure
				// text, so the user sees a dialog whether loading worked or not.
				try {				
					TSSGui.setToySampleData();

					message = "<html><body><div width='200px' align='center'><font size=\"5\">TSSAR-Client Toy Example</font></div><br><br>"
							+ "<div width='200px'>Loaded small example dRNA-seq libraries that contains two samples:<br><br>"
							+ "1) RNA sample from MidLog growth<br>"
							+ "2) RNA sample under AcidStress<br><br>"
							+ "Both samples consist of a plus and a minus library.<br><br>"
							+ "The genome size has been automatically set.<br>"
							+ "</div><br>"						
							+ "<div width='200px' align='center'><font color=green>After filling an email address you can process the data</font></div>"
							+ "<br></body></html>";
				} catch (Exception e){
					message = "<html><body><div width='200px' align='center'><font size=\"5\">TSSAR-Client Toy Example</font></div><br><br>"
							+ "<div width='200px'>Could not load example files.<br><br>"
							+ "Please use the \"Report Problem\" button in the main window to submit this error.<br><br>"
							+ "</body></html>";				
				}

				// Wrapping the HTML string in a JLabel makes the option pane render it as HTML, so
				// the 200px div widths control line wrapping.
				JLabel messageLabel = new JLabel(message);
				JOptionPane.showMessageDialog(frame, messageLabel);



			}});
		menu.add(menuItem);

		menuBar.add(menu);

		// The glue takes up the spare width, so every menu added after it sits at the right edge
		// of the bar.
		menuBar.add(Box.createHorizontalGlue());

		menu = new JMenu("Help");
		menu.setMnemonic(KeyEvent.VK_H);
		menuItem = new JMenuItem("TSSAR Documentation",KeyEvent.VK_D);
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){

				// The copy target has a fixed name in the temp dir, so repeated clicks overwrite
				// the same file; deleteOnExit removes it when the JVM ends.
				String dest = TSSGui.getTempDir() + System.getProperty("file.separator") + "tssar_doc.pdf";				
				File pdfFile = new File(dest);
				pdfFile.deleteOnExit();
				// A failed copy is only printed; control still falls through to DisplayPDF.show,
				// whose result alone decides whether the user sees an error dialog.
				try {
					if (!TSSGui.copyFileFromJarToDisc("/tex/tssar_doc.pdf",pdfFile)){
						throw new Exception("Documentation PDF file /tex/tssar_doc.pdf could not found within the jar package.\n");
					}
				} catch (Exception e) {

					e.printStackTrace();
				}

				// Any return value other than 1 from DisplayPDF.show counts as a failure to open
				// the file and leads to a dialog naming the absolute path.
				if (DisplayPDF.show(pdfFile) != 1){
					JFrame frame = new JFrame();
					String message =  "<html><body><div width='200px' align='center'>"
							+ "Could not open PDF file " + pdfFile.getAbsolutePath() + ".<br>"  
							+ "Contact the TSSAR team using the \"Send feature request/report problem button\"." 
							+ "</div></body></html>";

					JLabel messageLabel = new JLabel(message);
					JOptionPane.showMessageDialog(frame, messageLabel);				
				}


			}
		});
		menu.add(menuItem);
		menuBar.add(menu);

		// An empty item goes between the documentation and About entries and shows as a blank row
		// in the Help menu.
		menuItem = new JMenuItem("");
		menu.add(menuItem);
		menuItem = new JMenuItem("About TSSAR-Client",KeyEvent.VK_A);
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){

				JFrame frame = new JFrame();

				// The version is read from TSSGui each time the item is clicked, not when the menu
				// is built.
				String message = "<html><body><div width='200px' align='center'>"
						+ "<font size=\"5\">TSSAR-Client</font><br>version " + TSSGui.getVersion() + "<br><br>" 

						+ "A graphical user interface to pre-process maping files from dRNA-seq experiments." 
						+ "<br><br>" 
						+ "Please check <br> <a href=\"http://tool-portal.example/docs\">http://tool-portal.example/docs</a> <br> for further "
						+ "details." 
						+ "</div></body></html>";

				JLabel messageLabel = new JLabel(message);
				JOptionPane.showMessageDialog(frame, messageLabel);



			}});
		menu.add(menuItem);


		return menuBar;

	}

	/**
	 * Opens a 600x400 form laid out with GridBagLayout: a header on row 0 across three columns,
	 * label and input pairs for email, subject and message on rows 1 to 3 with the input spanning
	 * columns 1 and 2, and the two buttons on row 4. One constraints object is reused for every
	 * add, so gridx, gridy and gridwidth must be set again before each call.
	 */
	public static void submitBug(){

		//----------------------------------------------------------------------
		final JFrame parent = new JFrame("TSSAR-client Feature Request/Bug Report");       
		parent.setLayout(new BorderLayout());
		parent.setPreferredSize(new Dimension(600, 400));
		parent.pack();
		parent.setLocationRelativeTo(null);        
		parent.setResizable(false);
		// Set the icon for the program
		parent.setIconImage(Utils.createImageIcon("images/client_logo.png").getImage());

		//----------------------------------------------------------------------
		JPanel panel = new JPanel(new GridBagLayout());	
		//----------------------------------------------------------------------
		Font font = new Font("Verdana", Font.BOLD, 15);
		// UIManager.put changes global defaults, so text fields and check boxes created after this
		// call anywhere in the application get the bold 15pt Verdana font.
		UIManager.put("TextField.font", font);
		UIManager.put("CheckBox.font", font);
		//----------------------------------------------------------------------
		GridBagConstraints constraints = new GridBagConstraints();
		// Components stretch across their cells and stick to the top-left; zero weights keep the
		// rows and columns at their preferred sizes until the button row sets weightx.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;			
		constraints.weightx=0.0;
		constraints.weighty=0.0;	

		//----------------------------------------------------------------------		

		ColorPane header = new ColorPane();		
		header.setMargin(new Insets(5,5,5,5));
		header.setEditable(false);
		StyledDocument doc = header.getStyledDocument();
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		StyleConstants.setBold(center, true);
		StyleConstants.setFontFamily(center, "Verdana");
		StyleConstants.setFontSize(center, 15);
		// The document is still empty here, so doc.getLength() is 0 and the centred bold style
		// lands on the starting paragraph only.
		doc.setParagraphAttributes(0, doc.getLength(), center, false);		
		header.append("Fill this form to submit an request or problems to the TSSAR team.");
		// A null background lets the pane take its parent's colour, so it reads as a plain heading
		// rather than an input box.
		header.setBackground(null);
		constraints.gridwidth = 3;
		constraints.gridx = 0;
		constraints.gridy = 0;
		panel.add(header,constraints);
		
		//----------------------------------------------------------------------		

		JTextField lableField = new JTextField();
		lableField.setEditable(false);
		lableField.setText("Email address: ");
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 1;
		panel.add(lableField,constraints);
		

		final JTextField email = new JTextField();
		constraints.gridwidth = 2;
		constraints.gridx = 1;
		constraints.gridy = 1;
		panel.add(email,constraints);
		
		//----------------------------------------------------------------------

		lableField = new JTextField();
		lableField.setEditable(false);
		lableField.setText("Subject: ");
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 2;
		panel.add(lableField,constraints);
		
		// Index 0 is a placeholder that the Send handler rejects, so a real subject must be
		// picked; the selected index is also used to read the subject text back out of this array.
		final String[] possibilities = {"Please select...","Feature request", "Got error message!", "TSSAR-client is not working anymore!","Other"};
		final JComboBox subject = new JComboBox(possibilities);
		subject.setSelectedIndex(0);
		constraints.gridwidth = 2;
		constraints.gridx = 1;
		constraints.gridy = 2;
		panel.add(subject,constraints);

		//----------------------------------------------------------------------

		lableField = new JTextField();
		lableField.setEditable(false);
		lableField.setText("Message: ");
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 3;
		panel.add(lableField,constraints);

		final JTextArea messageArea = new JTextArea();		
		messageArea.setEditable(true);
		JScrollPane scrollPane = new JScrollPane(messageArea);
		scrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setPreferredSize(new Dimension(400,200));
		constraints.gridwidth = 2;
		constraints.gridx = 1;
		constraints.gridy = 3;
		panel.add(scrollPane,constraints);
		//----------------------------------------------------------------------
		JButton	send = new JButton("Send");
		send.addActionListener(new ActionListener(){						
			public void actionPerformed(ActionEvent ae){

				// Checks run in order, email first and then subject, and only when both pass is
				// the request built and sent. A failed check shows an error and leaves the form
				// open for correction.
				if (!Utils.isEmail(email.getText())){
					JFrame frame = new JFrame();
					JOptionPane.showMessageDialog(frame,"Please enter valid email address!",null,JOptionPane.ERROR_MESSAGE);
				} else if (subject.getSelectedIndex() == 0){
					JFrame frame = new JFrame();
					JOptionPane.showMessageDialog(frame,"Please select subject!",null,JOptionPane.ERROR_MESSAGE);					
				} else {
					// submit message here to the server!

					System.err.println(newline + "SUBMITED REQUEST/ERROR MESSAGE START" + newline  + messageArea.getText() + newline + "SUBMITED REQUEST/ERROR MESSAGE END" + newline );


					// Prepare hashmap
					Map<String, HashMap<String,String>> errorMap = new HashMap<String, HashMap<String,String>>();
					String key;
					String value;

					// STRINGS start
					HashMap<String,String> stringParams = new HashMap<String,String>();
					key = "token";
					value = TSSGui.getConfig();
					stringParams.put(key, value);
					key = "email";
					value = email.getText();
					stringParams.put(key, value);
					key = "subject";
					// The subject text is wrapped in literal double quotes, so the option Feature
					// request is stored with a quote character at each end.
					value = "\"" + possibilities[subject.getSelectedIndex()] + "\"";
					stringParams.put(key, value);
					errorMap.put("string", stringParams);
					// STRINGS end
					
					// Add the log file path if the log file exists
					HashMap<String,String> logParams = new HashMap<String,String>();					
					// The null test comes before isFile, so a missing log takes the else branch.
					// The "logfile" key is added in both branches, with a null value when no log
					// file exists, so the "log" section always holds that one key.
					if (TSSGui.getLogFile() != null && TSSGui.getLogFile().isFile()){
						key = "logfile";
						value = TSSGui.getLogFile().toString();
						logParams.put(key, value);						
					} else {
						key = "logfile";
						value = null;
						logParams.put(key, value);
					}
					errorMap.put("log", logParams);

					// Field names handed to Server.postServer together with the map.
					String[] keys = {"status"};
					
					// Print the prepared map
					for (String string: errorMap.keySet()){
						System.out.println(string  + " " + errorMap.get(string).keySet());
						for (String keyword: new TreeSet<String>(errorMap.get(string).keySet())){
							// the token is not written to the output
							String shown = keyword.equals("token") ? "***" : errorMap.get(string).get(keyword);
							System.out.println(keyword + " " + shown);
						}
					}



					// Reachability is checked before posting. On failure the user is told to
					// contact support directly, and the early return skips dispose, so the form
					// stays open with its contents.
					if (!Server.checkServer(TSSGui.getErrorServer())){
						JFrame frame = new JFrame();
						JOptionPane.showMessageDialog(frame,"TSSAR server >" + TSSGui.getErrorServer() + "< is not working!" + newline 
								+ "Please directly contact support@tool-portal.example",null,JOptionPane.ERROR_MESSAGE);	
						return;
					}

					// The response map replaces stringParams. A null response only skips the
					// printing loop; the success dialog is still shown afterwards.
					stringParams = Server.postServer(TSSGui.getErrorServer(), errorMap,keys);

					if (stringParams != null){
						for (String string: stringParams.keySet()){
							System.out.println(string  + " " + stringParams.get(string));
						}
					}

					// The confirmation repeats the chosen subject and the message text, then
					// dispose closes the form.
					JFrame frame = new JFrame();
					JOptionPane.showMessageDialog(frame,"Your message " + newline + newline + "Subject: " + possibilities[subject.getSelectedIndex()] + newline + messageArea.getText() + newline + newline 
							+ "has been submitted to the TSSAR team."  + newline
							+ "We will work on your request as soon as possible.",null,JOptionPane.INFORMATION_MESSAGE);
					parent.dispose();						

				}

			}});

		// Both buttons get weightx 0.5, so extra horizontal space is split equally between columns
		// 1 and 2.
		constraints.gridwidth = 1;
		constraints.gridx = 1;
		constraints.gridy = 4;		
		constraints.weightx=0.5;
		panel.add(send,constraints);
		//----------------------------------------------------------------------
		JButton	cancle = new JButton("Cancle");
		cancle.addActionListener(new ActionListener(){						
			public void actionPerformed(ActionEvent ae){
				// Closing this way sends nothing and releases the window's resources.
				parent.setVisible(false);
				parent.dispose();

			}});

		constraints.gridwidth = 1;
		constraints.gridx = 2;
		constraints.gridy = 4;
		constraints.weightx=0.5;
		panel.add(cancle,constraints);
		//----------------------------------------------------------------------
		parent.add(panel,BorderLayout.CENTER);
		parent.setVisible(true);		
	}

	/**
	 * Builds a non-modal "Processing..." dialog with an indeterminate bar and no buttons, and
	 * shows it before returning, so the caller must hide and dispose it when the work ends.
	 * DO_NOTHING_ON_CLOSE stops the window's close button from dismissing it.
	 */
	public static JDialog getProcessingDialog(){

		JProgressBar progressBar = new JProgressBar(0, 10);
		progressBar.setIndeterminate(true);


		// Passing an empty options array removes the option pane's default OK button, leaving only
		// the progress bar.
		JOptionPane pane = new JOptionPane(
				progressBar,
				JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.DEFAULT_OPTION,
				null,
				new Object[] {},
				null);

		JDialog dialog = pane.createDialog(null, "Processing...");
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// Non-modal, so setVisible returns at once instead of blocking the caller until the dialog
		// closes.
		dialog.setModal(false);
		dialog.setVisible(true);
		dialog.setSize(300,150);

		JPanel p = new JPanel(new BorderLayout());
				
		ColorPane cp =  new ColorPane();
		cp.setMargin(new Insets(5,5,5,5));
		cp.setEditable(false);
		cp.setBackground(null);
		cp.setText("Processing and uploading files. Depending on the file size this process takes some time!");
		
		StyledDocument doc = cp.getStyledDocument();
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		StyleConstants.setBold(center, true);
		doc.setParagraphAttributes(0, doc.getLength(), center, false);		
		// Setting the same document back keeps the centred bold paragraph style applied to the
		// explanatory text.
		cp.setStyledDocument(doc);		
		
		p.add(cp);

		// createDialog places the option pane in the content pane's centre, so adding this panel
		// at NORTH puts the text above the progress bar.
		dialog.add(p,BorderLayout.NORTH);
				

		return dialog;

	}

	/**
	 * Shows a modal info dialog with the preamble on top, a two-column list of the info entries in
	 * the middle and a blue postamble at the bottom. Entries are sorted by key; the key "notes" is
	 * labelled "Sample info:" and every other key gets a trailing colon, so "email" shows as
	 * "email:". A null info map gives a dialog with only the preamble and postamble.
	 */
	public static void showInfo(HashMap<String,String> info, String title, String preamble, String postamble){
		JFrame parent = new JFrame();
		Font fontLarge = new Font("Verdana", Font.BOLD, 15);
		Font fontSmale = new Font("Verdana", Font.BOLD, 12);
		JPanel p = new JPanel(new BorderLayout(5,5));

		JPanel pre = new JPanel(new GridLayout(0, 1, 2, 2));
		JTextArea area = new JTextArea(preamble);
		area.setBackground(null);
		area.setFont(fontLarge);
		area.setEditable(false);
		area.setBorder(BorderFactory.createEmptyBorder()); 
		pre.add(area);
		JPanel post = new JPanel(new GridLayout(0, 1, 2, 2));
		area = new JTextArea(postamble);
		area.setForeground(Color.blue);
		area.setBackground(null);
		area.setFont(fontLarge);
		area.setEditable(false);
		area.setBorder(BorderFactory.createEmptyBorder()); 
		post.add(area);


		// Keys and values sit in two separate one-column grids, so row n of each lines up only
		// while every loop pass adds exactly one component to each grid.
		JPanel keys = new JPanel(new GridLayout(0, 1, 2, 2));
		JPanel values = new JPanel(new GridLayout(0, 1, 2, 2));

		String key;
		if (info != null){
			for (String element: new TreeSet<String>(info.keySet())){			
				if (element.equals("notes")){
					key = "Sample info:";
					area = new JTextArea(key);
				} else {
					key = element + ":";
					area = new JTextArea(key);
				}
				area.setBackground(null);
				area.setFont(fontSmale);
				area.setEditable(false);
				area.setBorder(BorderFactory.createEmptyBorder()); 
				keys.add(area);
				// Values under the key "results", or starting with "http", become HTML links.
				// Activating one prints the URL and opens it in the default browser through
				// Desktop, and any failure there is only printed.
				if (element.equals("results") || info.get(element).startsWith("http")){	
					JEditorPane editorPane = new JEditorPane();
					editorPane.setContentType("text/html");
					editorPane.setText("<a href='" + info.get(element) + "'>" + info.get(element) + "</a>." );
					editorPane.setEditable(false);
					editorPane.setOpaque(false);
					editorPane.addHyperlinkListener(new HyperlinkListener(){
						public void hyperlinkUpdate(HyperlinkEvent hle) {
							if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
								System.out.println(hle.getURL());            		
								Desktop desktop = Desktop.getDesktop();
								try {
									desktop.browse(hle.getURL().toURI());                
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}  
						}
					});
					values.add(editorPane);
				} else {
					area = new JTextArea(info.get(element));
					area.setBackground(null);
					area.setEditable(false);
					area.setBorder(BorderFactory.createEmptyBorder()); 
					values.add(area);			
				}
			}
		}
		p.add(pre, BorderLayout.NORTH);
		p.add(keys,BorderLayout.WEST);
		p.add(values);
		p.add(post,BorderLayout.SOUTH);
		JOptionPane.showMessageDialog(parent, p, title , JOptionPane.INFORMATION_MESSAGE);		
	}

	/**
	 * Returns a small info icon that shows the given text as a tooltip on hover and in a message
	 * dialog on click; the parameter is final so the mouse listener can capture it.
	 */
	public static Component infoLabel(final String string){

		JLabel iconLabel = new JLabel(Utils.createImageIcon("images/1385784292_Info_small.png"));
				iconLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
				iconLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		iconLabel.setPreferredSize(new Dimension(30,20));
		iconLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				JOptionPane.showMessageDialog(null,string,"Detailed Information",JOptionPane.INFORMATION_MESSAGE);
			}
		});	 
		iconLabel.setToolTipText(string);

		return iconLabel;

	}

	/**
	 * Shows the same kind of non-modal progress dialog as getProcessingDialog, then holds the
	 * calling thread for about ten seconds (ten one-second sleeps, printing "Test" each time)
	 * before hiding and disposing it. An interrupt ends the wait early, prints the stack trace and
	 * still closes the dialog.
	 */
	public static void progressPopUp(){


		JProgressBar progressBar = new JProgressBar(0, 10);
		progressBar.setIndeterminate(true);


		JOptionPane pane = new JOptionPane(
				progressBar,
				JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.DEFAULT_OPTION,
				null,
				new Object[] {},
				null);

		JDialog dialog = pane.createDialog(null, "Processing...");
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setModal(false);
		dialog.setVisible(true);

		try {
			for(int i=0;i<10;i++) {

				System.out.println("Test");
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		dialog.setVisible(false);
		dialog.dispose();
	}


	/**
	 * Opens only the report form, so that window can be run on its own.
	 */
	public static void main(String[] args) {
		submitBug();

	}


}
