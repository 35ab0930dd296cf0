/*
 * Builds the tool's main window panel and loads the allele reference tables that its tabs use to
 * check and expand allele names. The constructor reads the KIR allele list and the allele history,
 * then calls nmdpLoad for the code, group and convert tables, and then builds the metadata,
 * frequency and haplotype tabs behind an Entry tab. Each table comes from a file in the working
 * directory when one exists and useLocalFiles is set, and from a bundled resource otherwise. When
 * the group files' header date is too old, nmdpLoad offers a download. The download runs on a
 * SwingWorker behind a modal dialog and writes new copies under those same working-directory
 * names. The static helpers go through instance, so a MainPanel must be constructed before any of
 * them is called.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class MainPanel extends JPanel {

	/**
	 * Age limit in days for the date in a group file's header line; nmdpLoad offers a download
	 * when that date is older than this.
	 */
	final static int MAX_IMGT_AGE = 100;
	
	public static final int METADATA=0;
	
	/**
	 * These tab indices are not final: the constructor sets FREQUENCYDATA to 1, HAPLOTYPEDATA to
	 * 2, RAWDATA to 3 and RAWDATARESOLVED to 4 before building the tabs, so the first two match
	 * positions in allTabs.
	 */
	public static int RAWDATA=1;
	
	public static int RAWDATARESOLVED=2; 
	
	public static int FREQUENCYDATA=3;
	
	public static int HAPLOTYPEDATA=4;
	
	/**
	 * When true, a data file with the expected name in the working directory replaces the bundled
	 * resource; the downloads write to exactly those names.
	 */
	static boolean useLocalFiles=true;
	
	private static final long serialVersionUID = -5178885435791368478L;
	
	/**
	 * Shared by every instance; index 0 holds the Entry tab and the allTabs entries follow, so
	 * each pane index is one more than the tab's allTabs index.
	 */
	public static JTabbedPane mainTabPanel = new JTabbedPane();
	
	JPanel panel1=new JPanel();
	JPanel panel2=new JPanel();
	
	final String typeUrl="ftp://ftp.ebi.ac.uk/pub/databases/imgt/mhc/hla/Allelelist_history.txt";
	final String typeFileName="Allelelist_history.txt";
	final String typeFile="/data/Allelelist_history.txt"; // use local copy initially
	
	final String KIRtypeFileName="Allelelist.txt";
	final String KIRtypeFile="/data/Allelelist.txt";
	
	final String KIRtypeUrl="ftp://ftp.ebi.ac.uk/pub/databases/ipd/kir/Allelelist.txt";
	final String nmdpFileName="alpha.v3.txt";
	final String nmdpUrl="https://hml.nmdp.org/mac/files/alpha.v3.zip";
	final String nmdpFile="/data/alpha.v3.txt";
	final String convertFile="/data/convert.txt";
		
	final String pGroupUrl="http://hla.alleles.org/wmda/hla_nom_p.txt";
	final String gGroupUrl="http://hla.alleles.org/wmda/hla_nom_g.txt";
		
	final String pGroupFileName="hla_nom_p.txt";
	final String gGroupFileName="hla_nom_g.txt";
	final String pGroupFileRaw="/data/hla_nom_p.txt";
	final String gGroupFileRaw="/data/hla_nom_g.txt";
	
	final String bannerFile="/files/banner.bmp";
	
	Entry enterTab;
	
	public static MainPanel instance;
	
    /**
     * Both getters go through the static instance and its Entry tab, so they fail until the
     * constructor has run.
     */
    public static int getTab() {
    	return instance.enterTab.wizardTab;
    }
    
    public static File getFile() {
    	return instance.enterTab.getFile();
    }
	
	public static boolean wizardMode=false;
	
	public static boolean ambiguousKIR=false;
	
	public static void setWizard(boolean wizardOn) {					
		wizardMode=wizardOn;
		instance.enterTab.setEnabledTabs();		
	}
	
	//returns the allele with a trailing suffix removed when only the suffixed form is known
	public String checkSuffix(String allele) {
		//trim whitespace, and make upper case - for comparison
		String check=allele.toUpperCase().trim();
		if (alleleList.containsKey(check)) return check;		
		// A name missing from alleleList is shortened only if it ends in a letter and appears in
		// alleleSuffixList. For example, if A*01:01N is there but not in alleleList, the N is
		// dropped to give A*01:01. An empty input throws on charAt.
		char ch = check.charAt(check.length()-1); 
		if ((ch >= '0' && ch <= '9')) {
			return check;			
		}
		if (!alleleSuffixList.containsKey(check)) return check;
		return check.substring(0, check.length() - 1);
	}
	
	/**
	 * Returns the latest release number in whose history column the name appears, or 0 when the
	 * name is unknown; in KIR mode a known or empty name gives Integer.MAX_VALUE instead.
	 */
	public int isValid(String allele) {
		if (MetaData.polySelected.equals("KIR")) {
			String check=allele.toUpperCase().trim();
			// A trailing N is stripped only from KIR names without '*', so 2DL1N is checked as
			// 2DL1; a name with both '*' and a trailing N returns 0.
			if (check.endsWith("N")) {if (check.indexOf('*')>-1) return 0; check=check.substring(0,check.length()-1); }
			if (check.length()>0 && !KirAlleleList.containsKey(check)) return 0;			
			return Integer.MAX_VALUE;
		}
				
		//trim whitespace, and make upper case - for comparison
		String check=allele.toUpperCase().trim();
		if (!alleleList.containsKey(check)) return 0;
		return alleleList.get(check);
	}
	
	public static boolean resolvedRequired=true;
	
	public static void setResolved(boolean isRequired) {
		resolvedRequired=isRequired;
	}
	
	public static boolean getResolved() {
		return resolvedRequired;
	}
	
	/**
	 * Keys are history names cut back at a ':' with the original's last letter appended; values
	 * are the highest release they came from.
	 */
	Map<String, Integer> alleleSuffixList=new HashMap<String, Integer>();	
	/**
	 * Every history name and each of its ':'-shortened forms, mapped to the highest release in
	 * which it occurs.
	 */
	Map<String, Integer> alleleList=new HashMap<String, Integer>();	
	/**
	 * Maps a KIR locus, the locus without its first three characters, and each full allele name to
	 * the first column of its row in the KIR list.
	 */
	Map<String, String> KirAlleleList=new HashMap<String, String>();
	
	/**
	 * versions[i] is the release number heading history column i; versions[0] stays 0 because
	 * column 0 is not a version.
	 */
	int[] versions;
	
	public void changeTab(int i) {
		mainTabPanel.setSelectedIndex(i);
	}
	
	public void loadCommand(int tab) {		
		String fname=allTabs.get(tab).loadFileDialog();
		if (fname == null || fname.length() < 1) return;		
		// The tab's reset result becomes the status value shown against the loaded file name.
		int value=allTabs.get(tab).reset();		
		enterTab.changeStatus(fname, tab, value);					
	}
	
	public static void resetAll() {
	    for (TabPanel tab : instance.allTabs) {
	    	tab.reset();
	    }
	}
	
	public void resetTab(int i, int val) {
		enterTab.changeStatus(i, val);
		// A nonzero value switches the view back to the Entry tab at pane index 0.
		if (val !=0) mainTabPanel.setSelectedIndex(0);
	}
	
	public void resetTab(int i, int val, String name) {
		enterTab.changeStatus(name, i, val);
		if (val !=0) mainTabPanel.setSelectedIndex(0);
	}
	
	List<TabPanel> allTabs = new ArrayList<TabPanel>();
	
	// convert tables...
	Map<String, String> convertTable;
	
	// for convert only
	Map<String, String> gCodeTable;
	
	//nmdp positive feed conversions
	Map<String, String> nmdpTable;
	Set <String> nmdpGeneric;
	
	public int latestVersion() {
		return versions[1];
	}	
	
    /**
     * Keeps the highest version seen for a key, so the order of history columns does not matter.
     */
    void addtoAlleleSuffixList(String addWord, int version) {
    	String word=addWord.trim().toUpperCase();
   		 if (!alleleSuffixList.containsKey(word)) {
    		   alleleSuffixList.put(word, version);
    	    }
    	    else {
    	    	Integer comp=alleleSuffixList.get(word);
    	    	if (comp<version) {
    	    		alleleSuffixList.put(word, version);
    	    	}
    	   	}    	 
     } 
	
    void addtoAlleleList(String addWord, int version) {
    	String word=addWord.trim().toUpperCase();
   		 if (!alleleList.containsKey(word)) {
    		   alleleList.put(word, version);
    	    }
    	    else {
    	    	Integer comp=alleleList.get(word);
    	    	if (comp<version) {
    	    		alleleList.remove(word);
    	    		alleleList.put(word, version);
    	    	}
    	   	}    	 
     }    
  
	/**
	 * Expands a code-based allele cell into a '/'-separated list. Lookups try gCodeTable first,
	 * then nmdpTable, and any cell matching neither is returned as given. cPrefix is added to each
	 * expanded allele unless the cell already starts with it.
	 */
	public String nmdpConvert (String cell, String cPrefix){
		
		if (cell==null) return cell;
		
		String key=cPrefix+cell;
		key=key.toUpperCase();
				
		if (cell.startsWith(cPrefix)) {		 			// for full codes...
			key=cell;
		}
		
		// The key is the uppercased cPrefix+cell, or the cell as given when it already starts with
		// cPrefix. On a hit, splitting and rejoining returns the stored expansion, with any
		// trailing empty parts dropped.
		if (gCodeTable.containsKey(key)) {
			String full=gCodeTable.get(key);
						
			String[] alleles=full.split("/");				// allow for multiple expansions...
			String result="";
			
			for (String allel : alleles) {
				if (result.length() > 0) {
					result = result + "/" + allel;
				} else {
					result = result + allel;
				}
			}
			
			return result;			
		}
		
		int colonPos=cell.indexOf(':');
		
		// Without ':', the text after '*', or the whole cell, is checked against the generic
		// codes, and colonPos points at '*', or before the cell when there is none, so rest is
		// taken after it.
		if (colonPos < 0) {
			
			String part = cell;
			colonPos=cell.indexOf('*');
			if (colonPos < 0) {
				colonPos=-1;
			} else {
				part=cell.substring(colonPos+1); 
			}
			
			if (nmdpGeneric.contains(part)) {
				return cell;
			}
			
		}
		
		// With a colon, everything after the first ':' is the code, so the cell A*01:AB looks up
		// AB.
		String rest=cell.substring(colonPos+1).toUpperCase();
	
		if (!nmdpTable.containsKey(rest)) {		
			return cell;
		}
		
		// With no ':' or '*', colonPos is -1 and the prefix is empty.
		String prefix=cell.substring(0, Math.max(colonPos, 0));
		
		if (prefix.startsWith(cPrefix)) {
			cPrefix = ""; // so not duplicated in result				
		}
		
		String full=nmdpTable.get(rest);
		
		String[] alleles=full.split("/");				// allow for multiple expansions...
		
		String result="";
		
		for (int i=0; i< alleles.length; i++) {
			String allel = alleles[i];
			// For example, with cPrefix HLA-, the cell A*01:AB and a table entry AB -> 01/02 give
			// HLA-A*01:01/HLA-A*01:02. Expansions that already hold a ':' are kept whole rather
			// than joined to the prefix.
			if (alleles[i].indexOf(':') < 0) {
				allel=prefix+":"+allel;
			}									
			// ensure local prefix
			
			allel=cPrefix + allel;
			// checkSuffix also uppercases and trims, and it drops a trailing letter when only the
			// shortened suffixed form is listed.
			allel=checkSuffix(allel);
			
			if (result.length() > 0) {
				result = result + "/" + allel;
			} else {
				result = result + allel;
			}
		}
		
		return result;			
	}
	
	/**
	 * Resolves up to three HTTP 301/302 redirects and returns the final URL; ftp URLs are returned
	 * without any connection being made.
	 */
	String redirectCheck(String urlString) throws MalformedURLException, IOException {
		String url = urlString;
		
		if (url.startsWith("ftp:")) {
			return urlString;
		}
		
		HttpURLConnection conn;
		
		for (int i=0; i <3; i++) {			
			URL resourceUrl = new URL ( url );
			conn = (HttpURLConnection) resourceUrl.openConnection ();
			conn.setConnectTimeout ( 15000 );
			conn.setReadTimeout ( 15000 );
			conn.setInstanceFollowRedirects ( false );
			conn.setRequestProperty ( "User-Agent", "Mozilla/5.0..." );
			
			switch (conn.getResponseCode ())
			{
			    case HttpURLConnection.HTTP_MOVED_PERM:
			    case HttpURLConnection.HTTP_MOVED_TEMP:
			        String location = conn.getHeaderField("Location");
			        // Location is URL-decoded and then resolved against the current URL, so both
			        // relative and absolute targets work.
			        location = URLDecoder.decode(location, "UTF-8");			       
			        URL base = new URL ( url );
			        URL next = new URL ( base, location );  // Deal with relative URLs
			        url = next.toExternalForm ();
			        break;
				// Any other status ends the loop by pushing i past its limit. After three
				// redirects the last Location is returned without being requested.
				default:  i=3;
			}
		}
			
		System.err.println("Redirect to "+url);
				
		return url;
	}
	
	//download a URL to a local file
	public void saveUrl(String filename, String urlString, JLabel pgr) throws MalformedURLException, IOException
	{
	   urlString = redirectCheck(urlString);
		
	   // While set, this names the partial file that the dialog's close handler or downloadFiles
	   // deletes; it is cleared only after the copy ends without an exception.
	   abortedFile=filename;
	   pgr.setText(urlString);
	   
	   int total=0;
	   
	   BufferedInputStream in = null;
	   FileOutputStream fout = null;
	   try
	   {
	      in = new BufferedInputStream(new URL(urlString).openStream());
	      fout = new FileOutputStream(filename);

	      final int chunkSize = 16384;
	      byte data[] = new byte[chunkSize];
	      
	      int count;
	      while ((count = in.read(data, 0, chunkSize)) != -1)
	      {
	         fout.write(data, 0, count);
	         
	         //show download progress...	         
	         total=total+count;
	         // Progress is shown in megabytes of 1048576 bytes, e.g. 3,145,728 bytes shows as 3.0
	         // mb.
	         double mb=total/1048576.0;
	         pgr.setText(urlString+" "+String.format("%.01f",mb)+" mb ");    
	      }
	   }
	   finally
	   {
	      if (in != null )
	         in.close();
	      if (fout != null)
	         fout.close();
	   }
	   
	   abortedFile="";
	}
	
	//download a zipped file and write its first entry to disk
	public void saveUrlZip(String filename, String urlString, JLabel pgr) throws MalformedURLException, IOException
	{
	        // Unlike saveUrl, this does not check for redirects.
	        abortedFile=filename;
		   
		    pgr.setText(urlString);		   		  		  
		  
		    BufferedInputStream in = null;
		    FileOutputStream fout = null;
			
			try {
											
				in = new BufferedInputStream(new URL(urlString).openStream());
				ZipInputStream zis = new ZipInputStream(in);
				
		        fout= new FileOutputStream(filename);

		        // Only the first zip entry is written; an empty archive leaves an empty output
		        // file.
		        ZipEntry zipEntry = zis.getNextEntry();
		        
		        if (zipEntry != null) {
		        
		        final int chunkSize = 16384;
			    byte buffer[] = new byte[chunkSize];
			    
		        int len;
		        int total=0;
		        
		        while ((len = zis.read(buffer)) > 0) {	     		    
		        	fout.write(buffer, 0, len);	
		        	total=total+len;
			        double mb=total/1048576.0;
			        pgr.setText(urlString+" "+String.format("%.01f",mb)+" mb ");
		        }
	        
		        }
	     
		    } finally {
		    	if (in != null )
			         in.close();
			    if (fout != null)
			         fout.close();
			}
		    
		  abortedFile="";
	}	  
	
    //download new data file versions locally (via user prompt)	
	
	String abortedFile="";
	
	void startDownload() {
		   		   
		   JFrame f = null;
		   
		   // Modal with no owner frame, so setVisible below blocks its caller until done()
		   // disposes the dialog. That means downloadData returns only after every download has
		   // finished or failed.
		   final JDialog dlgProgress = new JDialog(f, "Please wait...", true); 
		   final JLabel lblStatus = new JLabel("Attempting file downloads, this may take a few minutes depending on your connection speed ...");
		   final JLabel currentFile = new JLabel("File:");
		   final JPanel cp = new JPanel();
		   
		   cp.setBorder(new EmptyBorder(20, 20, 20, 20) );
		   cp.add(currentFile);
		   
		    final JProgressBar pbProgress = new JProgressBar(0, 100);		    
		    pbProgress.setIndeterminate(true);
		    		   
		    dlgProgress.add(BorderLayout.CENTER, cp);
		    dlgProgress.add(BorderLayout.NORTH, lblStatus);
		    dlgProgress.add(BorderLayout.SOUTH, pbProgress);
		    dlgProgress.getRootPane().setBorder(new EmptyBorder(20, 20, 20, 20) );
		    dlgProgress.pack();		    
		    dlgProgress.setLocationRelativeTo(null);
		  		   		   
		   // Closing the dialog deletes the file being written and ends the whole process rather
		   // than continuing with partial data.
		   dlgProgress.addWindowListener(new WindowAdapter()
				    {
				        @Override
				        public void windowClosing(WindowEvent e)
				        {
				        	System.err.println("Download aborted during "+abortedFile);
				        	if (abortedFile.length() > 1) {				        		
				        		File f=new File(abortedFile);
				        		f.delete();			        		
				        	}				        	
				        	System.exit(0);
				        }
				    });
		   
		   final SwingWorker<Void, Void>  sw = new SwingWorker<Void, Void>()
		    {
		        @Override
		        protected Void doInBackground() throws Exception
		        {
		        	downloadFiles(currentFile);
		            return null;
		        }
		 
		        @Override
		        protected void done()
		        {
		        	dlgProgress.dispose();
		        }
		 
		    };
		    
		    // The worker has to start before setVisible, because setVisible does not return until
		    // done() disposes the dialog.
		    sw.execute();
		    
		    dlgProgress.setVisible(true);
		    
   }
	
	void downloadFiles(JLabel pgress) {
		try {
			// Any failure stops the downloads that follow; files already written stay on disk, and
			// the file being written is deleted, as when the dialog is closed.
			saveUrlZip (nmdpFileName, nmdpUrl, pgress);
			
		    saveUrl (typeFileName, typeUrl, pgress); 
		    
		    saveUrl (KIRtypeFileName, KIRtypeUrl, pgress);
		    
		    saveUrl (gGroupFileName, gGroupUrl, pgress);
		    
		    saveUrl (pGroupFileName, pGroupUrl, pgress);
		    
		    abortedFile="";
		    		    		  		    
		    pgress.setText("");			
			
	    } catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (abortedFile.length() > 1)
				new File(abortedFile).delete();
		}
		  	  	  
	}
	
	Map<String, String> downloadData(int days) {
		int n = JOptionPane.showConfirmDialog(
			    null,
			    "Your IMGT/HLA data is "+days+" days old - would you like to download new data directly?",
			    "Download request",
			    JOptionPane.YES_NO_OPTION);
		
		// On No the existing local or bundled files are reloaded as they are.
		if (n==JOptionPane.YES_OPTION) {
			// Runs synchronously, so by the time this returns the fresh files, or whatever part of
			// them succeeded, are on disk.
			startDownload();
		} 
		
		// Cleared before reloading so that nmdpLoad skips the date check and cannot prompt again
		// during this process.
		checkDownload=false;		
		
		// The reload rebuilds nmdpGeneric, convertTable and gCodeTable as well as the returned
		// map, replacing the partly filled tables of the calling nmdpLoad.
		return nmdpLoad();
	}
	
	static boolean checkDownload=true;
	
	//load file containing nmdp allele unravelling (priority keys)
	Map<String, String> nmdpLoad(){
		// Builds the nmdp code map it returns, sets nmdpGeneric, convertTable and gCodeTable as
		// side effects, and may redirect to downloadData when a group file's date is old.
		Map<String, String> nmdpTab = new HashMap<String, String>();
		nmdpGeneric = new HashSet<>();
		convertTable = new HashMap<String, String>();
		gCodeTable = new HashMap<String, String>();
				
		  try {
		   	InputStream inputStream = this.getClass().getResourceAsStream(nmdpFile);
		    			       
		   	File localFile = new File(nmdpFileName);		
		   	
			// A working-directory copy, such as one written by downloadFiles, replaces the bundled
			// resource.
			if (localFile.exists() && useLocalFiles) {					
				inputStream=new FileInputStream(localFile);				
			} 
		        
		    if (inputStream != null) {
		        BufferedReader br=new BufferedReader(new InputStreamReader(inputStream));
	            
		        String line;
	        			  	        		  	       
		        while ((line=br.readLine()) != null) {	
		        	 String [] words=line.split("\t");
		        	 // The map is keyed by column 1. A row whose column 0 has no '*' also marks
		        	 // its trimmed key as generic, and nmdpConvert then leaves such codes
		        	 // unexpanded when no ':' precedes them.
		        	 if (words.length >2) {
		        	 nmdpTab.put(words[1].toUpperCase(),words[2].toUpperCase());
		        	 String key=words[1].toUpperCase().trim();
		        	 if (words[0].indexOf('*') < 0) {
		        		 nmdpGeneric.add(key);
		        	 }
		        	}
		        }	        	  
		        br.close();
		    }	      
		    
		    // for convert only...		    
			int i=0;
			
			//read files containing new g code descriptors (and p names)			
			while (i< 2) {
				String fileName;
				// Pass 0 reads the P-group file and pass 1 reads the G-group file, each from a
				// local copy or the bundled resource.
				if (i > 0) fileName=gGroupFileName; else fileName=pGroupFileName;
				File tmpFile = new File(fileName);		
				
			    if (tmpFile.exists()) {				    	
					if (useLocalFiles) {					
					  inputStream = new FileInputStream(tmpFile); 				
					}					
				} else {
					if (i == 0) {
						inputStream = this.getClass().getResourceAsStream(pGroupFileRaw);
					} else {
						inputStream = this.getClass().getResourceAsStream(gGroupFileRaw);
					}				
				}
								
			    BufferedReader br=new BufferedReader(new InputStreamReader(inputStream));
		        
		        String line;
	        			  	        		  	       
		        while ((line=br.readLine()) != null) {			      
			        	 String [] words=line.split(";");
			        	 
			        	 // Only while checkDownload is true: a '#' line containing the word date:
			        	 // is followed by a yyyy-MM-dd date. Any parse failure is ignored, and the
			        	 // file is then treated as current.
			        	 if (checkDownload && words[0].startsWith("#")) {
			        		 
			        		 
			        		 boolean gd=false;
			        		 
			        		 //check for recent date string
			        		 try {
			        				for (String w :line.split(" ")) {
			        					
			        					if (gd) {
			        					    Date date1 = new SimpleDateFormat("yyyy-MM-dd").parse(w);
			        					    Date today = new Date();
			        					    // Age in whole days, truncated; 86400000 is the number
			        					    // of milliseconds in a day.
			        					    int days=(int)((today.getTime()-date1.getTime())/86400000);
			        					    if (days > MAX_IMGT_AGE) {
			        					    	br.close();
			        					    	// The fresh load's tables replace everything read so
			        					    	// far, and its map becomes this call's result.
			        					    	return downloadData(days);
			        					    }
			        					}
			        					
			        					if (w.equals("date:")) {
			        						gd=true;				        						
			        					}
			        				}
			        			
			        			} catch (Exception e) {}
			        		 
			        	 }			        			        								
			        	 
			        	 // Rows need a third field longer than three characters. The key is field
			        	 // 0 joined to field 2 and the value is field 1, uppercased and trimmed,
			        	 // which is the form nmdpConvert builds from cPrefix and the cell.
			        	 if (words.length >2 && words[2].length()>3) {
			        	 //for nearly all nmdp names we only need to use the p name.
			        	 String key=(words[0].toUpperCase().trim()+words[2].toUpperCase().trim());
			        	 String value=words[1].toUpperCase().trim();
			        	 
			        	 gCodeTable.put(key,value);	
			        	 }
			        } 
		        br.close();
		        
		        i++;
			}
		    
		    //Convert table
			
	        inputStream = this.getClass().getResourceAsStream(convertFile);
		    
		    // The convert table is read only from the bundled resource, with no local override,
		    // using the same tab-separated column 1 to column 2 layout as the code file.
		    BufferedReader br=new BufferedReader(new InputStreamReader(inputStream));
	            
	        String line;
       			  	        		  	       
	        while ((line=br.readLine()) != null) {	
	        	 String [] words=line.split("\t");
	        	 if (words.length >2) {
	        	 convertTable.put(words[1].toUpperCase(),words[2].toUpperCase());	        
	        	}
	        }
	        br.close();
	        			
		  } catch (Exception e)
		  {
		    // On failure, the tables keep the rows read so far and the partly built map is still
		    // returned.
		    e.printStackTrace();		    
		  }
		  
		  return nmdpTab;
		
	}
	
	/**
	 * Maps the seven-decimal numeric value of an allele name to the names that produce it;
	 * fixDecimal reverses this lookup.
	 */
	static Map<String, Set<String>> timeBuffer = new HashMap<String, Set<String>>();
	
	//convert decimal version to component alleles
	static void addToTimes(String input) {
		String [] allele = input.split("\\*");
		if (allele.length < 2) return;
		String number = allele[1];
		String [] parts = number.split(":"); 
		if (parts.length == 0 || parts.length> 13) return;
		
		double value=0;
		
		// The value is the first field over 24, plus the second over 1440, plus the third over
		// 86400. For example, B*07:68:01 gives 0.3388889 for B*07:68 and then 0.3389005 for
		// B*07:68:01.
		double frac=24;
		for (int i=0; i< 3;i++) {
			
			try {
				double partValue = Double.parseDouble(parts[i]);
				// A second field below 60 ends the method before anything is recorded. A missing
				// or non-numeric field also ends it through the catch, after any shorter form has
				// already been stored.
				if (i==1 && partValue < 60) return;
				
				value=value+(partValue/frac);
				frac=frac*60;
			} catch (Exception e) {
				return;
			}
			
			if (i > 0) { // so not an integer only update...
				String key=String.format("%.7f", value);
				String output=allele[0]+"*"+parts[0]+":"+parts[1];
				if (i == 2) {
					output=output+":"+parts[2];
				}

				if (!timeBuffer.containsKey(key)) {
					timeBuffer.put(key, new HashSet<String>());
				}

				timeBuffer.get(key).add(output);
			}
		} 
		
	}
	
	//===================================
	
	static Map<String, String> fixDecimalCache = new TreeMap<String, String>();	
		
    static GridPanel KIRDataTab;
		
	static GridPanel DataTab;
	
	static GridPanel KIRDataResolvedTab;

	static GridPanel DataResolvedTab;

	public static MetaData metaTab;
	
	public String [] kirAlleles;
	
    public static String fixDecimal(String input, String locus) {
    	
    	// Results are cached per locus and input; only successful conversions are cached, so
    	// misses are recomputed on every call.
    	if (fixDecimalCache.containsKey(locus+input)) {
    		return fixDecimalCache.get(locus+input);
    	}
    	
    	try {    		
    		double value=Double.parseDouble(input);
    		String key=String.format("%.7f", value);
    		
    		// For an input with no entry, all is null and the loop throws; the catch then returns
    		// the input unchanged.
    		Set<String> all = timeBuffer.get(key);
    		String returnVal=null;
    		String output="";
    		// Matching names are joined with '/' for the result, while the log line also shows
    		// Resolver's count for each one; e.g. input 0.3388889 with locus B gives B*07:68.
    		for (String allele : all) {
    			if (allele.startsWith(locus)) {
    				output += allele+" ("+Resolver.getCount(allele)+") / ";
    				if (returnVal == null) {
    					returnVal = allele;
    				} else {
    					returnVal = returnVal +"/"+allele;
    				}
    			}
    		}
    		
    		if (returnVal==null) return input;    		
    		
    		System.err.println("Converted "+input+" to "+output);
    		
    		fixDecimalCache.put(locus+input, returnVal);
    		return returnVal;
    		
    	} catch (Exception e) {
    		return input;
    	}
    }
			
	public static void setKIR() {		
	}
	
	public static void setHLA() {
	}
	

	//===================================
	
	public MainPanel() {		
		
		// Set first so that the static helpers and the tabs built below can reach this panel.
		instance=this;
		ImagePanel bannerPanel=new ImagePanel();		
								
		this.setLayout (new BorderLayout());	
								
		add (mainTabPanel, BorderLayout.CENTER);
		
		try {								
				BufferedImage banner = ImageIO.read(this.getClass().getResourceAsStream(bannerFile));
				bannerPanel.setBackground(banner, null);										
			  			 			 			 			
			  InputStream inputStream = this.getClass().getResourceAsStream(KIRtypeFile);
			    			       
			  File localFile = new File(KIRtypeFileName);		
			   		   
			  if (localFile.exists() && useLocalFiles) {					
			    inputStream = new FileInputStream(localFile); 				
			  }
		         
		       BufferedReader br=new BufferedReader(new InputStreamReader(inputStream));	        
		        String line;
	        			  	        		  	       
		        while ((line=br.readLine()) != null) {			       
			        	 if (line.startsWith("#")) continue;
			        	 
			        	 String [] words=line.split(",");
			        	 
			        	 if (words.length < 2) continue;			        	 
			        	 
			        	 // The locus is the part of column 1 before '*', so KIR2DL1*001 maps
			        	 // KIR2DL1, 2DL1 and KIR2DL1*001 to that row's first column.
			        	 String locus=words[1].split("\\*")[0];
			        	 
			        	 KirAlleleList.put(locus,words[0]);			        	 
			        	 
			        	 if (locus.length()> 3) {
			        		 KirAlleleList.put(locus.substring(3),words[0]);
			        	 }			        	 
			        	 KirAlleleList.put(words[1],words[0]);
			        }	        	  
		        br.close();
	 		   		   		  		  
			  KirAlleleList.put("2DL5", "2DL5");
		      
		      // Must run before the history is read, because its tables are needed by nmdpConvert;
		      // an old-date prompt and download can happen here.
		      nmdpTable=nmdpLoad();
		 		      
		      InputStream historyStream = this.getClass().getResourceAsStream(typeFile);
	    			      		       		      
		      File historyFile = new File(typeFileName);
		      	      
		      if (historyFile.exists() && useLocalFiles) {					
		    	  historyStream=new FileInputStream(historyFile);								
			  } 
		      
		      
			  BufferedReader historyReader=new BufferedReader(new InputStreamReader(historyStream));
		        //skip comment lines to the header line				       
		      
		      String historyLine=historyReader.readLine();
		      
		      // Comment lines are skipped to reach the header row of release numbers; a file
		      // holding only comments makes historyLine null and throws here.
		      while (historyLine.startsWith("#")) {
		    	  historyLine=historyReader.readLine();
		      }
		      
		      String [] header=historyLine.split(",");
		      
		      //last version of file is first
		      versions = new int[header.length];		 
		      		       
		      for (int i=1; i<header.length; i++) {		    	   
		    	   int version = Integer.parseInt(header[i]);
		    	   versions[i]=version;
		      }
		      
		      Resolver.loadReport("worldwide total");
		      
		      while ((historyLine=historyReader.readLine()) != null) {		    	  
		    	  	if (historyLine.startsWith("#")) continue;
			        String [] words=historyLine.split(",");
			        
			        // Column 1 holds the newest name (see versions), so only that name feeds the
			        // decimal lookup.
			        addToTimes(words[1]);
			        
			        for (int i=1; i< words.length; i++) {		    	   
			    	   String word = words[i];			    	   
		    		   String addWord = word.toUpperCase();		    		   
		    		   addWord=addWord.trim();
		    		   
		    		   // The suffix is the last character when it is a letter and empty when it is
		    		   // a digit.
		    		   String suffix=addWord.substring(addWord.length()-1);
		    		   char suffix_c = suffix.charAt(0);
		    		   if ((suffix_c >= '0' && suffix_c <= '9')) suffix="";
		    		   
		    		   addtoAlleleList(addWord,versions[i]);		    		   
		    		   
		    		   //singularise permit field exclusion from loaded file - remove suffix and sub alleles
		    		   int colIndex = addWord.lastIndexOf(':');		    		   
		    		   
		    		   // Each ':'-shortened form is recorded with this column's version. For
		    		   // example, A*01:01:01:02N adds A*01:01:01, A*01:01 and A*01 to alleleList
		    		   // and A*01:01:01N, A*01:01N and A*01N to alleleSuffixList.
		    		   while (colIndex > 0) {
		    			   addWord=addWord.substring(0, colIndex);
		    			   addtoAlleleList(addWord,versions[i]);
		    			   addtoAlleleSuffixList(addWord+suffix,versions[i]);	
		    			   colIndex = addWord.lastIndexOf(':');
		    		   }		    		   
		    	  }
		      }		  			
		      historyReader.close();
		  } catch (Exception e)
		  {
		    // Any read failure leaves the tables partly filled and the panel is still built, so
		    // later checks treat the missing names as unknown.
		    System.out.println("Cannot read allelelist for verification");
		    e.printStackTrace();		    
		  }
						
		add(bannerPanel, BorderLayout.NORTH);
		
		metaTab = new MetaData(this, METADATA);
		allTabs.add(metaTab);
		
		// Reassigned so that each constant equals the allTabs index of the tab built with it:
		// metadata 0, frequency 1, haplotype 2.
		FREQUENCYDATA=1;
		HAPLOTYPEDATA=2; 
		
		RAWDATA=3;
		RAWDATARESOLVED=4;
		allTabs.add(new FrequencyData(this, FREQUENCYDATA));
		allTabs.add(new HaplotypeData(this, HAPLOTYPEDATA));
		
		enterTab=new Entry(allTabs, this);
		
		mainTabPanel.addTab(enterTab.getTitleBar(), enterTab);
		
		for (TabPanel tab: allTabs) {
			mainTabPanel.addTab(tab.getTitleBar(), tab);
		}	
		
		// set main window size - fit to screen and avoid extreme size
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		
		// If AFNDTool.SCALE is 256, scale stays 213. A 1920x1080 screen then gives h = 898, capped
		// to 770, and w = 1597. The width w2 = 770*409/256 = 1230 fits within w, so the preferred
		// size is 1230x770.
		int scale=213;  
		int scalew=409;
		
		//check for hi-res..
		scale=(scale*AFNDTool.SCALE)/256;		
		scale=Math.min(scale, 230);
		
		int h=(((int)d.getHeight())*scale)/256;
		if (h > (770*AFNDTool.SCALE)/256) h=(770*AFNDTool.SCALE)/256;		
		
		int w=(((int)d.getWidth())*scale)/256;
		 
		int w2=(h*scalew)/256;
		
		// When the width taken from the height is wider than the screen allows, the width is
		// pinned and the height is recomputed from it.
		if (w2 > w) {			
			w2=w;
			h=(w*256)/scalew;
		}	

		enterTab.initEnabledTabs();
		
		this.setPreferredSize(new Dimension(w2, h));
	}		
	
	void sendErrorReport(String text) {
	   if (enterTab != null) enterTab.sendErrorReport(text);
	}
	
	public void showHelp(boolean vis) {
		for (TabPanel tab: allTabs) {
			tab.setHelp(vis);
			enterTab.setHelp(vis);
		}
	}
}
