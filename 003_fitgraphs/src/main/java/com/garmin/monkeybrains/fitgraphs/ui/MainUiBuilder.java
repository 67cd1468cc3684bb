/*
 * Builds and shows the main window. It has a File menu whose two items send the open-iq and
 * open-fit commands to one MainUiController, and a picture that fills the frame until the
 * controller replaces the content with tabs.
 */
package com.garmin.monkeybrains.fitgraphs.ui;

import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class MainUiBuilder {

	public static void main(String[] args) throws IOException {
		createAndShowGUI();
	}

	public static void createAndShowGUI() throws IOException {
		JFrame frame = new JFrame("FIT Graphing");
		MainUiController controller = new MainUiController(frame);

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Create the menu bar.
		final JMenuBar menuBar = new JMenuBar();

		// Build the first menu.
		JMenu menu = new JMenu("File");
		JMenuItem menuItem = new JMenuItem("Open IQ File");
		// The command string must match the one actionPerformed compares against, or the item does
		// nothing.
		menuItem.setActionCommand("open-iq");
		menuItem.addActionListener(controller);
		menu.add(menuItem);

		menuItem = new JMenuItem("Open FIT File");
		menuItem.setActionCommand("open-fit");
		menuItem.addActionListener(controller);
		menu.add(menuItem);

		menuBar.add(menu);

		// Put the monkey in the frame
		final Image image = ImageIO.read(MainUiBuilder.class.getResourceAsStream("typing_monkey_2.png"));
		JLabel picLabel = new JLabel(new ImageIcon(image));
        frame.getContentPane().add(picLabel);
        
		// Display the window.
		frame.setJMenuBar(menuBar);
		frame.pack();
		frame.setVisible(true);
	}
}
