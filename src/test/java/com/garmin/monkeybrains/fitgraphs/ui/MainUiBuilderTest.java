/*
 * Drives the graphing window as a user would: open an IQ archive, then a FIT file, then inspect
 * the tabs, charts and tables the window builds. The IQ's contributions JSON decides which
 * developer fields become charts, lap rows and summary rows, and how they are labelled. The FIT
 * bytes come from FitFileWriter. Swing components are only read and changed on the event thread,
 * and waitFor polls until a component or dialog has appeared.
 */
package com.garmin.monkeybrains.fitgraphs.ui;

import static org.junit.Assert.assertEquals;

import com.garmin.monkeybrains.fitgraphs.FitFileWriter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the window through its main and drives its File menu: the file choosers are answered and
 * the message dialog closed from the test, so nothing waits for a user. Needs a display (.ci/run
 * runs the build under xvfb-run).
 */
public class MainUiBuilderTest {

	/**
	 * Three fields with ids 0 to 2. Power and cadence are chart-visible, and energy is activity-
	 * and lap-visible with precision 1. The strings map each key to its label, so the chart titles
	 * become Power and Cadence.
	 */
	private static final String CONTRIBUTIONS = "{\"datafields\": ["
			+ "{\"id\": 0, \"chart-visible\": true, \"activity-visible\": false, \"lap-visible\": false, \"chart-title-key\": \"powerChart\","
			+ " \"label-key\": \"power\", \"unit-label-key\": \"watts\", \"precision\": null, \"sort-order\": 0, \"fill-color\": \"rgba(255, 0, 0, 1)\"},"
			+ "{\"id\": 1, \"chart-visible\": true, \"activity-visible\": false, \"lap-visible\": false, \"chart-title-key\": \"cadenceChart\","
			+ " \"label-key\": \"cadence\", \"unit-label-key\": \"rpm\", \"precision\": 0, \"sort-order\": 1, \"fill-color\": null},"
			+ "{\"id\": 2, \"chart-visible\": false, \"activity-visible\": true, \"lap-visible\": true, \"chart-title-key\": null,"
			+ " \"label-key\": \"energy\", \"unit-label-key\": \"kj\", \"precision\": 1, \"sort-order\": 2, \"fill-color\": null}],"
			+ "\"strings\": {\"default\": {\"powerChart\": \"Power\", \"power\": \"Watts\", \"watts\": \"W\", \"cadenceChart\": \"Cadence\","
			+ " \"cadence\": \"Cadence\", \"rpm\": \"rpm\", \"energy\": \"Energy\", \"kj\": \"kJ\"}}}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The window main opened, found by its title; it stays null when no such frame is visible.
	 */
	private JFrame mFrame;

