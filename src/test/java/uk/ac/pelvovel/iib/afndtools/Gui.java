package uk.ac.pelvovel.iib.afndtools;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Drives the program's window from a test: starts it as main() does, clicks buttons and menu items,
 * and answers its dialogs.
 */
class Gui {
	static AFNDTool window;

	/** Opens the window as main() does, but without the start-up data age check. */
	static AFNDTool start(boolean simpleMode) throws Exception {
		MainPanel.checkDownload = false;
		SwingUtilities.invokeAndWait(AFNDTool::createAndShowGUI);
		window = AFNDTool.Instance;
		press("Demographic Data Required", "OK");
		if (!simpleMode)
			menu("Switch to Advanced Mode");
		return window;
	}

	static Entry entry() {
		return MainPanel.instance.enterTab;
	}

	static <T> T edt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (edt(() -> condition.getAsBoolean()))
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** Clicks later on the event thread, so that a modal dialog it opens does not block the test. */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	static void menu(String text) throws Exception {
		click(find(window.getJMenuBar(), JMenuItem.class, m -> m.getText().equals(text)));
		edt(() -> null);
	}

	static <T extends Component> T find(Container in, Class<T> type, Predicate<T> test) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof JMenuItem && ((JMenuItem) c).getSubElements().length > 0)
				c = (Component) ((JMenuItem) c).getSubElements()[0];
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static Dialog dialog(String title) throws Exception {
		AtomicReference<Dialog> found = new AtomicReference<Dialog>();
		waitFor("dialog " + title, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					found.set((Dialog) w);
			return found.get() != null;
		});
		return found.get();
	}

	static void press(String title, String button) throws Exception {
		Dialog d = dialog(title);
		click(find(d, AbstractButton.class, b -> button.equals(b.getText())));
		waitFor("dialog " + title + " to close", () -> !d.isShowing());
	}

	/** Picks the file in whichever file chooser is showing. */
	static void choose(File file) throws Exception {
		AtomicReference<JFileChooser> found = new AtomicReference<JFileChooser>();
		waitFor("a file chooser", () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Container)
					found.compareAndSet(null, find(w, JFileChooser.class, c -> true));
			return found.get() != null;
		});
		SwingUtilities.invokeLater(() -> {
			found.get().setSelectedFile(file);
			found.get().approveSelection();
		});
	}

	static File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	/** A copy of a test resource in the folder, where saving may write beside it. */
	static File copy(File dir, String resource, String name) throws IOException {
		File f = new File(dir, name);
		Files.copy(Gui.class.getResourceAsStream("/" + resource), f.toPath());
		return f;
	}

	static String resource(String name) throws IOException {
		return new String(Gui.class.getResourceAsStream("/" + name).readAllBytes());
	}

	/** Fills the demographic form with the values of the valid test file, as a user would type them. */
	static void fillForm() throws Exception {
		String[] values = resource("demographic.txt").split("\t\n");
		edt(() -> {
			for (int i = 0; i < values.length; i++)
				MainPanel.metaTab.form[i].setText(values[i]);
			return null;
		});
	}

	/** Loads the file into the row through the File menu item. */
	static void menuLoad(String item, int row, File file) throws Exception {
		menu(item);
		choose(file);
		waitFor("row " + row + " to show " + file.getName(), () -> file.getName().equals(entry().fileNames[row].getText()));
	}

	/** Loads the file through the row's Load button on the Data Entry tab. */
	static void load(int row, File file) throws Exception {
		click(entry().loadButton[row]);
		choose(file);
		waitFor("row " + row + " to show " + file.getName(), () -> file.getName().equals(entry().fileNames[row].getText()));
		status();
	}

	static Object icon(int row) throws Exception {
		return edt(() -> entry().isValid[row].getId());
	}

	/** The text of Entry's status line once no load is running. */
	static String status() throws Exception {
		waitFor("loading to end", () -> !TabPanel.loading.isShowing() && entry().loadResult >= 0);
		return edt(() -> entry().statusLabel.getText());
	}
}
