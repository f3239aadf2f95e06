/*
 * A modal Swing dialog gathers the second batch of model-building settings for a Quasar command
 * file. When OK is pressed and every number is valid, it appends those settings as formatted lines
 * to the shared writer QuasarX.com. All settings are static fields, so choices from one opening
 * prefill the next. Combo boxes and check boxes update those fields at once through
 * actionPerformed, while text fields are read only on OK. showDialog builds a fresh instance,
 * blocks while it is shown, then disposes it.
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

public class QuasarCommandModelCont extends JDialog implements
		ActionListener {
 /**
  * Holds the instance built by the latest showDialog call; actionPerformed uses it as the parent
  * for error messages and to hide the dialog.
  */
 private static QuasarCommandModelCont dialog;
 private static int value;

 
 private static JTextField quas2;
 private static JTextField quas3;
 private static JTextField quas6;
 private static JTextField quas7;
 private static JTextField quas8;
 private static JTextField quas10;
 private static JTextField quas11;
 private static JTextField quas12;
 private static JTextField quas13;
 private static JTextField quas14;
 private static JTextField quas15;
 private static JTextField quas17;
 private static JTextField quas19;

 /**
  * Holds the raw combo index 0 to 3 and not a letter; it becomes a flag letter only when the line
  * is written.
  */
 private static int    smear_typ     =   0;
 private static double smear_radius  = 0.0;
 private static double smear_weight  = 0.0;

 /**
  * Uses the letters 'i', 's' and 'g' for combo indices 0, 1 and 2, so the default 'g' preselects
  * "golden-section mean".
  */
 private static char   hbflg         = 'g';
 private static char   dynsur        = 'n';
 
 /**
  * The only setting declared public, so other classes can read the population size after the
  * dialog closes.
  */
 public static int      npar         =    200;
 private static int      nevol0       =   5000;
 private static double    pmut         = 0.02;
 private static int      dynmut       =     0;
 private static int      updmut       =  1000;
 private static double   trsmut       =   0.0;
 private static double   minmut       =  0.01;
 private static double   maxmut       =  0.05;
 private static double    cvr2t        =   0.9;
 private static double   exp_err      = 0.236;

 /**
  * Uses the letters 'n', 's' and 'a' for combo indices 0, 1 and 2.
  */
 private static char   crop_flg      = 'n';
 private static double off_fac       = 1.0;

 private static char   FncGrpAna_flg = 'n';
 /**
  * Never used to prefill quas19, so each OK stores whatever the field holds, which may be empty
  * text.
  */
 private static String filename;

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
  dialog = new QuasarCommandModelCont(frame, locationComp);
  // The dialog is modal, so this call returns only once the dialog is hidden, either by OK or by
  // closing the window; closing the window writes nothing.
  dialog.setVisible(true);
  // Releases the window after each use; the next call builds a new instance from the current
  // static values.
  dialog.dispose();
  return value;

 }

 /**
  * Create the dialog.
  */
 private QuasarCommandModelCont(Frame frame, Component locationComp) {

  // Use the dialog to get user input
  super(frame, "Quasar command file model-building, part 2", true);

  Font font10 = new Font("Sans serif", Font.PLAIN, 10);
  Font font11B = new Font("Sans serif", Font.BOLD, 11);
  
  // Create and initialize a panel
  
  String s;
  // Shared by the three letter-to-index switches; a letter that matches no case keeps whatever
  // index the previous switch left.
  int ind=0;
  this.setResizable(false);
  
  JPanel pane = new JPanel();
  // A null layout places every control by setBounds, so the fixed 560x540 content size must still
  // hold the lowest row, at y 444 with height 20.
  pane.setLayout(null);

  // "Diffuse Property Management"
  JLabel label1 = new JLabel("Diffuse Property Management");
  label1.setFont(font11B);
  label1.setBounds(15,20,200,20);

  // Drop-down menu for potentially smeared diffuse properties
  
  String[] val1 = {"none", "electrostatic", "H-bonds", "electrostatic + H-bonds"};
  JComboBox quas1 = new JComboBox<String>(val1);
  
  // The stored index is used directly, so the order of val1 must match the index-to-letter switch
  // in actionPerformed: 0 gives 'n', 1 'e', 2 'h' and 3 'b'.
  quas1.setSelectedIndex(smear_typ);
  quas1.setFont(font10);
  quas1.setBounds(15,44,160,22);
  quas1.setActionCommand("quas1");
  // The listener is added after the initial selection, so setting that selection fires no action
  // event.
  quas1.addActionListener(this);

  
  // smear radius
  JLabel label2 = new JLabel("smear radius");
  label2.setFont(font10);
  label2.setBounds(185,44,70,20);
  
  quas2 = new JTextField();
  // Shows one decimal place, so a stored 0.25 appears as "0.3" and is stored as 0.3 if OK is
  // pressed without editing.
  s = String.format("%.1f",smear_radius);
  quas2.setText(s);
  quas2.setFont(font10);
  quas2.setBounds(265,44,70,20);
  
  // smear weight
  JLabel label3 = new JLabel("weight");
  label3.setFont(font10);
  label3.setBounds(350,44,60,20);
  
  quas3 = new JTextField();
  s = String.format("%.1f",smear_weight);
  quas3.setText(s);
  quas3.setFont(font10);
  quas3.setBounds(435,44,70,20);
  
  // "Shift H-bond Function"
  JLabel label4 = new JLabel("Shift H-bond Function");
  label4.setFont(font11B);
  label4.setBounds(15,68,160,20);
  
  // Drop-down menu for shift H-bond function mode
  
  String[] val2 = {"individual", "standard", "golden-section mean"};
  JComboBox quas4 = new JComboBox<String>(val2);

  // Maps the stored letter to a combo index; the reverse mapping is the "quas4" branch of
  // actionPerformed, and the two must change together.
  switch (hbflg) {
    case 'g':
      ind = 2;
      break;
     case 'i':
      ind = 0;
      break;
     case 's':
      ind = 1;
      break;
    default:
      break;
  }
  quas4.setSelectedIndex(ind);
  quas4.setFont(font10);
  quas4.setBounds(15,92,160,22);
  quas4.setActionCommand("quas4");
  quas4.addActionListener(this);
  
  // "Dynamic Surface Area"
  JLabel label5 = new JLabel("Dynamic Surface Area");
  label5.setFont(font11B);
  label5.setBounds(15,114,200,20);
    
  // Drop-down menu for dynamic surface area mode
  
  String[] val3 = {"none", "void", "solvation"};
  JComboBox quas5 = new JComboBox<String>(val3);
  
  switch (dynsur) {
   case 'n':
      ind = 0;
      break;
     case 's':
      ind = 2;
      break;
     case 'v':
      ind = 1;
      break;
    default:
      break;
  }
  quas5.setSelectedIndex(ind);
  quas5.setFont(font10);
  quas5.setBounds(15,136,160,22);
  quas5.setActionCommand("quas5");
  quas5.addActionListener(this); 
  
  // "Evolution"
  JLabel label6 = new JLabel("Evolution");
  label6.setFont(font11B);
  label6.setBounds(15,158,100,20);
  
  // Population size ...
  JLabel label7 = new JLabel("population size");
  label7.setFont(font10);
  label7.setBounds(15,180,80,20);
  
  quas6 = new JTextField();
  s = String.format("%d",npar);
  quas6.setText(s);
  quas6.setFont(font10);
  quas6.setBounds(100,180,70,20);
  
  // ... plus n.o. cross-overs
  JLabel label8 = new JLabel("cross-overs");
  label8.setFont(font10);
  label8.setBounds(180,180,80,20);
  
  quas7 = new JTextField();
  s = String.format("%d",nevol0);
  quas7.setText(s);
  quas7.setFont(font10);
  quas7.setBounds(265,180,70,20);
  
  // mutation rate
  JLabel label9 = new JLabel("mutation rate");
  label9.setFont(font10);
  label9.setBounds(345,180,80,20);
  
  quas8 = new JTextField();
  // Shows three decimals, so the default 0.02 appears as "0.020" and parses back to the same
  // value.
  s = String.format("%.3f",pmut);
  quas8.setText(s);
  quas8.setFont(font10);
  quas8.setBounds(435,180,70,20);
  
  // "Mutation Rate"
  JLabel label10 = new JLabel("Mutation Rate");
  label10.setFont(font11B);
  label10.setBounds(15,202,80,20);
  
  // Check box for dynamic mutation rate management
  JCheckBox quas9 = new JCheckBox("enable dynamic mutation rate");

  // Only the value 1 checks the box; any other value leaves it clear, while the writer later
  // treats any non-zero value as enabled.
  if (dynmut == 1) quas9.setSelected(true);
  else quas9.setSelected(false);
  quas9.setFont(font10);
  quas9.setBounds(15,224,200,20);
  quas9.setActionCommand("quas9");
  quas9.addActionListener(this);
  
  // update frequency 
  JLabel label11 = new JLabel("update frequency");
  label11.setFont(font10);
  label11.setBounds(15,246,100,20);
  
  quas10 = new JTextField();
  s = String.format("%d",updmut);
  quas10.setText(s);
  quas10.setFont(font10);
  quas10.setBounds(140,246,70,20);
  
  // threshold q2 value
  JLabel label12 = new JLabel("threshold q2");
  label12.setFont(font10);
  label12.setBounds(225,246,80,20);
  
  quas11 = new JTextField();
  s = String.format("%.1f",trsmut);
  quas11.setText(s);
  quas11.setFont(font10);
  quas11.setBounds(350,246,70,20);

  // minimal mutation rate
  JLabel label13 = new JLabel("minimal mutation rate");
  label13.setFont(font10);
  label13.setBounds(15,268,120,20);
  
  quas12 = new JTextField();
  s = String.format("%.3f",minmut);
  quas12.setText(s);
  quas12.setFont(font10);
  quas12.setBounds(140,268,70,20);

  // maximal mutation rate
  JLabel label14 = new JLabel("maximal mutation rate");
  label14.setFont(font10);
  label14.setBounds(225,268,120,20);
  
  quas13 = new JTextField();
  s = String.format("%.3f",maxmut);
  quas13.setText(s);
  quas13.setFont(font10);
  quas13.setBounds(350,268,70,20);
 
  //"Target"
  JLabel label15 = new JLabel("Target");
  label15.setFont(font11B);
  label15.setBounds(15,290,60,20);
  
  // target q2 value
  JLabel label16 = new JLabel("target q2");
  label16.setFont(font10);
  label16.setBounds(15,312,80,20);
  
  quas14 = new JTextField();
  s = String.format("%.3f",cvr2t);
  quas14.setText(s);
  quas14.setFont(font10);
  quas14.setBounds(140,312,70,20);
  
  // target RMS value
  JLabel label17 = new JLabel("target RMS");
  label17.setFont(font10);
  label17.setBounds(225,312,80,20);
  
  quas15 = new JTextField();
  s = String.format("%.3f",exp_err);
  quas15.setText(s);
  quas15.setFont(font10);
  quas15.setBounds(350,312,70,20);
 
  //"Model Crop Selection"
  JLabel label18 = new JLabel("Model Crop Selection");
  label18.setFont(font11B);
  label18.setBounds(15,334,180,20);
  
  String[] val4 = {"none", "symmetric", "asymmetric"};
  JComboBox quas16 = new JComboBox<String>(val4);
  
  switch (crop_flg) {
   case 'a':
      ind = 2;
      break;
     case 'n':
      ind = 0;
      break;
     case 's':
      ind = 1;
      break;
    default:
      break;
  }
  quas16.setSelectedIndex(ind);
  quas16.setFont(font10);
  quas16.setBounds(15,356,160,22);
  quas16.setActionCommand("quas16");
  quas16.addActionListener(this);
  
  //"esd cutoff"
  JLabel label19 = new JLabel("esd cutoff");
  label19.setFont(font10);
  label19.setBounds(185,356,80,20);
  
  quas17 = new JTextField();
  s = String.format("%.3f",off_fac);
  quas17.setText(s);
  quas17.setFont(font10);
  quas17.setBounds(275,356,70,20);
 
  //"Functional Group Analysis"
  JLabel label20 = new JLabel("Functional Group Analysis");
  label20.setFont(font11B);
  label20.setBounds(15,378,200,20);
  
  // Check box for 'enable functional-group analysis'
  JCheckBox quas18 = new JCheckBox("enable functional-group analysis");

  if (FncGrpAna_flg == 'y') quas18.setSelected(true);
  else quas18.setSelected(false);
  quas18.setFont(font10);
  quas18.setBounds(15,400,300,20);
  quas18.setActionCommand("quas18");
  quas18.addActionListener(this);
   
  // Name of Quasar Output File
  JLabel label21 = new JLabel("Name of Quasar output file");
  label21.setFont(font11B);
  label21.setBounds(15,422,250,20);
   
  // Starts empty on every opening, so the output file name must be typed again each time.
  quas19 = new JTextField();
  quas19.setFont(font10);
  quas19.setBounds(15,444,300,20);
   
  // Add quas1 to panel
  pane.add(label1, null);
  pane.add(quas1, null);

  // Add quas2 to panel
  pane.add(label2, null);
  pane.add(quas2, null);

  // Add quas3 to panel
  pane.add(label3, null);
  pane.add(quas3, null);

  // Add quas4 to panel
  pane.add(label4, null);
  pane.add(quas4, null);

  // Add quas5 to panel
  pane.add(label5, null);
  pane.add(quas5, null);

  // Add quas6 to quas8 to panel
  pane.add(label6, null);
  pane.add(label7, null);
  pane.add(quas6, null);
  pane.add(label8, null);
  pane.add(quas7, null);
  pane.add(label9, null);
  pane.add(quas8, null);
  
  // Add quas9 to quas13 to panel
  pane.add(label10, null);
  pane.add(quas9, null);
  pane.add(label11, null);
  pane.add(quas10, null);
  pane.add(label12, null);
  pane.add(quas11, null);
  pane.add(label13, null);
  pane.add(quas12, null);
  pane.add(label14, null);
  pane.add(quas13, null);

  // Add quas14 and quas15 to panel
  pane.add(label15, null); 
  pane.add(label16, null);
  pane.add(quas14, null);
  pane.add(label17, null);
  pane.add(quas15, null);

  // Add quas16 and quas17 to panel
  pane.add(label18, null); 
  pane.add(quas16, null);
  pane.add(label19, null);
  pane.add(quas17, null);

  // Add quas18 to panel
  pane.add(label20, null); 
  pane.add(quas18, null);

  // Add quas19 to panel
  pane.add(label21, null);
  pane.add(quas19, null);

  // Create OK button panel
  JButton okButton = new JButton("OK");
  okButton.setActionCommand("ok");
  okButton.addActionListener(this);
  // Makes Enter in any text field act as a press of OK.
  getRootPane().setDefaultButton(okButton);
  JPanel buttonPane = new JPanel();
  buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
  buttonPane.add(okButton);

  // get the exposed content pane
  Container contentPane = getContentPane();

  // add panels to content pane
  contentPane.setPreferredSize(new Dimension(560, 540));
  // The content pane of a JDialog uses BorderLayout, where a null constraint places the panel in
  // the centre and the button panel goes below it.
  contentPane.add(pane, null);
  contentPane.add(buttonPane, BorderLayout.PAGE_END);

  // Sizes the window to the 560x540 preferred content size plus its decorations.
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
  // Stays 'n' if smear_typ falls outside 0 to 3, because the default case changes nothing.
  char dfcflg = 'n';
  String s = e.getActionCommand();
  Object c = e.getSource();
  
  // Branches on the source's type first, then on the action command, to tell the controls of each
  // type apart.
  if (c instanceof JButton) {

   // Non-numeric or empty text is reported before any value is stored: the dialog stays open and
   // nothing is written.
   if (s.equals("ok")) {
    try {
     // The parsed values are thrown away; this pass only confirms that the assignments below
     // cannot throw and leave some fields updated and others not.
     for (JTextField t : new JTextField[] {quas2, quas3, quas8, quas11, quas12, quas13, quas14, quas15, quas17}) {
      Double.parseDouble(t.getText());
     }
     for (JTextField t : new JTextField[] {quas6, quas7, quas10}) {
      // Integer fields accept whole numbers only: "5000" passes, but "5000.0" or "5e3" reach the
      // error message.
      Integer.parseInt(t.getText());
     }
    } catch (NumberFormatException ex) {
     JOptionPane.showMessageDialog(dialog, "Every numeric field needs a valid number", "Error", JOptionPane.ERROR_MESSAGE);
     return;
    }

    // OK pushed in dialog
    
    // Get the input values
    
    str = quas2.getText(); smear_radius = Double.parseDouble(str);
    str = quas3.getText(); smear_weight = Double.parseDouble(str);
    str = quas6.getText(); npar = Integer.parseInt(str);
    str = quas7.getText(); nevol0 = Integer.parseInt(str);
    str = quas8.getText(); pmut = Double.parseDouble(str);
    str = quas10.getText(); updmut = Integer.parseInt(str);
    str = quas11.getText(); trsmut = Double.parseDouble(str);
    str = quas12.getText(); minmut = Double.parseDouble(str);
    
    str = quas13.getText(); maxmut = Double.parseDouble(str);
    str = quas14.getText(); cvr2t  = Double.parseDouble(str);
    str = quas15.getText(); exp_err  = Double.parseDouble(str);
    str = quas17.getText(); off_fac  = Double.parseDouble(str);
    
    filename  = quas19.getText();
    
    // Hide dialog
    
    dialog.setVisible(false);
    
    // Output values
      
    if (QuasarX.com == null) {
     JOptionPane.showMessageDialog(null, "Quasar command file not defined", 
            "Error", JOptionPane.ERROR_MESSAGE);
     return;
    }
    
    // Turns the stored combo index into the flag letter, for example index 3 ("electrostatic +
    // H-bonds") becomes 'b'.
    switch(smear_typ) {
     case 0:
      dfcflg = 'n';
      break;
     case 1:
      dfcflg = 'e';
      break;
     case 2:
      dfcflg = 'h';
      break;
     case 3:
      dfcflg = 'b';
      break;
      default:
      break;
    } 
     // Left-justified with width 8, so 'b' with 2.0 and 0.5 gives "b 2.000    0.500   ".
     str = String.format("%c %-8.3f %-8.3f", 
                         dfcflg, smear_radius, smear_weight);
     QuasarX.com.println(str);
     str = String.format("%c", hbflg);
     QuasarX.com.println(str);
     str = String.format("%c", dynsur);
     QuasarX.com.println(str);
    // The widths are minimums: the defaults give "200   5000  0.020   ", and larger numbers simply
    // widen their column.
    str = String.format("%-5d %-5d %-8.3f", npar, nevol0, pmut);
    QuasarX.com.println(str);
    // The y/n line is always written, but the line of mutation parameters follows only when
    // enabled, so a reader must use this flag to know how many lines come next.
    if (dynmut == 0) QuasarX.com.println("n");
    else             QuasarX.com.println("y");
    if (dynmut != 0) {
     str = String.format("%-5d %-8.3f %-8.3f %-8.3f", 
                                updmut, trsmut, minmut, maxmut);
     QuasarX.com.println(str);
    }
    str = String.format("%-8.3f %-8.3f", cvr2t, exp_err);
    QuasarX.com.println(str);
    // Right-justified, unlike the other lines, so 'n' with 1.0 gives "n    1.000".
    str = String.format("%c %8.3f", crop_flg, off_fac);
    QuasarX.com.println(str);
    str = String.format("%c", FncGrpAna_flg);
    QuasarX.com.println(str);
    QuasarX.com.println(filename);
    // Flushed but not closed, so QuasarX can keep appending to the same command file.
    QuasarX.com.flush();
   }
  
  }
        // Check box source
    else if (c instanceof JCheckBox) {
      JCheckBox b = (JCheckBox) e.getSource();
      boolean flag = b.isSelected();

      // Check box changes are stored at once, so they carry over to the next opening even if the
      // dialog is closed without OK; in that case nothing is written.
      if (s.equals("quas9")) {
        // Dynamic mutation rate
        if (flag) dynmut = 1;
        else dynmut = 0;
      }
      else if (s.equals("quas18")) {
       if (flag) FncGrpAna_flg = 'y';
       else      FncGrpAna_flg = 'n';
      }
    }

  // Combo box source
    else if (c instanceof JComboBox) {
      JComboBox x = (JComboBox) e.getSource();
      int ind = x.getSelectedIndex();
      
      if (s.equals("quas1")) {
       // Stored as the raw index; the conversion to a letter happens only when OK writes the line.
       smear_typ = ind;
      }
      else if (s.equals("quas4")) {
       // The inverse of the letter-to-index switch in the constructor; an index outside 0 to 2
       // leaves hbflg unchanged.
       switch(ind) {
        case 0:
         hbflg = 'i';
         break;
        case 1:
         hbflg = 's';
         break;
        case 2:
         hbflg = 'g';
         break;
         default:
         break;
       } 
      }
      else if (s.equals("quas5")) {
       // Index 1 is "void" and maps to 'v', index 2 "solvation" maps to 's', matching the order of
       // val3.
       switch(ind) {
        case 0:
         dynsur = 'n';
         break;
        case 1:
         dynsur = 'v';
         break;
        case 2:
         dynsur = 's';
         break;
         default:
         break;
       } 
      }
      else if (s.equals("quas16")) {
       // Must stay in step with the crop_flg switch in the constructor: 0 gives 'n', 1 's' and 2
       // 'a'.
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
