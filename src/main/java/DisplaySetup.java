/*
 * Asks the user for a ligand display type through a modal dialog and returns it as an int code: 0
 * for lines, 1 for sticks, 2 for space filling. showDialog seeds the static value from
 * QuasarX.ligandDisplayType, builds the dialog and blocks. Radio clicks update only value, and OK
 * hides the dialog so that showDialog returns it. QuasarX itself is not changed here.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class DisplaySetup extends JDialog implements ActionListener {
    private Font font10 = new Font("Sans serif", Font.PLAIN, 10);
    private Font font12 = new Font("Sand serif", Font.BOLD, 12);
    /**
     * Hidden by actionPerformed on OK, and assigned in showDialog before the dialog is shown.
     */
    private static DisplaySetup dialog;
    /**
     * Starts as ligandDisplayType, the preselected button, and changes on a radio click.
     */
    private static int value;

	public static int showDialog(Component frameComp, Component locationComp) {
		// Uses the parent frame of frameComp as the parent of the dialog.
		Frame frame = JOptionPane.getFrameForComponent(frameComp);
		// value is seeded before construction, so closing without a click returns the unchanged
		// type (1 stays 1).
		value = QuasarX.ligandDisplayType;
		dialog = new DisplaySetup(frame, locationComp);
		dialog.setVisible(true);
		// Reached only after the modal dialog is hidden. If the user picks Space filling and then
		// closes, 2 is returned.
		return value;
	}
    
	private DisplaySetup(Frame frame, Component locationComp) {
		super(frame, "Ligand Display", true);
		setResizable(false);    	
		JPanel pane = new JPanel();
		// Absolute positioning. pack() works from the fixed 240 by 180 content size set below.
		pane.setLayout(null);
			
		JLabel title = new JLabel("Select type of ligand display");
		title.setFont(font12);
		title.setBounds(20,20,200,20);
			
		JRadioButton lineButton = new JRadioButton("Lines");
		lineButton.setFont(font10);
		lineButton.setBounds(20, 45, 120, 20);
		lineButton.setActionCommand("lines");
		lineButton.addActionListener(this);
			
		JRadioButton stickButton = new JRadioButton("Sticks");
		stickButton.setFont(font10);
		stickButton.setBounds(20, 70, 120, 20);
		stickButton.setActionCommand("sticks");
		stickButton.addActionListener(this);
		
		JRadioButton fillButton = new JRadioButton("Space filling");
		fillButton.setFont(font10);
		fillButton.setBounds(20, 95, 120, 20);
		fillButton.setActionCommand("fill");
		fillButton.addActionListener(this);
		
		ButtonGroup group = new ButtonGroup();
		group.add(lineButton);
		group.add(stickButton);
		group.add(fillButton);
		
		pane.add(title, null);
		pane.add(lineButton, null);
		pane.add(stickButton, null);
		pane.add(fillButton, null);
    	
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
	    contentPane.setPreferredSize(new Dimension (240, 180));
	    contentPane.add(pane, null);
	    contentPane.add(buttonPane, BorderLayout.PAGE_END);
	
	    // Select appropriate radio buttons
	    
	    switch (QuasarX.ligandDisplayType) {
	    	// setSelected fires no action event; showDialog has set value to the same type.
	    	case 0:
				lineButton.setSelected(true);
	    		break;
	    	case 1:
				stickButton.setSelected(true);
	    		break;
	    	case 2:
				fillButton.setSelected(true);
	    		break;
	   		// A type outside 0 to 2 leaves no button selected, yet showDialog still returns that
	   		// type if nothing is clicked.
	   		default :
	    }
	
		pack();
		setLocationRelativeTo(locationComp);

	}

    @Override
    public void actionPerformed(ActionEvent e) {
		String s = e.getActionCommand();
		
		// These codes must match the constructor's switch, so that a returned value preselects the
		// same button next time.
		if (s.equals("lines")) {
			value = 0;
		} else if (s.equals("sticks")) {
			value = 1;
		} else if (s.equals("fill")) {
			value = 2;
		} else if (s.equals("ok")) {
		    dialog.setVisible(false);
		}
	}

}
