/*
 * Builds and starts the main window of a desktop upload tool. main checks the heap size and, if
 * needed, relaunches the jar with a larger heap. It then picks a UI scale from the screen size,
 * builds the frame on the Swing event thread and waits for it before showing a splash. The
 * constructor installs an application-wide Ctrl+Shift keyboard dispatcher, the MainPanel, and File
 * and Help menus whose items forward to MainPanel, Entry, ZipFiles and related classes. SCALE must
 * be settled in main before any window is built, because every size computed here reads it.
 * Instance is the hand-off between the event thread and main.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class AFNDTool extends JFrame {
    
    /**
     * Only when this is above zero do the Ctrl+Shift shortcuts for H, 5, 6, 7, C, I, 2, 4 and T
     * act; R and G work at any value.
     */
    int expertMode=0;  
    // If we want to disable the ability to upload raw data
    public static final boolean DISABLE_RAW=true; 
    /**
     * Base of 256 means one to one: every pixel size is written as n*SCALE/256, so at 320 a
     * 50-pixel gap becomes 50*320/256 = 62.
     */
    public static int SCALE = 256; 
    public static final boolean ALLOW_NO_RESOLVED=true;
    
    public static final boolean ALLOW_WIZARD=true; 
    public static final String BLANKTEXT="ThisFileIsBlank";

    public static String version="1.18";
    String about="Allelefrequencies.net Upload Tool\nVersion "+version+".4 Feb 2025\nIMGT/HLA Release 3.59.0\nSample Lab, Northfield College\n";
    private static final long serialVersionUID = -865274687422043182L;
    
    /**
     * Shows the about text one centred label per line between scaled spacers, modal to the whole
     * application, closed by its button or the window control.
     */
    class AboutDialog extends JDialog {
    	private static final long serialVersionUID = 1325275727291189906L;

		public AboutDialog() {
            setTitle("About");
            setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
            add(Box.createRigidArea(new Dimension(0, (50*SCALE/256))));

            for (String text : about.split("\n")) {
                JLabel name = new JLabel(text);
                name.setAlignmentX(0.5f);
                add(name);
            }

            add(Box.createRigidArea(new Dimension(0, (25*SCALE/256))));
            JButton close = new JButton("Close");
            close.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					dispose();					
				}            	
            });
            close.setAlignmentX(0.5f);
            add(close);
            
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            setSize(400*SCALE/256, 260*SCALE/256);
        }
    }

 String[] menuOptions = {"Load Demographic Data",
		 "Load Raw Data with Ambiguities", "Load Resolved Raw Data", "Load Frequency Data", "Load Haplotype Data", "Create a Zip File"};
 /**
  * The constructor installs this list in place of menuOptions, so menu item positions passed to
  * loadCommand count from this list: 0 demographic, 1 frequency, 2 haplotype.
  */
 String[] menuOptionsNoRaw = { "Load Demographic Data", "Load Frequency Data", "Load Haplotype Data", "Create a Zip File" };
    Date BuildDate;
    
    // Connect to test server instead of live
    public static boolean TEST_MODE = false;
    /**
     * Registered with the focus manager, so it sees key presses for every window of the
     * application; returning true consumes the key, false lets normal handling go on.
     */
    private class KeyDispatcher implements KeyEventDispatcher {
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getID() != KeyEvent.KEY_PRESSED)
                return false;
        	// Exact equality, so only Ctrl+Shift with no other modifier qualifies; Ctrl+Shift+Alt
        	// or a bare key falls through untouched.
        	if (e.getModifiers()!=(KeyEvent.SHIFT_MASK|KeyEvent.CTRL_MASK)) {
        		return false;
        	}
        	if (e.getKeyCode() == KeyEvent.VK_R) {
            	// Ctrl+Shift+R resolves the currently loaded file for the selected region.
            	String filename = MainPanel.getFile().getAbsolutePath();
            	String region = MetaData.regionSelected;
            	Resolver.resolve(filename,region,true);
                return true;
            }              
        	if (expertMode>0) {
	        	if (e.getKeyCode() == KeyEvent.VK_H) {
	            	HaplotypeData.amendFreq();
	                return true;
	            }
	        	
        		if (e.getKeyCode()==KeyEvent.VK_5) {
        			RawData.trimSelected(5);
        			return true;
        		}
        		if (e.getKeyCode()==KeyEvent.VK_6) {
        			RawData.trimSelected(6);
        			return true;
        		}
        		if (e.getKeyCode()==KeyEvent.VK_7) {
        			RawData.trimSelected(7);
        			return true;
        		}
        	}
        	if (expertMode>0) {
	        	if (e.getKeyCode() == KeyEvent.VK_C) {
	        		RawData.autoCorrectSelected();
	            	return true;
	        	}
	            if (e.getKeyCode() == KeyEvent.VK_I) {
	            	RawData.removeErrorsSelected();
	                return true;
	            }
        	}
        	// The restart branches call System.exit right after launching the new JVM, so they
        	// never return to the dispatcher.
        	if (expertMode>0 && e.getKeyCode() == KeyEvent.VK_2) {
        		System.err.println("AFND Upload Tool Restart with 2gb heap size");
        		startSecondJVM("2g");
        		System.exit(0);
        	}
        	if (expertMode>0 && e.getKeyCode() == KeyEvent.VK_4) {
        		System.err.println("AFND Upload Tool Restart with 4gb heap size");
        		startSecondJVM("4g");
        		System.exit(0);
        	}
        	if (e.getKeyCode()==KeyEvent.VK_G) {
            	String filename = MainPanel.getFile().getAbsolutePath();
            	MainPanel.instance.enterTab.generateFrequencies(filename);
        		return true;
        	}
            // Switching to the test server also forces advanced mode, both on MainPanel's flag and
            // through setWizard.
            if (expertMode>0 && e.getKeyCode() == KeyEvent.VK_T) {
              	MainPanel.wizardMode=false;
            	MainPanel.setWizard(false);
            	UploadWindow.setTestServer();
        		TEST_MODE=true;
                return true;
            }
            return false;
        }
    }

    public AFNDTool() {
        super("Allele Frequencies Net Upload Tool");

        setDefaultCloseOperation(EXIT_ON_CLOSE);
    	
        // Any failure reading either icon lands in the catch before setIconImages, so the frame
        // then keeps the platform default icon.
        List<Image> icons = new ArrayList<Image>();
        try {
        	String[] files= new String[] {
        			"/files/afnd_icon.png",
        			"/files/afnd_icon_16.png",
        	};
        	for (String filename : files) {
	        	BufferedImage i = ImageIO.read(this.getClass().getResourceAsStream(filename));
	        	icons.add(i);
        	}
        	setIconImages(icons);      	
        } catch (Exception e1) {
        }     

        KeyboardFocusManager manager;
        manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Installed before the panel and menus are built, so shortcuts are live as soon as the
        // frame exists.
        manager.addKeyEventDispatcher(new KeyDispatcher());
        final MainPanel mainPanel = new MainPanel();
        add(mainPanel);

    	menuOptions=menuOptionsNoRaw;     
        final JMenuBar menuBar = new JMenuBar();
        
        final JMenu menu = new JMenu("File");
        final JMenu helpMenu= new JMenu("Help");
        menuBar.add(menu);
        menuBar.add(helpMenu);
        for (int i = 0; i < menuOptions.length; i++) {
        	JMenuItem menuItem;
        	menuItem=new JMenuItem(menuOptions[i]);
            menu.add(menuItem);
            // Copied into a final local so each anonymous listener keeps its own item position.
            final int val=i;
            
            menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
			 		// The zip item is recognised by its label rather than its position, so it
			 		// keeps working whichever option list is installed.
			 		if (menuOptions[val].startsWith("Create")) {
			 			createZipFile();
			 		} else {
			 			mainPanel.loadCommand(val);
			 		}
				}
            });
        }
        		
        JMenuItem exitItem = new JMenuItem("Exit");
        menu.addSeparator();
        menu.add(exitItem);
        setJMenuBar(menuBar);

        exitItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                dispose();
                System.exit(0);
            }
        });
        
        JMenuItem aboutItem = new JMenuItem("About");
        helpMenu.add(aboutItem);
        aboutItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
	            AboutDialog ab=new AboutDialog();
	            ab.setLocationRelativeTo(AFNDTool.this);
	            ab.setVisible(true); 
			}
        });

        JMenuItem helpItem = new JMenuItem("Show Help");
        helpMenu.add(helpItem);
        helpItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// helpOn is a field initialised before this constructor body runs, so the first
				// click sees false, shows help and relabels the item "Hide Help Window".
				if (helpOn) {
					helpItem.setText("Show Help Window");
				} else {
					helpItem.setText("Hide Help Window");
				}
				helpOn = !helpOn;
				mainPanel.showHelp(helpOn);				
			}      	
        });
        
        final JMenuItem modeItem = new JMenuItem("Switch to Advanced Mode");
        helpMenu.add(modeItem);
		// Simple mode is set before the listener exists, matching the item's starting "Switch to
		// Advanced Mode" label; each click flips both the mode and the label.
		MainPanel.setWizard(true);
        modeItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (MainPanel.wizardMode) {
					modeItem.setText("Switch to Simple Mode");
				} else {
					modeItem.setText("Switch to Advanced Mode");
				}
				MainPanel.setWizard(!MainPanel.wizardMode);
			}      	
        });
        
        final JMenuItem disableResolvedItem = new JMenuItem("Disable Resolved Raw Data");
        helpMenu.add(disableResolvedItem);
        disableResolvedItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Entry.enterDescription();				
			}   	
        });
        
        final JMenuItem ambiguousKirItem = new JMenuItem("Allow Ambiguous KIR Data");
        helpMenu.add(ambiguousKirItem);
        ambiguousKirItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MainPanel.ambiguousKIR=true;
			}
        });
        
        JMenuItem errorReportItem = new JMenuItem("Send Error report");
        helpMenu.add(errorReportItem);
        errorReportItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TextEntryDialog t=new TextEntryDialog(
						AFNDTool.this,
						"Error reporting",
						"Your files and error strings will be sent to AFND for analysis. \nPlease briefly describe your error below"
						,"");
				String code=t.toString();
				// The report is sent only when the dialog yields a non-null description.
				if (code!=null) {
					mainPanel.sendErrorReport(code);
				}
			}   	
        });
        
        // pack sizes the frame from its children before it becomes visible.
        pack();
        setVisible(true);

    }
    boolean helpOn = false;
    
    void createZipFile() {
 		ZipFiles.save(Entry.getFiles(),Entry.getReportString());
    }
    
     /**
      * Runs on the event thread; look-and-feel failures are printed, and the frame is still built
      * with whatever defaults were applied.
      */
     static void createAndShowGUI() {
        try {
            Locale.setDefault(new Locale("en", "US"));
            for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
            // The default font scales like other sizes: 14 at SCALE 256, 17 at 320.
            UIManager.getLookAndFeelDefaults().put("defaultFont", new Font("SansSerif", Font.PLAIN, 14*SCALE/256));
            UIManager.getLookAndFeelDefaults().put("ScrollBar.minimumThumbSize", new Dimension(30,30));
            UIManager.put("control",new Color(248,250,252));
            UIManager.put("nimbusBlueGrey",new Color(161,217,251));
            UIManager.put("text",new Color(18,43,123));  
        } catch (Exception e) {           
            e.printStackTrace();
        }
        
        // Assigned last, once the frame is fully built and visible, so the main thread's wait ends
        // only after construction finishes.
        Instance = new AFNDTool();
    }
    /**
     * volatile so the polling loop in main, running on a different thread, sees the assignment
     * made on the event thread.
     */
    public static volatile AFNDTool Instance=null; 
   
 	/**
 	 * Relaunches the same code location with the given -Xmx value, but only when that location is
 	 * a .jar file; when running from a class directory nothing starts, yet callers still exit.
 	 */
 	public static void startSecondJVM(String memory) {
 	    try {
 	      File f = new File(AFNDTool.class.getProtectionDomain()
 	          .getCodeSource().getLocation().toURI().getPath());
 	      String pathToJar = f.toString();
 	      // Create args for new JVM
 	      ProcessBuilder pb = new ProcessBuilder("java", "-Xmx"+memory, "-jar",
 	          pathToJar);
 	      if (!pathToJar.toLowerCase().endsWith(".jar")){
 	    	  return;
 	      }
 	      
 	      pb.start();
 	    } catch (Exception e) {
 	      e.printStackTrace();
 	    }
 	  }
    
    public static void main(final String[] arguments) {
    	/* Check heap size, if less than 500mb, then restart with a bigger one */
    	long memsize=Runtime.getRuntime().maxMemory();
    	System.err.println("AFND Upload Tool Starting with "+(memsize/1024/1024)+"mb");
    	// Below 500 MiB of max heap the tool relaunches with 768m and this process ends.
    	if (memsize<500*1024*1024) {
    		System.err.println("AFND Upload Tool Restart with larger heap size");
    		startSecondJVM("768m");
    		System.exit(0);
    	}
    	int h=(int)java.awt.Toolkit.getDefaultToolkit().getScreenSize().getHeight();
        int w=(int)java.awt.Toolkit.getDefaultToolkit().getScreenSize().getWidth();
        // The smaller screen dimension drives scaling, and each threshold compounds: 256 becomes
        // 320 above 1200, 400 above 1800 and 500 above 2200.
        int size=Math.min(w,h);
        SCALE=256;
        if (size>1200) {
        	SCALE=SCALE*5/4;
        }
        if (size>1800) {
        	SCALE=SCALE*5/4;
        }
        if (size>2200) {
        	SCALE=SCALE*5/4;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
			public void run() {
                createAndShowGUI();
           }
       });
        // Polls every 250 ms until createAndShowGUI has published the frame, so the splash always
        // gets a non-null owner.
        while (Instance==null) {
        	try {
        		Thread.sleep(250);
        	} catch (Exception e) {
        		
        	}
        }
       new Splash(Instance);
    }

}
