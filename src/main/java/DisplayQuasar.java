/*
 * Shows a modal dialog for editing display settings that live in static fields of QuasarX: window
 * size and position, ligand style, shell style and whether vectors are shown. The constructor
 * builds a null-layout form, fills it from the current QuasarX values and preselects the matching
 * radio buttons. showDialog then blocks until the dialog is hidden. Radio and checkbox clicks
 * write to QuasarX the moment they happen, but the four text fields are only parsed and stored
 * when OK is pressed. actionPerformed hides the dialog through the static dialog field, so that
 * field must be set before the dialog becomes visible.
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class DisplayQuasar extends JDialog implements ActionListener {
    private Font font10;
    private Font font12;
    /**
     * Most recently created instance. actionPerformed hides this one rather than this, so
     * showDialog assigns it before calling setVisible(true).
     */
    private static DisplayQuasar dialog;

		/**
		 * Hold the typed size and position. They are read only when OK is pressed, so edits here
		 * are dropped if the dialog is closed another way.
		 */
		private JTextField windowWidth, windowHeight, posX, posY;

    public static void showDialog (Component frameComp, Component locationComp) {
    	// Uses the parent frame of frameComp as the parent of the dialog.
    	Frame frame = JOptionPane.getFrameForComponent(frameComp);
			// A new dialog is built on every call, so its fields and buttons always start from the
			// current QuasarX values.
			dialog = new DisplayQuasar(frame, locationComp);
			// The dialog is modal, so this call returns only after OK hides it or the window is
			// closed.
			dialog.setVisible(true);
    }
			
    private DisplayQuasar(Frame frame, Component locationComp) {
			// true makes the dialog modal.
			super(frame, "Display Selection", true);
			setResizable(false);
		
			font10 = new Font("Sans serif", Font.PLAIN, 10);
			font12 = new Font("Sans serif", Font.PLAIN, 12);
	
			JPanel pane = new JPanel();
	
			// Null layout places every component by its setBounds rectangle of x, y, width and
			// height in pixels. For example, the width field sits at x 120, y 50, 50 wide and 20
			// high, beside its label at x 20.
			pane.setLayout(null);
			
			JLabel title = new JLabel("Display Size");
			title.setFont(font12);
			title.setBounds(25, 20, 100, 20);
			
			JLabel lab1 = new JLabel("Window width:");
			lab1.setFont(font10);
			lab1.setBounds(20,50,120,20);
			windowWidth = new JTextField();
			windowWidth.setFont(font10);
			windowWidth.setBounds(120, 50, 50, 20);
			// Fields show the current QuasarX values as plain decimal integers, so a width of 800
			// becomes the text 800.
			String str = String.format("%d", QuasarX.frameWidth);
			windowWidth.setText(str);
    	
			JLabel lab2 = new JLabel("Window height");
			lab2.setFont(font10);
			lab2.setBounds(200,50,120,20);
			windowHeight = new JTextField();
			windowHeight.setFont(font10);
			windowHeight.setBounds(300, 50, 50, 20);
			str = String.format("%d", QuasarX.frameHeight);
			windowHeight.setText(str);
    	
			JLabel lab3 = new JLabel("Window pos x");
			lab3.setFont(font10);
			lab3.setBounds(20,75,120,20);
			posX = new JTextField();
			posX.setFont(font10);
			posX.setBounds(120, 75, 50, 20);
			str = String.format("%d", QuasarX.posX);
			posX.setText(str);
	
			JLabel lab4 = new JLabel("Window pos y");
			lab4.setFont(font10);
			lab4.setBounds(200,75,120,20);
			posY = new JTextField();
			posY.setFont(font10);
			posY.setBounds(300, 75, 50, 20);
			str = String.format("%d", QuasarX.posY);
			posY.setText(str);
	    	
			JLabel title1 = new JLabel("Ligand");
			title1.setBounds(25,105,80,20);
			title1.setFont(font12);
			
			JRadioButton hideButton = new JRadioButton("Hide");
			hideButton.setBounds(20, 135, 80, 20);
			hideButton.setFont(font10);
			// actionPerformed matches each action command by string and maps it to a ligandType
			// code, from 0 for hide to 3 for vdw. The same codes drive the switch that preselects
			// a button.
			hideButton.setActionCommand("hide");
			hideButton.addActionListener(this);
			
			JRadioButton lineButton = new JRadioButton("Lines");
			lineButton.setBounds(20, 160, 80, 20);
			lineButton.setFont(font10);
			lineButton.setActionCommand("lines");
			lineButton.addActionListener(this);
			
			JRadioButton stickButton = new JRadioButton("Sticks");
			stickButton.setBounds(20, 185, 80, 20);
			stickButton.setFont(font10);
			stickButton.setActionCommand("sticks");
			stickButton.addActionListener(this);
			
			JRadioButton vdWButton = new JRadioButton("vdW");
			vdWButton.setBounds(20, 210, 80, 20);
			vdWButton.setFont(font10);
			vdWButton.setActionCommand("vdw");
			vdWButton.addActionListener(this);
			
			// Grouping keeps at most one ligand style selected. The shell buttons get their own
			// group, so one choice from each column can be selected at once.
			ButtonGroup group1 = new ButtonGroup();
			group1.add(hideButton);
			group1.add(lineButton);
			group1.add(stickButton);
			group1.add(vdWButton);
			
			pane.add(title , null);
			pane.add(lab1 , null);
			pane.add(windowWidth , null);
			pane.add(lab2 , null);
			pane.add(windowHeight , null);
			
			pane.add(lab3 , null);
			pane.add(posX , null);
			pane.add(lab4 , null);
			pane.add(posY , null);
			
			pane.add(title1 , null);
			pane.add(hideButton , null);
			pane.add(lineButton , null);
			pane.add(stickButton , null);
			pane.add(vdWButton , null);
			
			JLabel title2 = new JLabel("Shell");
			title2.setBounds(120,105,80,20);
			title2.setFont(font12);
			
			JRadioButton noButton = new JRadioButton("Hide");
			noButton.setBounds(120, 135, 80, 20);
			noButton.setFont(font10);
			// The shell Hide button uses the command no, distinct from the ligand hide, so
			// actionPerformed can tell the two columns apart by command alone.
			noButton.setActionCommand("no");
			noButton.addActionListener(this);
			
			JRadioButton pointButton = new JRadioButton("Points");
			pointButton.setBounds(120, 160, 80, 20);
			pointButton.setFont(font10);
			pointButton.setActionCommand("point");
			pointButton.addActionListener(this);
			
			JRadioButton surfButton = new JRadioButton("Surface");
			surfButton.setBounds(120, 185, 80, 20);
			surfButton.setFont(font10);
			surfButton.setActionCommand("surf");
			surfButton.addActionListener(this);
			
			JRadioButton wireButton = new JRadioButton("Wireframe");
			wireButton.setBounds(120, 210, 100, 20);
			wireButton.setFont(font10);
			wireButton.setActionCommand("wire");
			wireButton.addActionListener(this);
			
			JRadioButton spButton = new JRadioButton("Surface + Points");
			spButton.setBounds(120, 235, 150, 20);
			spButton.setFont(font10);
			spButton.setActionCommand("sp");
			spButton.addActionListener(this);
			
			JRadioButton wpButton = new JRadioButton("Wireframe + Points");
			wpButton.setBounds(120, 260, 150, 20);
			wpButton.setFont(font10);
			wpButton.setActionCommand("wp");
			wpButton.addActionListener(this);
			
			ButtonGroup group2 = new ButtonGroup();
			group2.add(noButton);
			group2.add(pointButton);
			group2.add(surfButton);
			group2.add(wireButton);
			group2.add(spButton);
			group2.add(wpButton);
			
			JCheckBox vect = new JCheckBox("show vectors");
			// The checkbox starts from QuasarX.showVector and is written back on every click.
			if (QuasarX.showVector) {
				vect.setSelected(true);
			} else {
				vect.setSelected(false);
			}
			vect.setBounds(20, 300, 150, 20);
			vect.setFont(font10);
			vect.setActionCommand("vect");
			vect.addActionListener(this);

			pane.add(title2 , null);
			pane.add(noButton , null);
			pane.add(pointButton , null);
			pane.add(surfButton , null);
			pane.add(wireButton , null);
			pane.add(spButton , null);
			pane.add(wpButton , null);
			pane.add(vect , null);
			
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
	    // The null-layout pane computes no size from its children, so pack() uses this fixed 360
	    // by 380 size. A component placed beyond it would be cut off.
	    contentPane.setPreferredSize(new Dimension (360, 380));
	    // A null constraint in the content pane's BorderLayout puts the form in the center, above
	    // the OK row at PAGE_END.
	    contentPane.add(pane, null);
	    contentPane.add(buttonPane, BorderLayout.PAGE_END);
	
	    // Select appropriate radio buttons
	    
	    switch (QuasarX.ligandType) {
	    	// A ligandType outside 0 to 3 falls to the empty default and leaves no ligand button
	    	// selected.
	    	case 0:
					hideButton.setSelected(true);
	    		break;
	    	case 1:
					lineButton.setSelected(true);
	    		break;
	    	case 2:
					stickButton.setSelected(true);
	    		break;
	    	case 3:
					vdWButton.setSelected(true);
	    		break;
	   		default :
	    }
	    
	    switch (QuasarX.envelopeType) {
	    	// Shell codes 0 to 5 follow the button order Hide, Points, Surface, Wireframe, Surface
	    	// + Points, Wireframe + Points. Any other value leaves that column unselected.
	    	case 0:
					noButton.setSelected(true);
	    		break;
	    	case 1:
					pointButton.setSelected(true);
	    		break;
	    	case 2:
					surfButton.setSelected(true);
	    		break;
	    	case 3:
					wireButton.setSelected(true);
	    		break;
	    	case 4:
					spButton.setSelected(true);
	    		break;
	    	case 5:
					wpButton.setSelected(true);
	    		break;
	   		default :
	    }
	
			pack();
			// This runs after pack() so that centering uses the final dialog size.
			setLocationRelativeTo(locationComp);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
			String s = e.getActionCommand();
			
			Object c = e.getSource();
			
			// Empty or non-integer text such as "12.5" is reported, nothing is stored, and the
			// dialog stays open.
			if (s.equals("ok")) {
				try {
					// All four fields are parsed before any is stored, so one bad entry leaves
					// every QuasarX size and position unchanged. parseInt also rejects surrounding
					// spaces and values beyond the int range, such as 3000000000.
					int width = Integer.parseInt(windowWidth.getText());
					int height = Integer.parseInt(windowHeight.getText());
					int x = Integer.parseInt(posX.getText());
					int y = Integer.parseInt(posY.getText());
					QuasarX.frameWidth = width;
					QuasarX.frameHeight = height;
					QuasarX.posX = x;
					QuasarX.posY = y;
				    // Hiding releases the blocked setVisible(true) call in showDialog.
				    dialog.setVisible(false);
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(dialog, "Window size and position must be whole numbers", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			
			// The OK button is a JButton, so its event skips both branches below.
			if (c instanceof JRadioButton) {
				if (s.equals("hide")) {
					QuasarX.ligandType = 0;
				} else if (s.equals("lines")) {
					QuasarX.ligandType = 1;
				} else if (s.equals("sticks")) {
					QuasarX.ligandType = 2;
				} else if (s.equals("vdw")) {
					QuasarX.ligandType = 3;
				} else if (s.equals("no")) {
					QuasarX.envelopeType = 0;
				} else if (s.equals("point")) {
					QuasarX.envelopeType = 1;
				} else if (s.equals("surf")) {
					QuasarX.envelopeType = 2;
				} else if (s.equals("wire")) {
					QuasarX.envelopeType = 3;
				} else if (s.equals("sp")) {
					QuasarX.envelopeType = 4;
				} else if (s.equals("wp")) {
					QuasarX.envelopeType = 5;
				}
			} else if (c instanceof JCheckBox) {
				// isSelected already holds the new state when the action event arrives, so the
				// click's result is copied directly.
				JCheckBox b = (JCheckBox) e.getSource();
				QuasarX.showVector = b.isSelected();
			}
    }

}
