/*
 * A Swing tool that copies the html, htm and shtml files of a chosen source directory into a
 * chosen destination directory. On the way it replaces include-directive lines with the lines of
 * the named file, and copies each image named in an img tag into an images subdirectory while
 * rewriting the tag to point there. Choosing the source fills the `files` array and the left pane;
 * choosing the destination makes sure the images subdirectory exists. GO then runs expandFiles,
 * which calls expandInclude and fixImage for each file. The counters and the errors list are
 * fields shared by these methods; they are reset at the start of each run and summed into the
 * status label.
 */
package xssi;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class XSSI {
	private final int XPOS = 100;
	private final int YPOS = 100;
	private final int WINDOW_HEIGHT = 500;
	private final int WINDOW_WIDTH = 900;
	private final int FUDGE_FACTOR = 50;
	private final int LABEL_HEIGHT = 20;
	private final int CONTROL_GAP = 5;
	private final int BUTTON_WIDTH = 100;
	private final int BUTTON_HEIGHT = 30;
	private final int PANEL_WIDTH = 875;
	private final int LABEL_WIDTH = 350;
	private final int PANEL_SPLIT = 440;
	private final int TOP_BAND = 40;
	private final int PANEL_HEIGHT = 390;
	private final int TEXT_LINES = 25;  // For scrolling window
	private final int TEXT_WIDTH = 40;
	private final String nl = "\n";
	private JFileChooser fc;
	/**
	 * The right pane shows each destination file and image as it is written, and the Errors button
	 * reuses it for the error list; tl lists the source file names.
	 */
	private JTextArea tr = new JTextArea(TEXT_LINES, TEXT_WIDTH);
	private JTextArea tl = new JTextArea(TEXT_LINES, TEXT_WIDTH);
	private JFrame window;
	private JSplitPane sP;
	private JScrollPane left;
	private JScrollPane right;
	private JPanel panel;
	private JLabel source;
	private JLabel destination;
	private JLabel status;
	private JButton go;
	private JButton setSource;
	private JButton setDest;
	private JButton err;
	/**
	 * Bare file names relative to the source directory, refreshed by readFiles each time a source
	 * is chosen.
	 */
	private String files[];
	private int filesCopied = 0;
	private int imagesCopied = 0;
	private int errorCount = 0;
	private int expansions = 0;
	private File sourceDir = null;
	private File destDir = null;
	/**
	 * Names of images copied in the current run, kept without their directories, so a later tag
	 * naming the same file name reuses the first copy instead of copying again.
	 */
	private List<String> images = new ArrayList<>();
	private List<String> errors = new ArrayList<>();

	public static void main(String[] args) {
		new XSSI();
	}

	public XSSI() {
		String laf = UIManager.getSystemLookAndFeelClassName();
		// If the system look and feel cannot be set, the program exits without a message.
		try { UIManager.setLookAndFeel(laf); } catch (Exception exc) {System.exit(0);}
		window = new JFrame();
		window.setTitle("Apache (X)SSI Include Expander Tool");
		window.setBounds(XPOS, YPOS, WINDOW_WIDTH, WINDOW_HEIGHT);
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		panel = new JPanel();
		window.add(panel);

		panel.setBackground(Color.WHITE);
		Insets insets = panel.getInsets();
		// With a null layout every component needs explicit bounds; ho and vo are the running
		// horizontal and vertical offsets used to compute them.
		panel.setLayout(null);
		int ho, vo;
		ho = insets.left;
		vo = insets.top;
		left = new JScrollPane(tl);
		right = new JScrollPane(tr);
		left.setBackground(Color.WHITE);
		right.setBackground(Color.WHITE);

		// With zero insets this puts the Source label at x 5, y 10, which is five pixels below its
		// button at y 5.
		vo += insets.top + CONTROL_GAP * 2;
		ho += CONTROL_GAP;
		source = new JLabel("Source");
		source.setBounds(ho, vo, LABEL_WIDTH, LABEL_HEIGHT);
		panel.add(source);

		vo = insets.top + CONTROL_GAP;
		// 440 - 100 + 5 = 345, so the Source button ends at x 445, just right of the split divider
		// at 440.
		ho = PANEL_SPLIT - BUTTON_WIDTH + CONTROL_GAP;
		setSource = new JButton("Source");
		setSource.setBounds(ho, vo, BUTTON_WIDTH, BUTTON_HEIGHT);
		panel.add(setSource);
		setSource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The left pane is cleared before the chooser opens, so cancelling leaves it empty
				// while sourceDir keeps its earlier value.
				tl.setText(null);
				File tf = selectDirectory("Select Source Directory", sourceDir);
				if (tf != null) {
					// The other label holds the literal text "Destination" until a destination is
					// chosen; the comparison ignores case.
					if(tf.getPath().equalsIgnoreCase(destination.getText()))
						JOptionPane.showMessageDialog(window, "Source and Destination directories the same - ignored");
					else {
						source.setText(tf.getPath());
						sourceDir = tf;
						listFiles(tf, tl);
					}
				}
			}
		});

		vo += CONTROL_GAP;
		ho = insets.left + PANEL_SPLIT + CONTROL_GAP * 4;
		destination = new JLabel("Destination");
		destination.setBounds(ho, vo, LABEL_WIDTH, LABEL_HEIGHT);
		panel.add(destination);

		vo = insets.top + CONTROL_GAP;
		// 875 - 100 = 775 puts the Destination button at the right edge of the split pane.
		ho = PANEL_WIDTH - BUTTON_WIDTH;
		setDest = new JButton("Destination");
		setDest.setBounds(ho, vo, BUTTON_WIDTH, BUTTON_HEIGHT);
		panel.add(setDest);
		setDest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tr.setText(null);
				File tf = selectDirectory("Select Destination Directory", destDir);
				if (tf != null) {
					if(tf.getPath().equalsIgnoreCase(source.getText()))
						JOptionPane.showMessageDialog(window, "Source and Destination directories the same - ignored");
					else {
						destination.setText(tf.getPath());
						destDir = tf;
						// The images subdirectory is created here, before any run, so fixImage can
						// write into it; if it cannot be created the program exits.
						if (!checkImageDir(destination.getText())) {
							JOptionPane.showMessageDialog(window, "Failed to create Images directory", "Fatal Error", JOptionPane.ERROR_MESSAGE);
							System.exit(0);
						}
					}
				}
			}
		});

		vo = TOP_BAND;
		ho = insets.left + CONTROL_GAP;
		sP = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		sP.setBounds(ho, vo, PANEL_WIDTH, PANEL_HEIGHT);
		sP.setDividerLocation(PANEL_SPLIT);
		panel.add(sP);

		ho = insets.left + CONTROL_GAP;
		// With zero insets this is 0 + 40 + 390 + 5 = 435, just below the split pane, which spans
		// y 40 to 430.
		vo = insets.top + TOP_BAND + PANEL_HEIGHT + CONTROL_GAP;
		status = new JLabel("Status");
		status.setBounds(ho, vo, 700, LABEL_HEIGHT);
		panel.add(status);

		// The GO button is moved up to y 430 and placed at x 775 + 5 = 780.
		vo -= CONTROL_GAP;
		ho = PANEL_WIDTH - BUTTON_WIDTH + CONTROL_GAP;
		go = new JButton("GO");
		go.setBounds(ho, vo, BUTTON_WIDTH, BUTTON_HEIGHT);
		panel.add(go);
		go.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// GO does nothing until both directories have been chosen.
				if (sourceDir != null && destDir != null) {
					expandFiles();
				}
			}
		});
		
		// 780 - (100 + 10) = 670 places the Errors button ten pixels left of GO.
		ho -= BUTTON_WIDTH + CONTROL_GAP * 2;
		err = new JButton("Errors");
		err.setBounds(ho, vo, BUTTON_WIDTH, BUTTON_HEIGHT);
		panel.add(err);
		err.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (errorCount > 0) showErrors();
			}
		});

		// One chooser is shared by both buttons, so selectDirectory resets its mode and title on
		// every call.
		fc = new JFileChooser();
		window.setVisible(true);
		// This modal dialog blocks the constructor until it is dismissed; the main window is
		// already visible behind it.
		JOptionPane.showMessageDialog(window,
		"JDQX 2017 No copyright claimed but usage subject to:\n" +
		" \n" +
		"THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR\n" +
		"IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY,\n" +
		"FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE \n" +
		"AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER \n" +
		"LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM,\n" +
		"OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE\n" +
		"SOFTWARE\n" +
		" \n" +
		"1. Will expand all Apache XSSI 'include' directives in html, htm and shtml files\n" +
		"   in the Source directory.\n" +
		"   (The include directive must appear on a single line and be the only item on that line)\n" +
		"2. Copies any images referenced in an <img> tag to an 'images' directory in the\n" +
		"   Destination directory (which will be created if it does not exist) and changes the\n" +
		"   <img> tag to reflect the new location.\n" +
		"   (any <img> tag must be on a single line but may be mixed with other tags)\n" +
		"3. Select the Source (will list all the found files) and Destination, then Go\n" +
		"4. A confirmation message is output on completion with some statistics.\n" +
		"   (the error count includes missing include files or images and badly formed tags).\n" +
		"5. Make a trial run first to confirm satisfactory output (the Source directory contents\n" +
		"   are unchanged). The tool will not let you select the same Source and Destination\n" +
		"   directories.\n",
		"A Warning and Some Notes", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Returns null when the dialog is cancelled or closed; dir, when set, opens the chooser at the
	 * previous choice.
	 */
	private File selectDirectory(String title, File dir) {
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle(title);
		if (dir != null) fc.setCurrentDirectory(dir);
		if (fc.showOpenDialog(window) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return fc.getSelectedFile();
	}

	/**
	 * Appends to the target, so callers clear it first.
	 */
	private void listFiles(File dir, JTextArea target) {
		readFiles(dir);
		for (int i = 0; i < files.length; i++) {
			target.append(files[i] + nl);
		}
	}

	private void readFiles(File dir) {
		final String[] extensions = {"html", "htm", "shtml"};
		files = dir.list(new FilenameFilter() {
		    public boolean accept(File dir, String name) {
				for (int i = 0; i < extensions.length; i++) {
					// Matches the extension after its dot, so names like "xhtml" are not accepted.
					if (name.endsWith("." + extensions[i])) return true;
				}
		      return false;
		    }
		});
		// File.list returns null when dir is not a directory or cannot be read; an empty array
		// makes later loops run zero times.
		if (files == null) files = new String[0];
	}

	/* A line holding an include directive is replaced as a whole by the included file */
	private void expandFiles() {
		errorCount = 0;
		errors.clear();
		filesCopied = 0;
		imagesCopied = 0;
		images.clear();
		expansions = 0;
		tr.setText(null);
		// The labels hold the chosen paths by now, since GO requires both directories to be set.
		String sd = source.getText() + File.separator;
		String dd = destination.getText() + File.separator;
		String str;
		String[] insert = null;
		Scanner sc;
		String arr[];
		List<String> lines = null;
		ArrayList<String> out = null;
		FileWriter writer;
		// files is filled by the last source selection; it is empty if that directory could not be
		// listed.
		for (int i = 0; i < files.length; i++) {
			try {
				sc = new Scanner(new File(sd + files[i]));
				lines = new ArrayList<>();
				while (sc.hasNextLine()) {
					lines.add(sc.nextLine());
				}
				sc.close();
				// Scanner stops silently at bytes it cannot decode; such a file is an error, not a short copy.
				if (sc.ioException() != null) throw sc.ioException();
			} catch (Exception e) {
				errorCount++;
				errors.add("Ignoring file: " + files[i]);
				continue;
			}
			// Two passes: includes are spliced in first, so img tags inside included files are
			// rewritten too, but included lines are not scanned for further includes.
			arr = lines.toArray(new String[0]);
			lines = new ArrayList<>();
			for (int k = 0; k < arr.length; k++) {
				// Any text sharing the line with the directive is lost; if expandInclude fails it
				// returns null and the line is dropped from the output.
				if (arr[k].indexOf("<!--#include ") > -1) {
					insert = expandInclude(sd, arr[k]);
					if (insert != null) {
						for (int l = 0; l < insert.length; l++) lines.add(insert[l]);
					}
				} else lines.add(arr[k]);
			}
			out = new ArrayList<>();
			for (String s : lines) {
				if (s.indexOf("<img ") > -1) {
					str = fixImage(sd, dd, s);
					// A null from fixImage marks a malformed tag, and that whole line is left out
					// of the output.
					if (str != null) out.add(str);
				} else out.add(s);
			}
			writer = null;
			try {
				writer = new FileWriter(dd + files[i]);
				// Every line is written with "\n", whatever line endings the source used, in the
				// platform default charset.
				for (String s : out) writer.write(s + nl);
				writer.close();
				tr.append(dd + files[i] + nl);
				filesCopied++;
			} catch (Exception e) {
				errorCount++;
				errors.add("File write error: " + files[i]);
				try { if (writer != null) writer.close(); } catch (Exception ee) {}
			}
		}
		// Files that fail to read or write still count in errorCount but not in filesCopied.
		String msg = "Completed: " + filesCopied + " files copied (" + expansions + " expansions), " +
		imagesCopied + " images copied and " + errorCount + " errors";
		status.setText(msg);
		JOptionPane.showMessageDialog(window, msg);
	}

	private String[] expandInclude(String sdir, String line) {
		ArrayList<String> al = new ArrayList<> ();
		// For <!--#include virtual="head.html" --> the split gives three pieces, with the file
		// name at index 1; any other number of quotes is rejected. The attribute name before the
		// quote is not checked.
		String include[] = line.split("\"");
		if (include.length != 3) {
			errorCount++;
			errors.add("Invalid include " + line);
			return null;
		}
		// Path.resolve returns an absolute name unchanged, so only relative names are taken from
		// the source directory.
		String fn = expandFN(sdir, include[1]);
		Scanner sc;
		try {
			sc = new Scanner(new File(fn));
			al = new ArrayList<> ();
			while (sc.hasNextLine())
				al.add(sc.nextLine());
			sc.close();
			if (sc.ioException() != null) throw sc.ioException();
			// Counted only after the whole included file has been read without error.
			expansions++;
		} catch (Exception e) {
			errorCount++;
			errors.add("Include read error: " + include[1]);
			return null;
		}
		return al.toArray(new String[0]);
	}

	// Copies the image named in the line's <img> tag to the images directory and points the tag at the copy
	private String fixImage(String sdir, String ddir, String line) {
		String ts;
		// Only the first img tag on a line is handled.
		int si = line.indexOf("<img ");
		String start = line.substring(0, si);
		// Tags must close on the line they start; one that does not is counted as an error and dropped.
		int ei = line.indexOf(">", si);
		if (ei == -1) return invalidImage(line);
		String img = line.substring(si, ei + 1);
		String end = line.substring(ei + 1);
		String ofile;
		// For <img src="pics/a.png" alt="x"> the pieces are <img src, "pics/a.png" alt and "x">;
		// the piece after the one ending in src holds the value followed by the next attribute
		// name.
		String tags[] = img.split("=");
		String src = "";
		int ii = 0;
		for (int i = 0; i < tags.length; i++) {
			if (tags[i].trim().toLowerCase().endsWith("src")) {
				ii = i + 1;
				src = tags[ii];
				break;
			}
		}
		// A tag with no src piece is returned unchanged and is not counted as an error.
		if (src.equals("")) {
			return line;
		}
		// Continuing the example, the last quote splits "pics/a.png" alt into the rump " alt" and
		// the value; the remaining quotes become spaces and are trimmed away, leaving pics/a.png
		// and the name a.png.
		int lq = src.lastIndexOf("\"");
		if (lq == -1) return invalidImage(line);
		String rump = src.substring(lq + 1);
		src = src.substring(0, lq);
		src = src.replace('"', ' ').trim();
		ofile = new File(src).getName();
		// The name is recorded once the copy has succeeded, so later tags naming a file that could
		// not be copied are left as they were and counted as errors too.
		if (!images.contains(ofile)) {
			String sfn = expandFN(sdir, src);
			FileChannel sfile = null;
			FileChannel dfile = null;
			String dfn = ddir + "images" + File.separator + ofile;
			try {
				sfile = new FileInputStream(sfn).getChannel();
				dfile = new FileOutputStream(dfn).getChannel();
				// Copies sfile.size() bytes starting at position 0; FileOutputStream has already
				// truncated any existing copy.
				dfile.transferFrom(sfile, 0, sfile.size());
				imagesCopied++;
				images.add(ofile);
				tr.append(dfn + nl);
			} catch (Exception e) {
				errorCount++;
				errors.add("Image file open error: " + ofile);
				// On a failed copy the original line is kept, so its tag still points at the
				// source location.
				return line;
			} finally {
				try {
					if (sfile != null) sfile.close();
					if (dfile != null) dfile.close();
				} catch (Exception ee) {
					errorCount++;
					errors.add("Image file close error: " + ofile);
					return line;
				}
			}
		}
		// The new value uses "/" whatever the platform separator, giving "images/a.png" alt in the
		// example.
		tags[ii] = "\"images/" + ofile + "\"" + rump;
		ts = start;
		// Rejoining the pieces with "=" restores the equals signs removed by the split, and the
		// image count is unaffected because this runs for reused images too.
		for (int j = 0; j < tags.length; j++) {
			ts += tags[j] + "=";
		}
		ts = ts.substring(0, ts.length() - 1);  // Remove trailing "="
		ts += end;
		return ts;
	}

	/**
	 * Returns null so that fixImage's caller drops the line.
	 */
	private String invalidImage(String line) {
		errorCount++;
		errors.add("Invalid image " + line);
		return null;
	}

	private static String expandFN(String base, String fn) {
		Path path = Paths.get(base);
		return path.resolve(fn).toString();
	}

	/** Create 'images' dir if needed. Assumes destination directory will exist.
	 *
	 * @param destination
	 * @return false if the directory could not be created, else true
	 */
	private static boolean checkImageDir(String destination) {
		File imgdir = new File(destination + File.separator + "images");
		try {
			// mkdirs also creates any missing parent directories, and a SecurityException from
			// these checks yields false.
			if (!imgdir.exists()) return imgdir.mkdirs();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void showErrors() {
		tr.setText(null);
		for (String error : errors) tr.append(error + nl);
		// Moves the caret to the start so the scroll pane shows the first error rather than the
		// last.
		tr.setCaretPosition(0);
	}
}
