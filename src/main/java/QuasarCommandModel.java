/*
 * Shows a modal Swing dialog for Quasar model-building settings, stores the edited values in
 * static fields, and writes them as one section of the command output QuasarX.com. Each call to
 * showDialog builds a new dialog whose controls start from the static values, so settings carry
 * over from one opening to the next. Checkbox and combobox changes go into the static fields at
 * once. Text fields are read only when "continue" is pressed. At that point every numeric field is
 * checked, the values are stored, the dialog is hidden, and the section lines are printed and
 * flushed.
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Acts as its own listener: the checkboxes, comboboxes and the button all route to
 * actionPerformed, which tells them apart by source type and then by action command.
 */
public class QuasarCommandModel extends JDialog implements ActionListener
{
	/**
	 * The dialog most recently built by showDialog; actionPerformed uses it to hide the window and
	 * as the parent of its error message.
	 */
	private static QuasarCommandModel dialog;
	private static int value;

	// JTextFields for value entries
	private static JTextField quas3,quas6,quas8,quas9,quas10;
	/**
	 * Static so that actionPerformed reads the fields of the latest dialog; each construction
	 * replaces every one of them.
	 */
	private static JTextField quas11,quas12,quas13,quas16,quas17;
	private static JTextField quas18,quas19,quas20,quas21;

	/**
	 * The dialog is modal, so setVisible(true) blocks until "continue" hides it or the user closes
	 * the window; dispose then releases the window before the value is returned.
	 */
	public static int showDialog(Component frameComp, Component locationComp)
	{
	    Frame frame = JOptionPane.getFrameForComponent(frameComp);
	    dialog = new QuasarCommandModel(frame, locationComp);
	    dialog.setVisible(true);
	    dialog.dispose();
	    return value;
	}

	// Quasar's command file data (model)
	private static char upbs_flg='n';
	/**
	 * These statics live for the whole process, so a second opening shows whatever the previous
	 * one left; character flags hold 'y' or 'n' from the checkboxes.
	 */
	private static double mVOL_fac=0.0;
	/**
	 * Holds one of 'n', 's', 'p' or 'b', matching combobox items 0 to 3 in that order.
	 */
	private static char equ_cs='n';
	private static char scrflg='n';
	/**
	 * Written to the command output only when scrflg is 'y'.
	 */
	private static int scr_set=1;
	/**
	 * Used directly as the polarization combobox index, so it must stay within 0 to 3.
	 */
	private static int jpol=0;
	private static double slvfac=1.0;
	private static double tdsfac=1.0;
	private static double intfac=1.0;
	private static double polfac=1.0;
	private static double lofwgt=1.0;
	private static double cvfac=2.0;
	/**
	 * 1 when the Normalization checkbox is ticked, otherwise 0; printed as an integer.
	 */
	private static int normfac=0;
	private static char domain='n';
	private static double nb_prb=0.0;
	private static int ngroup=3;
	private static double cst_fac=1.0;
	private static double speed_fac=0.9;
	private static double inf_trs=0.0;
	private static double lof_trs=0.0;