	@Before
	public void showWindow() throws Exception {
		// Without a display the test is skipped rather than failed.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		MainUiBuilder.main(new String[0]);
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && "FIT Graphing".equals(frame.getTitle())) {
				mFrame = (JFrame) frame;
			}
		}
	}

	@After
	public void closeWindow() throws Exception {
		// @After still runs when the assumption in showWindow skips the test, so the frame may be
		// null.
		if (mFrame != null) {
			SwingUtilities.invokeAndWait(mFrame::dispose);
		}
	}

	@Test
	public void showsAChartPerChartFieldALapTableAndTheSummary() throws Exception {
		// The IQ is opened first so its field definitions are known when the FIT file is read.
		open("Open IQ File", iq("app.iq", CONTRIBUTIONS));
		// Field description: developer data index, field number, base type (uint16, uint8, float32).
		int[][] description = { { 0, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 } };
		int[][] timestamp = { { 253, 4, 0x86 } };
		long energy = Float.floatToIntBits(12.5f);
		// Local type 0 describes the three developer fields, using the base types from the comment
		// above. Local 1 carries three records at timestamps 1000, 1060 and 1120, with power on 2
		// bytes and cadence on 1. Local 2 holds energy 12.5, and local 3 holds cadence 88 and
		// energy 25.
		byte[] fit = new FitFileWriter()
				.define(0, 206, description, new int[0][]).data(0, 0, 0, 0x84).data(0, 0, 1, 0x02).data(0, 0, 2, 0x88)
				.define(1, 20, timestamp, new int[][] { { 0, 2, 0 }, { 1, 1, 0 } })
				.data(1, 1000, 100, 80).data(1, 1060, 150, 85).data(1, 1120, 200, 90)
				.define(2, 19, timestamp, new int[][] { { 2, 4, 0 } }).data(2, 1120, energy)
				.define(3, 18, timestamp, new int[][] { { 1, 1, 0 }, { 2, 4, 0 } }).data(3, 1120, 88, Float.floatToIntBits(25f))
				.toByteArray();
		File fitFile = tmp.newFile("ride.fit");
		Files.write(fitFile.toPath(), fit);
		open("Open FIT File", fitFile);

		JTabbedPane tabs = waitFor(() -> find(mFrame.getContentPane(), JTabbedPane.class));
		SwingUtilities.invokeAndWait(() -> {
			// Energy is not chart-visible, so there are only two chart tabs, then one lap tab and
			// the summary.
			assertEquals(4, tabs.getTabCount());
			assertEquals("Power", tabs.getTitleAt(0));
			assertEquals("Cadence", tabs.getTitleAt(1));
			assertEquals("Lap 0", tabs.getTitleAt(2));
			assertEquals("Summary", tabs.getTitleAt(3));
			XYDataset power = ((ChartPanel) tabs.getComponentAt(0)).getChart().getXYPlot().getDataset();
			assertEquals(3, power.getItemCount(0));
			// The third record, 120 seconds after the first, has x value 2.0.
			assertEquals(2.0, power.getXValue(0, 2), 0);
			assertEquals(150.0, power.getYValue(0, 1), 0);
			assertEquals(90.0, ((ChartPanel) tabs.getComponentAt(1)).getChart().getXYPlot().getDataset().getYValue(0, 2), 0);
			JTable lap = (JTable) tabs.getComponentAt(2);
			assertEquals("Energy", lap.getValueAt(0, 0));
			// With precision 1, the float 12.5 prints as 12.5, followed by its unit.
			assertEquals("12.5 kJ", lap.getValueAt(0, 1));
			JTable summary = (JTable) tabs.getComponentAt(3);
			// Precision 0 prints the cadence as 88 with no decimals.
			assertEquals("an integer field with a precision", "88 rpm", summary.getValueAt(0, 1));
			assertEquals("25.0 kJ", summary.getValueAt(1, 1));
		});
	}

	@Test
	public void refusesAnIqWithoutFitContributions() throws Exception {
		// This archive holds only a manifest, with no fit_contributions.json.
		open("Open IQ File", iq("plain.iq", null));
		JOptionPane message = waitFor(() -> findInWindows(JOptionPane.class));
		assertEquals("Could not open IQ file plain.iq", message.getMessage());
		// Setting a value closes the option pane's dialog, so nothing is left waiting.
		SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
	}

	/** An IQ whose options do not parse is refused with the dialog, and the options read before stay in use. */
	@Test
	public void keepsTheOptionsReadBeforeWhenAnIqFailsToParse() throws Exception {
		open("Open IQ File", iq("app.iq", CONTRIBUTIONS));
		// The cut keeps the datafields but drops the strings object, then closes the outer brace
		// again.
		open("Open IQ File", iq("broken.iq", CONTRIBUTIONS.substring(0, CONTRIBUTIONS.indexOf(",\"strings\"")) + "}"));
		JOptionPane message = waitFor(() -> findInWindows(JOptionPane.class));
		assertEquals("Could not open IQ file broken.iq", message.getMessage());
		SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
		File fitFile = tmp.newFile("ride.fit");
		// A single power record is enough to build the Power chart.
		Files.write(fitFile.toPath(), new FitFileWriter().define(0, 206, new int[][] { { 0, 1, 2 }, { 1, 1, 2 }, { 2, 1, 2 } }, new int[0][])
				.data(0, 0, 0, 0x84).define(1, 20, new int[][] { { 253, 4, 0x86 } }, new int[][] { { 0, 2, 0 } }).data(1, 1000, 100).toByteArray());
		open("Open FIT File", fitFile);

		JTabbedPane tabs = waitFor(() -> find(mFrame.getContentPane(), JTabbedPane.class));
		// The title still comes from the strings read from app.iq.
		SwingUtilities.invokeAndWait(() -> assertEquals("Power", tabs.getTitleAt(0)));
	}

	/** Clicks the File menu's item and picks the file in the chooser it opens. */
	private void open(String item, File file) throws Exception {
		// The cast below requires every entry in the first menu to be a JMenuItem. If no text
		// matches, menuItem stays null and the click fails.
		JMenuItem menuItem = null;
		for (Component c : mFrame.getJMenuBar().getMenu(0).getMenuComponents()) {
			if (item.equals(((JMenuItem) c).getText())) {
				menuItem = (JMenuItem) c;
			}
		}
		// invokeLater is used because the click opens a modal chooser that would block
		// invokeAndWait until someone closed it.
		SwingUtilities.invokeLater(menuItem::doClick);
		JFileChooser chooser = waitFor(() -> findInWindows(JFileChooser.class));
		SwingUtilities.invokeAndWait(() -> {
			// approveSelection closes the chooser as if the file had been picked.
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/**
	 * When contributions is null, the archive gets no fit_contributions.json entry.
	 */
	private File iq(String name, String contributions) throws Exception {
		File iq = tmp.newFile(name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(iq))) {
			zip.putNextEntry(new ZipEntry("manifest.xml"));
			zip.write("<iq:manifest/>".getBytes(StandardCharsets.UTF_8));
			if (contributions != null) {
				zip.putNextEntry(new ZipEntry("fit_contributions.json"));
				zip.write(contributions.getBytes(StandardCharsets.UTF_8));
			}
		}
		return iq;
	}

	/** Asks on the event thread until the answer is not null, for up to ten seconds. */
	private static <T> T waitFor(Callable<T> query) throws Exception {
		// A one-element array, because the lambda cannot assign a local variable.
		Object[] result = new Object[1];
		// 200 tries, each 50 ms apart, gives the ten seconds.
		for (int i = 0; i < 200 && result[0] == null; ++i) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> result[0] = call(query));
		}
		if (result[0] == null) {
			throw new AssertionError("timed out");
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	private static <T> T call(Callable<T> query) {
		// Wraps the checked exception of Callable so the query can run inside invokeAndWait's
		// Runnable.
		try {
			return query.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static <T> T findInWindows(Class<T> type) {
		for (Window window : Window.getWindows()) {
			// Windows that are not showing are skipped, so hidden or disposed windows from earlier
			// steps are not searched.
			T found = window.isShowing() ? find(window, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Depth-first search in component order that returns the first match. The container passed in
	 * is not itself tested.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
