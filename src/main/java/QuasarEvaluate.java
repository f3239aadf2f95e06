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
 * Modal dialog for evaluating a model. On OK it writes "4", then the crop line, the
 * functional-group flag and the output filename to QuasarX.com.
 */
public class QuasarEvaluate extends JDialog implements
		ActionListener {
 private static QuasarEvaluate dialog;
 private static int value;
 
 private static JTextField quas2;
 private static JTextField quas4;
 
 /**
  * Static, so the crop choice and cutoff survive between openings. Only 'n', 's' or 'a' is ever
  * stored.
  */
 private static char   crop_flg      = 'n';
 private static double off_fac       = 1.0;

 private static char   FncGrpAna_flg = 'n';
 /**
  * Never shown back in the dialog; the filename field starts empty on every opening.
  */
 private static String filename      = "";

 /**
  * Set up and show the dialog. The first Component argument determines which
  * frame the dialog depends on; it should be a component in the dialog's
  * controlling frame. The second Component argument should be null if you want
  * the dialog to come up centered on the screen;
  * otherwise, it should be the component on top of which the dialog should
  * appear.
  */

 public static int showDialog(Component frameComp, Component locationComp) {
  Frame frame = JOptionPane.getFrameForComponent(frameComp);
  dialog = new QuasarEvaluate(frame, locationComp);
  dialog.setVisible(true);
  return value;

 }

 /**
  * Create the dialog.
  */
 private QuasarEvaluate(Frame frame, Component locationComp) {

  // Use the dialog to get user input
  super(frame, "Quasar evaluate model", true);

  Font font10 = new Font("Sans serif", Font.PLAIN, 10);
  Font font11B = new Font("Sans serif", Font.BOLD, 11);
  
  // Create and initialize a panel
  
  String s;

  this.setResizable(false);
  
  JPanel pane = new JPanel();
  pane.setLayout(null);

  // Model Crop Selection
  JLabel label1 = new JLabel("Model Crop Selection");
  label1.setFont(font11B);
  label1.setBounds(20,20,200,20);
  
  // Drop-down menu for crop option
  
  String[] val = {"none", "symmetric", "asymmetric"};
  JComboBox quas1 = new JComboBox<String>(val);
  
  // Show the crop option kept from an earlier use of the dialog
  switch (crop_flg) {
   case 'a':
    quas1.setSelectedIndex(2);
    break;
   case 's':
    quas1.setSelectedIndex(1);
    break;
   // 'n' needs no case: a new combo box already selects item 0, "none".
   default:
    break;
  }
  quas1.setFont(font10);
  quas1.setBounds(20,44,130,22);
  // Added after the selection is restored, so restoring fires no action event.
  quas1.setActionCommand("quas1");
  quas1.addActionListener(this);

  JLabel label2 = new JLabel("esd cutoff");
  label2.setFont(font10);
  label2.setBounds(160,44,100,20);
  
  quas2 = new JTextField();
  s = String.format("%.3f",off_fac);
  quas2.setText(s);
  quas2.setFont(font10);
  quas2.setBounds(240,44,70,20);  

  // Functional Group Analysis
  JLabel label3 = new JLabel("Functional Group Analysis");
  label3.setFont(font11B);
  label3.setBounds(20,68,200,20);
 
  // Check box for 'enable functional-group analysis'
  JCheckBox quas3 = new JCheckBox("enable functional-group analysis");

  if (FncGrpAna_flg == 'y') quas3.setSelected(true);
  else quas3.setSelected(false);
  quas3.setFont(font10);
  quas3.setBounds(20,92,300,20);
  quas3.setActionCommand("quas3");
  quas3.addActionListener(this);
  
  // Name of Quasar Output File
  JLabel label4 = new JLabel("Name of Quasar Output File");
  label4.setFont(font11B);
  label4.setBounds(20,116,200,20);
  
  quas4 = new JTextField();
  quas4.setFont(font10);
  quas4.setBounds(20,140,350,20);
  
  // Add components to the panel
  
  pane.add(label1, null);
  pane.add(quas1, null);
  pane.add(label2, null);
  pane.add(quas2, null);
  pane.add(label3, null);
  pane.add(quas3, null);
  pane.add(label4);
  pane.add(quas4);

  // Create OK button panel
  JButton okButton = new JButton("OK");
  okButton.setActionCommand("ok");
  okButton.addActionListener(this);
  // Enter in the text fields triggers OK.
  getRootPane().setDefaultButton(okButton);
  JPanel buttonPane = new JPanel();
  buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
  buttonPane.add(okButton);

  // get the exposed content pane
  Container contentPane = getContentPane();

  // add panels to content pane
  contentPane.setPreferredSize(new Dimension(400, 220));
  // A null constraint puts the null-layout panel in the BorderLayout centre, above the OK row.
  contentPane.add(pane, null);
  contentPane.add(buttonPane, BorderLayout.PAGE_END);

  pack();

  // position the dialog
  setLocationRelativeTo(locationComp);

 }
 /**
  * Action performed
  */
 @Override
 public void actionPerformed(ActionEvent e) {
  String str;
  String s = e.getActionCommand();
  Object c = e.getSource();
  
  if (c instanceof JButton) {

   // Non-numeric text in the cutoff field is reported; the dialog stays open and nothing is
   // written.
   if (s.equals("ok")) {

    // OK pushed in dialog
    
    // Get the input values
    
    str = quas2.getText();
    try {
     off_fac = Double.parseDouble(str);
    } catch (NumberFormatException ex) {
     JOptionPane.showMessageDialog(dialog, "Every numeric field needs a valid number", "Error", JOptionPane.ERROR_MESSAGE);
     return;
    }
    
    // Taken as typed. An empty field gives an empty last line.
    filename  = quas4.getText();
    
    // Hide dialog
    
    dialog.setVisible(false);
    
    // Output values 
      
    if (QuasarX.com == null) {
     // The crop choice and cutoff are already stored in the statics; only the writing is skipped.
     JOptionPane.showMessageDialog(null, "Quasar command file not defined", 
            "Error", JOptionPane.ERROR_MESSAGE);
     return;
    }
    
    QuasarX.com.println("4");
    // Left-justified, unlike the crop line of the model-building dialog. 'n' with 1.0 gives "n
    // 1.000   ".
    str = String.format("%c %-8.3f", crop_flg, off_fac);
    QuasarX.com.println(str);
    str = String.format("%c", FncGrpAna_flg);
    QuasarX.com.println(str);
    str = String.format("%s", filename);
    QuasarX.com.println(str);

   }
  }
  
  // Check box source
    
  else if (c instanceof JCheckBox) {
   JCheckBox b = (JCheckBox) e.getSource();
   boolean flag = b.isSelected();

   if (s.equals("quas3")) {
    if (flag) FncGrpAna_flg = 'y';
    else      FncGrpAna_flg = 'n';
   }
  }
  
  // Combo box source
  
  else if (c instanceof JComboBox) {
   JComboBox x = (JComboBox) e.getSource();
   int ind = x.getSelectedIndex();
      
   if (s.equals("quas1")) {
    // Index-to-letter mapping must mirror the switch on crop_flg in the constructor: 0 'n', 1 's',
    // 2 'a'.
    switch(ind) {
     case 0:
      crop_flg = 'n';
      break;
     case 1:
      crop_flg = 's';
      break;
     case 2:
      crop_flg = 'a';
      break;
      default:
      break;
    }      
   }
  }
 }
}
