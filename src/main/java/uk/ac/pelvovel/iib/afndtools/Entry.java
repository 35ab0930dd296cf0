/*
 * Runs the data-entry panel: one row per data tab with help, clear, load, new/edit controls and a
 * status icon, plus a final "Additional Validation" row whose icon reflects checks made across
 * files. Loading a file calls the tab's reset on a SwingWorker while a modal wait dialog blocks
 * the event thread, then reports the result through changeStatus. changeStatus sets the row icon,
 * counts missing and failed rows, re-runs the frequency checks (an HLA path or a KIR path),
 * enables or disables the upload button and then calls setEnabledTabs. setEnabledTabs drives
 * wizard mode, moving wizardTab forward and popping up the text for each step. Static state shared
 * with other panels includes the tab list, the report builder and the description entered for
 * missing resolved data.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/*****************************************************
 *This class manages the entry to the allele frequencies tool, including :
 * - generating/inputting the files and ensuring they are saved
 * - performing validation on all of the files
 *
 *If there are critical errors, the 'Upload' button is disabled until they are fixed.
 *When all files are completely valid, and the user is ready they can be uploaded to their AFND account.  
 *
 ***************************************************/
public class Entry extends TabPanel {

    /**
     * Kind of icon shown in a status row; changeStatus reads it back through getId, counting rows
     * whose id is error as bad and required rows with no id as missing.
     */
    enum validType
    {
	nofile,
	ok,
	warning,
	error
    };

    /**
     * When true, changeStatus keeps the upload button disabled even after every check passes.
     */
    final boolean DONT_UPLOAD = false;

    final boolean ALLOW_NOT_TESTED_KIR = false;

    /**
     * Furthest wizard step reached; in wizard mode, controls in rows up to and including it are
     * enabled, and main tabs only for rows before it.
     */
    int wizardTab = 0;
    /**
     * While true, checkFrequenciesKir writes computed percentages into resultText and returns
     * without checking; generateFrequencies and computeFrequencies set it and reset it afterwards.
     */
    boolean CALC_FREQS = false; // enable for calculate frequencies

    final boolean ALLOW_SHORTER_NAMES = true;
    final boolean ALLOW_SHORTER_NAMES_IN_DATA = true;

    final boolean IGNORE_HAPLOTYPE_CALCS = false;

    final static double freqErrorMargin = 0.015; // 1.5% uncertainty in allele freqs

    /**
     * The pattern keeps at most four decimals, so 0.123456 prints as 0.1235 and 2.0 prints as 2.
     */
    DecimalFormat round = new DecimalFormat("###.####"); //rounds frequencies sensibly

    private static final long serialVersionUID = -5715616250336870311L;
    @Override
    public String getTitleBar()
    {
	return "Data Entry";
    }

    @Override
    public String getHelp()
    {
	return "Use the buttons below to load or create new data files.\nIf all data can be validated, you may click on the 'Send to AlleleFrequencies' button";
    }

    // how the resolved data tab is explained
    static String descriptionString = "<html><br>Please provide a description of why Resolved Raw Data is not available<br>"
	+ " and how allele frequencies have been computed without resolving the data to unambiguous alleles";

    /**
     * Set once checkFrequenciesOnly has appended its per-locus count lines, so a second call in
     * the same pass adds nothing; performValidation and changeStatus clear it together with the
     * report.
     */
    boolean locusReported = false; // don't repeat ourselves

    JButton upload = new JButton("Send to AlleleFrequencies");

    /**
     * isValid and isValidStatus hold one more slot than there are tabs, the last one being the
     * Additional Validation row; the other arrays are indexed by row, which is the tab's position
     * in otherTabs.
     */
    ImagePanel[] isValid;
    /**
     * Per-row result: -1 for an error or a cleared row, 0 before anything is loaded, 1 for a valid
     * file, including the old-version warning.
     */
    int[] isValidStatus;
    JLabel[] version;
    JButton[] editButton;
    JButton[] loadButton;
    JLabel[] tabLabels;
    JButton[] clearButton;
    JButton[] helpButton;
    JTextField[] fileNames;
    JLabel statusLabel = new JLabel("Please load or create a new file");

    /**
     * Classpath resources read in the constructor; if one read fails, the ones after it stay null
     * and the clear and help buttons fall back to the text labels "[x]" and "?".
     */
    final String binFile = "/files/bin_24.png";
    final String helpFile = "/files/help_24.png";
    final String yesFile = "/files/ok_32.png";
    final String noFile = "/files/error_32.png";
    final String warnFile = "/files/warn_32.png";
    BufferedImage yesImage;
    BufferedImage noImage;
    BufferedImage warnImage;
    BufferedImage binImage;
    BufferedImage helpImage;

    /**
     * Tab list in row order; row i drives otherTabs.get(i) and main tab i+1, since main tab 0 is
     * this panel.
     */
    public static List<TabPanel> otherTabs;
    /**
     * One-based row number of the last load, as passed by the load button; finishLoading subtracts
     * 1 to index the arrays.
     */
    int loadBoxNum;
    String loadFileName;

    /**
     * Puts the wizard back to its first step; lastWizardTab of -1 differs from wizardTab, so
     * setEnabledTabs does not return early and shows the first step's dialog again.
     */
    public void initEnabledTabs()
    {
	lastWizardTab=-1;
	wizardTab=0;
	shownError=false;
	setEnabledTabs();
    }

    /**
     * Step whose dialog was last shown; setEnabledTabs stops early when this equals wizardTab so
     * repeated status changes do not re-open the same message.
     */
    int lastWizardTab = -1;

    /**
     * The last entry is empty so that getDialogText returns a string shorter than 2 characters and
     * no message box is shown for that step.
     */
    String[] dialogTextsKir = {
	    "Please enter the Demographic data for your population\n" +
		    "To enter the data into the form you should click on the 'new' button.\nYou should then save the data to a file before continuing.\n" +
		    "If you have created a file previously then you can load it by clicking on the 'load' button.\n",
		    "Please enter the Raw Genotype data for your population\n" +
			    "(or load it from a previously saved file).\n" +
			    "For the correct format, please see the Sample File Templates at www.allelefrequencies.net/submit. ",
			    "Please enter the Resolved Raw Genotype data for your population\n" +
				    "(or load it from a previously saved file).\nThis data should have all ambiguities removed. If you know the KIR allele, then this may " +
				    "be entered in place of the gene.\nIf you do not have data available in this format, please contact the AFND team for advice on how to proceed.\n",
				    "Please enter the Allele Frequencies for your population\n(or load it from a previously saved file).\n" +
					    "This data should contain the allele frequency (expressed as a decimal fraction) and the \n" +
					    "Phenotype Frequency (as a percentage), as shown in the sample files at www.allelefrequencies.net/submit  \n",
					    "Please enter the Haplotype Frequencies for your population\n" +
						    "(or load it from a previously saved file).\n",
						    "All data has been checked.\n" +
							    "Please double-check that your data is correct, you may then click the button to upload it to Allelefrequencies.net. ",
							    ""
    };// these must match with the tab numbers defined in MainPanel

    String[] dialogTexts = {
	    "Please enter the Demographic data for your population\n" +
		    "To enter the data into the form you should click on the 'new' button.\nYou should then save the data to a file before continuing.\n" +
		    "If you have created a file previously then you can load it by clicking on the 'load' button.\n",
		    "Please enter the Raw Genotype data for your population\n" +
			    "(or load it from a previously saved file).\n" +
			    "This data should include any ambiguities that are generated by the typing method.\n" +
			    "For the correct format, please see the Sample File Templates at www.allelefrequencies.net/submit. ",
			    "Please enter the Resolved Raw Genotype data for your population\n" +
				    "(or load it from a previously saved file).\nThis data should have all ambiguities removed, and be resolved to 2 alleles per "
				    + "locus (per person).\nIf you do not have data available in this format, please contact the AFND team for advice on how to proceed.\n",
				    "Please enter the Allele Frequencies for your population\n(or load it from a previously saved file).\n" +
					    "This data should contain the allele frequency (expressed as a decimal fraction) and the \n" +
					    "Phenotype Frequency (as a percentage), as shown in the sample files at www.allelefrequencies.net/submit  \n",
					    "Please enter the Haplotype Frequencies for your population\n" +
						    "(or load it from a previously saved file).\n",
						    "All data has been checked.\n" +
							    "Please double-check that your data is correct, you may then click the button to upload it to Allelefrequencies.net. ",
							    ""
    };// these must match with the tab numbers defined in MainPanel

    /**
     * Titles for the wizard message boxes, picked through dialogHeadersFrequency by
     * getDialogHeader.
     */
    String[] dialogHeaders = {
	    "Demographic Data Required",
	    "Raw Genotype Data Required",
	    "Resolved Raw GenotypeData Required",
	    "Allele Frequency Data Required",
	    " Haplotype Frequency Data Required",
	    "Finished"
    };


