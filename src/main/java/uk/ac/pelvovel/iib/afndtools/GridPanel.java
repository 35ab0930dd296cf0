package uk.ac.pelvovel.iib.afndtools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Base for the tabs whose data is a tab-separated grid. reset reads the file (or, with no file,
 * the template getDefaultFile), lets the subclass fix, convert and check every cell, and shows
 * the rows in an editable table in which a cell that fails its check is red.
 */
public abstract class GridPanel extends TabPanel {
	private static final long serialVersionUID = 2716387734410152951L;

	String[] header;
	/**
	 * Per header column the locus and '*', e.g. "A*" for "HLA-A_1"; "" where it is not a locus.
	 */
	String[] columnPrefix;
	int firstDataColumn = 1;// column 0 is an id
	Vector<Integer> cellErrors = new Vector<Integer>();// start and length of faulty text in a cell
	int errorCount = 0;
	/**
	 * header as row 0, then the data rows; null while no file is loaded and nothing was pasted
	 */
	String[][] rawData = null;
	boolean[][] badCells = new boolean[0][];
	DefaultTableModel model = new DefaultTableModel();
	JTable table = new JTable(model);

	public GridPanel(MainPanel p, int id) {
		super(p, id);
		centerPane.setLayout(new BorderLayout());
		centerPane.add(table.getTableHeader(), BorderLayout.NORTH);
		centerPane.add(table, BorderLayout.CENTER);
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = -2310954371538651806L;

			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean selected,
					boolean focus, int row, int column) {
				setBackground(null);
				super.getTableCellRendererComponent(t, value, selected, focus, row, column);
				if (row < badCells.length && column < badCells[row].length && badCells[row][column])
					setBackground(new Color(255, 130, 130));
				return this;
			}
		});
		// An edit or a paste is an unsaved change.
		model.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				saveButton.setEnabled(true);
			}
		});
	}

	// hooks for the subclasses
	abstract String getDefaultFile();

	abstract String convertCell(String text, int fv, int column);

	abstract int cellVersion(String text, int column);

	abstract String errorString(String text, int column);

	abstract int checkFileType(List<String> allLines);

	abstract int checkWholeFile(List<String> allLines, boolean addIdColumn);

	List<String> autoFix(List<String> lines, boolean addedIDColumn) {
		return lines;// check has already turned CSV into tabs
	}

	int checkLine(String[] line, int maxColumn) {
		return Integer.MAX_VALUE;
	}

	/**
	 * A comma-separated line with no tab becomes tab-separated.
	 */
	List<String> convertCSV(List<String> lines) {
		List<String> newList = new ArrayList<String>();
		for (String line : lines) {
			if (line.indexOf('\t') < 0)
				line = line.replace(',', '\t');
			newList.add(line);
		}
		return newList;
	}

	void setColumnPrefix() {
		columnPrefix = new String[header.length];
		for (int i = 0; i < header.length; i++) {
			String locus = header[i].toUpperCase();
			if (locus.startsWith(headerPrefix))
				locus = locus.substring(headerPrefix.length());
			int underscore = locus.indexOf('_');
			columnPrefix[i] = underscore > 0 ? locus.substring(0, underscore) + "*" : "";
		}
	}

	/**
	 * For each column the other column of the same locus (the header before '_'), else 0.
	 */
	int[] getColumnPairs() {
		int[] pairs = new int[header.length];
		for (int i = 0; i < header.length; i++)
			for (int j = 0; j < header.length; j++)
				if (i != j && header[i].indexOf('_') > 0
						&& header[i].split("_")[0].equals(header[j].split("_")[0]))
					pairs[i] = j;
		return pairs;
	}

	@Override
	public String[] getHeader() {
		return header;
	}

	@Override
	public String[][] getRawStrings() {
		return rawData;
	}

	String[] getRow(int row) {
		String[] cells = new String[model.getColumnCount()];
		for (int c = 0; c < cells.length; c++) {
			Object value = model.getValueAt(row, c);
			cells[c] = value == null ? "" : value.toString();
		}
		return cells;
	}

	/**
	 * Rebuilds rawData from the grid, leaving out empty rows.
	 */
	@Override
	public void resetRawStrings() {
		List<String[]> rows = new ArrayList<String[]>();
		rows.add(header);
		for (int r = 0; r < model.getRowCount(); r++) {
			String[] cells = getRow(r);
			if (String.join("", cells).trim().length() > 0)
				rows.add(cells);
		}
		rawData = rows.toArray(new String[rows.size()][]);
	}

	@Override
	public int switchTo() {
		if (file == null)
			return reset();
		return 0;
	}

	/**
	 * Returns 0 on any error, else the lowest allele list version seen (Integer.MAX_VALUE when
	 * there is none), and 1 with no file, when the template is shown.
	 */
	@Override
	public int reset() {
		return load(null);
	}

	/**
	 * autoFix may wait for a dialog on the event thread, so when called there the work runs on
	 * another thread while this one keeps pumping events.
	 */
	int load(final List<String> pasted) {
		if (!SwingUtilities.isEventDispatchThread())
			return check(pasted);
		final int[] result = new int[1];
		final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					result[0] = check(pasted);
				} finally {
					loop.exit();
				}
			}
		}).start();
		loop.enter();
		return result[0];
	}

	/**
	 * A first line whose first cell names no allele is a header.
	 */
	static boolean startsWithHeader(List<String> lines) {
		return lines.size() > 0 && !lines.get(0).split("\t", -1)[0].contains("*");
	}

	/**
	 * Checks the pasted lines, or with none the file or template, and shows the result.
	 */
	int check(List<String> pasted) {
		warnings.clear();
		bigWarnings.clear();
		doCancel = false;
		errorCount = 0;
		List<String> lines = pasted;
		if (lines == null) {
			lines = new ArrayList<String>();
			try {
				InputStream in = file == null ? getClass().getResourceAsStream(getDefaultFile())
						: new FileInputStream(file);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				for (String line = br.readLine(); line != null; line = br.readLine())
					lines.add(line);
				br.close();
			} catch (Exception e) {
				warnings.add("Error: Load file operation failed");
			}
		}
		lines = convertCSV(lines);
		if (startsWithHeader(lines))
			checkHeader(lines.get(0).split("\t"));
		lines = autoFix(lines, false);
		int fv = checkFileType(lines);
		int lowest = Integer.MAX_VALUE;
		List<String> body = new ArrayList<String>(lines);
		int lineNo = 0;
		if (startsWithHeader(body)) {
			header = body.remove(0).split("\t");
			lineNo++;
		} else
			header = defaultHeader(body);
		setColumnPrefix();
		List<String[]> rows = new ArrayList<String[]>();
		List<boolean[]> bad = new ArrayList<boolean[]>();
		List<String> converted = new ArrayList<String>();
		int width = header.length;
		for (String line : body) {
			if (doCancel)
				break;
			lineNo++;
			if (loadLabel != null)
				loadLabel.setText("line " + lineNo + " of " + lines.size());
			String[] cells = line.split("\t");
			boolean[] badCell = new boolean[cells.length];
			for (int c = 0; c < cells.length; c++) {
				cells[c] = convertCell(cells[c], fv, c);
				int version = cellVersion(cells[c], c);
				if (version == 0) {
					badCell[c] = true;
					warnings.add("Error: " + errorString(cells[c], c) + " is not valid at line " + lineNo);
				}
				lowest = Math.min(lowest, version);
			}
			lowest = Math.min(lowest, checkLine(cells, header.length));
			rows.add(cells);
			bad.add(badCell);
			converted.add(String.join("\t", cells));
			width = Math.max(width, cells.length);
		}
		lowest = Math.min(lowest, checkWholeFile(converted, false));
		for (String warning : warnings)
			if (warning.startsWith("Error"))
				bigWarnings.add(warning);
		if (!bigWarnings.isEmpty())
			lowest = 0;
		show(rows.toArray(new String[rows.size()][]), bad.toArray(new boolean[bad.size()][]),
				Arrays.copyOf(header, width), pasted != null);
		if (pasted == null && file == null)
			return 1;
		return lowest;
	}

	void show(final String[][] rows, final boolean[][] bad, final String[] names, final boolean pasted) {
		for (int i = 0; i < names.length; i++)
			if (names[i] == null)
				names[i] = "";
		Runnable r = new Runnable() {
			@Override
			public void run() {
				badCells = bad;
				model.setDataVector(rows, names);
				resetRawStrings();
				if (file == null && !pasted)
					rawData = null;
				saveButton.setEnabled(pasted);
				infoArea.setText("");
				for (String warning : warnings)
					infoArea.append(warning + "\n");
				helpArea.setText(getHelp());
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Takes tab-separated text in a dialog and loads it like a file.
	 */
	@Override
	protected void clickPaste() {
		JTextArea text = new JTextArea(20, 60);
		if (JOptionPane.showConfirmDialog(this, new JScrollPane(text), "Paste Text",
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		load(Arrays.asList(text.getText().split("\n")));
	}

	/**
	 * Asks for a file when there is none, writes the header and rows tab-separated, checks the file
	 * again and reports it to the Data Entry row. A failed write is reported and leaves the tab as it
	 * was.
	 */
	@Override
	void saveFile(boolean backup) {
		if (header == null)// nothing shown yet
			return;
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		File saved = file;
		try {
			if (file == null) {
				if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
					return;
				file = fc.getSelectedFile();
			} else if (backup)
				backupFile();
			PrintWriter out = new PrintWriter(file);
			out.println(String.join("\t", header));
			for (int r = 0; r < model.getRowCount(); r++)
				out.println(String.join("\t", getRow(r)).replaceAll("\t+$", ""));
			out.close();
		} catch (IOException e) {
			saveFailed(saved, e);
			return;
		}
		parent.resetTab(idNum, reset(), file.getName());
	}
}
