/*
 * Provides the demographic metadata tab, a grid form whose entries are the EditType subclasses
 * listed in the form array, saved to and loaded from a plain text file with one entry per line.
 * The constructor lays out each entry in form order, using its title, height, help and spacer.
 * saveFile writes each entry's text ended by a tab. reset reads the entries back by position, and
 * checkData then outlines each field by its validate result. Combo boxes cascade through
 * triggerChange: ancestry fills the sub-continent list, sub-continent fills the country list, and
 * country sets the geographic region from regionMap, all driven by the static continent and
 * country arrays.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

/**
 * Exposes this form's values and file handling to the rest of the tool through the TabPanel
 * overrides: getEmail, getSamplesize, getLocusCounts, saveFile, reset and switchTo. It does not
 * declare file, parent, warnings, the scroll panes or the buttons it hides or enables, so these
 * are inherited.
 */
public class MetaData extends TabPanel {

/**
 * Explanations shown in privacyBox for the privacy choices: EditPrivacy shows publicText for
 * option 1, analysisText for option 2 and privateText for option 3.
 */
String publicText = "The raw data (genotype), demographic data, allele and haplotype frequencies will be made available on the Allele Frequencies Net Database website.  \nThis data may be freely downloaded and used for any purpose.";
String analysisText = "The demographic data, allele and haplotype frequencies will be made available on the Allele Frequencies Net Database website.  \nThis data may be freely downloaded and used for any purpose.\n\nThe raw data will NOT be made available to download.  \nThis raw data may form part of statistical analysis which is performed on the Allele Frequencies Net Database website for academic, testing, and validation purposes. \nIn the event that any such statistical analysis may allow a non-trivial portion of the original raw data to be inferred, the results will NOT be made available beyond the curators of the Allele Frequencies Net Database website.\n";
String privateText = "The demographic data, allele and haplotype frequencies will be made available on the Allele Frequencies Net Database website.  \nThis data may be freely downloaded and used for any purpose.\n\nThe raw data will NOT be made available to download.  \nThis raw data may form part of statistical analysis which is performed on the Allele Frequencies Net Database website for necessary testing and validation purposes. \nThe results of these tests will NOT be made publically available.\n";

	private static final long serialVersionUID = 5650061982097190865L;

	/**
	 * Modal picker that lists each language name from languages as a button. Clicking a name
	 * writes its code and quoted name into the source entry, and Cancel writes nothing. Because
	 * the dialog is modal, setVisible(true) at the end of the constructor blocks until a button
	 * disposes it.
	 */
	public class LanguageDialog extends JDialog implements ActionListener {
		private static final long serialVersionUID = -4276447094228961075L;
		
		EditType source;
		
		public LanguageDialog(JFrame parent, EditType _source) {
			super(parent, "Language Browser", true);
			source = _source;
			setLayout(new BorderLayout());
			JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new GridLayout(0,1));
			// languages is a TreeMap, so the buttons appear in sorted name order. The map is
			// filled by loadLanguages in the MetaData constructor, before any click can open this
			// dialog.
			for (String lang : languages.keySet()) {
				JButton button = new JButton(lang);
				button.addActionListener(this);
				mainPanel.add(button);
			}
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// Sizes are scaled by AFNDTool.SCALE / 256 in integer arithmetic, multiplying first so
			// nothing is truncated early. A SCALE of 512, for instance, gives a 680 by 1280 dialog
			// around a 600 by 1240 scroll area.
			setPreferredSize(new Dimension(340 * AFNDTool.SCALE / 256, 640 * AFNDTool.SCALE / 256));
			JScrollPane js = new JScrollPane(mainPanel);
			js.setPreferredSize(new Dimension(300 * AFNDTool.SCALE / 256, 620 * AFNDTool.SCALE / 256));
			js.getVerticalScrollBar().setUnitIncrement(16);
			add(js, BorderLayout.CENTER);
			
			// cancelButton is an instance field initializer, and Java runs those before the
			// constructor body, so the button already exists here even though it is declared
			// further down.
			cancelButton.addActionListener(this);
			add(cancelButton, BorderLayout.SOUTH);
			
			pack();
			setLocationRelativeTo(parent);
			setVisible(true);
		}