    /**
     * The texts for the wizard steps of this build's three rows, then "Finished".
     */
    String[] dialogTextsFrequency = {dialogTexts[0],dialogTexts[3],dialogTexts[4],dialogTexts[5]};
    /**
     * KIR counterparts of the same four steps; getDialogText uses them when KIR is the selected
     * system.
     */
    String[] dialogTextsKirFrequency = {dialogTextsKir[0],dialogTextsKir[3],dialogTextsKir[4],dialogTextsKir[5]};
    String[] dialogHeadersFrequency = {dialogHeaders[0],dialogHeaders[3],dialogHeaders[4],dialogHeaders[5]};

    /**
     * The haplotype step takes priority over the KIR choice: with locus counts present it adds a
     * sentence, "for all locii" when fewer than 5 loci are counted, otherwise "for at least 5
     * locii"; so with 3 loci the step text ends "This data should be for all locii."
     */
    public String getDialogText(int tabNumber)
    {
	if ((tabNumber == MainPanel.HAPLOTYPEDATA)  && (locusCounts !=null))
	{
	    if (locusCounts.keySet().size()<5)
		return dialogTextsFrequency[tabNumber] + "This data should be for all locii.";
	    else
		return dialogTextsFrequency[tabNumber] + "This data should be for at least 5 locii. ";
	}

	if (MetaData.polySelected.equals("KIR"))
	{
	    return dialogTextsKirFrequency[tabNumber];
	}

	return dialogTextsFrequency[tabNumber];
    }

    /**
     * Uses the same four-entry layout as getDialogText, so the headers and texts for a step line
     * up.
     */
    public String getDialogHeader(int tabNumber)
    {
	return dialogHeadersFrequency[tabNumber];
    }

    /**
     * True once the "Please fix any errors" message has been shown for the current step; cleared
     * when the wizard advances so the next step can warn again.
     */
    boolean shownError = false;

    /**
     * Prefers the resolved raw data file and falls back to the raw data file when no resolved file
     * is set.
     */
    @Override
    public File getFile()
    {
	File resolved = otherTabs.get(MainPanel.RAWDATARESOLVED).getFile();
	if (resolved!=null)
	    return resolved;
	return otherTabs.get(MainPanel.RAWDATA).getFile();
    }

    /**
     * One entry per tab in row order, holding whatever each tab's getFile returns, which may be
     * null as getFile above allows for.
     */
    public static File[] getFiles()
    {
	File[] files = new File[otherTabs.size()];
	for (int i=0;i<files.length;i++)
	    files[i]=otherTabs.get(i).getFile();
	return files;
    }

    /**
     * In wizard mode this first tries to advance one step when the current row is valid and no
     * cross-file error is recorded, otherwise it warns once; it then enables rows and tabs,
     * disables KIR-specific rows and finally shows the message for the new step.
     */
    public void setEnabledTabs()
    {
	// if there are no files missing/errors then advance
	MainPanel.metaTab.checkNameEnd();
	if (MainPanel.wizardMode)
	{
	    // A positive status means the row loaded as valid or with the old-version warning, so a
	    // warning does not stop the wizard.
	    if ((crossErrors<1)&&(isValidStatus[wizardTab]>0))
	    {
		wizardTab++;
		if (MetaData.polySelected.equals("KIR"))
		    MainPanel.setKIR(); // KIR selected 
		else
		    MainPanel.setHLA(); // hla selected 
		// Only one optional tab is skipped here; a second optional tab in a row would become the
		// current step.
		if (wizardTab<otherTabs.size())
		    if (!otherTabs.get(wizardTab).isRequired())
			wizardTab++;
		// For KIR without ambiguous data the raw genotype step is passed over, matching the row
		// that is disabled further down.
		if ((!MainPanel.ambiguousKIR) && MetaData.polySelected.equals("KIR") && (wizardTab==MainPanel.RAWDATA))
		    wizardTab++;
		shownError=false;
	    }
	    else 
		if ((!shownError)&&((isValidStatus[wizardTab]<0)||(crossErrors>0)))
		{	
		    // The message is queued only while the metadata tab is enabled, and shownError is set
		    // inside the runnable, after the modal message box has been closed.
		    if (otherTabs.get(MainPanel.METADATA).isEnabled())
			SwingUtilities.invokeLater(new Runnable() 
		    {
			public void run() 
			{
			    JOptionPane.showMessageDialog(MainPanel.instance, "Please fix any errors before you continue", "File Error", JOptionPane.PLAIN_MESSAGE);
			    shownError=true;
			}
		    });
		}
	}

	// Example: with wizardTab at 2, main tabs 1 and 2 (rows 0 and 1) are enabled while the
	// controls of rows 0 to 2 are enabled, letting the user fill in row 2 before its tab opens.
	for (int i=0;i<otherTabs.size();i++)
	{
	    MainPanel.mainTabPanel.setEnabledAt(i+1,(wizardTab>i) ||(!MainPanel.wizardMode));
	    fileNames[i].setEnabled((wizardTab>=i)||(!MainPanel.wizardMode));
	    editButton[i].setEnabled((wizardTab>=i)||(!MainPanel.wizardMode));
	    loadButton[i].setEnabled((wizardTab>=i)||(!MainPanel.wizardMode));
	    tabLabels[i].setText(otherTabs.get(i).getTitleBar());
	}
	// For KIR the haplotype row is disabled and the raw data row is disabled unless ambiguous KIR
	// data is in use; this runs after the loop, so it overrides the wizard settings.
	if (MetaData.polySelected.equals("KIR"))
	{
	    int i=MainPanel.RAWDATA;
	    if (!MainPanel.ambiguousKIR)
	    {
		otherTabs.get(i).setEnabled(false);
		fileNames[i].setEnabled(false);
		editButton[i].setEnabled(false);
		loadButton[i].setEnabled(false);
	    }
	    i=MainPanel.HAPLOTYPEDATA;
	    otherTabs.get(i).setEnabled(false);
	    fileNames[i].setEnabled(false);
	    editButton[i].setEnabled(false);
	    loadButton[i].setEnabled(false);
	}

	// Returns before showing any dialog when the step has not changed since the last call.
	if (MainPanel.wizardMode)
	{
	    if (lastWizardTab == wizardTab)// stop showing error
		return;
	    lastWizardTab=wizardTab;
	}

	// if the completed tab is resolved , show the pop-up description window
	if (MainPanel.wizardMode)
	{
	    // A row that is already valid moves the wizard one more step before its dialog is chosen.
	    if (isValidStatus[wizardTab]>0)
		wizardTab++;
	    if (wizardTab>=0)
	    {
		// The resolved data step gets its own dialog; once that modal dialog closes, a resolved
		// tab that is no longer required, for instance after a description was entered, is skipped
		// and the tabs are recomputed.
		if (wizardTab==MainPanel.RAWDATARESOLVED)
		{
		    SwingUtilities.invokeLater(new Runnable() 
		    {
			public void run() 
			{
			    Frame root = (Frame)SwingUtilities.getRoot(MainPanel.instance);
			    DescriptionDialog c = new DescriptionDialog(root, true);
			    c.setVisible(true);
			    if (!otherTabs.get(wizardTab).isRequired())
			    {
				wizardTab++;
				setEnabledTabs();
			    }
			} });
		}
		else
		{ final String dialogText = getDialogText(wizardTab);
		final String dialogHeader = getDialogHeader(wizardTab);
		// The empty last text in the dialog arrays ends up here and shows nothing.
		if (dialogText.length()>1)
		{
		    SwingUtilities.invokeLater(new Runnable() { public void run() { JOptionPane.showMessageDialog(MainPanel.instance, dialogText, dialogHeader, JOptionPane.PLAIN_MESSAGE); } } );
		}
		}
	    }
	}
    }

    /**
     * Called from the load worker once reset has returned; loadResult is then 0 or above, so
     * changeStatus marks the row as an error (0), valid (1) or a versioned file.
     */
    void finishLoading()
    {
	editButton[loadBoxNum-1].setText("Edit");
	changeStatus(loadFileName,loadBoxNum-1,loadResult);
    }