	private QuasarCommandModel(Frame frame, Component locationComp)
	{
	    // The true argument makes the dialog modal, which is what lets showDialog wait for the
	    // user.
	    super(frame, "Quasar command file model-building, part 1", true);

	    Font font10 = new Font("Sans serif", Font.PLAIN, 10);
	    Font font11B = new Font("Sans serif", Font.BOLD, 11);

	    setResizable(false);

	    JPanel pane = new JPanel();

	    // Switch to no layout for the JPanel, so we can control absolute placement
	    pane.setLayout(null);

	    // Receptor Solvent Stripping
	    JLabel label3 = new JLabel("Receptor Solvent Stripping");
	    label3.setFont(font11B);
	    // With no layout manager, each component needs explicit bounds (x, y, width, height); rows
	    // step down 24 pixels, e.g. 20, 44, 68, so inserting a row means shifting the y of every
	    // later one.
	    label3.setBounds(15,  20, 150, 20);
	    JCheckBox quas2 = new JCheckBox("enable correction");
	    // Starting from the stored flag makes the checkbox reopen in its last state.
	    if(upbs_flg == 'y')	quas2.setSelected(true);
	    else				quas2.setSelected(false);
	    quas2.setFont(font10);
	    quas2.setBounds(15, 44, 150, 20);
	    // actionPerformed uses this command string to know which flag to update.
	    quas2.setActionCommand("quas2");
	    quas2.addActionListener(this);
	    // coupling
	    JLabel label4 = new JLabel("coupling");
	    label4.setFont(font10);
	    label4.setBounds(200, 44, 70, 20);
	    // coupling factor (default 0.0)
	    quas3 = new JTextField();
	    // Two decimals, so the default 0.0 shows as "0.00"; on continue the text is parsed back.
	    String s = String.format("%.2f", mVOL_fac);
	    quas3.setText(s);
	    quas3.setFont(font10);
	    quas3.setBounds(280, 44, 70, 20);

	    // Conformer Equalization
	    JLabel label5 = new JLabel("Conformer Equalization");
	    label5.setFont(font11B);
	    label5.setBounds(15,68,150,20);
	    // Equalize conformer energies?
	    String[] val1 = { "none", "solvation energy", "partial charges", "both" };
	    JComboBox quas4 = new JComboBox(val1);
	    int ind=0;
	    // Reverse of the mapping in actionPerformed: e.g. 'p' gives index 2, "partial charges"; a
	    // letter not listed leaves index 0 ("none") selected while equ_cs itself keeps that
	    // letter.
	    switch(equ_cs)
	    {
	        case 'b': ind=3;
	        	 	  break;
	        case 'n': ind=0;
	                  break;
	        case 'p': ind=2;
	                  break;
	        case 's': ind=1;
	                  break;
	        default:
	            break;
	    }
	    // The selection is set before the listener is added, so this initial selection does not
	    // reach actionPerformed.
	    quas4.setSelectedIndex(ind);
	    quas4.setFont(font10);
	    quas4.setBounds(15, 92, 150, 22);
	    quas4.setActionCommand("quas4");
	    quas4.addActionListener(this);

	    // Scrambling of dg(exp) Data of Training Set
	    JLabel label6 = new JLabel("Scrambling dg(exp) Data of Training Set");
	    label6.setFont(font11B);
	    label6.setBounds(15,116,300,20);
	    JCheckBox quas5 = new JCheckBox("enable scrambling");
	    if(scrflg == 'y')	quas5.setSelected(true);
	    else				quas5.setSelected(false);
	    quas5.setFont(font10);
	    quas5.setBounds(15, 140, 150, 20);
	    quas5.setActionCommand("quas5");
	    quas5.addActionListener(this);
	    JLabel label7 = new JLabel("size of scramble set");
	    label7.setFont(font10);
	    label7.setBounds(170, 140, 120, 20);
	    quas6 = new JTextField();
	    // Integer format so that Integer.parseInt accepts the text unchanged on continue.
	    s = String.format("%d", scr_set);
	    quas6.setText(s);
	    quas6.setFont(font10);
	    quas6.setBounds(280, 140, 70, 20);

	    // Polarization
	    JLabel label8 = new JLabel("Polarization");
	    label8.setFont(font11B);
	    label8.setBounds(15,164,120,20);
	    // Polarization model
	    String[] val2 = { "none", "Receptor -> Ligand", "Ligand->Receptor", "both" };
	    JComboBox quas7 = new JComboBox(val2);
	    // An out-of-range jpol would make setSelectedIndex throw here.
	    quas7.setSelectedIndex(jpol);
	    quas7.setFont(font10);
	    quas7.setBounds(15, 188, 150, 22);
	    quas7.setActionCommand("quas7");
	    quas7.addActionListener(this);

	    // Attenuation Factors
	    JLabel label9 = new JLabel("Attenuation Factors");
	    label9.setFont(font11B);
	    label9.setBounds(15,212,120,20);
	    JLabel label10 = new JLabel("E(solvation)");
	    label10.setFont(font10);
	    label10.setBounds(15, 236, 100, 20);
	    quas8 = new JTextField();
	    s = String.format("%.3f", slvfac);
	    quas8.setText(s);
	    quas8.setFont(font10);
	    quas8.setBounds(150, 236, 70, 20);
	    JLabel label11 = new JLabel("TdS");
	    label11.setFont(font10);
	    label11.setBounds(250, 236, 70, 20);
	    quas9 = new JTextField();
	    s = String.format("%.3f", tdsfac);
	    quas9.setText(s);
	    quas9.setFont(font10);
	    quas9.setBounds(350, 236, 70, 20);
	    JLabel label12 = new JLabel("Internal Energy");
	    label12.setFont(font10);
	    label12.setBounds(15, 260, 100, 20);
	    quas10 = new JTextField();
	    s = String.format("%.3f", intfac);
	    quas10.setText(s);
	    quas10.setFont(font10);
	    quas10.setBounds(150, 260, 70, 20);
	    JLabel label13 = new JLabel("Polarization");
	    label13.setFont(font10);
	    label13.setBounds(250, 260, 100, 20);
	    quas11 = new JTextField();
	    s = String.format("%.3f", polfac);
	    quas11.setText(s);
	    quas11.setFont(font10);
	    quas11.setBounds(350, 260, 70, 20);
	    JLabel label14 = new JLabel("Lack-of-Fit");
	    label14.setFont(font10);
	    label14.setBounds(15, 284, 100, 20);
	    quas12 = new JTextField();
	    s = String.format("%.3f", lofwgt);
	    quas12.setText(s);
	    quas12.setFont(font10);
	    quas12.setBounds(150, 284, 70, 20);
	    JLabel label15 = new JLabel("Cross-Validation");
	    label15.setFont(font10);
	    label15.setBounds(250, 284, 100, 20);
	    quas13 = new JTextField();
	    s = String.format("%.3f", cvfac);
	    quas13.setText(s);
	    quas13.setFont(font10);
	    quas13.setBounds(350, 284, 70, 20);
	    JCheckBox quas14 = new JCheckBox("Normalization");
	    if(normfac == 1)	quas14.setSelected(true);
	    else				quas14.setSelected(false);
	    quas14.setFont(font10);
	    quas14.setBounds(15, 308, 120, 20);
	    quas14.setActionCommand("quas14");
	    quas14.addActionListener(this);

	    // Domain Formation (Properties)
	    JLabel label16 = new JLabel("Domain Formation (Properties)");
	    label16.setFont(font11B);
	    label16.setBounds(15,332,250,20);
	    JCheckBox quas15 = new JCheckBox("enable formation");
	    if(domain == 'y')	quas15.setSelected(true);
	    else				quas15.setSelected(false);
	    quas15.setFont(font10);
	    quas15.setBounds(15, 356, 150, 20);
	    quas15.setActionCommand("quas15");
	    quas15.addActionListener(this);
	    JLabel label17 = new JLabel("weight");
	    label17.setFont(font10);
	    label17.setBounds(250, 356, 80, 20);
	    quas16 = new JTextField();
	    s = String.format("%.2f", nb_prb);
	    quas16.setText(s);
	    quas16.setFont(font10);
	    quas16.setBounds(350, 356, 70, 20);

	    // Cross-Validation
	    JLabel label18 = new JLabel("Cross-Validation");
	    label18.setFont(font11B);
	    label18.setBounds(15,380,150,20);
	    JLabel label19 = new JLabel("number of groups");
	    label19.setFont(font10);
	    label19.setBounds(15, 404, 130, 20);
	    quas17 = new JTextField();
	    s = String.format("%d", ngroup);
	    quas17.setText(s);
	    quas17.setFont(font10);
	    quas17.setBounds(150, 404, 70, 20);

	    // Induced-Fit Parameters
	    JLabel label20 = new JLabel("Induced-Fit Parameters");
	    label20.setFont(font11B);
	    label20.setBounds(15,428,200,20);
	    JLabel label21 = new JLabel("Induced-fit weight (>= 0.0)");
	    label21.setFont(font10);
	    label21.setBounds(15, 452, 250, 20);
	    quas18 = new JTextField();
	    s = String.format("%.2f", cst_fac);
	    quas18.setText(s);
	    quas18.setFont(font10);
	    quas18.setBounds(200, 452, 70, 20);
	    JLabel label22 = new JLabel("Speed factor (0.0...1.0)");
	    label22.setFont(font10);
	    label22.setBounds(15, 476, 150, 18);
	    quas19 = new JTextField();
	    s = String.format("%.2f", speed_fac);
	    quas19.setText(s);
	    quas19.setFont(font10);
	    quas19.setBounds(200, 476, 70, 20);
	    JLabel label23 = new JLabel("Speed threshold q2 (<= 1.0)");
	    label23.setFont(font10);
	    label23.setBounds(15, 500, 150, 20);
	    quas20 = new JTextField();
	    // One decimal only: a stored 0.75 shows as "0.8", and pressing continue stores that shown
	    // text, so the value becomes 0.8.
	    s = String.format("%.1f", inf_trs);
	    quas20.setText(s);
	    quas20.setFont(font10);
	    quas20.setBounds(200, 500, 70, 20);
	    JLabel label24 = new JLabel("LoF threshold q2 (<= 1.0)");
	    label24.setFont(font10);
	    label24.setBounds(15, 524, 150, 20);
	    quas21 = new JTextField();
	    s = String.format("%.1f", lof_trs);
	    quas21.setText(s);
	    quas21.setFont(font10);
	    quas21.setBounds(200, 524, 70, 18);

	    // Add all of the components to the JPanel
	    pane.add(label3, null);
	    // Under a null layout the adding order does not affect placement; each position comes from
	    // the earlier setBounds call.
	    pane.add(quas2, null); //checkbox
	    pane.add(label4, null);
	    pane.add(quas3, null);
	    pane.add(label5, null);
	    pane.add(quas4, null); //combobox
	    pane.add(label6, null);
	    pane.add(quas5, null); //checkbox
	    pane.add(label7, null);
	    pane.add(quas6, null);
	    pane.add(label8, null);
	    pane.add(quas7, null); //combobox
	    pane.add(label9, null);
	    pane.add(label10, null);
	    pane.add(quas8, null);
	    pane.add(label11, null);
	    pane.add(quas9, null);
	    pane.add(label12, null);
	    pane.add(quas10, null);
	    pane.add(label13, null);
	    pane.add(quas11, null);
	    pane.add(label14, null);
	    pane.add(quas12, null);
	    pane.add(label15, null);
	    pane.add(quas13, null);
	    pane.add(quas14, null); //checkbox
	    pane.add(label16, null);
	    pane.add(quas15, null); //checkbox
	    pane.add(label17, null);
	    pane.add(quas16, null);
	    pane.add(label18, null);
	    pane.add(label19, null);
	    pane.add(quas17, null);
	    pane.add(label20, null);
	    pane.add(label21, null);
	    pane.add(quas18, null);
	    pane.add(label22, null);
	    pane.add(quas19, null);
	    pane.add(label23, null);
	    pane.add(quas20, null);
	    pane.add(label24, null);
	    pane.add(quas21, null);

	    // Create the continue button and register this dialog as its listener
	    JButton contButton = new JButton("continue");
	    contButton.setActionCommand("continue");
	    contButton.addActionListener(this);
	    getRootPane().setDefaultButton(contButton); //Make continue the default button

	    // Create a new JPanel for the button row and add the continue button
	    JPanel buttonPane = new JPanel();
	    buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	    buttonPane.add(contButton);

	    // Get the content pane of the dialog and add the component panel to it
	    Container contentPane = getContentPane();
	    // pack uses this preferred size, so the window comes out at 500 by 600 however far the
	    // absolutely placed components reach.
	    contentPane.setPreferredSize(new Dimension(500,600));
	    // A null constraint in the content pane's BorderLayout puts the form panel in the center,
	    // leaving the bottom edge for the button row.
	    contentPane.add(pane, null);
	    // Add the button pane below the component panel
	    contentPane.add(buttonPane, BorderLayout.PAGE_END);

	    // Size the window to fit its contents
	    pack();

	    // Establish where the dialog should appear
	    setLocationRelativeTo(locationComp);

	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
	    String s = e.getActionCommand();
	    String str;
	    Object c = e.getSource();

	    // Dispatch is by source type first, then by action command; a source of any other type is
	    // ignored.
	    if(c instanceof JButton)
	    {
	        if(s.equals("continue"))
	        {
	            // A field that is not a valid number is reported before any value is stored, and
	            // the dialog stays open.
	            try {
	                // Each text field is tried before anything is stored, so the update is all or
	                // nothing: e.g. "abc" or an empty E(solvation) field shows the error and
	                // leaves all stored values as they were. Only parsing is checked; the ranges
	                // shown in the labels are not tested here.
	                for (JTextField t : new JTextField[] {quas3, quas8, quas9, quas10, quas11, quas12, quas13, quas16, quas18, quas19, quas20, quas21}) {
	                    Double.parseDouble(t.getText());
	                }
	                Integer.parseInt(quas6.getText());
	                Integer.parseInt(quas17.getText());
	            } catch (NumberFormatException ex) {
	                JOptionPane.showMessageDialog(dialog, "Every numeric field needs a valid number", "Error", JOptionPane.ERROR_MESSAGE);
	                return;
	            }
	            // The checks above have already passed, so none of these parses can throw.
	            str = quas3.getText();
	            mVOL_fac = Double.parseDouble(str);
	            str = quas6.getText();
	            scr_set = Integer.parseInt(str);
	            str = quas8.getText();
	            slvfac = Double.parseDouble(str);
	            str = quas9.getText();
	            tdsfac = Double.parseDouble(str);
	            str = quas10.getText();
	            intfac = Double.parseDouble(str);
	            str = quas11.getText();
	            polfac = Double.parseDouble(str);
	            str = quas12.getText();
	            lofwgt = Double.parseDouble(str);
	            str = quas13.getText();
	            cvfac = Double.parseDouble(str);
	            str = quas16.getText();
	            nb_prb = Double.parseDouble(str);
	            str = quas17.getText();
	            ngroup = Integer.parseInt(str);
	            str = quas18.getText();
	            cst_fac = Double.parseDouble(str);
	            str = quas19.getText();
	            speed_fac = Double.parseDouble(str);
	            str = quas20.getText();
	            inf_trs = Double.parseDouble(str);
	            str = quas21.getText();
	            lof_trs = Double.parseDouble(str);

	            // Hiding ends the modal wait in showDialog, whose dispose follows.
	            dialog.setVisible(false);

	            // Write the model section of Quasar's command file
	            if(QuasarX.com == null)
	            {
	            	// When this message appears, the values are already stored and the dialog is
	            	// hidden, so nothing is written and showDialog still returns normally.
	            	JOptionPane.showMessageDialog(null, "Quasar command file not defined", "Error", JOptionPane.ERROR_MESSAGE);
	                return;
	            }
	            QuasarX.com.println("2");   // section key
	            // Gives e.g. "y 0.500" for a ticked solvent checkbox with coupling 0.5.
	            str = String.format("%c %.3f", upbs_flg, mVOL_fac);
	            QuasarX.com.println(str);
	            str = String.format("%c", equ_cs);
	            QuasarX.com.println(str);
	            str = String.format("%c", scrflg);
	            QuasarX.com.println(str);
	            // The scramble-size line is present only when scrambling is enabled, so the number
	            // of lines in the section depends on scrflg.
	            if(scrflg == 'y')
	            {
	                str = String.format("%-3d", scr_set);
	                QuasarX.com.println(str);
	            }
	            // Left-justified in three columns plus a fixed trailing 0.0: jpol 2 gives "2
	            // 0.0".
	            str = String.format("%-3d  0.0", jpol);
	            QuasarX.com.println(str);
	            // Each factor takes eight columns, left-justified, and normfac takes four,
	            // right-justified; the defaults give "1.000    1.000    1.000    1.000    1.000
	            // 2.000       0  0.0".
	            str = String.format("%-8.3f %-8.3f %-8.3f %-8.3f %-8.3f %-8.3f %4d  0.0",
	                                 slvfac,tdsfac,intfac,polfac,lofwgt,cvfac,normfac);
	            QuasarX.com.println(str);
	            // The weight is right-justified in eight columns, e.g. "n    0.000" with the
	            // defaults.
	            str = String.format("%c %8.3f", domain,nb_prb);
	            QuasarX.com.println(str);
	            str = String.format("%-3d", ngroup);
	            QuasarX.com.println(str);
	            str = String.format("%-8.3f %-8.3f %-8.3f %-8.3f", cst_fac,speed_fac,inf_trs,lof_trs);
	            QuasarX.com.println(str);
	            // Flushing makes the whole section reach the output before the handler returns.
	            QuasarX.com.flush();
	        }
	    }
	    else if(c instanceof JCheckBox)
	    {
	        // Checkbox changes are stored at once, not on continue, so they stay in effect even if
	        // the window is closed without pressing continue.
	        JCheckBox b = (JCheckBox)e.getSource();
	        boolean flag = b.isSelected();

	        if(s.equals("quas2"))
	        {
	            if(flag)  upbs_flg = 'y';
	            else      upbs_flg = 'n';
	        }
	        else if(s.equals("quas5"))
	        {
	            if(flag)  scrflg = 'y';
	            else      scrflg = 'n';
	        }
	        else if(s.equals("quas14"))
	        {
	            if(flag)  normfac = 1;
	            else      normfac = 0;
	        }
	        else if(s.equals("quas15"))
	        {
	            if(flag)  domain = 'y';
	            else      domain = 'n';
	        }
	    }
	    else if(c instanceof JComboBox)
	    {
	        JComboBox x = (JComboBox)e.getSource();
	        int ind = x.getSelectedIndex();

	        if(s.equals("quas4"))
	        {
	            // Reverse of the letter-to-index switch in the constructor; index 0 maps back to
	            // 'n'.
	            switch (ind)
	            {
	                case 0: equ_cs = 'n';
	                        break;
	                case 1: equ_cs = 's';
	                        break;
	                case 2: equ_cs = 'p';
	                        break;
	                case 3: equ_cs = 'b';
	                        break;
	            }
	        }
	        else if(s.equals("quas7"))
	        {
	            // The polarization model is kept as the raw item index, 0 for "none" up to 3 for
	            // "both".
	            jpol = ind;
	        }
	    }
	}
}
