package uk.ac.pelvovel.iib.afndtools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Base for the data tabs. The defaults here return null, 0 or empty and do nothing, so subclasses
 * override reset, saveFile, clickPaste and getHelp to get behaviour.
 */
public abstract class TabPanel extends JPanel {
	File originalFile = null;//maybe the xls file that was used to make the afnd file
	static final String untyped = "untyped";//label for non-specific entries
	static final String HLAprefix= "";//used to check that this is an HLA file
	static final String HLALongPrefix= "";//used to check that this is an HLA file
	static final String headerPrefix= "HLA-"; //expected header format
	int idNum=0;//first id (or gene of this type)
	/**
	 * basic elements of the structure of tab panes
	 */
	private static final long serialVersionUID = 4554763538282306426L;
	JButton reloadButton = new JButton("Reload");
	JButton pasteButton = new JButton("Paste Text");
	JButton saveButton = new JButton("Save");
	JButton closeButton = new JButton("Return"); 
	JPanel buttonPanel = new JPanel();
	
	List<String> warnings = new LinkedList<String>();// small text
	
	List<String> bigWarnings = new LinkedList<String>();//pop-out
	int loadResult = 0;// negative while a reload is running
	public Map<String, Integer> getLocusCounts() {
		return null;
	}
	/**
	 * clear and reload panel from disk
	 * has a warning to save before clearing anything
	 */
	void resetBg(){
		if(file == null)return;
		if(saveButton.isEnabled()){//notify if there are unsaved changes
			int dialogResult = JOptionPane.showConfirmDialog (this, "You will lose any unsaved changes\n Do you wish to continue?","Warning",JOptionPane.YES_NO_OPTION);
			if(dialogResult == JOptionPane.NO_OPTION){
				return;
			}
		}
		// This is set before the worker starts, so the check below sees a reload in progress until
		// the worker sets it back to 0.
		loadResult = -1;//reseting...
		
		loading.setLocationRelativeTo(this);
		loading.setModal(true);
		
		SwingWorker<String,Void> worker = new SwingWorker<String,Void> (){
			protected String doInBackground(){
				centerScroll.setVisible(false);
				reset();
				centerScroll.setVisible(true);
				loadResult = 0;
			    return "";
			}
			// Hidden on the event thread, after any setVisible(true) below, so a reload that ends
			// just after the check cannot leave the modal dialog open.
			protected void done(){
				loading.setVisible(false);
			}
		};
	    worker.execute();
	   
	    // Gives short reloads time to finish so the modal dialog never appears. When called from a
	    // button, this sleeps the event thread.
	    try {
	    	// Wait for job to finish, it may complete before the pane is hidden
			Thread.sleep(350);
		} catch (Exception e1) {
			
		}
	   
		// A reload that has already ended needs no dialog.
		if(loadResult < 0 ){//show the dialog if not already complete
			loading.setVisible(true);
		}
		
	}
	/**
	 * Returns any other database specific entries
	 */
	public String[] getHeader() {
		return null;
	}
	/**
	 * Backup db to myfile.txt.backup (or myfile.txt.backup.n if .backup already exists)
	 */
	void backupFile() throws IOException{
		// Tries file.backup, then file.backup.1, file.backup.2 and so on, using the first free
		// name. println writes the platform line separator, so line endings may differ from the
		// source.
		File backup = new File(file.getAbsolutePath() +".backup");
		int fileNum= 1;
		while(backup.exists()){
			backup = new File(file.getAbsolutePath() +".backup."+(fileNum++));
		}
		PrintWriter bout= new PrintWriter(backup);
		BufferedReader br =  new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		while(true){
			String lout = br.readLine();
			if(lout== null)break;
			bout.println(lout);
		}
		br.close();
		bout.close();
	}
	
	/**
	 * Reports a save that could not be written and puts back the file the tab had before.
	 */
	void saveFailed(File previous, IOException e){
		file = previous;
		JOptionPane.showMessageDialog(this, "The file could not be saved: " + e.getMessage(), "File Error", JOptionPane.PLAIN_MESSAGE);
	}
	
	public abstract String getTitleBar() ;
	/**
	 * One chooser is shared by every tab.
	 */
	static NewFileChooser fc= new NewFileChooser();
	
	File file=null;// current file
	static JLabel loadLabel; 
	/**
	 * This must be created before resetBg runs, or it throws NullPointerException.
	 */
	static JDialog loading;
	public File getFile(){
		return file;
	}
	
