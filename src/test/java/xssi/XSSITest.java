/*
 * Tests the Swing expander tool end to end. It starts the tool on its own thread, finds its
 * dialogs, buttons, labels and text areas by walking the component tree, and presses buttons
 * through the event queue. Each test first closes the startup notes dialog, then picks folders
 * through the file chooser. It reads results back from labels, text panes and files written under
 * the TemporaryFolder rule. The click, choose and ok helpers each end with an empty invokeAndWait,
 * so events queued before it have run before assertions read state.
 */
package xssi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Drives the real window under a display (Xvfb), as a user would. */
public class XSSITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private JFrame frame;
	private String notes;

	@Before
	public void start() throws Exception {
		// The tool is built off the test thread so that, if its startup waits on the notes dialog,
		// this thread can still find and close it.
		new Thread(XSSI::new).start();
		notes = dialog().getTitle();
		ok();
		// The frame is looked up only after the notes dialog is gone; if several JFrames show, the
		// last one listed is kept.
		for (Window w : Window.getWindows())
			if (w instanceof JFrame && w.isShowing()) frame = (JFrame) w;
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	public void startOpensWindowWithNotes() {
		assertEquals("Apache (X)SSI Include Expander Tool", frame.getTitle());
		assertEquals("A Warning and Some Notes", notes);
	}

	@Test
	public void sourceListsPages() throws Exception {
		File src = site("index.html", "about.htm", "menu.shtml", "notes.txt", "page.xhtml");
		choose("Source", src);
		assertEquals(src.getPath(), label(0));
		List<String> listed = Arrays.asList(text(0).split("\n"));
		// Directory listing order is not fixed, so the names are sorted before comparing;
		// notes.txt and page.xhtml must be left out.
		listed.sort(null);
		assertEquals(Arrays.asList("about.htm", "index.html", "menu.shtml"), listed);
	}

	@Test
	public void destinationMakesImagesAndRefusesSource() throws Exception {
		File src = site("index.html"), dst = tmp.newFolder("dst");
		choose("Source", src);
		click("Destination");
		// Picking the Source folder again as Destination is refused with a message, and the
		// Destination label keeps its default text.
		choose(src);
		assertEquals("Source and Destination directories the same - ignored", ok());
		assertEquals("Destination", label(1));
		choose("Destination", dst);
		assertEquals(dst.getPath(), label(1));
		assertTrue(new File(dst, "images").isDirectory());
	}

	@Test
	public void goExpandsIncludesAndCopiesImages() throws Exception {
		File src = site("head.inc", "pics/a.png");
		write(src, "index.html", "<h1>Title</h1>", "<!--#include file=\"head.inc\" -->",
				"<p>x <img src=\"pics/a.png\" alt=\"a\"> y</p>");
		File dst = run(src);
		assertEquals("Completed: 1 files copied (1 expansions), 1 images copied and 0 errors", label(2));
		// The include line becomes head.inc's one line, its own name, and the img src is rewritten
		// to images/ plus the file's base name.
		assertEquals(Arrays.asList("<h1>Title</h1>", "head.inc", "<p>x <img src=\"images/a.png\" alt=\"a\"> y</p>"),
				Files.readAllLines(new File(dst, "index.html").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(src, "pics/a.png").toPath()),
				Files.readAllBytes(new File(dst, "images/a.png").toPath()));
		assertTrue(text(1).contains(new File(dst, "index.html").getPath()));
	}

	@Test
	public void errorsListsMissingIncludeAndImage() throws Exception {
		File src = site();
		write(src, "index.html", "<!--#include file=\"none.inc\" -->", "<img src=\"none.png\">");
		run(src);
		click("Errors");
		assertEquals("Include read error: none.inc\nImage file open error: none.png\n", text(1));
	}

	@Test
	public void goCountsBadTagsAndMissingFilesAsErrors() throws Exception {
		File src = site("header.inc", "pics/logo.png", "about.htm");
		String none = "<img src=\"pics/nothere.png\" alt=\"none\">";
		write(src, "index.html", "<html>", "<!--#include file=\"header.inc\" -->",
				"<!--#include file=\"missing.inc\" -->", "<img src=\"pics/logo.png\" alt=\"logo\">", none, none, "</html>");
		write(src, "bad.html", "<p>first</p> <img src=\"pics/logo.png\"", " alt=\"x\">", "<img src=pics/logo.png>",
				"<!--#include file=\"latin.html\" -->");
		// A single high byte after plain letters, which the tool fails to read, so latin.html is
		// both ignored as a page and fails as an include.
		Files.write(new File(src, "latin.html").toPath(), new byte[] {'c', 'a', 'f', (byte) 0xe9});
		File dst = run(src);
		// The inputs hold seven faults: missing.inc, nothere.png twice, the img tag split over two
		// lines, the unquoted src, and latin.html both ignored and unreadable as an include.
		assertEquals("Completed: 3 files copied (1 expansions), 1 images copied and 7 errors", label(2));
		assertTrue(new File(dst, "about.htm").exists() && !new File(dst, "latin.html").exists());
		// Tags whose image is missing stay unchanged, once per occurrence.
		assertEquals(2, Files.readAllLines(new File(dst, "index.html").toPath()).stream().filter(none::equals).count());
		click("Errors");
		assertTrue(text(1).contains("Invalid image <p>first</p> <img src=\"pics/logo.png\""));
		assertTrue(text(1).contains("Invalid image <img src=pics/logo.png>"));
		assertTrue(text(1).contains("Ignoring file: latin.html") && text(1).contains("Include read error: latin.html"));
	}

	/* A Source folder holding the named files, each file's one line being its own name */
	private File site(String... names) throws Exception {
		File dir = tmp.newFolder();
		for (String name : names) write(dir, name, name);
		return dir;
	}

	private static void write(File dir, String name, String... lines) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Arrays.asList(lines));
	}

	/* Chooses src as Source and a new folder as Destination, then presses GO and closes its dialog */
	private File run(File src) throws Exception {
		File dst = tmp.newFolder();
		choose("Source", src);
		choose("Destination", dst);
		click("GO");
		ok();
		return dst;
	}

	private void choose(String button, File dir) throws Exception {
		click(button);
		choose(dir);
	}

	private void choose(File dir) throws Exception {
		JFileChooser fc = all(dialog(), JFileChooser.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(dir);
			// Acts as if the user pressed the chooser's approve button.
			fc.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> {});
	}

	/* Presses OK on the open message dialog and returns its message */
	private String ok() throws Exception {
		JDialog d = dialog();
		// Assumes a String message, which holds for every dialog these tests close.
		String message = (String) all(d, JOptionPane.class).get(0).getMessage();
		SwingUtilities.invokeAndWait(button(d, "OK")::doClick);
		SwingUtilities.invokeAndWait(() -> {});
		return message;
	}

	private void click(String text) throws Exception {
		// Uses invokeLater so this thread is not held by a handler that may open a modal dialog;
		// the empty invokeAndWait then waits for events queued before it.
		SwingUtilities.invokeLater(button(frame, text)::doClick);
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static AbstractButton button(Container c, String text) {
		// Throws NoSuchElementException when no button has this text.
		return all(c, AbstractButton.class).stream().filter(x -> text.equals(x.getText())).findFirst().get();
	}

	/* Labels in window order: Source, Destination, status */
	private String label(int i) {
		return all(frame, JLabel.class).get(i).getText();
	}

	/* 0 is the left pane, 1 the right */
	private String text(int i) {
		return all(frame, JTextArea.class).get(i).getText();
	}

	private static JDialog dialog() throws Exception {
		// Polls up to 200 times at 50 ms, about ten seconds, before failing.
		for (int t = 0; t < 200; t++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog opened");
	}

	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) found.add(type.cast(k));
			// Searches depth first in getComponents order, so indexes used by label and text
			// follow layout order; a matching container is also searched inside.
			if (k instanceof Container) found.addAll(all((Container) k, type));
		}
		return found;
	}
}