    /**
     * loadResult=-1 marks "still loading". The worker always leaves it at 0 or above, since
     * negatives are turned into errors in the finally block. The loading dialog is modal, so
     * setVisible(true) blocks here until the worker's done() hides it.
     */
    void loadFile(final TabPanel tabPanel, final MainPanel mainPanel, final int boxNum)
    {
	// A null or empty name means the file dialog was cancelled, and nothing else happens.
	String fname = tabPanel.loadFileDialog();
	if ((fname !=null)&&(fname.length()>=1))
	{
	    loadBoxNum = boxNum;
	    loadFileName=fname;

	    // The dialog is built non-modal in makeLoadingPanel and only made modal here, so
	    // setVisible(true) below blocks until the worker hides it.
	    loading.setLocationRelativeTo(this);
	    loading.setModal(true);	    

	    loadResult = -1;
	    SwingWorker<String,Void> worker = new SwingWorker<String, Void>()
		    {
		@Override
		protected String doInBackground()
		{
		    // The tab's scroll area is hidden while reset rebuilds its contents and shown again
		    // once the raw strings are refreshed.
		    tabPanel.centerScroll.setVisible(false);
		    try
		    {
			// this is where the file load is actually done :
			loadResult = tabPanel.reset();
		    } catch (Exception e)
		    {
			e.printStackTrace();
			// A load that throws is treated like a failed validation and reported as status 0, the
			// error icon.
			loadResult = 0;
		    }
		    finally
		    {
			if (loadResult<0)
			    loadResult=0;
			try
			{
			    // The file name is taken from the tab after reset rather than from the dialog.
			    // Exceptions here are swallowed so the rest of the load still runs.
			    loadFileName=tabPanel.file.getName();
			    finishLoading();
			} catch (Exception ex)
			{
			}
		    }
		    // Runs after the status is recorded, so the tab's raw strings are refreshed after
		    // changeStatus has already run its checks.
		    tabPanel.resetRawStrings();
		    tabPanel.centerScroll.setVisible(true);

		    return "";
		}
		// Hidden on the event thread, after any setVisible(true) below, so a load that ends
		// just after the check cannot leave the modal dialog open.
		@Override
		protected void done()
		{
		    loading.setVisible(false);
		}
		    };
		    worker.execute();
		    try
		    {
			// The 350 ms pause lets quick loads finish before the check below, so no dialog
			// flashes up for them.
			Thread.sleep(350);
		    } catch (Exception ex) { } // just in case it finishes very fast..
		    if (loadResult<0) // still going
			loading.setVisible(true);
	}
    }
    /**
     * Builds the wait dialog once; its size scales with AFNDTool.SCALE/256, so a SCALE of 512
     * gives 760 by 320.
     */
    void makeLoadingPanel()
    {
	loading = new JDialog();
	JPanel p = new JPanel();
	p.setLayout(new GridBagLayout());
	p.add(new JLabel("Please wait a moment or two. "));
	loadLabel = new JLabel("");
	p.add(loadLabel);
	loading.add(p);
	loading.setPreferredSize(new Dimension(380*AFNDTool.SCALE/256,160*AFNDTool.SCALE/256));
	// Closing the window frame does nothing; the Cancel button is the only way to close the dialog
	// by hand.
	loading.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	loading.setModal(false);
	loading.pack();
	JButton cancel = new JButton("Cancel");
	cancel.addActionListener(new ActionListener()
		{
	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		// The sleep runs on the event thread, so the interface stays unresponsive for 1.5 s after
		// doCancel is set and before the dialog is disposed.
		doCancel=true;
		try
		{
		    Thread.sleep(1500);
		} catch (InterruptedException e1)
		{
		}
		loading.dispose();
	    }}
		);
	loading.add(cancel,BorderLayout.SOUTH);
    }

    /**
     * Entry 0 is empty; the help buttons pass a one-based row number, so helpTextFrequency picks a
     * text for each of its rows through that offset.
     */
    String[] helpText = {
	    "",
	    // demographic data
	    "Demographic data contains information about the population that was studied, including the location and"+
		    "heritage.\n\n"+
		    "It also includes information about how the data was collected, and should describe the"+
		    " methods used to resolve any ambiguities that occurred due to the typing method used.\n\n"+
		    "This data would normally be entered directly into this form (click on the 'New' button) and then"+
		    " saved to a file for editing in future.",
		    // raw data
		    "The Raw Data With Ambiguities table should include the raw data for each individual that was typed,"+
			    " and should include all ambiguities that were generated by the typing method.\n\n" +
			    "Example (of 4 individuals):\n"+
			    "SID\tHLA-A_1\t\tHLA-A_2\n"+
			    "1\tA*01:01/A*01:02\tA*24:02\n" +
			    "2\tA*01:01/A*01:02\tA*24:02\n" +
			    "3\tA*01:01/A*01:02\tA*03:01\n" +
			    "4\tA*03:01\t\tA*03:01\n",

			    // resolved data
			    "Resolved Raw Data should include the raw data for each individual that was typed, with the"+
				    " alleles that were assigned to that individual for the purposes of computing allele frequencies.\n\n" +
				    "If there were no ambiguities, such as where sequence-based typing was used, or only single-field"+
				    " resolution, please enter the same data as for Raw Data With Ambiguities\n\n" +
				    "Example (of 4 individuals):\n"+
				    "SID\tHLA-A_1\tHLA-A_2\n" +
				    "1\tA*01:01\tA*24:02\n" +
				    "2\tA*01:01\tA*24:02\n" +
				    "3\tA*01:01\tA*03:01\n" +
				    "4\tA*03:01\tA*03:01\n",

				    // frequency tab
				    "Allele Frequencies should contain the frequency data for every allele that has been found in the"+
					    " population.  For each given allele, this is a number between 0 and 1 representing the proportion of" +
					    " that allele in all alleles typed for this locus.\n" +
					    "The third column should contain the percentage (0-100) of individuals in the population that have at least one copy of the allele\n\n" +
					    "Example (of 4 individuals):\n"+
					    "Allele\tFrequency\t% Individuals\n"+
					    "A*02:01\t0.375\t75\n" +
					    "A*03:01\t0.375\t50\n" +
					    "A*24:02\t0.25\t50\n\n\n" +
					    "Based this Example of 4 individuals:\n"+
					    "1\tA*01:01\tA*24:02\n" +
					    "2\tA*01:01\tA*24:02\n" +
					    "3\tA*01:01\tA*03:01\n" +
					    "4\tA*03:01\tA*03:01\n",


					    // Haplotype tab
					    "All Haplotypes should be entered onto this form along with a percentage of the population that"+
						    " have this haplotype.\n" +
					    "However, where the frequency estimation represents less than half a copy of a haplotype, this should not be"+
						    " included.\n(For example, with a population size of 100, no Haplotype frequency should be included below 0.25%)\n\n" +
						    "If they are not known, Haplotype frequencies may be estimated, such as with Maximum Likelihood Estimation /"+
					    " Expectation Maximization Algorithms. \n\n"
    };
    /**
     * Maps row 0 to demographic help, row 1 to allele frequency help and row 2 to haplotype help,
     * following the one-based boxNum used by the help buttons.
     */
    String[] helpTextFrequency = {helpText[0],helpText[1],helpText[4],helpText[5]};
    /**
     * Replaced by a new window on each startUpload.
     */
    UploadWindow uploader;
    /**
     * Builds the grid: a header line, then one line per tab with help (column 0), clear (1), title
     * (2), load (3), file name (4), new/edit (6), status icon (7) and version label (8), then the
     * Additional Validation line, the status label and the upload button.
     */
    public Entry(List<TabPanel> tabs, final MainPanel parent)
    {
	super(parent,0);
	uploader = new UploadWindow();
	otherTabs=tabs;
	makeLoadingPanel(); // builds the 'loading' window
	// The shared button panel inherited from TabPanel is not used on this panel.
	buttonPanel.setVisible(false);
	try
	{    
	    warnImage= ImageIO.read(getClass().getResourceAsStream(warnFile));
	    yesImage=ImageIO.read(getClass().getResourceAsStream(yesFile));
	    noImage=ImageIO.read(getClass().getResourceAsStream(noFile));; 
	    binImage=ImageIO.read(getClass().getResourceAsStream(binFile));
	    helpImage=ImageIO.read(getClass().getResourceAsStream(helpFile));;
	}
	catch (Exception e)
	{
	    System.err.println("Cannot load files \n");
	}
	// Stays disabled until changeStatus finds no missing or failed rows and no frequency mismatch.
	upload.setEnabled(false);

	upload.addActionListener(new ActionListener() 
	{ @Override public void actionPerformed(ActionEvent e) { startUpload(null); } }); 

	centerPane.setLayout(new GridBagLayout());
	GridBagConstraints c =new GridBagConstraints();
	int ypos=0;
	c.fill=GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(5, 5, 5, 5);
	c.gridx=1;
	c.gridy=ypos;
	ypos++;
	c.gridy=ypos;
	c.gridx=1;c.gridy=ypos;centerPane.add(new JLabel("Data"),c);
	c.gridx=3;c.gridy=ypos;centerPane.add(new JLabel("File name"),c);
	c.gridx=7;c.gridy=ypos;centerPane.add(new JLabel("Status"),c);

	// The extra slot is the Additional Validation row added after the loop.
	isValidStatus = new int[tabs.size()+1];
	isValid = new ImagePanel[tabs.size()+1];
	version = new JLabel[tabs.size()];
	editButton = new JButton[tabs.size()];
	loadButton = new JButton[tabs.size()];
	clearButton = new JButton[tabs.size()];
	
	helpButton = new JButton[tabs.size()];
	fileNames = new JTextField[tabs.size()];
	tabLabels = new JLabel[tabs.size()];
	int i=0;
	for (final TabPanel tab  : tabs)
	{
	    c.gridx=2;
	    ypos++;
	    c.gridy=ypos;
	    JTextField t = new JTextField(30);
	    fileNames[i]=t;
	    t.setPreferredSize(new Dimension(230*AFNDTool.SCALE/256,35*AFNDTool.SCALE/256));
	    t.setEditable(false);

	    JLabel label = new JLabel(tab.getTitleBar());
	    tabLabels[i]=label;
	    JButton b = new JButton("Load");
	    loadButton[i]=b;

	    editButton[i] = new JButton("New");
	    if (binImage==null)
		clearButton[i] = new JButton("[x]");
	    else
		clearButton[i] = new JButton(new ImageIcon(binImage));
	    if (helpImage==null)
		helpButton[i] = new JButton("?");
	    else
		helpButton[i] = new JButton(new ImageIcon(helpImage));

	    // Captured by the listeners; boxNum is one-based because it is also the main tab index
	    // given to changeTab, and each listener subtracts 1 for the arrays.
	    final JButton eb = editButton[i];
	    final int boxNum= i+1;

	    helpButton[i].addActionListener(new ActionListener()
	    {
		@Override
		public void actionPerformed(ActionEvent e)
		{
		    new InfoBox(helpTextFrequency[boxNum],"Help");}});
	    clearButton[i].addActionListener(new ActionListener()
	    {
		@Override
		public void actionPerformed(ActionEvent e)
		{
		    // With KIR selected, the HLA raw and resolved data tabs in the list are swapped for
		    // their KIR versions, so this row acts on the KIR tab; the same substitution is made
		    // in the edit and load listeners.
		    TabPanel useTab = tab;
		    if (MetaData.polySelected.equals("KIR"))
		    {
			if (useTab==MainPanel.DataTab)
			    useTab=MainPanel.KIRDataTab;
			if (useTab==MainPanel.DataResolvedTab)
			    useTab=MainPanel.KIRDataResolvedTab;
		    }
		    // Clearing drops the file and resets the tab; status -1 removes the icon, so a
		    // required row then counts as missing.
		    useTab.file=null;
		    useTab.reset(null);
		    fileNames[boxNum-1].setText("");
		    eb.setText("New");
		    clearButton[boxNum-1].setEnabled(false);
		    changeStatus(boxNum-1,-1);
		}
	    });

	    editButton[i].addActionListener(new ActionListener()
	    {
		@Override
		public void actionPerformed(ActionEvent e)
		{
		    TabPanel useTab= tab;
		    if (MetaData.polySelected.equals("KIR"))
		    {
			if (useTab==MainPanel.DataTab)
			    useTab=MainPanel.KIRDataTab;
			if (useTab==MainPanel.DataResolvedTab)
			    useTab=MainPanel.KIRDataResolvedTab;
	    }

	    // Moves the main tab pane to this row's tab before asking the tab to show itself.
	    parent.changeTab(boxNum);
	    useTab.switchTo();
	    eb.setText("Edit");
	    clearButton[boxNum-1].setEnabled(true);
	}});

	b.addActionListener(new ActionListener()
	{
	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		TabPanel useTab=tab;
		if (MetaData.polySelected.equals("KIR"))
		{
		    if (useTab==MainPanel.DataTab)
			useTab=MainPanel.KIRDataTab;
		    if (useTab==MainPanel.DataResolvedTab)
			useTab=MainPanel.KIRDataResolvedTab;
		}
		loadFile(useTab,parent,boxNum);
		// Runs after loadFile returns, which for a slow load is after the modal wait dialog has
		// closed; the clear button is enabled only when a file name has been filled in.
		if (fileNames[boxNum-1].getText().length()>0)
		    clearButton[boxNum-1].setEnabled(true);
	    }});
	centerPane.add(label,c);
	c.gridx=3;
	centerPane.add(b,c);
	c.gridx=0;
	centerPane.add(helpButton[i],c);
	c.gridx=1;
	centerPane.add(clearButton[i],c);
	c.gridx=4;
	centerPane.add(t,c);
	// Each row starts with no icon and status 0.
	isValid[i] = new ImagePanel();
	isValidStatus[i]=0;
	c.gridx=6;
	centerPane.add(editButton[i],c);

	c.gridx=7;
	centerPane.add(isValid[i],c);

	version[i] = new JLabel("");
	c.gridx=8;
	centerPane.add(version[i],c);
	// Nothing to clear until a file is loaded or a new one is started.
	clearButton[i].setEnabled(false);
	i++;
    }
    ypos++;
    c.gridy=ypos;
    c.gridx=2;
    centerPane.add(new JLabel("Additional Validation:"),c);
    c.gridx=7;
    // Index i now equals the number of tabs, the last slot that changeStatus addresses as
    // isValid.length-1; it starts as an error until the first full check passes.
    isValid[i]= new ImagePanel(); isValid[i].setBackground(noImage,validType.error);
    isValidStatus[i]=0;
    centerPane.add(isValid[i],c);
    i++;
    c.gridx=4;
    centerPane.add(statusLabel,c);
    // The upload button sits in the status label's column, one line below it.
    c.gridy++;
    centerPane.add(upload,c);
    JButton expButton = new JButton("Add Explanation");
    explanation.add(expButton);
    c.gridy++;
    centerPane.add(explanation,c);
    // Shown by allowExplanation and hidden again at each changeStatus.
    explanation.setVisible(false);

    this.validate();
    this.repaint();

    }

    JPanel explanation = new JPanel();
    // show error message but ask for more info
    void sendErrorReport(String text)
    {
	startUpload("ERROR : " + text);
    }

    /**
     * One line per message: "error" for a tab's bigWarnings and "warn" for its warnings; tabs
     * inside a message become spaces, so every line has two tab-separated fields.
     */
    String getAllWarnings()
    {
	StringBuilder sb = new StringBuilder();
	for (TabPanel tab : otherTabs)
	{
	    for (String warn : tab.bigWarnings)
	    {
		warn = warn.replaceAll("\t", " ");
		sb.append("error\t" + warn + "\n");
	    }
	    for (String warn : tab.warnings)
	    {
		warn = warn.replaceAll("\t", " ");
		sb.append("warn\t" + warn + "\n");
	    }
	}
	return sb.toString();
    }

    /**
     * Same text as the upload report, without the type line added by startUpload.
     */
    static String getReportString()
    {
	String reportString  = "Report:\n" + report.toString();
	if (getResolvedInformation()!=null)
	{
	    reportString  += "No resolved data, reason = '"+getResolvedInformation()+"'";
	}
	return reportString;
    }
    /**
     * Re-runs the checks so the report is current, collects every tab's email and file, then
     * uploads on a background worker so the event thread stays free.
     */
    void startUpload( final String type)
    {
	uploader= new UploadWindow(); // in case of re-use
	performValidation(); //repeat this for report
	final File[] fileHandles = new File[otherTabs.size()];
	String email= "";
	for (int i=0;i<otherTabs.size();i++)
	{
	    // Addresses from all tabs are appended one after another with no separator.
	    email+=otherTabs.get(i).getEmail(); // emails should all be the same
	    fileHandles[i]=otherTabs.get(i).getFile();
	    // A non-null type, as from sendErrorReport, sends each tab's original file instead of its
	    // current one.
	    if (type!=null) // if it's an error then upload original file
		fileHandles[i]=otherTabs.get(i).getOriginalFile();
	}

	final String emailF=email; // final email
	String reportString  = "Report:\n" + report.toString();
	System.err.println(reportString);
	// A one-character type is ignored; longer types go on a line of their own before the report.
	if ((type!=null)&&(type.length()>1))
	    reportString  = type +"\n" + reportString + "\n";
	// When a description was given for missing resolved data, it is appended to the report.
	if (getResolvedInformation()!=null)
	{
	    reportString  += "No resolved data, reason = '"+getResolvedInformation()+"'";
	}
	final String reportStringF = reportString;

	SwingWorker<String,Void> worker = new SwingWorker<String, Void>()
		{
	    @Override
	    protected String doInBackground()
	    {
		uploader.startUpload(fileHandles,emailF,reportStringF);
		return "";
	    }
		};
		worker.execute();
		try
		{
		    Thread.sleep(350); // to give it a chance to do the very quick ones
		} catch (Exception e1)
		{
		} // just in case it finishes very fast..
		// Uses the same loadResult flag that loadFile uses to decide whether the wait dialog is
		// needed.
		if (loadResult<0) // still going
		    loading.setVisible(true);
    }


    /**
     * Fills the row's file name box, then sets its status.
     */
    void changeStatus(String fname, int box, int vNum)
    {
	fileNames[box].setText(fname);
	changeStatus(box,vNum);
    }

    void allowExplanation()
    {
	explanation.setVisible(true);
    }

    void removeExplanation()
    {
	explanation.setVisible(false);
    }

    /**
     * Mismatch code from the last changeStatus check; while above 0 the wizard does not advance
     * and shows its error message instead.
     */
    int crossErrors = 0;


    /**
     * Starts a fresh report and warning list, then runs the check for the selected system, leaving
     * the report for startUpload.
     */
    void performValidation()
    {
	System.err.println("pre-send val\n");
	report = new StringBuilder();
	locusReported=false;
	warnings.clear();
	warnings.add("Performing pre-submission validation");

	report.append("Performing pre-submission validation\n");
	MainPanel.resetAll();

	crossErrors = 0;

	if (MetaData.polySelected.equals("KIR"))
	    checkFrequenciesKir();
	else
	    checkFrequencies();

    }

    /**
     * vNum encodes the load result: 0 is an error, 1 is valid, values above 1 are a file version
     * and negatives clear the row; the rest of the method rebuilds the summary from all rows and
     * the cross-file checks.
     */
    void changeStatus(int box, int vNum)
    {
	try
	{
	    if (vNum==0) // error always supercedes everything else
	    {
		isValid[box].setBackground(noImage,validType.error);
		isValidStatus[box]=-1;
	    }
	    else
		    if ((vNum < parent.latestVersion())&&(vNum!=1)) // set the 'version is old' warning
		    {
			isValidStatus[box]=1;
			isValid[box].setBackground(warnImage,validType.warning);
			version[box].setText("Old Version Warning: "+vNum);
		    }
		    else
		    {
			isValid[box].setBackground(yesImage,validType.ok);
			isValidStatus[box]=1;
		    }
	    // A negative vNum also goes through the warning branch above (being below the latest
	    // version and not 1), so this block then removes the icon and version text and sets status
	    // -1.
	    if (vNum<0)
	    {
		isValidStatus[box]=-1;
		isValid[box].setBackground(null,null);
		version[box].setText("");
	    }

	    String error = "";
	    int missing=0;
	    int bad = 0;
	    // Example: with three tabs, one required row with no icon and one row showing the error
	    // icon give "One file is missing. One file has errors. ".
	    for (int i=0;i<otherTabs.size();i++)
	    { if ((otherTabs.get(i).isRequired())&&(isValid[i].getId()==null))
		missing++;
	      if (isValid[i].getId()==validType.error)
		  bad++;
	    }
	    removeExplanation();

	    if (missing>0)
	    {
		if (missing==1)
		    error += "One file is missing. ";
		else
		    error += missing +" files are missing. ";
	    }
	    if (bad>0)
	    {
		if (bad==1)
		    error += "One file has errors. ";
		else
		    error += bad +" files have errors. ";
	    }

	    // The report and warnings are rebuilt on every status change so they only hold the
	    // messages from this check.
	    report = new StringBuilder();
	    locusReported=false;
	    warnings.clear();
	    int errors=0;
	    crossErrors = 0;

	    // check the frequencies
	    if (MetaData.polySelected.equals("KIR"))
	    {
		errors = checkFrequenciesKir();
		// Any KIR mismatch is reported with code 2, "Raw data and Frequencies do not match."; the
		// -3 returned when a file is absent is not above 0, so it counts as no mismatch.
		if (errors>0)
		    errors=2;
	    }
	    else
		errors = checkFrequencies();


	    // These assignments replace the missing/bad text built above, so a mismatch message is
	    // shown on its own.
	    if (errors==4)
		error = "Frequencies and Demographic data do not match.";
	    if (errors==3)
		error = "Raw data, Frequencies, and Haplotypes do not match.";
	    if (errors==2)
		error = "Raw data and Frequencies do not match.";
	    if (errors==1)
		error = "Frequencies and Haplotypes do not match.";

	    if (crossErrors>0)
		error += "Raw data and resolved data do not match.";

	    // A positive mismatch code is kept in crossErrors so setEnabledTabs holds the wizard at
	    // the current step.
	    if (errors>0)
		crossErrors=errors; // for the wizard mode stuff

	    // Upload is enabled only when no row is missing or failed and the frequency check returned
	    // 0 or less.
	    if ((bad+missing>0)||(errors>0))
	    {
		statusLabel.setText(error);
		upload.setEnabled(false);
		isValid[isValid.length-1].setBackground(noImage,validType.error);
	    }
	    else
	    {
		isValid[isValid.length-1].setBackground(yesImage,validType.ok);
		statusLabel.setText("All files have been validated");
		if (!DONT_UPLOAD)
		    upload.setEnabled(true);
	    }

	    // now set help messages
	    helpArea.setText(getHelp());
	    // Each message is held in last until the next one arrives, so every message but the final
	    // one ends with a newline; tab bigWarnings come first, then this panel's warnings.
	    String last = "";
	    infoArea.setText("");

	    for (TabPanel tab : otherTabs)
	    {
		for (String warn : tab.bigWarnings)
		{
		    if (last.length()>0)
			infoArea.append(last +"\n");
		    last=warn;
		}}

	    for (String warn : warnings)
	    {
		if (last.length()>0)
		    infoArea.append(last +"\n");
		last=warn;
	    }
	    infoArea.append(last);


	    setEnabledTabs();
	    this.validate();
	    this.repaint();
	}
	catch (Exception e)
	{
	    // An exception stops the update part way, leaving the icons and labels as far as they got.
	    e.printStackTrace();
	}
    }


    /**
     * Mutable counter for use as a map value.
     */
    class MutInt 
    {
	public int val = 0;
	public int getVal()
	{
	    return val;
	}
	public void increment()
	{
	    val = val + 1;
	}
    }
    /**
     * Mutable running total; checkHaplotypes keeps one per allele to sum haplotype percentages.
     */
    class MutDouble 
    {
	public double val = 0;
	public double getVal()
	{
	    return val;
	}
	public void add(double d)
	{
	    val = val + d;
	}
    }

    /**
     * Returns the text before '*', dropping a leading "HLA-": "HLA-A*02:01" gives "A" and
     * "DRB1*01:01" gives "DRB1"; a name with no '*' or starting with '*' gives "".
     */
    String getLocus(String allele)
    {
	int startPos = 0;
	// strip off 'hla'
	if (allele.startsWith("HLA-"))
	    startPos=4;

	int starPos = allele.indexOf('*');
	if (starPos<1)
	    return "";
	String locus = allele.substring(startPos,starPos);
	return locus;
    }

    /**
     * Distinct loci of the frequency alleles in sorted order; alleles without a locus are left
     * out.
     */
    String[] getLocii(Map<String,Double> freqData)
    {
	Set<String> locii = new TreeSet<String>();
	for (String allele : freqData.keySet())
	{
	    String locus = getLocus(allele);
	    if (locus.length()>0)
		locii.add(locus);
	}
	return locii.toArray(new String[locii.size()]);
    }

    /**
     * Sorts the alleles of a haplotype before taking their loci, so the order of entry does not
     * matter: "B*07:02-A*01:01" and "A*01:01-B*07:02" both give "A-B-".
     */
    String getHLociiString(String cell)
    {
	String[] alleles = cell.split("-");
	String locus = "";
	Arrays.sort(alleles);
	for (String allele : alleles)
	{
	    locus+= getLocus(allele) +"-";
	}
	return locus;
    }

    /**
     * Only first-column cells containing '-' count as haplotypes, which leaves out header and
     * single-allele cells; the result is each distinct locus string in sorted order.
     */
    String[] getHaplotypeLocii(String[][] haplotypeData)
    {
	Set<String> lociiSets = new TreeSet<String>();
	for (String[] line : haplotypeData)// each allele in turn
	{
	    if (line.length >=1)
	    {
		String cell = line[0];
		if ((cell.indexOf('-')>=0) && (cell.length()>=1))
		{
		    //ignore the rest of the headers : not alleles
		    // for each allele, get the locus
		    String locii = getHLociiString(cell);
		    if (locii.length()>0)
			lociiSets.add(locii);
		}

	    }
	}
	return lociiSets.toArray(new String[lociiSets.size()]);
    }

    /**
     * Sums the second column per locus string, in the order of haplotypeLocii; unparsable values
     * add 0. Example: rows "A*01-B*08" at 40 and "A*02-B*07" at 55 give 95 for "A-B-".
     */
    double[] getFrequencySums(String[][] haplotypeData,String[] haplotypeLocii)
    {
	Map<String,Integer> hLocii = new TreeMap<String,Integer>();
	for (int i=0;i<haplotypeLocii.length;i++)
	    hLocii.put(haplotypeLocii[i], i);

	double[] answers = new double[haplotypeLocii.length];

	for (String[] line : haplotypeData)// each allele in turn
	{
	    if (line.length >=2)
	    {
		String cell = line[0];
		if ((cell.indexOf('-')>=0))
		{
		    //ignore the rest of the headers : not alleles
		    // for each allele, get the locus
		    String locii = getHLociiString(cell);
		    String valueCell = line[1];
		    double value = 0;
		    try
		    {
			value = Double.parseDouble(valueCell);
		    } catch (Exception e) {}
		    int index = hLocii.get(locii);
		    answers[index]+=value; // add to total
		}
	    }
	}
	return answers;
    }


    // check haplotype is ok..
    int checkHaplotypeConsistency(Map<String,Double> freqData)
    {
	String[][] haplotypeData = otherTabs.get(MainPanel.HAPLOTYPEDATA).getRawStrings();

	int errorVal = 0;
	String[] locii = getLocii(freqData);
	// now check that all locii are covered
	Arrays.sort(locii);
	String full = "";
	String fullA = "";
	// Each non-DPB1 locus lowers minLocii, so it ends as the number of DPB1 entries (0 or 1) and
	// the cut-off below raises it to 5.
	int minLocii = locii.length;
	// Example: loci A, B and DPB1 give full "A-B-" and fullA "A-B-DPB1-".
	for (String locus : locii)
	{
	    fullA+=locus +"-";
	    if (!locus.equals("DPB1"))
	    {
		full+=locus+"-";
		minLocii--;
	    }
	}

	String[] haplotypeLocii = getHaplotypeLocii(haplotypeData);

	if (minLocii<5) // with a cut-off for DPB1
	    minLocii=5;
	boolean found= false;
	for (String hl : haplotypeLocii)
	{
	    String[] hlocii = hl.split("-");
	    // split drops the trailing empty part, so "A-B-C-D-E-" gives five loci and passes the
	    // length test.
	    if (hlocii.length>=minLocii) // there's a haplotype long enough
		found=true;
	    if (hl.equals(full)) // there's an exact version; that's best
		found=true;
	    if (hl.equals(fullA)) // a 'full' version, let it through
		found=true; // this will probably be ok
	}

	// Frequencies for DPB1 alone, or for no locus at all, fail the check.
	if (full.length()==0) // no loci other than DPB1
	{
	    return 1;
	}

	if (!found)
	{
	    // tell them which locii are needed and fail the validation
	    if (locii.length<6)
		warnings.add("Error: The haplotypes for locii " + full.substring(0, full.length()-1)
			+" should be submitted");
	    else
		warnings.add("Error: Haplotypes for at least 5 locii should be submitted");
	    return 1;
	}

	double[] frequencies = getFrequencySums(haplotypeData,haplotypeLocii);
	for (int i=0;i<frequencies.length;i++)
	{
	    // Locus strings shorter than 3 characters, such as "A-", are not summed-checked.
	    if (haplotypeLocii[i].trim().length()<3)
		continue; // there was a odd line or haplotype without a locus

	    double val = frequencies[i];
	    // Sums from 90 to 101 percent pass: 95 passes, 88 and 102 fail.
	    if ((val>101)||(val<90))
		{errorVal=1;
		warnings.add("Error: The frequencies for haplotypes at "+ haplotypeLocii[i] +" sum up to "+val+"%");
		}
	}

	return errorVal;
    }

    /**
     * Returns -1 with no haplotype data, otherwise the number of errors, stopping after more than
     * 50; warnings note haplotype alleles with no frequency and alleles whose haplotype share
     * exceeds their allele frequency by more than 0.01.
     */
    int checkHaplotypes(Map<String,Double> freqData)
    {
	String[][] haplotypeData = otherTabs.get(MainPanel.HAPLOTYPEDATA).getRawStrings();
	if (haplotypeData == null)
	    return -1;

	checkHaplotypeConsistency(freqData);

	int errors = 0;
	// now check the haplotypes
	Map<String,MutDouble> data = new HashMap<String,MutDouble>(); // keys are 1 alleles w/ err, vals are summed frequencies
	for (int i=0;i<haplotypeData.length;i++)
	{   
	    Double d = 0.0;
	    try
	    {
		// A row with fewer than two cells throws here and is caught, leaving 0, so it is skipped
		// as not a haplotype.
		d= Double.parseDouble(haplotypeData[i][1]);
	    } catch (Exception e) { }
	    if (d==0) // not a haplotype
		continue;

	    String[] words = haplotypeData[i][0].split("-");
	    if (words.length==1)
	    {
		warnings.add("Error: "+haplotypeData[i][0] +" is not a valid haplotype at line "
		+(1+i) );
		errors++;
	    } 
	    else // a proper haplotype
	    {
		// get the locus
		String locus = "";
		// The locus joins each allele's text before '*', so "A*01:01-B*08:01" gives "AB" and keys
		// "A*01:01!AB" and "B*08:01!AB".
		for (String allele : words)
		{
		    int start = allele.indexOf('*');
		    if (start>-1)
			locus+=allele.substring(0,start);
		}
		for (int j=0;j<words.length;j++)
		{
		    String allele = words[j];
		    // A bare "HLA" word is joined to the next word, so "HLA-A*01:01-HLA-B*08:01" yields
		    // "HLA-A*01:01" and "HLA-B*08:01".
		    if (allele.equalsIgnoreCase("HLA"))
			allele= "HLA-"+words[++j];
		    allele+="!"+locus; // mark as a member of this locus 
		    if (!data.containsKey(allele))
			data.put(allele, new MutDouble());
		    data.get(allele).add(d);
		}
	    }
	}
	// check that they match : 
	// loop through the haplotypes
	double scale = 100;

	for (Map.Entry<String,MutDouble> entry : data.entrySet())
	{
	    String name = entry.getKey();
	    name = name.split("!")[0];
	    // Haplotype percentages are divided by 100 to compare with allele frequencies: 30 in total
	    // becomes 0.30.
	    double value = entry.getValue().getVal() / scale;
	    // loop through the frequencies (filtering out other alleles)
	    double freqSum = 0;
	    for (Map.Entry<String,Double> fentry : freqData.entrySet())
	    {
		// Prefix match, so "A*01" also sums "A*01:01" and "A*01:02".
		if (fentry.getKey().startsWith(name))
		    freqSum+=fentry.getValue();
	    }
	    if (freqSum==0)
	    {
		warnings.add("Error: "+ name + " reported as haplotype, but not frequency");
		errors++; }
	    else
	    {

		double diff = value-freqSum;
		// Example: 0.30 from haplotypes against an allele frequency sum of 0.25 gives a warning;
		// 0.255 against 0.25 does not.
		if (diff>0.01) // 1% error is ok.
		    warnings.add("Warning: "+ name + " reported in "+round.format(value)
		    +" haplotypes, should be below "+round.format(freqSum));
	    }

	    if (errors>50)
		return errors;
	}
	return errors;
    }

    /**
     * Static so getReportString can read the last report without an instance.
     */
    static StringBuilder report = new StringBuilder();
    /**
     * Read by getDialogText to word the haplotype step by the number of loci.
     */
    static Map<String,MutInt> locusCounts = null;
    /**
     * Runs the check without, then with, allowRange when the first result is 0 or less; the second
     * call's result is returned, and locusReported stops its report lines being added twice.
     */
    int checkFrequencies()
    {
	int val1 = checkFrequencies(false);
	if (val1 < 1)
	    val1 = checkFrequencies(true);

	return val1;
    }

    /**
     * Holds one raw data line; it has no equals of its own, so a set keeps every line under an ID
     * even when two are identical.
     */
    class RawLine
    {
	public String[] lineData;
    }
    /**
     * Rebuilt by each crossCheck; maps the first column, the sample ID, to every raw line with
     * that ID.
     */
    Map<String,Set<RawLine>> rawDataMap = new HashMap<String,Set<RawLine>>(); // keys are sample ID values are line data
    // because they can come in any order, store whole lines... 

    StringBuilder resultText = new StringBuilder();

    /**
     * Runs the selected check with CALC_FREQS set, sorts the collected lines and writes them after
     * a header to a file next to the input, then shows where they went and copies them to the
     * clipboard.
     */
    public void generateFrequencies(String fileName)
    {
	resultText = new StringBuilder();
	CALC_FREQS =true; // special print mode
	if (MetaData.polySelected.equals("KIR"))
	{
	    checkFrequenciesKir();
	}
	else
	    checkFrequencies(false);
	CALC_FREQS=false;

	String myString = resultText.toString();
	String[] array = myString.split("\n");
	// String order sorts by allele name, since each line starts with it.
	Arrays.sort(array);
	resultText=new StringBuilder();
	for (String line : array)
	    resultText.append(line + "\n");
	// write to file
	String output = fileName.split("_afnd")[0] +"_generated_allele_freqs.txt";
	String written = "Allele Frequencies written to " + output;
	try{
	    PrintWriter out = new PrintWriter(output);
	    if (!MetaData.polySelected.equals("KIR"))
		out.write("allele\tallele frequency\tphenotype frequency\n");
	    else
		out.write("gene or allele\tphenotype frequency\n");
	    out.write(resultText.toString());
	    out.close();
	}catch(FileNotFoundException e) { e.printStackTrace(); written = "Allele Frequencies could not be written to " + output;}

	myString = resultText.toString();
	JOptionPane.showMessageDialog(null, written);
	StringSelection stringSelection = new StringSelection( myString );
	Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	clipboard.setContents( stringSelection, null ); 

    }


    /**
     * Returns -1 when either table is absent, 1 when the header has no paired columns, else the
     * number of mismatches; each resolved pair must appear, in either order, in some raw line with
     * the same ID.
     */
    int crossCheck()
    {
	//memory intensive check to ensure that resolved data matches raw data
	// build up a map of raw data keyed to CID
	bigWarnings.clear();
	String[][] rawData = otherTabs.get(MainPanel.RAWDATA).getRawStrings();
	String[][] resolvedData = otherTabs.get(MainPanel.RAWDATARESOLVED).getRawStrings();

	if ((rawData==null) ||(resolvedData==null))
	    return -1;

	rawDataMap=new HashMap<String,Set<RawLine>>(); // keys are sample ID values are line data
	for (String[] line : rawData)
	{
	    if (line.length==0)
		continue;
	    String key = line[0]; // this is important as it's the key
	    if (!rawDataMap.containsKey(key))
	    {
		Set<RawLine> ls = new HashSet<RawLine>();
		rawDataMap.put(key,ls);
	    }
	    Set<RawLine> ls = rawDataMap.get(key);
	    RawLine l = new RawLine();
	    l.lineData=line;
	    ls.add(l);
	}

	// get the locii in the raw data (ensure they're the usual form)
	String[] header = otherTabs.get(MainPanel.RAWDATA).getHeader();
	// pair links the two columns of a locus both ways: headers "A_1" in column 1 and "A_2" in
	// column 2 give pair[1]=2 and pair[2]=1; unpaired columns stay 0.
	int[] pair = new int[header.length]; // keep track of the 'ith location in both gene pairs'
	int numPairs = 0;
	for (int i=1;i<header.length;i++)
	{   pair[i]=0;
	String[] left = header[i].split("_");
	if (left.length==0)
	    continue;
	for (int j=i+1;j<header.length;j++)
	{
	    String[] right = header[j].split("_");
	    if (right.length==0)
		continue;
	    if (left[0].equals(right[0])) // same locus in both columns
	    {
		pair[i]=j;
		pair[j]=i;
		numPairs++;
	    }
	}
	}
	if (numPairs==0)
	{
	    warnings.add("Error: Matching Loci not found in header");
	    return 1;
	} 
	int errors = 0;
	for (String[] line : resolvedData)
	{
	    String key = line[0];
	    // A second cell containing "_" marks a header line, which is not checked.
	    if ((line.length>1)&&line[1].contains("_")) // skip headers
		continue;
	    if ((key.trim().length()<1)||(key.trim().toLowerCase().equals("untyped")))
		continue; // surreptiously ignore untyped stuff
	    for (int col=1;col<line.length;col++)
	    { // check each data word is in the rawdata
		String word = line[col];

		// Columns beyond the raw header must be blank; any text there counts as an error.
		if (col>=pair.length) // blank column
		{
		    if (word.trim().length()>0)
		    { warnings.add("Error:  unknown data "+ word + " in column "+col);
		    errors ++;
		    }
		}
		else
		{
		    int gp = pair[col];
		    // Checks each pair once from its first column; unpaired columns have 0 here and are
		    // therefore not checked.
		    if (gp<col)
			continue; // the pair is checked from its first column
		    String nextWord=line[gp];

		    if (rawDataMap.containsKey(key))
		    {
			Set<RawLine> ls = rawDataMap.get(key);
			int gotWord=0;
			for (RawLine l : ls )
			{   // check each line for the word
			    // Matching uses contains, so a resolved "A*01:01" matches a raw cell
			    // "A*01:01/A*01:02".
			    if ( (    l.lineData[col].contains(word)) &&
				    (l.lineData[gp].contains(nextWord)))
			    { gotWord++;
			    break; }
			    if ( (    l.lineData[gp].contains(word)) &&
				    (l.lineData[col].contains(nextWord)))
			    { gotWord++;
			    break; }
			}// end finding that gene pair in a line under that subj id
			if (gotWord==0)
			{
			    warnings.add("Error: Resolved data contains "+word + " , " + nextWord + " not in Raw Data");
			    errors ++;
			}
		    }
		    else // subj id not found
		    {
			warnings.add("Error: ID "+ key+" not found in raw data");
			errors ++;
		    }
		}
	    }
	    // Stops after more than 50 errors, checked after each complete line.
	    if (errors>50)
		return errors;
	} // end looping through lines

	return errors;
    }

    /**
     * Checks the loci with a sample size in the demographic data all appear in the frequency
     * table, returning 4 if not; else appends one "count" line per frequency locus to the report
     * and returns 0, also 0 when no frequency data exists.
     */
    int checkFrequenciesOnly()
    {
	String[][] rawFreq = otherTabs.get(MainPanel.FREQUENCYDATA).getRawStrings();

	if (rawFreq==null)
	    return 0; // error in another field
	Set<String> loci = new HashSet<String>();
	// Starts at 1 to skip the header row; "A*02:01" adds locus "A".
	for (int i=1;i<rawFreq.length;i++)
	{
	    String[] alleles = rawFreq[i][FrequencyData.namePos].split("\\*");
	    loci.add(alleles[0]);
	}

	Map<String,Integer> lc = otherTabs.get(MainPanel.METADATA).getLocusCounts();
	int err = 0;
	for (String allele : lc.keySet())
	{
	    if (!loci.contains(allele))
	    {
		warnings.add("Error: Sample size for "+allele+ " reported, but not present");
		err++;
	    }
	}
	if (err>0)
	    return 4;

	for (String fLocus : loci)
	{
	    // The per-locus sample size replaces the overall one when present: overall 100 and A at 96
	    // give "count\tA\t96".
	    int count = otherTabs.get(MainPanel.METADATA).getSamplesize();
	    if (lc.containsKey(fLocus))
	    {
		count = lc.get(fLocus);
	    }
	    String line = "count\t"+fLocus+"\t"+count+"\n";
	    if (!locusReported)
		report.append(line);
	}
	locusReported=true;
	return 0;
    }
    // check not only calculated allele freq, but the freqs are actually submitted too
    void computeFrequencies()
    {
	// Saves and restores the caller's CALC_FREQS so the flag is only set for this run.
	boolean old = CALC_FREQS;
	CALC_FREQS=true;
	if (MetaData.polySelected.equals("KIR"))
	{
	    checkFrequenciesKir();
	}
	else
	    checkFrequencies(false);

	CALC_FREQS=old;
	return;
    }

    // ** keeping KIR separate from HLA; *this* is the KIR path ** //
    int checkFrequenciesKir()
    {
	int errors = 0;
	bigWarnings.clear();
	String[][] resolvedData = otherTabs.get(MainPanel.RAWDATARESOLVED).getRawStrings();	
	String[][] rawFreq = otherTabs.get(MainPanel.FREQUENCYDATA).getRawStrings();
	// With CALC_FREQS and no frequency file, an empty table lets the counts still be computed.
	if ((CALC_FREQS)&&(rawFreq==null))
	    rawFreq=new String[0][0];
	if ((rawFreq==null) ||(resolvedData==null))
	    return -3;

	// A resolved table starting with AFNDTool.BLANKTEXT has nothing to check and passes.
	if (resolvedData[0][0].startsWith(AFNDTool.BLANKTEXT))
	    return 0;
	HashMap<String,Integer> dataCounts = new HashMap<String,Integer>();
	int total=0;
	for (String[] line : resolvedData) {
	    // count each valid gene/allele, and each subject that has one
	    boolean hasAllele=false;
	    for (String word : line) {
		// A word is counted each time it appears, so the same gene twice in a line counts twice
		// while the subject is counted once.
		if ((word.length()>0) && (parent.isValid(word)>0)) {
		    if (!dataCounts.containsKey(word))
			dataCounts.put(word,0);
		    dataCounts.put(word,dataCounts.get(word)+1);
		    hasAllele=true; 
		}
	    }
	    if (hasAllele)
		total++;
	}
	if (CALC_FREQS)
	{
	    for (String allele : dataCounts.keySet())
	    {
		// Example: a gene found in 20 of 50 subjects gives 40.0.
		double freq = dataCounts.get(allele)*100.0/total;
		resultText.append(allele+"\t"+freq+"\n");
	    }
	    return 0;
	}
	// ensure raw data is complete (check all alleles found)
	// and point to correct row & col in the raw data
	HashMap<String,Integer> dataFound = new HashMap<String,Integer>();

	// also ensure locus doesnt exceed 2*100%
	HashMap<String,Double> locusSum = new HashMap<String,Double>();

	for (int r=0;r<rawFreq.length;r++)
	{
	    Double d = 0.0,a=0.0;
	    try
	    {
		d= Double.parseDouble(rawFreq[r][FrequencyData.phenoPos]);
	    } catch (Exception e) { }
	    try
	    {
		a= Double.parseDouble(rawFreq[r][FrequencyData.allelePos]);
	    } catch (Exception e) { }
	    double range = 1.01;
	    // Pass 0 checks the phenotype percentage within 1.01; pass 1 checks the allele frequency
	    // converted below, within 50.01.
	    for (int j=0;j<2;j++) // check both freqs and alleles
	    {
		if (d>0)
		{
		    String allele = rawFreq[r][0];
		    if (allele.indexOf('*')>-1)
		    { String locus = allele.split("\\*")[0];
		    if (!locusSum.containsKey(locus))
			locusSum.put(locus, 0.0);
		    // The value of both passes is added to the locus total whenever it is above 0.
		    locusSum.put(locus, locusSum.get(locus)+d);
		    }
		    if (!dataCounts.containsKey(allele))
		    { warnings.add("Error: Frequency for "+allele+ " reported = "+round.format(d)+ " but not found in raw data");
		    errors++;
		    break; // just in case
		    }

		    // ensure frequency (once) is about right
		    if ((j==0)&&(dataFound.containsKey(allele)))
		    {
			warnings.add("Error: Frequency for "+allele+ " reported more than once");
			errors++;
			break; // just in case
		    }
		    dataFound.put(allele, 0);

		    double freq = dataCounts.get(allele)*100.0/total;
		    double diff = Math.abs(d-freq);
		    // Values more than twice the computed one plus the margin are not reported. Example:
		    // reported 40 against computed 38.5 differs by 1.5 and is below 78.01, so it is an
		    // error.
		    if ((diff>range)&& (d<freq*2+range)) // ignore case where it's *too* big
		    {
			warnings.add("Error: Frequency for "+allele+ " reported = "+round.format(d)+ " but calculated as "+round.format(freq));
			errors++;
			break; // just in case
		    }
		}
		d=0.0;
		if (a>0)
		{
		    // Example: an allele frequency of 0.36 gives (1 - 0.8) * 100 = 20.
		    d = ((1-Math.sqrt(1-a)))*100;
		}
		range = 50.01; // +50% error margin
	    }

	}
	for (String locus : locusSum.keySet())
	{
	    // Example: phenotype values for one locus summing to 210 give an error.
	    if (locusSum.get(locus)>200)
	    {
		double d = locusSum.get(locus);
		warnings.add("Error: Frequency for sum of "+locus+ " should be below 200%, but was reported as "+round.format(d));
		errors++;
	    }
	}

	// Every counted word needs a row in the frequency file, otherwise it is an error.
	for (String allele : dataCounts.keySet())
	{
	    if (!dataFound.containsKey(allele))
	    { // allele not present in frequencies file
		warnings.add("Error: No frequency for "+allele+ " was reported ");
		errors ++;
	    }
	}

	return errors;
    }

    /**
     * Runs checkFrequenciesOnly and turns any exception into code 2, which changeStatus shows as
     * "Raw data and Frequencies do not match.".
     */
    int checkFrequencies(boolean allowRange)
    {
	try {
	    return checkFrequenciesOnly();
	} catch (Exception ex)
	{
	    ex.printStackTrace();
	    return 2;
	}
    }

    // this is set from the dialog
    static String descriptionForResolved = null;
    /**
     * Null until a description is entered in one of the dialogs.
     */
    public static String getResolvedInformation()
    {
	return descriptionForResolved;
    }

    // handles the panel for requiring description
    public static void enterDescription()
    {
	Frame root = (Frame)SwingUtilities.getRoot(MainPanel.instance);
	SmallDescriptionDialog c = new SmallDescriptionDialog(root, true);
	c.setVisible(true);
    }

    /**
     * Text area for the reason and a skip button; the owning dialog adds the button's listener.
     */
    static class DescriptionEntry extends JPanel
    {
	private static final long serialVersionUID = 35695193384509507L;
	public final JButton skip;
	public final JTextArea textEntry;
	public DescriptionEntry()
	{
	    skip = new JButton("Proceed without Resolved Raw Data");
	    textEntry = new JTextArea(5,40);

	    this.setLayout(new BorderLayout());
	    JPanel textEntryButtons = new JPanel();
	    textEntryButtons.setLayout(new BorderLayout());
	    textEntryButtons.add(skip,BorderLayout.EAST);
	    this.add(textEntry,BorderLayout.CENTER);
	    this.add(textEntryButtons,BorderLayout.SOUTH);
	    JLabel desc = new JLabel(descriptionString);
	    this.add(desc,BorderLayout.NORTH);
	}
    }

    /**
     * Static so it can be opened from enterDescription without a panel instance.
     */
    static class SmallDescriptionDialog extends JDialog
    {
	private static final long serialVersionUID = -1267102413030265326L;

	public SmallDescriptionDialog(Frame owner, boolean modal)
	{
	    super(owner, modal);
	    init();
	    setLocationRelativeTo(owner);
	}

	private void init()
	{
	    setTitle("Enter Description");
	    setLayout(new BorderLayout());
	    final DescriptionEntry enterPanel = new DescriptionEntry();
	    enterPanel.setBorder(new EmptyBorder(6,6,6,6));
	    add(enterPanel,BorderLayout.CENTER);
	    enterPanel.skip.addActionListener(new ActionListener()
	    {
		@Override
		public void actionPerformed(ActionEvent e)
		{
		    descriptionForResolved = enterPanel.textEntry.getText();
		    // The text is stored whatever its length, but only more than 3 characters switch
		    // resolved data off: "n/a" is kept without calling setResolved(false).
		    if (descriptionForResolved.length()>3)
			MainPanel.setResolved(false);
		    SmallDescriptionDialog.this.dispose();
		}});
	    pack();
	}
    }

    /**
     * Inner class because its title and text come from the panel's dialog methods.
     */
    class DescriptionDialog extends JDialog
    {
	private static final long serialVersionUID = -1267102413030265326L;

	public DescriptionDialog(Frame owner, boolean modal)
	{
	    super(owner, modal);
	    init();
	    setLocationRelativeTo(owner);
	}

	private void init()
	{
	    setTitle(getDialogHeader(MainPanel.RAWDATARESOLVED));
	    JButton more =  new JButton("advanced");
	    JButton Ok =  new JButton("OK");
	    setLayout(new BorderLayout());
	    JPanel buttonPanel = new JPanel();
	    buttonPanel.setLayout(new BorderLayout());
	    buttonPanel.add(more,BorderLayout.WEST);
	    buttonPanel.add(Ok,BorderLayout.EAST);
	    JPanel fullPanel= new JPanel();
	    fullPanel.setLayout(new BorderLayout());
	    final DescriptionEntry enterPanel = new DescriptionEntry();
	    enterPanel.setVisible(false);
	    buttonPanel.add(Ok,BorderLayout.EAST);
	    // The description entry starts hidden; "advanced" shows it and pack grows the dialog to
	    // fit.
	    buttonPanel.add(enterPanel,BorderLayout.SOUTH);
	    add(buttonPanel,BorderLayout.SOUTH);

	    JTextArea text = new JTextArea(getDialogText(MainPanel.RAWDATARESOLVED));
	    text.setEditable(false);
	    text.setBorder(new EmptyBorder(12,12,12,12));
	    fullPanel.add(buttonPanel,BorderLayout.SOUTH);
	    fullPanel.add(text,BorderLayout.CENTER);
	    fullPanel.setBorder(new EmptyBorder(6,6,6,6));
	    add(fullPanel);
	    // Opening the dialog marks resolved data as in use; only the skip button with a long
	    // enough description switches it off again.
	    MainPanel.setResolved(true);
	    more.addActionListener(new ActionListener()
	    {
		@Override
		public void actionPerformed(ActionEvent e)
		{
		    enterPanel.setVisible(true);
		    pack();
		}});
	    Ok.addActionListener(new ActionListener()
	    {
		@Override
		public void actionPerformed(ActionEvent e)
		{
		    DescriptionDialog.this.dispose();
		}});
	    enterPanel.skip.addActionListener(new ActionListener()
	    {
		@Override
		public void actionPerformed(ActionEvent e)
		{
		    // As in the small dialog, more than 3 characters are needed to mark resolved data as
		    // not in use.
		    descriptionForResolved = enterPanel.textEntry.getText();
		    if (descriptionForResolved.length()>3)
			MainPanel.setResolved(false);
		    DescriptionDialog.this.dispose();
		}});
	    pack();
	}
    }
}