	public void checkHeader(String [] header){
		//ensure the header is correct, same as header() anyway.
	}
	/**
	 * Gets the original file used to make this file, if there was one
	 * @return original file, or the current file for xls conversions or when there is none
	 */
	public File getOriginalFile(){
		// For xls or xlsx originals the current file is returned instead, as the doc comment says.
		if(originalFile != null){
			if(originalFile.getName().toLowerCase().endsWith(".xls")){
				return file;// xls conversions are now the same
			}
			if(originalFile.getName().toLowerCase().endsWith(".xlsx")){
				return file;// xls conversions are now the same
			}
			return originalFile;
		}
		
		return file;
	}
	/**
	 * used to return to the main tab. Tabs are reindexed during the reload so this number will change.
	 */
	void returnTab(){
		// Always goes to tab 0, because tab indices change during a reload.
		parent.changeTab(0);
	}
	//**************** file chooser functions ********************//
	/**
	 * Loads a raw file
	 */
	public String loadFileDialog(){
		// Returns null on cancel, "" if approved with no selection, and the name otherwise. On
		// approval it also replaces this.file.
		fc.setPreferredSize(new Dimension(getWidth()*3/4,getHeight()*2/3));
		int returnVal = fc.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = fc.getSelectedFile();
            if(file == null)return "";
            return file.getName();
        }else{
        	return null;
        }
	}
	
	//a few things that tabs have in common
	JPanel centerPane= new JPanel();
	JPanel northPane = new JPanel();
	JPanel southPane = new JPanel();
	
	JScrollPane centerScroll;
	/**
	 * We need access to the parent for adjusting things
	 */
	MainPanel parent;
	/**
	 * Overwrite to make this tab optional
	 */
	public boolean isRequired(){
		if(AFNDTool.TEST_MODE)return false;
		return true;
	}
	/**
	 * Define this tab to allow automatic changing
	 * @return index for automatic changing, 0 by default
	 */
	public int switchTo(){
		return 0;
	}
	/**
	 * Return a specific help string
	 */
	public String getHelp() {
		return "";
	}

	/**
	 * Display an information string for specific comments 
	 * or errors during load, etc
	 *
	 */
	class MyInfo extends JTextPane{
		StringBuilder text = new StringBuilder();
		public MyInfo(int x,int y){
			super();
			setEditable(false);
			setContentType("text/html");
			// Scaled by SCALE/256, so a SCALE of 256 gives 700x140.
			setPreferredSize(new Dimension(700*AFNDTool.SCALE/256,140*AFNDTool.SCALE/256));
			setMaximumSize(new Dimension(700*AFNDTool.SCALE/256,140*AFNDTool.SCALE/256));
		}
		private static final long serialVersionUID = -8214591169306042027L;
		public void setText(String newText){
			newText = newText.replaceAll("(\r\n|\n)", "<br>");
			super.setText(newText);
			// Holds the converted text without the html wrapper. append adds to this buffer and
			// rewraps the whole of it.
			text = new StringBuilder(newText);
		}
		public void append(String ntext){
			String newtext = ntext.replaceAll("(\r\n|\n)", "<br>");
			
			int errorLevel = 0;
			// The prefix tests are case-sensitive: "Warning" is shown bold and "Error" bold red.
			if(newtext.startsWith("Warning")){
				errorLevel = 1;
			}
			if(newtext.startsWith("Error")){
				errorLevel = 2;
			}
			if(errorLevel > 0){
				text.append("<b>");
			}
			if(errorLevel >1){
				text.append("<font color=\"red\">");
			}

			text.append(newtext);
			if(errorLevel >1){
				text.append("</font>");
			}
			if(errorLevel >0){
				text.append("</b>");
			}
			// The whole buffer is rendered again on every append, so the cost grows with the
			// number of messages.
			String setText = "<html>"+text.toString()+"</html>";
			super.setText(setText);
		}
	};
	
	// Display an information string for specific comments or errors during load, etc
	MyInfo infoArea = new MyInfo(6,60);
	Thread waitThread;
	JFrame loadingFrame;
	/**
	 * Help string
	 */
	JPanel helpPanel = new JPanel(); 
	static boolean doCancel = false;
	
	JTextArea helpArea ;
	
	static String prefix = "";
	static String longPrefix="";
	
	
	/**
	 * check whether we have passed the prefix test, ie can only load the gene type
	 * @return pass
	 */
	public boolean isHLA(){
		//passes if not defining a type
		if(prefix.equals(""))return true;
		return false;
	}
	/**
	 * Set the prefix - call before reset() to define the type of genes expected
	 * @param geneType
	 */
	public void setPrefix(String geneType){
		geneType="";// the given type is ignored, so the prefix is always empty
		prefix = geneType;
		if(geneType.length()>0)longPrefix = geneType+"-";
	}
	
	JScrollPane infoScrollPane;
	/**
	 * getHelp is called from this constructor before subclass fields are initialised, so overrides
	 * must not rely on their own instance fields.
	 */
	public TabPanel(final MainPanel mainPanel,int id){
		parent = mainPanel;
		idNum = id;

		helpArea = new JTextArea(2,60);
		String help = getHelp();
		helpArea.append(help);
		helpArea.setEditable(false);
		infoArea.setEditable(false);
		helpArea.setBorder(new TitledBorder("Help"));
		infoScrollPane= new JScrollPane(infoArea);
		infoScrollPane.setMaximumSize(new Dimension(700*AFNDTool.SCALE/256,135*AFNDTool.SCALE/256));
		infoScrollPane.setPreferredSize(new Dimension(700*AFNDTool.SCALE/256,135*AFNDTool.SCALE/256));
		infoScrollPane.setBorder(new TitledBorder("Messages"));
		infoScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		helpPanel.setLayout(new BorderLayout());
		helpPanel.add(helpArea,BorderLayout.CENTER);
		infoArea.setBackground(new Color(161,217,251));
		this.setBackground(new Color(248,250,252));
		helpPanel.setBorder(new EtchedBorder());
		northPane.setLayout(new BorderLayout());
		northPane.add(infoScrollPane,BorderLayout.CENTER);
		helpPanel.setVisible(false);
		northPane.add(helpPanel,BorderLayout.NORTH);
		this.setLayout(new BorderLayout());
		centerScroll = new JScrollPane(centerPane);
		centerScroll.getVerticalScrollBar().setUnitIncrement(16);
		centerScroll.setBorder(new TitledBorder("Data"));
		add(centerScroll,BorderLayout.CENTER);
		add(northPane,BorderLayout.NORTH);
		add(southPane,BorderLayout.SOUTH);
		southPane.setLayout(new BorderLayout());
		buttonPanel.add(reloadButton);
		buttonPanel.add(pasteButton);
		buttonPanel.add(saveButton);
		buttonPanel.add(closeButton);
		southPane.add(buttonPanel,BorderLayout.CENTER);
		// An enabled Save button is the unsaved-changes flag that resetBg checks before reloading.
		saveButton.setEnabled(false);
		pasteButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				clickPaste();
			}

		});
		reloadButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				resetBg();
			}

		});
		saveButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				saveFile(true);
			}

		});
		closeButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				// Return saves with a backup before switching to the main tab.
				saveFile(true);
				returnTab();
			}

		});
	}

	/**
	 * Overwrite this to cause pasted text to be saved, 
	 * @param backup - split text to new file
	 */
	void saveFile(boolean backup){
		
	}

	/**
	 * Overwrite this to create text paste functionality
	 */
	protected void clickPaste(){

	}



	/**
	 * Reloads file, restarts
	 */
	public int reset(File file){
		// Subclasses override the no-argument reset. This overload only sets the file first.
		this.file = file;
		return reset();
	}
	public int reset(){
		return 0;
	}
	/**
	 * @param allText 
	 * @return a generic header in the case of loading a failed file
	 */
	String[] defaultHeader(List<String> allText){
		return null;
	}
	
	//****************** utility function ********************************//
	/**
	 * Maintain an array of the raw strings for output, must tie up with header
	 */	
	public void resetRawStrings() { 
		//raw allele scores or leave as strings
	}
	/**
	 * @return raw allele scores for automatic getOutput(), or the string allele names
	 */
	public String [][] getRawStrings(){
		//string or raw scores
		return null;
	}
	
	public int getId() {
		return idNum;
	}
	public String getEmail(){
		return"";
	}
	public int getSamplesize() {
		//overwrite this
		return 0;
	}
	public void setHelp(boolean vis) {
		helpPanel.setVisible(vis);
	}
	
	
}
