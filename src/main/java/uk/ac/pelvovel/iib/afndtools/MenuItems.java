/*
 * Loads the option lists for combo boxes once from a bundled resource into the static comboOptions
 * table. The lists are then read through static getters by fixed index. Groups in the file are
 * separated by blank lines, and the Nth group fills slot N. The getters return null until a
 * MenuItems has been constructed, and they hand out the shared arrays themselves.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Class to store options for various entry fields
 */
public class MenuItems {

	static String menuFile = "/files/ComboOptions.txt";

	public MenuItems() {

		// The table is static, so once group 0 is filled, any later instance skips reading the
		// file again.
		if (comboOptions[0] != null)
			return;

		try {
			InputStream inputStream = this.getClass().getResourceAsStream(menuFile);

			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			List<String> store = new ArrayList<String>();
			String line;
			int pos = 0;
			do {
				line = br.readLine();

				if (line != null) {
					// Lines gather in store until a blank line arrives; only a group ended by a
					// blank line is copied into comboOptions.
					if (line.length() > 0)
						store.add(line);
					else {
						// blank line ends an option group
						comboOptions[pos] = new String[store.size()];
						for (int i = 0; i < store.size(); i++) {
							comboOptions[pos][i] = store.get(i);
						}
						store.clear();
						pos++;
					}
				}
			} while (line != null);
			br.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String[] HLAOnly = { "HLA" };

	public static String[] getPoly() {
		return HLAOnly;
	}


	public static String[] getRegion() {
		return comboOptions[1];
	}

	public static String[] getCountry() {
		return comboOptions[2];
	}

	public static String[] getUrban() {
		return comboOptions[3];
	}

	public static String[] getFamily() {
		return comboOptions[4];
	}

	public static String[] getDate() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String dates[] = comboOptions[5];

		LinkedList<String> options = new LinkedList<String>(Arrays.asList(dates));
		String heading = options.removeFirst();

		// dates[1], the first entry after the heading, is taken as the latest listed year. Every
		// later year up to the current one is pushed to the front. For example, if dates[1] is N
		// and the current year is N+2, the list becomes heading, N+2, N+1, N, and so on.
		int firstYear = Integer.parseInt(dates[1]);
		while (++firstYear <= year) {
			options.addFirst("" + firstYear);
		}

		options.addFirst(heading);
		return options.toArray(new String[options.size()]);
	}

	public static String[] getSource() {
		return comboOptions[6];
	}

	public static String[] getMethods() {
		return comboOptions[7];
	}

	static String comboOptions[][] = new String[12][];
}
