package uk.ac.pelvovel.iib.afndtools;

import javax.swing.JFileChooser;

/**
 * The file chooser that all tabs share (TabPanel.fc), so each dialog opens in the folder that was
 * used last.
 */
public class NewFileChooser extends JFileChooser {
	private static final long serialVersionUID = -6407316123506226470L;
}