		JButton cancelButton = new JButton("Cancel");
		@Override
		public void actionPerformed(ActionEvent e) {
			// Any source other than Cancel is one of the language buttons. A name found in
			// languages is written as its code, a space and the quoted name, so a language file
			// line of Name, tab, ab/cd gives ab "Name". Every path then hides and disposes the
			// dialog.
			if (e.getSource() != cancelButton) {
			JButton b = (JButton)e.getSource();
			String text = b.getText();
			if (languages.containsKey(text))
				source.setText(languages.get(text) + " \"" + text + "\"");
			else
				source.setText(text);
			}
			setVisible(false);
			dispose();
		} 
		
	}
	
	public String getTitleBar() {
		return "Demographic Data";
	}

	public String getHelp() {
		return "Please enter Demographic Metadata on this screen.\n* denotes optional fields";
	}

	/**
	 * Contract each form entry meets. The title is the row label and validate feeds checkData.
	 * getText and setText carry the entry through one line of the saved file. The height steers
	 * layout: a negative height leaves the entry out, 0 puts it on one row with the next two
	 * entries, and a positive height is the grid row advance (and the area's row count for text
	 * entries).
	 */
	abstract class EditType {

		/**
		 * Component placed in the form and outlined by checkData. Combo and check-box entries
		 * leave this null and return their own component from getField instead.
		 */
		JComponent field;

		abstract String getTitle();

		abstract int getHeight();

		abstract boolean validate();

		public JComponent getField() {
			return field;
		}

		/**
		 * By default an entry saves as an empty line and ignores loaded text.
		 */
		public void setText(String text) {
		}

		public String getText() {
			return "";
		}

		public String getToolTip() {
			return null;
		}

		public JComponent getHelp() {
			return null;
		}

		public JComponent getSpacer() {
			return null;
		}
	}

	/**
	 * Shared by every MetaData instance. The constructor gives each a raised bevel border, and an
	 * entry's getSpacer returns one to draw a full-width divider row below that entry.
	 */
	static JPanel spacer = new JPanel();
	static JPanel spacer2 = new JPanel();
	static JPanel spacer3 = new JPanel();
	static JPanel spacer4 = new JPanel();
	static JPanel locusCountSpacer = new JPanel();

	/**
	 * Base for free-text entries, backed by a wrapping JTextArea 40 columns wide.
	 */
	abstract class EditTextType extends EditType {

		public EditTextType() {
			super();
			// getHeight and getToolTip are called on the subclass from this constructor, before
			// the subclass's own fields are initialised, so overrides must return constants.
			// Height 0, used by the coordinate entries, still gets a one-row area.
			int h = Math.max(getHeight(), 1);
			JTextArea textField = new JTextArea(h, 40);
			textField.setLineWrap(true);
			textField.setWrapStyleWord(true);
			String tooltip = getToolTip();
			if (tooltip != null)
				textField.setToolTipText(tooltip);
			field = textField;
		}

		public String getText() {
			JTextArea textField = (JTextArea) field;
			return textField.getText();
		}

		public void setText(String text) {
			JTextArea textField = (JTextArea) field;
			textField.setText(text);
		}

	}

	/**
	 * Base for short numeric text entries. The value is blank or a whole int unless a subclass
	 * overrides validate.
	 */
	abstract class EditNumericType extends EditTextType {

		public EditNumericType() {
			super();
			// Replaces the area built by the EditTextType constructor with a narrow 1-row,
			// 6-column one, so numeric entries lose the tooltip and word-wrap style set there.
			JTextArea textField = new JTextArea(1, 6);
			textField.setLineWrap(true);
			field = textField;
		}

		/**
		 * Blank passes. Otherwise the whole text must parse as an int: '12' passes, while '12.5',
		 * ' 12' and '3000000000' (past the int range) fail.
		 */
		boolean validate() {
			if (getText().length() == 0)
				return true;
			try {
				Integer.parseInt(getText());
			} catch (Exception e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Base for drop-down entries whose choices come from getOptions when the entry is built.
	 */
	abstract class EditComboType extends EditType {

		/**
		 * The drop-down itself. field stays null for these entries, which is why getField is
		 * overridden to return this.
		 */
		JComboBox<String> comboField;

		/**
		 * Called once during construction to fill the list. Heritage2 and Heritage3 later replace
		 * the items through resetOptions.
		 */
		abstract String[] getOptions();

		public JComponent getField() {
			return comboField;
		}

		/**
		 * Hook run on each action event of the drop-down. Heritage1, Heritage2 and EditCountry
		 * override it to update the entries that depend on them.
		 */
		public void triggerChange(JComboBox<String> bx) {
		}

		public EditComboType() {
			super();
			new MenuItems();
			comboField = new JComboBox<String>(getOptions());
			comboField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					triggerChange((JComboBox<String>) e.getSource());
				}
			});
		}

		public String getText() {

			return (String) comboField.getSelectedItem();
		}

		/**
		 * Selects option 0 first, then the first option equal to text ignoring case. Unknown or
		 * empty text therefore leaves option 0, and of two equal options the first wins. Each
		 * selection fires the action listener, which is how loading Heritage1 rebuilds heritage2's
		 * list before heritage2's own text is applied.
		 */
		public void setText(String text) {

			comboField.setSelectedIndex(0);

			for (int i = 0; i < comboField.getItemCount(); i++) {
				String optionName = comboField.getItemAt(i);
				if (text.equalsIgnoreCase(optionName)) {
					comboField.setSelectedIndex(i);
					break;
				}
			}
		}
	}

	/**
	 * Read-only wrapping text box that shows the explanation for the chosen privacy option. It is
	 * not in form; it appears only as EditPrivacy's help component.
	 */
	class PrivacyText extends EditType {
		JTextArea text;
		public PrivacyText() {
			super();
			text = new JTextArea();
			text.setMargin(new Insets(8,8,8,8));
			text.setEditable(false);
			text.setWrapStyleWord(true);
			text.setLineWrap(true);
			field = text;
			}
	/**
	 * The 4-pixel matte border plus 10, 10, 15, 10 padding is combined into errorBorder and shown
	 * only while the box holds text.
	 */
	Border redBorder = BorderFactory.createMatteBorder(4,4,4,4, new Color(50,100,50));
	Border blankBorder = BorderFactory.createEmptyBorder(10, 10, 15, 10);
	Border errorBorder = new CompoundBorder(redBorder, blankBorder);

	public void setText(String ntext) {
		text.setText(ntext);
		// Empty text removes the border altogether rather than restoring a default one.
		if (ntext.length() > 0)
			field.setBorder(errorBorder);
		else
			field.setBorder(null);
	}
	

		
		String getTitle() { return ""; }
		int getHeight() { return 2; }
		boolean validate() { return true; }
	}
	/**
	 * Shared between EditPrivacy, which writes the explanation into it, and the layout, which
	 * shows its field below the privacy drop-down.
	 */
	PrivacyText privacyBox = new PrivacyText();
	
	/**
	 * Base for entries answered by ticking any number of options, shown as a row of check boxes.
	 */
	abstract class EditCheckBoxType extends EditType {

		JCheckBox boxes[];
		JPanel comboField = new JPanel();

		abstract String[] getOptions();

		public JComponent getField() {
			return comboField;
		}

		public EditCheckBoxType() {
			super();

			comboField.setLayout(new FlowLayout());

			// boxes[k] belongs to getOptions()[k]. getText and setText call getOptions again and
			// rely on it returning the same names in the same order.
			String[] names = getOptions();
			boxes = new JCheckBox[names.length];
			int i = 0;
			for (String box : names) {
				JCheckBox jbox = new JCheckBox(box);
				boxes[i] = jbox;
				comboField.add(jbox);
				i++;
			}
		}

		/**
		 * Ticked names are joined by single spaces in option order. With options A, B and C, and A
		 * and C ticked, the text is 'A C'; with nothing ticked it is ''.
		 */
		public String getText() {
			String[] names = getOptions();
			String value = "";
			int i = 0;
			for (JCheckBox box : boxes) {
				if (box.isSelected())
					value += " " + names[i];
				i++;
			}
			return value.trim();
		}

		/**
		 * Clears every box, then ticks each option whose name equals one space-separated word of
		 * text, ignoring case, so 'c a' ticks C and A. Unknown words are ignored. Because matching
		 * is per word, only single-word option names come back through setText.
		 */
		public void setText(String text) {
			String[] names = getOptions();
			String[] selected = text.split(" ");
			for (JCheckBox box : boxes)
				box.setSelected(false);
			for (String name : selected) {
				for (int k = 0; k < names.length; k++) {
					if (names[k].equalsIgnoreCase(name))
						boxes[k].setSelected(true);
				}
			}
		}

		/**
		 * At least one box must be ticked.
		 */
		boolean validate() {
			int checked = 0;
			for (JCheckBox box : boxes) {
				if (box.isSelected())
					checked++;
			}
			if (checked > 0)
				return true;
			else
				return false;
		}
	}

	/**
	 * One optional per-locus sample size. locusName is both the label suffix and the key in
	 * getLocusCounts.
	 */
	class LocusCounts extends EditNumericType {
		String locusName = "";

		String getTitle() {
			return "Locus Count for " + locusName;
		}

		int getHeight() {
			return 1;
		}

		/**
		 * The same rule as EditNumericType: blank, or a whole int.
		 */
		boolean validate() {
			if (getText().length() == 0)
				return true;
			try {
				Integer.parseInt(getText());
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		/**
		 * locusName is assigned after super(), but getTitle is first read during layout, by which
		 * time the title includes the name.
		 */
		public LocusCounts(String id) {
			super();
			locusName = id;
		}

		@Override
		public String getToolTip() {
			return null;
		}

	}

	/**
	 * When the static polySelected is exactly 'KIR', makes the population name in form[0] end in
	 * KIR. 'France Lyon' becomes 'France Lyon KIR'. 'France Lyon kir' is left as is, because the
	 * check upper-cases first. Trimming is applied only when the suffix is added.
	 */
	public void checkNameEnd() {
		if (polySelected.equals("KIR")) {
			String name = form[0].getText().trim();
			if (!name.toUpperCase().endsWith("KIR")) {
				name = name + " KIR";
				form[0].setText(name);
			}
		}
	}

	class EditPopulationName extends EditTextType {

		String getTitle() {
			return "Population name";
		}

		int getHeight() {
			return 1;
		}

		/**
		 * Needs more than 3 characters, spaces included: 'Chad' passes and 'UK' fails.
		 */
		boolean validate() {
			if (getText().length() > 3)
				return true;
			else
				return false;
		}

		@Override
		public String getToolTip() {
			return null;
		}


		/**
		 * Builds a new label on each call. The form constructor calls this once per entry.
		 */
		public JComponent getHelp() {
			return new JLabel("<html>Country + Region|Ethnic Group  (e.g. Scotland Orkney, France Lyon, India Tamil Nadu Chennai, etc.)  + KIR (for KIR data only)");
		}
		
	}

	

	/**
	 * Free-text entry shown as a three-row area.
	 */
	class EditResolve extends EditTextType {
		String getTitle() {
			return "Method for resolving ambiguities";
		}

		int getHeight() {
			return 3;
		}

		/**
		 * Like the population name, this needs more than 3 characters.
		 */
		boolean validate() {
			if (getText().length() > 3)
				return true;
			else
				return false;
		}

		@Override
		public String getToolTip() {
			return null;
		}
	}

	/**
	 * Optional language entry, typed directly or filled from LanguageDialog.
	 */
	class Language extends EditTextType {
		JPanel help = new JPanel();

		String getTitle() {
			return "Language Spoken *";
		}

		int getHeight() {
			return 1;
		}

		boolean validate() {
			return true;
		}

		/**
		 * Builds two link-style rows under the field. The lower row opens an external language
		 * catalogue in the default browser. The upper row opens LanguageDialog to fill this field
		 * with a code and name.
		 */
		public Language() {
			super();
			help.setLayout(new BorderLayout());
			JPanel link1p = new JPanel();
			JPanel link2p = new JPanel();
			link1p.setLayout(new FlowLayout(FlowLayout.LEFT));
			link2p.setLayout(new FlowLayout(FlowLayout.LEFT));
			JButton link = new JButton(
					"<html><a href=''>Click here</a></html>");
			link.setMargin(new Insets(0, 0, 0, 0));
			link.setBorderPainted(false);
			link1p.add(link);
			JLabel text = new JLabel(
					"to consult the Ethnologue catalogue of languages (opens in web browser)");
			link1p.add(text);
			
			JButton link2 = new JButton(
					"<html><a href=''>Click here</a></html>");
			link2.setMargin(new Insets(0, 0, 0, 0));
			link2.setBorderPainted(false);
			link2p.add(link2);
			JLabel text2 = new JLabel(
					"to find a language code from a list of many common languages");
			link2p.add(text2);
			
			// The catalogue row is added first but placed SOUTH, so the code-list row shows above
			// it.
			help.add(link1p,BorderLayout.SOUTH);
			help.add(link2p,BorderLayout.NORTH);
			link2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The tool's main frame is the parent. The modal dialog blocks this handler
					// until a language or Cancel is chosen.
					new LanguageDialog(AFNDTool.Instance, Language.this);

				}
			});
			link.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String url = "http://www.ethnologue.com";
					try {
						// Any failure to open the browser, such as Desktop being unsupported on
						// the platform, is swallowed, and the click then does nothing.
						Desktop.getDesktop().browse(URI.create(url));
					} catch (Exception e1) {
					}
				}
			});
		}

		@Override
		public JComponent getSpacer() {
			return spacer;
		}

		public JComponent getHelp() {
			return help;
		}

	}

	/**
	 * Drop-down of polymorphic regions from MenuItems.getPoly, followed by the spacer2 divider.
	 * Every choice passes validation.
	 */
	class EditPolymorphicRegion extends EditComboType {
		String getTitle() {
			return "Polymorphic Region";
		}

		int getHeight() {
			return 1;
		}

		boolean validate() {
			return true;
		}

		@Override
		public JComponent getSpacer() {
			return spacer2;
		}

		String[] getOptions() {

			return MenuItems.getPoly();

		}

	}

	/**
	 * Kept as fields so that Heritage1 can reach heritage2 and heritage2 can reach heritage3 from
	 * triggerChange. Both start with 'N/A' as their only option.
	 */
	Heritage3 heritage3 = new Heritage3();
	Heritage2 heritage2 = new Heritage2();
	/**
	 * Value that regionSelected returns to in EditRegion's constructor and at the start of reset.
	 */
	static final String defaultRegion ="Worldwide Total";

	class Heritage2 extends EditComboType {

		String getTitle() {
			return "Sub-Continent *";
		}

		int getHeight() {
			return 1;
		}

		boolean validate() {
			return true;
		}

		/**
		 * Heritage1 index last passed to resetOptions, kept so that a sub-continent change can
		 * rebuild heritage3 for the right continent.
		 */
		int chosenOption = 0;
		/**
		 * Passes the stored continent index and this list's index to heritage3. Index 0 ('Across
		 * all …') and index 1 ('Not known') both give heritage3 only 'N/A', as does -1 when
		 * nothing is selected.
		 */
		public void triggerChange(JComboBox<String> source) {
			int index = source.getSelectedIndex();
			heritage3.resetOptions(chosenOption, index);
		}

		/**
		 * cont is Heritage1's index, whose first three entries are fixed, so Regions[k] sits at
		 * index k + 3. For example, cont 6 is Regions[3], Europe, and the list becomes 'Across all
		 * Europe', 'Not known', then the four names in Continents[3]. cont 0 to 2 give only 'N/A'.
		 */
		void resetOptions(int cont) {
			chosenOption = cont;
			String[] result;
			if (cont < 3) {
				result = new String[] { "N/A" };
			} else {
				String[] addregions = { "Across all "
						+ MetaData.Regions[cont - 3], "Not known" };
				String[] getregions = MetaData.Continents[cont - 3];
				result = Arrays
						.copyOf(addregions, addregions.length + getregions.length);
				System.arraycopy(getregions, 0, result, addregions.length,
						getregions.length);
			}
			comboField.removeAllItems();
			for (String item : result)
				comboField.addItem(item);

		}

		/**
		 * Only 'N/A' until Heritage1 picks a continent.
		 */
		String[] getOptions() {
			String[] result = new String[] { "N/A" };
			return result;
		}

	}

	class Heritage3 extends EditComboType {

		String getTitle() {
			return "Country *";
		}

		int getHeight() {
			return 1;
		}

		boolean validate() {
			return true;
		}

		/**
		 * subcont is Heritage2's index, whose first two entries are fixed, hence the offset of 2.
		 * For example, cont 6 with subcont 3 picks AllRegions[3][1], the Northern Europe
		 * countries, headed by 'Across all Northern Europe' and 'Not known'.
		 */
		void resetOptions(int cont, int subcont) {
			String[] result;
			if (cont < 3 || subcont < 2) {
				result = new String[] { "N/A" };
			} else {
				String[] getregions = MetaData.AllRegions[cont - 3][subcont - 2];
				String[] addregions = {
						"Across all "
								+ MetaData.Continents[cont - 3][subcont - 2],
						"Not known" };

				result = Arrays
						.copyOf(addregions, addregions.length + getregions.length);
				System.arraycopy(getregions, 0, result, addregions.length,
						getregions.length);

			}
			comboField.removeAllItems();
			for (String item : result)
				comboField.addItem(item);

		}

		String[] getOptions() {

			return new String[] { "N/A" };

		}

	}

	class Heritage1 extends EditComboType {
		String getTitle() {
			return "Population Ancestry";
		}

		int getHeight() {
			return 1;
		}

		/**
		 * Index 0 is the 'Please select a Continent' prompt. Any other choice passes, including
		 * 'No specific region' and 'Not known'.
		 */
		boolean validate() {
			if (comboField.getSelectedIndex() > 0)
				return true;
			else
				return false;
		}

		/**
		 * Hands the new index to heritage2.resetOptions, which rebuilds heritage2's list and
		 * stores the index for later heritage3 rebuilds.
		 */
		public void triggerChange(JComboBox<String> source) {
			int index = source.getSelectedIndex();
			heritage2.resetOptions(index);
		}

		/**
		 * Three fixed entries followed by Regions. The offsets of 3 in Heritage2 and Heritage3
		 * depend on this prefix keeping its length.
		 */
		String[] getOptions() {
			String[] addregions = { "Please select a Continent",
			"No specific region", "Not known" };
			String[] getregions = MetaData.Regions;
			String[] result = Arrays.copyOf(addregions, addregions.length
					+ getregions.length);
			System.arraycopy(getregions, 0, result, addregions.length,
					getregions.length);

			return result;
		}

		public JComponent getHelp() {
			JLabel label = new JLabel(
					"<html>If most of the population share a common ancestry, please give the area in which their ancestors were <br />"
							+ "the original inhabitants.");
			
			return label;
		}
	}

	/**
	 * Static, so every MetaData instance shares it. EditRegion.setValue writes it, and reset and
	 * EditRegion's constructor put it back to defaultRegion.
	 */
	public static String regionSelected = defaultRegion;

	/**
	 * Set by EditPoly.setValue. checkNameEnd compares it with 'KIR'.
	 */
	public static String polySelected = "";

	EditPoly setPoly = new EditPoly();

	/**
	 * Polymorphic-region entry kept in a field so that code can set it. setValue also records the
	 * choice in polySelected.
	 */
	class EditPoly extends EditPolymorphicRegion {
		void setValue(String text) {
			comboField.setSelectedItem(text);
			polySelected = text;
		}

		boolean validate() {
			return true;
		}
	}

	/**
	 * Kept in a field so that EditCountry can set it. The constructor's layout loop gives it no
	 * row.
	 */
	EditRegion setRegion = new EditRegion();

	class EditRegion extends EditComboType {

		String getTitle() {
			return "Geographic Region";
		}

		int getHeight() {
			return 1;
		}

		/**
		 * setSelectedItem changes the selection only when the list holds that item, and
		 * regionSelected takes the text either way.
		 */
		void setValue(String text) {
			comboField.setSelectedItem(text);
			regionSelected = text;
		}

		/**
		 * The first option fails, so some other region must be chosen.
		 */
		boolean validate() {
			if (comboField.getSelectedIndex() > 0)
				return true;
			else
				return false;
		}

		String[] getOptions() {
			return MenuItems.getRegion();
		}

		JPanel help;
		/**
		 * Each new EditRegion puts the shared regionSelected back to defaultRegion. Below the list
		 * it adds a link row that opens a web page on which region a country belongs to.
		 */
		public EditRegion() {
			super();
			regionSelected = defaultRegion;
			help = new JPanel();
			help.setLayout(new FlowLayout(FlowLayout.LEFT));
			JButton link = new JButton(
					"<html><a href=''>Click here</a></html>");
			link.setContentAreaFilled(false);
			link.setMargin(new Insets(0, 0, 0, 0));
			link.setBorder(null);
			link.setBorderPainted(false);
			help.add(link);
			JLabel text = new JLabel(
					"to consult which geographic region the country belongs (opens in web browser)");
			help.add(text);
			link.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String url = "http://www.allelefrequencies.net/datasets.asp#tag_4";
					try {
						Desktop.getDesktop().browse(URI.create(url));
					} catch (Exception e1) {
					}
				}
			});
		}

		public JComponent getHelp() {
			return help;
		}

	}

	class EditCountry extends EditComboType {

		String getTitle() {
			return "Country";
		}

		int getHeight() {
			return 1;
		}

		boolean validate() {
			if (comboField.getSelectedIndex() > 0)
				return true;
			else
				return false;
		}

		String[] getOptions() {
			return MenuItems.getCountry();
		}

		/**
		 * Scans regionMap two entries at a time for the first country equal to the selection,
		 * ignoring case, and sets the region to the entry after it: 'France' sets 'Europe'. A
		 * country missing from regionMap leaves the region unchanged.
		 */
		public void triggerChange(JComboBox<String> source) {
			String selected = (String) source.getSelectedItem();
			for (int i = 0; i < regionMap.length; i += 2) {
				String country = regionMap[i];
				if (country.equalsIgnoreCase(selected)) {
					setRegion.setValue(regionMap[i + 1]);
					break;
				}
			}
		}

	}

	/**
	 * Empty or whitespace-only text passes. Otherwise the text must parse as a double, so '55.9'
	 * and '-3' pass and 'abc' fails.
	 */
	public static boolean isNumericOrBlank(String strNum) {
		if (strNum.trim().length() == 0)
			return true;
		try {
			Double.parseDouble(strNum);
		} catch (Exception nfe) {
			return false;
		}
		return true;
	}
	/**
	 * The same parse without the blank case: '' fails, because parseDouble throws on an empty
	 * string.
	 */
	public static boolean isNumeric(String strNum) {
		try {
			Double.parseDouble(strNum);
		} catch (Exception nfe) {
			return false;
		}
		return true;
	}
	
	class EditLatitude extends EditNumericType {
		String getTitle() {
			return "Latitude*";
		}

		/**
		 * Height 0 makes the layout place this field, EditLatitudeMinutes and
		 * EditLatitudeHemisphere on one row. Their titles '°' and ''' sit between the fields as
		 * unit marks, so the row reads: Latitude*, degrees, °, minutes, ', N or S.
		 */
		int getHeight() {
			return 0;
		}

		/**
		 * Overrides the int rule: degrees may be any double, and may not be blank.
		 */
		boolean validate() {
			return isNumeric(getText());
		}

	}

	class EditLatitudeMinutes extends EditNumericType {
		String getTitle() {
			return "°";
		}

		int getHeight() {
			return 1;
		}

		/**
		 * Minutes may be blank or any double.
		 */
		boolean validate() {
			return isNumericOrBlank(getText());
		}

	}

	class EditLatitudeHemisphere extends EditComboType {

		String getTitle() {
			return "'";
		}

		int getHeight() {
			return 1;
		}

		/**
		 * Option 0 is a blank, so N or S must be chosen.
		 */
		boolean validate() {
			if (comboField.getSelectedIndex() > 0)
				return true;
			else
				return false;
		}

		String[] getOptions() {
			String[] options = { " ", "N", "S" };
			return options;
		}

	}
	class EditLongitude extends EditNumericType {
		String getTitle() {
			return "Longitude*";
		}

		/**
		 * As with latitude, height 0 pulls the minutes and E/W entries onto this row.
		 */
		int getHeight() {
			return 0;
		}

		boolean validate() {
			return isNumeric(getText());
		}
		JPanel help = new JPanel();

		/**
		 * spacer3 gives a divider below this row and its help link.
		 */
		public JComponent getSpacer() {
			return spacer3;
		}

		
		/**
		 * Adds a link row that opens a map-coordinates web page in the default browser, swallowing
		 * any failure the same way as the other links.
		 */
		public EditLongitude() {
			super();
			help.setLayout(new FlowLayout(FlowLayout.LEFT));
			JButton link = new JButton(
					"<html><a href=''>Click here</a></html>");
			link.setContentAreaFilled(false);
			link.setMargin(new Insets(0, 0, 0, 0));
			link.setBorder(null);
			link.setBorderPainted(false);
			help.add(link);
			JLabel text = new JLabel(
					"to find the latitude and longitude coordinates on a map (opens in web browser)");
			help.add(text);
			link.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String url = "http://www.findlatitudeandlongitude.com/";
					try {
						Desktop.getDesktop().browse(URI.create(url));
					} catch (Exception e1) {
					}
				}
			});
		}

		public JComponent getHelp() {
			return help;
		}

	}
	class EditLongitudeMinutes extends EditNumericType {
		String getTitle() {
			return "°";
		}

		int getHeight() {
			return 1;
		}

		boolean validate() {
			return isNumericOrBlank(getText());
		}

	}
	class EditLongitudeHemisphere extends EditComboType {

		String getTitle() {
			return "'";
		}

		int getHeight() {
			return 1;
		}

		/**
		 * Option 0 is a blank, so E or W must be chosen.
		 */
		boolean validate() {
			if (comboField.getSelectedIndex() > 0)
				return true;
			else
				return false;
		}

		String[] getOptions() {
			String[] options = { " ", "E", "W" };
			return options;
		}

	}
	class EditHeritage extends EditComboType {

		/**
		 * Fixed heritage list headed by 'Unspecified'. A saved value not in this list loads as
		 * 'Unspecified', because setText falls back to option 0.
		 */
		String[] getOptions() {
			String[] ethnicities = { "Unspecified",
					
					"Afrikaans",
					"Afro-Caribbean",
					"Amerindian",
					"Arab",
					"Arabian Peninsula",
					"Asian",
					"Aust. Aboriginal",
					"Austronesian",
					"Berber",
					"Black",
					"Caucasoid",
					"Guanche",
					"Hispanic",
					"Hispanic",
					"Jewish",
					"Kurd",
					"Kurds",
					"Melanesian",
					"Mestizo",
					"Micronesian",
					"Mixed ancestry",
					"Mulatto",
					"North African-Spain",
					"Oriental",
					"Other",
					"Persian",
					"Polynesian",
					"Siberian",
					"Tamil",
					"Telangana ",
					"Ukraine",
					"Unknown",
					"Uros",
					"Wayu" };

			return ethnicities;
		}

		String getTitle() {
			return "Heritage *";
		}

		int getHeight() {
			return 1;
		}

		/**
		 * Any choice passes, including 'Unspecified'.
		 */
		boolean validate() {
			return true;
		}

		public JComponent getHelp() {
			return new JLabel(
					"Any other terms that may help to identify the population's heritage");
		}

	}

	class EditSampleSize extends EditTextType {

		String getTitle() {
			return "Sample Size";
		}

		int getHeight() {
			return 1;
		}

		/**
		 * Unlike the numeric entries, blank fails here: the text must be a whole int such as
		 * '120'.
		 */
		boolean validate() {
			try {
				Integer.parseInt(getText());
			} catch (Exception e) {
				return false;
			}
			return true;
		}

	}

	class EditUrbanRural extends EditComboType {

		String getTitle() {
			return "Urban|Rural";
		}

		int getHeight() {
			return 1;
		}

		/**
		 * Any choice but the first passes.
		 */
		boolean validate() {
			if (comboField.getSelectedIndex() > 0)
				return true;
			else
				return false;
		}

		String[] getOptions() {
			return MenuItems.getUrban();
		}

	}

	class EditFamilyBackground extends EditComboType {

		String getTitle() {
			return "Family Background";
		}

		int getHeight() {
			return 1;
		}

		/**
		 * Any choice but the first passes.
		 */
		boolean validate() {
			if (comboField.getSelectedIndex() > 0)
				return true;
			else
				return false;
		}

		String[] getOptions() {
			return MenuItems.getFamily();
		}

	}

	class EditMainAuthor extends EditTextType {

		String getTitle() {
			return "Main author";
		}

		int getHeight() {
			return 5;
		}

		/**
		 * Needs more than 4 characters. The author entry is a five-row area.
		 */
		boolean validate() {
			if (getText().length() > 4)
				return true;
			else
				return false;
		}

	}

	class EditTestDate extends EditComboType {

		String getTitle() {
			return "Test date";
		}

		int getHeight() {
			return 1;
		}

		/**
		 * Any date option but the first passes.
		 */
		boolean validate() {
			if (comboField.getSelectedIndex() > 0)
				return true;
			else
				return false;
		}

		String[] getOptions() {
			return MenuItems.getDate();
		}

	}

	/**
	 * Check-box entry of the methods from MenuItems.getMethods. At least one must be ticked.
	 */
	class EditMethods extends EditCheckBoxType {

		String getTitle() {
			return "Method(s) used";
		}

		int getHeight() {
			return 1;
		}

		String[] getOptions() {
			return MenuItems.getMethods();
		}

	}

	class EditSource extends EditComboType {

		String getTitle() {
			return "Source of Population";
		}

		int getHeight() {
			return 1;
		}

		/**
		 * Any source but the first passes. spacer4 then draws a divider below it.
		 */
		boolean validate() {
			if (comboField.getSelectedIndex() > 0)
				return true;
			else
				return false;
		}

		String[] getOptions() {
			return MenuItems.getSource();
		}

		public JComponent getSpacer() {
			return spacer4;
		}
	}

	/**
	 * Optional six-row text entries, as are the additional notes and the description below. Each
	 * passes validation whatever it holds.
	 */
	class EditPublicationDetails extends EditTextType {

		String getTitle() {
			return "Publication Details*";
		}

		int getHeight() {
			return 6;
		}

		boolean validate() {
			return true;
		}

	}

	class EditAdditionalNotes extends EditTextType {

		String getTitle() {
			return "Additional Notes*";
		}

		int getHeight() {
			return 6;
		}

		boolean validate() {
			return true;
		}

	}

	class Description extends EditTextType {
		String getTitle() {
			return "Description of Study*";
		}

		int getHeight() {
			return 6;
		}

		boolean validate() {
			return true;
		}

		/**
		 * Description, PubMed and DOI all return locusCountSpacer. Adding a Swing component to a
		 * container that already holds it moves it, so the divider ends up once, after DOI and
		 * just above the locus counts.
		 */
		@Override
		public JComponent getSpacer() {
			return locusCountSpacer;
		}

	}

	class PubMed extends EditTextType {
		String getTitle() {
			return "PubMed ID*";
		}

		int getHeight() {
			return 1;
		}

		boolean validate() {
			return true;
		}

		@Override
		public JComponent getSpacer() {
			return locusCountSpacer;
		}

	}

	class DOI extends EditTextType {
		String getTitle() {
			return "DOI*";
		}

		int getHeight() {
			return 1;
		}

		boolean validate() {
			return true;
		}

		@Override
		public JComponent getSpacer() {
			return locusCountSpacer;
		}

	}

	class EditPrivacy extends EditComboType implements ActionListener {

		String getTitle() {
			return "Privacy for Raw Data";
		}

		int getHeight() {
			return 1;
		}

		/**
		 * Index 0, 'Please select', fails.
		 */
		boolean validate() {
			if (comboField.getSelectedIndex() > 0)
				return true;
			else
				return false;
		}

		/**
		 * Shows the shared privacyBox text area below the drop-down as this entry's help row.
		 */
		public JComponent getHelp() {
			return privacyBox.field;
		}

		String[] getOptions() {
			String[] options = { "Please select", "Public", "Private data with public statistics",
									"Private" };
			return options;
		}

		public EditPrivacy() {
			// Registers this listener alongside the triggerChange one, then selects index 1. That
			// fires the listener once, so the form starts on Public with publicText shown.
			super();
			comboField.addActionListener(this);
			comboField.setSelectedIndex(1);
		}

		/**
		 * Maps the selected index to an explanation: 1 Public, 2 private data with public
		 * statistics, 3 Private. Index 0 empties the box, which also drops its border.
		 */
		public void actionPerformed(ActionEvent e) {
			if (comboField.getSelectedIndex() == 1)
				privacyBox.setText(publicText);
			if (comboField.getSelectedIndex() == 3)
				privacyBox.setText(privateText);
			if (comboField.getSelectedIndex() == 2)
				privacyBox.setText(analysisText);
			if (comboField.getSelectedIndex() == 0)
				privacyBox.setText("");
			
		}
	}

	JLabel PrivacyText = new JLabel();

	private static final Pattern rfc2822 = Pattern
			.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@" +
							"(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", Pattern.CASE_INSENSITIVE);


	/**
	 * Returns the raw field text, untrimmed and unvalidated.
	 */
	@Override
	public String getEmail() {

		return emailEnter.getText();
	}

	@Override
	void saveFile(boolean backup) {
		// With no file, a save dialog picks one, and cancelling returns before any check runs.
		// With a file, the existing one is backed up before being overwritten. A failed write is
		// reported and leaves the tab as it was.
		File saved = file;
		try {
			if (file == null) {
				JFileChooser fileChooser = new JFileChooser();
				if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
					return;
				file = fileChooser.getSelectedFile();
			} else
				backupFile();
			PrintWriter out = new PrintWriter(file);

			// Writes one line per entry in form order. Each value is trimmed, its tabs become two
			// spaces, and a tab ends it, because reset uses the tab to find where a multi-line
			// value stops. For example, a value of Lyon, tab, centre is written as 'Lyon  centre'
			// followed by a tab and a newline.
			for (int j = 0; j < form.length; j++) {
				EditType entry = form[j];
				if (entry != null) {
					String output = entry.getText().trim();
					output = output.replaceAll("\\t", "  ");
					out.print(output + "\t\n");
				}
			}
			out.close();
		} catch (IOException e) {
			saveFailed(saved, e);
			return;
		}
		// checkData returns Integer.MAX_VALUE when all fields pass (or auto-correct is on) and 0
		// when any field fails, so errors == 0 here means a failed check.
		int errors = checkData();
		// The tab shows the check result even when the check failed.
		parent.resetTab(0, errors, file.getName());
		if (errors == 0)
			return;
		// Only when the check passes is the polymorphic region in form[1] used as the prefix, and
		// the tab refreshed again afterwards.
		setPrefix(form[1].getText());
		parent.resetTab(0, errors, file.getName());
	}

	EditEmail emailEnter = new EditEmail();

	class EditEmail extends EditTextType {

		String getTitle() {
			return "<html>Corresponding Author's E-mail<br>  (please enter just one email address)</html>";
		}

		int getHeight() {
			return 1;
		}

		boolean validate() {
			// Any space after trimming, or any comma, fails. Pieces split by newline or tab are
			// each checked and all must match; blank pieces are skipped, and empty text fails. Case is
			// ignored.
			String[] emails = getText().split("[ \n\t,]");
			if (getText().trim().indexOf(' ') > -1)
				return false;
			if (getText().indexOf(',') > -1)
				return false;
			int total = 0;

			for (String email : emails) {
				if (email.length() > 0) {
					total++;
					if (!rfc2822.matcher(email).matches())
						return false;
				}
			}
			if (total > 0)
				return true;
			return false;
		}

	}

	/**
	 * A blank or non-integer sample size gives 0 rather than an exception.
	 */
	@Override
	public int getSamplesize() {
		int size = 0;
		try {
			size = Integer.parseInt(sampleSizeEntry.getText());
		} catch (Exception e) {

		}
		return size;
	}

	static private final boolean DEFAULT_PUBLIC = true;
	
	public MetaData(MainPanel p, int id) {
		super(p, id);

		// The entries in form were already built by field initializers before this body runs. The
		// language lists are loaded before any link can open LanguageDialog.
		loadLanguages();
		// The shared spacer panels get a raised bevel so that each shows as a divider.
		// locusCountSpacer also gets a label that introduces the per-locus counts following it.
		Border spacerB = BorderFactory.createRaisedBevelBorder();
		spacer.setBorder(spacerB);
		spacer2.setBorder(spacerB);
		spacer3.setBorder(spacerB);
		spacer4.setBorder(spacerB);
		locusCountSpacer.setBorder(spacerB);
		locusCountSpacer.add(new JLabel(
				"If the sample size varies by locus, please enter the values below."));

		// This tab hides the inherited info pane and paste button.
		infoScrollPane.setVisible(false);
		pasteButton.setVisible(false);

		JPanel midPanel = new JPanel();
		
		midPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// Border of a fresh JTextArea, kept as the base of the good and bad borders built here and
		// in checkData.
		originalBorder = new JTextArea().getBorder();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);

		int y = 0;
		// Grid columns: the label sits at 0 and the field at 3, spanning 6 columns or, on a shared
		// row, taking columns 3 to 7. Help starts at column 1 and spans 8; a spacer starts at 0
		// and spans 10.
		for (int i = 0; i < form.length; i++) {

			EditType entry = form[i];
			// setRegion stays in form, so it is saved, loaded and validated, but it gets no row of
			// its own. Its value is set from the country chosen in EditCountry.
			if (entry != setRegion) {
				String name = entry.getTitle();
				int size = entry.getHeight();
				if (size >= 0) {
					c.gridwidth = 1;
					c.gridx = 0;
					c.gridy = y;

					midPanel.add(new JLabel(name), c);
					c.gridx = 3;
					c.gridy = y;
					// A height of 0 puts this field and the next two on one row
					if (size == 0) {
						c.gridwidth = 1;
						size = 1;
						JComponent f = entry.getField();
						midPanel.add(f, c);
						// Consumes the next two entries, so the loop resumes after the hemisphere
						// entry.
						i++;
						c.gridx++;
						midPanel.add(new JLabel(form[i].getTitle()), c);
						c.gridx++;
						f = form[i].getField();
						midPanel.add(f, c);
						i++;
						c.gridx++;
						midPanel.add(new JLabel(form[i].getTitle()), c);
						c.gridx++;
						f = form[i].getField();
						midPanel.add(f, c);
					} else {
						c.gridwidth = 6;
						JComponent f = entry.getField();
						midPanel.add(f, c);
					}
					// y advances by the height while the field itself takes one grid row.
					// GridBagLayout gives rows with no components no height, so the skipped rows
					// leave no gap.
					y += size;
					JComponent help = entry.getHelp();
					if (help != null) {
						c.gridy++;
						c.gridwidth = 8;
						c.gridx = 1;
						midPanel.add(help, c);
						y++;
					}
					JComponent spacer = entry.getSpacer();
					if (spacer != null) {
						c.gridy++;
						c.gridwidth = 10;
						c.gridx = 0;
						midPanel.add(spacer, c);
						y++;
					}
				}

			}

		}
		// Two blank labels a few rows below the last entry add space at the bottom of the form.
		c.gridy = y + 3;
		midPanel.add(new JLabel(" "), c);

		c.gridy = y + 8;
		midPanel.add(new JLabel(" "), c);

		centerPane.add(midPanel);

		// Every field starts with the white line border that checkData later swaps for red on
		// failure.
		Border goodBorder = new CompoundBorder(originalBorder, new LineBorder(
				Color.WHITE));
		for (int i = 0; i < form.length; i++) {
			if (form[i] != null)
				form[i].getField().setBorder(goodBorder);
		}
		saveButton.setEnabled(true);

	}

	/**
	 * Outlines each field in red when its validate fails and in white when it passes. With
	 * RawData.doAutoCorrect set, no entry is checked and no border changes.
	 */
	int checkData() {
		int missed = 0;
		if (RawData.doAutoCorrect)
			return Integer.MAX_VALUE;
		Border badBorder = new CompoundBorder(originalBorder, new LineBorder(
				Color.RED));
		Border goodBorder = new CompoundBorder(originalBorder, new LineBorder(
				Color.WHITE));
		for (int i = 0; i < form.length; i++) {
			if (form[i] != null) {
				EditType entry = form[i];
				if (!entry.validate()) {
					form[i].getField().setBorder(badBorder);
					missed++;
				} else
					form[i].getField().setBorder(goodBorder);
			}

		}
		if (missed == 0)
			return Integer.MAX_VALUE;

		return 0;
	}

	Border originalBorder;
	/**
	 * Code to language name, with one key per code. Filled by loadLanguages.
	 */
	Map<String, String> languageCodes;
	/**
	 * Language name to its first code, in name order. LanguageDialog makes one button per key.
	 */
	Map<String, String> languages;

	/**
	 * Reads a saved file back into form by position and validates it. Returns 1 with no file,
	 * after scrolling the form to the top. Returns 0 when the file is rejected or unreadable or
	 * any field fails, and Integer.MAX_VALUE when all fields pass.
	 */
	@Override
	public int reset() {
		regionSelected = defaultRegion;
		String[] store = new String[form.length];
		// Reloading is offered only when a file is attached.
		reloadButton.setEnabled(file != null);
		if (file == null) {
			centerScroll.getVerticalScrollBar().setValue(0);
			return 1;
		}
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));

			String line;
			int y = 0;
			while ((line = br.readLine()) != null) {
				if (y < form.length) {
					// A first physical line over 1000 characters rejects the whole file. The check
					// runs before any continuation lines are joined.
					if (line.length() > 1000) {
						warnings.add("Error: Demographic file not recognised");
						br.close();
						return 0;
					}

					// Join lines until the tab that ends each entry
					String next;
					// Continuation lines are concatenated with nothing between them, so a value
					// saved as 'ab' on one line and 'cd' on the next loads as 'abcd'.
					while (!line.contains("\t")
							&& ((next = br.readLine()) != null))
						line += next;

					line = line.trim();
					store[y] = line;
					y++;
				} else if (line.length() > 0) {
					warnings.add("Error: Demographic file not recognised");
					br.close();
					return 0;
				} else
					break;
			}
			br.close();
		} catch (Exception e) {
			warnings.add("Error: Load file operation failed");
			return 0;
		}

		// Entries missing from a short file get '', and list entries then fall back to their first
		// option. Heritage1 is set before heritage2 and heritage3, whose lists it rebuilds.
		// EditCountry is set after setRegion, so a country found in regionMap overrides the saved
		// region.
		for (int i = 0; i < form.length; i++) {
			if (form[i] != null) {
				if (store[i] == null)
					form[i].setText("");
				else
					form[i].setText(store[i]);
			}
		}

		int missed = checkData();
		if (missed > 0)
			return Integer.MAX_VALUE;
		return 0;
	}

	@Override
	public int switchTo() {
		// With no file this behaves like reset. Otherwise it re-validates the current entries only
		// to refresh their borders, and returns 0 whatever the outcome.
		if (file == null)
			return reset();
		
		checkData();
		return 0;
	}
	final String langFile = "/files/languages.txt";
	/**
	 * Reads the bundled tab-separated resource: column one is a language name, column two one or
	 * more codes separated by '/'. A line of Name, tab, ab/cd maps both ab and cd to Name in
	 * languageCodes, and Name to ab in languages. Lines without a tab are skipped, and on a read
	 * error the trace is printed and the lines read so far stay loaded.
	 */
	void loadLanguages() {
		languageCodes = new TreeMap<String, String>();
		languages = new TreeMap<String, String>();
		InputStream inputStream = getClass().getResourceAsStream(langFile);
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		try {
		String line;
		while ((line = br.readLine()) != null) {
			String[] words = line.split("\t");
			if (words.length > 1) {
				String[] codes = words[1].split("/");
				for (String code : codes)
					languageCodes.put(code, words[0]);
				languages.put(words[0],codes[0]);
			}
			
		}
		br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * One optional count per locus, saved in this order at the end of form.
	 */
	LocusCounts CountA = new LocusCounts("A");
	LocusCounts CountB = new LocusCounts("B");
	LocusCounts CountC = new LocusCounts("C");
	LocusCounts CountDPA1 = new LocusCounts("DPA1");
	LocusCounts CountDPB1 = new LocusCounts("DPB1");
	LocusCounts CountDQA1 = new LocusCounts("DQA1");
	LocusCounts CountDQB1 = new LocusCounts("DQB1");
	LocusCounts CountDRB1 = new LocusCounts("DRB1");

	@Override
	public Map<String, Integer> getLocusCounts() {
		Map<String, Integer> locusCounts = new HashMap<String, Integer>();
		for (LocusCounts locus : new LocusCounts[] { CountA, CountB, CountC,
				CountDPA1, CountDPB1, CountDQA1, CountDQB1, CountDRB1 }) {

			if (locus.getText().length() > 0) {
				int val = Integer.parseInt(locus.getText());
				locusCounts.put(locus.locusName, val);

			}

		}

		return locusCounts;
	}

	EditSampleSize sampleSizeEntry = new EditSampleSize();

	/**
	 * The order of this array is the file format. saveFile writes one line per entry in this
	 * order, and reset reads line n back into form[n]. Inserting or moving an entry therefore
	 * shifts every later field in existing files. Layout depends on the order too: each height-0
	 * entry (EditLatitude, EditLongitude) must be followed by the two entries that share its row.
	 * checkNameEnd treats form[0] as the population name, and saveFile uses form[1] as the prefix.
	 * Instance fields initialize in text order, so this array must stay below privacyBox,
	 * heritage2, heritage3, setPoly, setRegion, emailEnter, sampleSizeEntry and the Count fields;
	 * EditPrivacy's constructor already writes to privacyBox.
	 */
	EditType[] form = { new EditPopulationName(), setPoly, setRegion, new EditCountry(),
			new EditLatitude(), new EditLatitudeMinutes(), new EditLatitudeHemisphere(),
			new EditLongitude(), new EditLongitudeMinutes(), new EditLongitudeHemisphere(),
			new Heritage1(), heritage2, heritage3, new EditHeritage(),
			new Language(), sampleSizeEntry, new EditUrbanRural(),
			new EditFamilyBackground(), new EditMainAuthor(), new EditTestDate(),
			new EditMethods(), new EditResolve(), new EditSource(),
			new EditPublicationDetails(), new EditAdditionalNotes(), emailEnter,
			new EditPrivacy(), new Description(), new PubMed(), new DOI(), 
			CountA, CountB, CountC, CountDPA1, CountDPB1, CountDQA1,
			CountDQB1, CountDRB1 };
	
		/**
		 * Countries of each African sub-continent, grouped in the order of the Africa names, so
		 * that AllRegions[c][s] lists the countries of Continents[c][s].
		 */
		static String[][] AllAfrica = 
			{
			
				{
					"Burundi",
					"Comoros",
					"Djibouti",
					"Eritrea",
					"Ethiopia",
					"Kenya",
					"Madagascar",
					"Malawi",
					"Mauritius",
					"Mayotte",
					"Mozambique",
					"Rwanda",
					"R\u00ef\u00bf\u00bdunion",
					"Seychelles",
					"Somalia",
					"South Sudan",
					"Tanzania",
					"Uganda",
					"Zambia",
					"Zimbabwe"
				},
				{
					"Angola",
					"Cameroon",
					"Central African Republic",
					"Chad",
					"Congo",
					"Democratic Republic of the Congo",
					"Equatorial Guinea",
					"Gabon",
					"S\u00ef\u00bf\u00bdo Tom\u00ef\u00bf\u00bd e Pr\u00ef\u00bf\u00bdncipe"
				},
				{
					"Algeria",
					"Egypt",
					"Libya",
					"Morocco",
					"Sudan",
					"Tunisia",
					"Western Sahara"
				},				
				{
					"Botswana",
					"Lesotho",
					"Namibia",
					"Sub-Saharan Africa",
					"Swaziland"
				},
				{
					"Benin",
					"Burkina Faso",
					"Cape Verde Islands",
					"C\u00ef\u00bf\u00bdte d\u00ef\u00bf\u00bdIvoire",
					"Gambia",
					"Ghana",
					"Guinea",
					"Guinea-Bissau",
					"Liberia",
					"Mali",
					"Mauritania",
					"Niger",
					"Nigeria",
					"Senegal",
					"Sierra Leone",
					"Togo"
				}
				};
	

		/**
		 * Groups follow the Americas order: Caribbean, Central America, Northern America, South
		 * America.
		 */
		static String[][] AllAmericas = {
			{
				"Anguilla",
				"Antigua and Barbuda",
				"Aruba",
				"Bahamas",
				"Barbados",
				"British Virgin Islands",
				"Caribbean Netherlands",
				"Cayman Islands",
				"Cuba",
				"Curacao",
				"Dominica",
				"Dominican Republic",
				"Grenada",
				"Guadeloupe",
				"Haiti",
				"Jamaica",
				"Martinique",
				"Montserrat",
				"Puerto Rico",
				"Saint Barth\u00ef\u00bf\u00bdlemy",
				"Saint Kitts and Nevis",
				"Saint Lucia",
				"Saint Martin",
				"Saint Vincent and the Grenadines",
				"Sint Maarten",
				"Trinidad and Tobago",
				"Turks and Caicos Islands",
				"U.S. Virgin Islands"
			},
		{
			"Belize",
			"Costa Rica",
			"El Salvador",
			"Guatemala",
			"Honduras",
			"Mexico",
			"Nicaragua",
			"Panama"	
		},
		{
			"Bermuda",
			"Canada",
			"Greenland",
			"Saint Pierre and Miquelon",
			"United States"
		},
		{
			"Argentina",
			"Bolivia",
			"Brazil",
			"Chile",
			"Colombia",
			"Ecuador",
			"French Guiana",
			"Guyana",
			"Paraguay",
			"Peru",
			"Suriname",
			"Uruguay",
			"Venezuela"
		}};
			

		// Central Asia, East Asia, South East Asia, South Asia, West Asia
		
		static String[][] AllAsia = {
			{
				"Kazakhstan",
				"Kyrgyzstan",
				"Tajikistan",
				"Turkmenistan",
				"Uzbekistan"
			},
			{
				"China",
				"China\u00ef\u00bf\u00bdHong Kong",
				"China\u00ef\u00bf\u00bdMacao",
				"China\u00ef\u00bf\u00bdTaiwan",
				"Japan",
				"Korea, North",
				"Korea, South",
				"Mongolia"
			},
			{
				"Brunei",
				"Cambodia",
				"East Timor",
				"Indonesia",
				"Laos",
				"Malaysia",
				"Myanmar",
				"Philippines",
				"Singapore",
				"Thailand",
				"Viet Nam"
			},			
				{
					"Afghanistan",
					"Bangladesh",
					"Bhutan",
					"British Indian Ocean Territory",
					"India",
					"Iran",
					"Maldives",
					"Nepal",
					"Pakistan",
					"Sri Lanka"
					},
					{
						"Armenia",
						"Azerbaijan",
						"Bahrain",
						"Cyprus",
						"Georgia",
						"Iraq",
						"Israel",
						"Jordan",
						"Kuwait",
						"Lebanon",
						"Oman",
						"Palestine",
						"Qatar",
						"Saudi Arabia",
						"Syria",
						"Turkey",
						"United Arab Emirates",
						"Yemen"
					}};
		

		// Eastern Europe, Northern Europe, South Europe, West Europe
		static String[][] AllEurope = {
			{
				"Belarus",
				"Hungary",
				"Romania",
				"Slovakia",
				"Bulgaria",
				"Moldova",
				"Russian Federation",
				"Ukraine",
				"Czech Republic",
				"Poland"	
			},
			{
				"Denmark",
				"Estonia",
				"Finland",
				"Guernsey",
				"Iceland",
				"Ireland",
				"Isle of Man",
				"Jersey",
				"Latvia",
				"Lithuania",
				"Norway",
				"Sweden",
				"United Kingdom"
			},
			{
				"Albania",
				"Andorra",
				"Bosnia and Herzegovina",
				"Croatia",
				"Gibraltar",
				"Greece",
				"Italy",
				"Macedonia",
				"Malta",
				"Montenegro",
				"Portugal",
				"San Marino",
				"Serbia",
				"Slovenia",
				"Spain",
				"Vatican State"
			},
			{
				"Austria",
				"Belgium",
				"France",
				"Germany",
				"Liechtenstein",
				"Luxembourg",
				"Monaco",
				"Netherlands",
				"Switzerland"
			}};
		

		// Australia and New Zealand, Melanesia, Micronesia, Polynesia
		
		static String[][] AllPacific = {
					{ 
						"Australia",
						"New Zealand",
						"Norfolk Island",			
						},
			{
						"Fiji",
						"New Caledonia",
						"Papua New Guinea",
						"Solomon Islands",
						"Vanuatu",	
			},
			{
						"Guam",
						"Kiribati",
						"Marshall Islands",
						"Micronesia",
						"Nauru",
						"Northern Mariana Islands",
						"Palau"
			},
			{
				"American Samoa",
				"Cook Islands",
				"French Polynesia",
				"Niue",
				"Pitcairn",
				"Samoa",
				"Tokelau",
				"Tonga",
				"Tuvalu",
				"Wallis and Futuna"	
			}
				};
		
		/**
		 * Continent names in the order Heritage1 lists them after its three fixed entries.
		 * Continents and AllRegions are indexed in the same continent order.
		 */
		static String[] Regions = {"Africa", "Americas",
			"Asia", "Europe",  "Pacific"};
		
		/**
		 * Indexed as [continent][sub-continent][country]. Heritage3.resetOptions reads it with
		 * offsets of 3 and 2 from the two drop-down indices.
		 */
		static String AllRegions[][][] = { AllAfrica, AllAmericas, AllAsia, AllEurope, AllPacific };
		
		
		
		/**
		 * Sub-continent names. Heritage2 lists them after its two fixed entries, and Heritage3
		 * heads its list with 'Across all ' plus one of them.
		 */
		static String[] Africa = {"Eastern Africa", "Middle Africa",
			"Northern Africa", "Southern Africa", "Western Africa"};
		static String[] Asia = {"Central Asia", "Eastern Asia",
			"South-Eastern Asia", "Southern Asia", "Western Asia"};
		static String[] Europe = {"Eastern Europe", "Northern Europe",
			"Southern Europe", "Western Europe"};
		static String[] Americas = {"Caribbean", "Central America", "Northern America",
			"South America"};
		static String[] Pacific = {"Australia and New Zealand", "Melanesia", "Micronesia",
			"Polynesia"};

		
		/**
		 * Must stay parallel to AllRegions: each continent has as many names here as its
		 * AllRegions entry has groups, namely 5, 4, 5, 4 and 4.
		 */
		static String[][] Continents = {Africa,	Americas, Asia, Europe, Pacific};
		

		// Pairs of country name and geographic region

		static String regionMap[] = {"Russia","North-East Asia",
			"China","South-East Asia",
			"French Southern Territories","Oceania",
			"Borneo","Oceania",
			"Bouvet Island","Oceania",
			"Heard and Mc Donald Islands","Oceania",
			"British Indian Ocean Territory","Oceania",
			"Svalbard and Jan Mayen Islands","Europe",
			"Myanmar","South-East Asia",
			"Timor-Leste","Oceania",
			"Afghanistan","Central Asia",
			"Armenia","Western Asia",
			"Azerbaijan","Western Asia",
			"Bangladesh","South Asia",
			"Brunei","South-East Asia",
			"Bhutan","South-East Asia",
			"Hong Kong","South-East Asia",
			"India","South Asia",
			"Japan","North-East Asia",
			"Kazakhstan","Central Asia",
			"Kyrgyzstan","Central Asia",
			"Cambodia","South-East Asia",
			"South Korea","North-East Asia",
			"Laos","South-East Asia",
			"Sri Lanka","South Asia",
			"Macau","South-East Asia",
			"Maldives","Oceania",
			"Mongolia","North-East Asia",
			"Malaysia","South-East Asia",
			"Nepal","South-East Asia",
			"Pakistan","South Asia",
			"Philippines","Oceania",
			"North Korea","North-East Asia",
			"Singapore","South-East Asia",
			"Thailand","South-East Asia",
			"Tajikistan","Central Asia",
			"Turkmenistan","Central Asia",
			"Taiwan","South-East Asia",
			"Uzbekistan","Central Asia",
			"Vietnam","South-East Asia",
			"Australia","Australia",
			"Montenegro","Europe",
			"Serbia","Europe",
			"Albania","Europe",
			"Bulgaria","Europe",
			"Bosnia and Herzegovina","Europe",
			"Belarus","Europe",
			"Cyprus","Western Asia",
			"Czech Republic","Europe",
			"Estonia","Europe",
			"Georgia","Western Asia",
			"Greece","Europe",
			"Croatia","Europe",
			"Hungary","Europe",
			"Lithuania","Europe",
			"Latvia","Europe",
			"Moldova","Europe",
			"Macedonia","Europe",
			"Poland","Europe",
			"Romania","Europe",
			"Slovakia","Europe",
			"Slovenia","Europe",
			"Turkey","Western Asia",
			"Ukraine","Europe",
			"Gaza","Western Asia",
			"West Bank","Western Asia",
			"United Arab Emirates","Western Asia",
			"Bahrain","Western Asia",
			"Iran","Western Asia",
			"Iraq","Western Asia",
			"Israel","Western Asia",
			"Jordan","Western Asia",
			"Kuwait","Western Asia",
			"Lebanon","Western Asia",
			"Oman","Western Asia",
			"Qatar","Western Asia",
			"Saudi Arabia","Western Asia",
			"Syria","Western Asia",
			"Yemen","Western Asia",
			"Algeria","North Africa",
			"Egypt","North Africa",
			"Western Sahara","North Africa",
			"Libya","North Africa",
			"Morocco","North Africa",
			"Tunisia","North Africa",
			"Canada","North America",
			"Greenland","North America",
			"Mexico","North America",
			"United States","North America",
			"American Samoa","Oceania",
			"Cocos Islands","Oceania",
			"Cook Islands","Oceania",
			"Christmas Island","Oceania",
			"Fiji","Oceania",
			"Federal States of Micronesia","Oceania",
			"Guam","Oceania",
			"Indonesia","Oceania",
			"Kiribati","Oceania",
			"Marshall Islands","Oceania",
			"Northern Mariana Islands","Oceania",
			"New Caledonia","Oceania",
			"Norfolk Island","Oceania",
			"Niue","Oceania",
			"Nauru","Oceania",
			"New Zealand","Oceania",
			"Pitcairn Islands","Oceania",
			"Palau","Oceania",
			"Papua New Guinea","Oceania",
			"French Polynesia","Oceania",
			"Solomon Islands","Oceania",
			"Tokelau","Oceania",
			"East Timor","Oceania",
			"Tonga","Oceania",
			"Tuvalu","Oceania",
			"Vanuatu","Oceania",
			"Wallis and Futuna Islands","Oceania",
			"Samoa","Oceania",
			"Angola","Sub-Saharan Africa",
			"Burundi","Sub-Saharan Africa",
			"Benin","Sub-Saharan Africa",
			"Burkina Faso","Sub-Saharan Africa",
			"Botwsana","Sub-Saharan Africa",
			"Central African Republic","Sub-Saharan Africa",
			"Cote d Ivoire","Sub-Saharan Africa",
			"Cameroon","Sub-Saharan Africa",
			"Democratic Republic of the Congo","Sub-Saharan Africa",
			"Congo","Sub-Saharan Africa",
			"Cape Verde","Sub-Saharan Africa",
			"Comoros","Sub-Saharan Africa",
			"Djibouti","North Africa",
			"Eritrea","North Africa",
			"Ethiopia","North Africa",
			"Gabon","Sub-Saharan Africa",
			"Ghana","Sub-Saharan Africa",
			"Guinea","Sub-Saharan Africa",
			"Gambia","Sub-Saharan Africa",
			"Guinea-Bissau","Sub-Saharan Africa",
			"Equatorial Guinea","Sub-Saharan Africa",
			"Kenya","Sub-Saharan Africa",
			"Liberia","Sub-Saharan Africa",
			"Lesotho","Sub-Saharan Africa",
			"Madagascar","Oceania",
			"Mali","North Africa",
			"Mozambique","Sub-Saharan Africa",
			"Mauritania","North Africa",
			"Mauritius","Sub-Saharan Africa",
			"Malawi","Sub-Saharan Africa",
			"Mayotte","Sub-Saharan Africa",
			"Namibia","Sub-Saharan Africa",
			"Niger","North Africa",
			"Nigeria","Sub-Saharan Africa",
			"Reunion","Sub-Saharan Africa",
			"Rwanda","Sub-Saharan Africa",
			"Sudan","North Africa",
			"Senegal","Sub-Saharan Africa",
			"Saint Helena","Sub-Saharan Africa",
			"Sierra Leone","Sub-Saharan Africa",
			"Somalia","Sub-Saharan Africa",
			"Sao Tome and Principe","Sub-Saharan Africa",
			"Swaziland","Sub-Saharan Africa",
			"Seychelles","Sub-Saharan Africa",
			"Chad","North Africa",
			"Togo","Sub-Saharan Africa",
			"Tanzania","Sub-Saharan Africa",
			"Uganda","Sub-Saharan Africa",
			"Sub-Saharan Africa","Sub-Saharan Africa",
			"Zambia","Sub-Saharan Africa",
			"Zimbabwe","Sub-Saharan Africa",
			"Saint Berthelemy","South and Central America",
			"Saint Martin","South and Central America",
			"Aruba","South and Central America",
			"Anguilla","South and Central America",
			"Netherlands Antilles","South and Central America",
			"Argentina","South and Central America",
			"Antigua and Barbuda","South and Central America",
			"Bahamas","South and Central America",
			"Belice","South and Central America",
			"Bermuda","South and Central America",
			"Bolivia","South and Central America",
			"Brazil","South and Central America",
			"Barbados","South and Central America",
			"Chile","South and Central America",
			"Colombia","South and Central America",
			"Costa Rica","South and Central America",
			"Cuba","South and Central America",
			"Cayman Islands","South and Central America",
			"Dominica","South and Central America",
			"Dominican Republic","South and Central America",
			"Ecuador","South and Central America",
			"Falkland Islands","South and Central America",
			"Guadeloupe","South and Central America",
			"Grenada","South and Central America",
			"Guatemala","South and Central America",
			"French Guiana","South and Central America",
			"Guyana","South and Central America",
			"Honduras","South and Central America",
			"Haiti","South and Central America",
			"Jamaica","South and Central America",
			"Saint Kitts and Nevis","South and Central America",
			"Saint Lucia","South and Central America",
			"Montserrat","South and Central America",
			"Martinique","South and Central America",
			"Nicaragua","South and Central America",
			"Panama","South and Central America",
			"Peru","South and Central America",
			"Puerto Rico","South and Central America",
			"Paraguay","South and Central America",
			"South Georgia and South Sandwich Islands","South and Central America",
			"El Salvador","South and Central America",
			"Sant Pierre and Miquelon","South and Central America",
			"Suriname","South and Central America",
			"Turks and Caicos Islands","South and Central America",
			"Trinidad and Tobago","South and Central America",
			"Uruguay","South and Central America",
			"Saint Vincent and the Grenadines","South and Central America",
			"Venezuela","South and Central America",
			"British Virgin Islands","South and Central America",
			"United States Virgin Islands","South and Central America",
			"Vatican","Europe",
			"Andorra","Europe",
			"Austria","Europe",
			"Belgium","Europe",
			"Switzerland","Europe",
			"Germany","Europe",
			"Denmark","Europe",
			"England","Europe",
			"Spain","Europe",
			"Finland","Europe",
			"France","Europe",
			"Faroe Islands","Europe",
			"United Kingdom","Europe",
			"Gibraltar","Europe",
			"Ireland","Europe",
			"Ireland Northern","Europe",
			"Iceland","Europe",
			"Italy","Europe",
			"Liechtenstein","Europe",
			"Luxembourg","Europe",
			"Monaco","Europe",
			"Malta","Europe",
			"Northern Ireland","Europe",
			"Netherlands","Europe",
			"Norway","Europe",
			"Portugal","Europe",
			"Scotland","Europe",
			"San Marino","Europe",
			"Sweden","Europe",
			"Wales","Europe"};

}
