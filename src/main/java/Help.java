/*
 * Shows a fixed, modal help dialog listing the mouse and key gestures for rotating, moving,
 * resizing, stereo separation and clipping. The constructor places pairs of labels at absolute
 * positions, each a red bold heading over a plain description. showDialog blocks until OK hides
 * the dialog.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class Help extends JDialog implements ActionListener {
 /**
  * Hidden by actionPerformed on OK; showDialog assigns it before making the dialog visible.
  */
 private static Help dialog;
 private static int value;
 
	public static int showDialog(Component frameComp, Component locationComp) {
		// Uses the parent frame of frameComp as the parent of the dialog.
		Frame frame = JOptionPane.getFrameForComponent(frameComp);
		// A fresh dialog is built on every call.
		dialog = new Help(frame, locationComp);
		dialog.setVisible(true);
		return value;
	}
    
	private Help(Frame frame, Component locationComp) {
		// true makes the dialog modal, so setVisible in showDialog blocks until it is hidden.
		super(frame, "Mouse and key functions", true);
		Font font10 = new Font("Sans serif", Font.PLAIN, 10);
		Font font12B = new Font("Sans serif", Font.BOLD, 12);
	  setResizable(false);    	
		JPanel pane = new JPanel();
		// Null layout: each label's bounds give x, y, width and height in pixels. Headings are 24
		// high and descriptions 20, stacked down the left edge at x 20 from y 20 to y 340.
		pane.setLayout(null);
			
		String str = "Mouse and key functions for QuasarX";
		JLabel label1 = new JLabel(str);
		label1.setFont(font12B);
		label1.setBounds(20, 20, 300, 24);
		
		str = "Rotation around x- and y-axis:";
		JLabel label2 = new JLabel(str);
		label2.setFont(font12B);
		label2.setForeground(Color.RED);
		label2.setBounds(20, 50, 300, 24);
		
		// Descriptions get 400 pixels of width. Longer text is shortened by the label rather than
		// wrapped.
		str = "Press mouse button and move horizontal and vertical";
		JLabel label3 = new JLabel(str);
		label3.setFont(font10);
		label3.setBounds(20, 80, 400, 20);
		
		str = "Rotation around z-axis:";
		JLabel label4 = new JLabel(str);
		label4.setFont(font12B);
		label4.setForeground(Color.RED);
		label4.setBounds(20, 110, 300, 24);
		
		str = "Press Cmd (Mac) or Ctrl and move mouse horizontal";
		JLabel label5 = new JLabel(str);
		label5.setFont(font10);
		label5.setBounds(20, 140, 400, 20);
		
		str = "Move model:";
		JLabel label6 = new JLabel(str);
		label6.setFont(font12B);
		label6.setForeground(Color.RED);
		label6.setBounds(20, 170, 200, 24);
		
		str = "Press Alt and move mouse horizontal and vertical";
		JLabel label7 = new JLabel(str);
		label7.setFont(font10);
		label7.setBounds(20, 190, 400, 20);
		
		str = "Change size:";
		JLabel label8 = new JLabel(str);
		label8.setFont(font12B);
		label8.setForeground(Color.RED);
		label8.setBounds(20, 220, 200, 24);
		
		str = "Press Shift and move mouse horizontal";
		JLabel label9 = new JLabel(str);
		label9.setFont(font10);
		label9.setBounds(20, 240, 400, 20);

		str = "Change stereo separation:";
		JLabel label10 = new JLabel(str);
		label10.setFont(font12B);
		label10.setForeground(Color.RED);
		label10.setBounds(20, 270, 200, 24);
		
		str = "Press Cmd (Mac) or Ctrl and Alt and move mouse horizontal";
		JLabel label11 = new JLabel(str);
		label11.setFont(font10);
		label11.setBounds(20, 290, 400, 20);
		
		str = "Clipping:";
		JLabel label12 = new JLabel(str);
		label12.setFont(font12B);
		label12.setForeground(Color.RED);
		label12.setBounds(20, 320, 200, 24);
		
		str = "Press Cmd(Mac) or Ctrl and Shift and move mouse horizontal";
		JLabel label13 = new JLabel(str);
		label13.setFont(font10);
		label13.setBounds(20, 340, 400, 20);
		
		// Labels are added in display order, though with absolute bounds the order does not change
		// where they appear.
		pane.add(label1, null);
		pane.add(label2, null);
		pane.add(label3, null);
		pane.add(label4, null);
		pane.add(label5, null);
		pane.add(label6, null);
		pane.add(label7, null);
		pane.add(label8, null);
		pane.add(label9, null);
		pane.add(label10, null);
		pane.add(label11, null);
		pane.add(label12, null);
		pane.add(label13, null);
    	
		JButton okButton = new JButton("OK");
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
	
		// Root pane's default button is activated if the user presses
		// the Enter key.
		getRootPane().setDefaultButton(okButton);
			
		JPanel buttonPane = new JPanel();
		buttonPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		buttonPane.add(okButton);
	
	    Container contentPane = getContentPane();
	    // pack() uses this fixed 430 by 440 size. It must leave the center tall enough for the
	    // last label, which ends at y 360, above the OK row.
	    contentPane.setPreferredSize(new Dimension (430, 440));
	    contentPane.add(pane, null);
	    contentPane.add(buttonPane, BorderLayout.PAGE_END);
	
		pack();
		setLocationRelativeTo(locationComp);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String s = e.getActionCommand();
		
		// Pressing Enter also reaches here, through the default button.
		if (s.equals("ok")) {
		    dialog.setVisible(false);
		}
	}

}
