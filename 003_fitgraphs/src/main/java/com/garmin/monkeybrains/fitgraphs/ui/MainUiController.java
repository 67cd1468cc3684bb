/*
 * Loads a .iq app package and a FIT file into one shared Context, and once both have loaded,
 * replaces the frame's content with tabs built from that context. The .iq path parses the
 * package's fit_contributions.json into the developer options, which supply each field's label,
 * unit, precision and chart settings. The FIT path runs a FitFileReader on the same context. Files
 * may be opened in either order.
 */
package com.garmin.monkeybrains.fitgraphs.ui;

import com.garmin.connectiq.common.apps.AppPackageUtils;
import com.garmin.monkeybrains.fitgraphs.Context;
import com.garmin.monkeybrains.fitgraphs.fitparsing.FitFileReader;
import com.garmin.monkeybrains.fitgraphs.graph.FitGraphXYDataset;
import com.garmin.monkeybrains.fitgraphs.options.DataFieldDefinitionEntry;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

public class MainUiController implements ActionListener {

	private final JFrame mFrame;
	private final Context mContext;
	/**
	 * Each flag is set only after a successful load and never cleared, and both must be true
	 * before tabs are built.
	 */
	private boolean mReadIq;
	private boolean mReadFit;
	
	public MainUiController(JFrame frame) {
		mFrame = frame;
		mContext = new com.garmin.monkeybrains.fitgraphs.Context();
		mReadIq = false;
		mReadFit = false;
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("open-iq")) {
			JFileChooser fc = new JFileChooser();
	        fc.setDialogTitle("Open IQ File");
	        fc.setFileFilter(new FileNameExtensionFilter("IQ File", "iq"));
	        int returnVal = fc.showOpenDialog(mFrame);
	        if (returnVal == JFileChooser.APPROVE_OPTION) {
	            File file = fc.getSelectedFile();
	            try {
	            	byte[] iqFileBytes = FileUtils.readFileToByteArray(file);
	            	byte[] fitFileBytes = AppPackageUtils.getFileFromAppPackage(iqFileBytes, "fit_contributions.json");
	            	// A null result shows the same message as a failure and leaves mReadIq
	            	// unchanged.
	            	if (null != fitFileBytes) {
	            		final InputStream is = new ByteArrayInputStream(fitFileBytes);
		            	mContext.getDeveloperOptions().parseDatabase(mContext, is);
		            	is.close();
		            	mReadIq = true;
	            	} else {
	            		JOptionPane.showMessageDialog(mFrame, "Could not open IQ file " + file.getName());
	            	}
	            } catch (Exception ex) {
	            	// Failures are logged and shown. The flag keeps its value, as a failed parse keeps
	            	// the options read before.
	            	ex.printStackTrace(System.err);
	            	JOptionPane.showMessageDialog(mFrame, "Could not open IQ file " + file.getName());
	            }
	        }
		} else if (e.getActionCommand().equals("open-fit")) {
			JFileChooser fc = new JFileChooser();
	        fc.setDialogTitle("Open FIT File");
	        fc.setFileFilter(new FileNameExtensionFilter("FIT File", "fit"));
	        // The chooser's own approve and cancel events also reach actionPerformed. Their
	        // commands match neither branch, so they only rerun the tab check at the end.
	        fc.addActionListener(this);
	        int returnVal = fc.showOpenDialog(mFrame);
	        if (returnVal == JFileChooser.APPROVE_OPTION) {
	            File file = fc.getSelectedFile();
	            try {
	            	FitFileReader reader = new FitFileReader(mContext);
	            	reader.parse(file);
	            	mReadFit = true;
	            } catch (Exception ex) {
	            	// A failed FIT parse is only printed to standard error, with no dialog, and
	            	// mReadFit keeps its value.
	            	ex.printStackTrace(System.err);
	            }
	        }
		}
		
		// After both loads, any action rebuilds every tab from the current context, so opening
		// another file refreshes the whole view.
		if (mReadIq && mReadFit) {
			buildTabs();
		}
	}
	
	private void buildTabs() {
		// Clearing the content pane drops the start-up picture or the previous tabs before the new
		// tab pane is added.
		mFrame.getContentPane().removeAll();
		
		final JTabbedPane tabbedPane = new JTabbedPane();
		
		buildCharts(tabbedPane);
		buildLapTables(tabbedPane);
		buildSummaryTables(tabbedPane);
		
	    mFrame.add(tabbedPane);
	    mFrame.pack();
	}
	
	private void buildCharts(JTabbedPane tabbedPane) {
		final List<Integer> fieldNums = mContext.getDeveloperOptions().getFieldNums();
		
		for (Integer fieldNum : fieldNums) {
			final DataFieldDefinitionEntry entry = mContext.getDeveloperOptions().getEntry(fieldNum);
			
			// A field gets a chart only when it is chart-visible, not lap-visible, and the record
			// model has a data set for it.
			if (entry.isChartVisible() && !entry.isLapVisible() && null != mContext.getRecordModel().getDataSet(fieldNum)) {
				final JFreeChart xyChart = ChartFactory.createXYAreaChart(
						entry.getChartTitleTranslation(null), "Time", entry.getLabelTranslation(null),
						new FitGraphXYDataset(mContext, fieldNum, null)
						);
				// The true flag makes Color read alpha from the top byte, so a fill of 0x800000FF
				// paints series 0 half-transparent blue.
				Paint paint = new Color(entry.getFillColor(), true);
				((XYPlot)xyChart.getPlot()).getRenderer().setSeriesPaint(0, paint);
				
				tabbedPane.addTab(entry.getChartTitleTranslation(null), new ChartPanel(xyChart));
			}
		}
	}
	
	private void buildLapTables(JTabbedPane tabbedPane) {
		final List<Integer> laps = mContext.getLapModel().getLaps();
		for (Integer i : laps) {
			// Each lap gets its own model, so each table holds that lap's sorted field numbers as
			// they were when the tabs were built.
			JTable table = new JTable(new LapTableModel(mContext, i, null));
			tabbedPane.addTab("Lap " + i, null, table, null);
		}
	}
	
	private void buildSummaryTables(JTabbedPane tabbedPane) {
		JTable table = new JTable(new SummaryTableModel(mContext, null));
		tabbedPane.addTab("Summary", null, table, null);
	}
}
