/*
 * Builds a modal dialog that edits the induced-fit options kept in static QuasarX fields and, when
 * OK is pressed, writes the input files for an induced-fit run into QuasarX.pathToInducedFit.
 * Checkbox clicks update the QuasarX *_sel flags at once, while the six numeric fields are parsed
 * and copied into the *_dif values only on OK. QuasarX.selectNo then picks the output: mode 3
 * writes Quasar_IndFit.in, a ligand list (.ldf) built from SetupPart.ligand and a .com file; mode
 * 4 writes Quasar_IndFit.in, asks for three files through file dialogs and writes a .com file that
 * names them.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InducedFitDialog extends JDialog implements ActionListener 
{ 
 /**
  * Set by showDialog to the newest instance; actionPerformed hides the dialog through it and uses
  * it as the parent of the number error message.
  */
 private static InducedFitDialog dialog;
 /**
  * The text fields are static, so all instances share them; each construction replaces them, so
  * they refer to the most recently built dialog.
  */
 private static JTextField name;
 private static JTextField femval;
 private static JTextField linval;
 private static JTextField steval;
 private static JTextField eleval;
 private static JTextField hboval;
 private static JTextField lipval;
 /**
  * These three names are filled only in mode 4, from the file dialogs, and go into the .com file
  * as bare file names without their directories.
  */
 private String quasarModelName;
 private String newTestLigandsName;
 private String newQuasarName;
 private Font font10 = new Font("Sans serif",Font.PLAIN, 10);
 private Font font12 = new Font("Sans serif",Font.PLAIN, 12);
 
 /**
  * A fresh dialog is built on each call, so the fields are reread from QuasarX every time;
  * setVisible(true) blocks until the modal dialog is hidden by OK or closed.
  */
 public static void showDialog(Component frameComp, Component locationComp)
  
 {Frame frame = JOptionPane.getFrameForComponent(frameComp);
  dialog = new InducedFitDialog(frame, locationComp);
  dialog.setVisible(true);
 }
 
 private InducedFitDialog(Frame frame, Component locationComp)
 
 {super(frame, "Induced-fit command file", true);
  setResizable(false);
  String s = "";

  // Create and initialize the buttons.
  JPanel pane = new JPanel();
 // With a null layout every component needs explicit bounds; a component without setBounds would
 // have zero size and not show.
 pane.setLayout(null); 
   
 JLabel title1 = new JLabel("Name of induced-fit project");
 title1.setBounds(60,10,200,20);
 title1.setFont(font12);
 
 JLabel title2 = new JLabel("(used as name for .com and .log files)");
 title2.setBounds(60,35,200,20);
 title2.setFont(font10); 
 
 name = new JTextField();
 // The default project name depends on the mode: 3 gives Quasar_IndFit, 4 gives NewTestLigands,
 // and any other value leaves the field empty.
 if(QuasarX.selectNo == 3){s = "Quasar_IndFit";}
 else if(QuasarX.selectNo == 4){s = "NewTestLigands";}
 name.setText(s);
 name.setFont(font10);
 name.setBounds(30,60,250,20);

 JLabel para = new JLabel("Induced-fit Parameters");
 para.setBounds(60,85,200,20);
 para.setFont(font12);

 JCheckBox fem = new JCheckBox("field-energy minimized");  
 // Each checkbox starts from its QuasarX flag, where 1 means selected and any other value
 // unselected; its action command tells actionPerformed which flag to update.
 if(QuasarX.fem_sel == 1){fem.setSelected(true);}
 else{fem.setSelected(false);} 
 fem.setActionCommand("fem");
 fem.addActionListener(this);
 fem.setBounds(10,110,150,20);
 fem.setFont(font10);

 JCheckBox lin = new JCheckBox("linearly scaled");  
 if(QuasarX.lin_sel == 1){lin.setSelected(true);}
 else{lin.setSelected(false);} 
 lin.setActionCommand("lin");
 lin.addActionListener(this);
 lin.setBounds(10,135,150,20);
 lin.setFont(font10);

 JCheckBox ste = new JCheckBox("steric-field scaled");  
 if(QuasarX.ste_sel == 1){ste.setSelected(true);}
 else{ste.setSelected(false);} 
 ste.setActionCommand("ste");
 ste.addActionListener(this);
 ste.setBounds(10,160,150,20);
 ste.setFont(font10);

 JCheckBox ele = new JCheckBox("electric-field scaled");  
 if(QuasarX.ele_sel == 1){ele.setSelected(true);}
 else{ele.setSelected(false);} 
 ele.setActionCommand("ele");
 ele.addActionListener(this);
 ele.setBounds(10,185,150,20);
 ele.setFont(font10);

 JCheckBox hbo = new JCheckBox("H-Bond-field scaled");  
 if(QuasarX.hbo_sel == 1){hbo.setSelected(true);}
 else{hbo.setSelected(false);} 
 hbo.setActionCommand("hbo");
 hbo.addActionListener(this);
 hbo.setBounds(10,210,150,20);
 hbo.setFont(font10);

 JCheckBox lip = new JCheckBox("lipophilicity-based");  
 if(QuasarX.lip_sel == 1){lip.setSelected(true);}
 else{lip.setSelected(false);} 
 lip.setActionCommand("lip");
 lip.addActionListener(this);
 lip.setBounds(10,235,150,20);
 lip.setFont(font10); 
 
 JLabel deg1 = new JLabel("degree");
 deg1.setBounds(160,110,70,20);
 deg1.setFont(font10);
 
 JLabel deg2 = new JLabel("degree");
 deg2.setBounds(160,135,70,20);
 deg2.setFont(font10);

 JLabel deg3 = new JLabel("degree");
 deg3.setBounds(160,160,70,20); 
 deg3.setFont(font10);

 JLabel deg4 = new JLabel("degree");
 deg4.setBounds(160,185,70,20);
 deg4.setFont(font10); 

 JLabel deg5 = new JLabel("degree");
 deg5.setBounds(160,210,70,20);
 deg5.setFont(font10);
 
 JLabel deg6 = new JLabel("degree");
 deg6.setBounds(160,235,70,20);
 deg6.setFont(font10);
	
 femval = new JTextField();
 // Current values are shown rounded to two decimals, e.g. 0.125 appears as 0.13; OK parses the
 // text back, so an untouched field can still change the stored value to its rounded form.
 String s1 = String.format("%.2f",QuasarX.fem_dif);
 femval.setText(s1);
 femval.setFont(font10);
 femval.setBounds(220,110,70,20);
 
 linval = new JTextField();
 String s2 = String.format("%.2f",QuasarX.lin_dif);
 linval.setText(s2);
 linval.setFont(font10);
 linval.setBounds(220,135,70,20);
 
 steval = new JTextField();
 String s3 = String.format("%.2f",QuasarX.ste_dif);
 steval.setText(s3);
 steval.setBounds(220,160,70,20); 
 steval.setFont(font10);

 eleval = new JTextField();
 String s4 = String.format("%.2f",QuasarX.ele_dif);
 eleval.setText(s4);
 eleval.setBounds(220,185,70,20);
 eleval.setFont(font10); 

 hboval = new JTextField();
 String s5 = String.format("%.2f",QuasarX.hbo_dif);
 hboval.setText(s5);
 hboval.setBounds(220,210,70,20);
 hboval.setFont(font10); 
 
 lipval = new JTextField();
 String s6 = String.format("%.2f",QuasarX.lip_dif);
 lipval.setText(s6);
 lipval.setBounds(220,235,70,20);
 lipval.setFont(font10); 
 
 pane.add(title1, null);
 pane.add(title2, null);
 pane.add(name, null);  
 pane.add(para, null);
 pane.add(fem, null);
 pane.add(lin, null);
 pane.add(ste, null);
 pane.add(ele, null);
 pane.add(hbo, null);
 pane.add(lip, null); 
 pane.add(deg1, null);
 pane.add(deg2, null);
 pane.add(deg3, null);
 pane.add(deg4, null);
 pane.add(deg5, null);
 pane.add(deg6, null);
 pane.add(femval, null);
 pane.add(linval, null);
 pane.add(steval, null);
 pane.add(eleval, null);
 pane.add(hboval, null);
 pane.add(lipval, null);
 
 JButton okButton = new JButton("write command file");
 okButton.setActionCommand("OK");
 okButton.addActionListener(this);
 // Making OK the default button lets Enter in a text field run the same write path.
 getRootPane().setDefaultButton(okButton);
  
 JPanel buttonPane = new JPanel();
 buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10)); 
 buttonPane.add(okButton);
  
 // Put everything together.
 Container contentPane = getContentPane(); 
 // Fixes the content area at 320 by 320 so pack() leaves room for the absolutely placed fields,
 // which reach about x 290 and y 255.
 contentPane.setPreferredSize(new Dimension(320,320));

 // A null constraint puts the form in the BorderLayout centre, above the button row.
 contentPane.add(pane, null);
 contentPane.add(buttonPane, BorderLayout.PAGE_END);
 pack();
 setLocationRelativeTo(locationComp);   
}
 
 public void actionPerformed(ActionEvent e)
 
 {String s = e.getActionCommand();
  Object c = e.getSource();
  // Only the OK button passes both the source-type and command checks; checkbox events skip this
  // block and reach the one at the end of the method.
  if((c instanceof JButton) && (s.equals("OK")))
  {// Non-numeric text is reported before any value is stored, and the dialog stays open.
   try
   {for(JTextField t : new JTextField[] {femval, linval, steval, eleval, hboval, lipval}){Double.parseDouble(t.getText());}
   }
   catch(NumberFormatException ex)
   {JOptionPane.showMessageDialog(dialog, "Every numeric field needs a valid number", "Error",JOptionPane.ERROR_MESSAGE);
    return;
   }
   // The project name is used verbatim as the base of the .com file name, e.g. Quasar_IndFit gives
   // Quasar_IndFit.com.
   QuasarX.indFitName = name.getText();
   String str = femval.getText();
   QuasarX.fem_dif = Double.parseDouble(str);
   str = linval.getText();
   QuasarX.lin_dif = Double.parseDouble(str);
   str = steval.getText();
   QuasarX.ste_dif = Double.parseDouble(str);
   str = eleval.getText();
   QuasarX.ele_dif = Double.parseDouble(str);
   str = hboval.getText();
   QuasarX.hbo_dif = Double.parseDouble(str);
   str = lipval.getText();
   QuasarX.lip_dif = Double.parseDouble(str);
   // The dialog is hidden before any file is written, so the file dialogs of mode 4 appear without
   // it behind them.
   dialog.setVisible(false);

   if(QuasarX.selectNo == 3)
   {int n = QuasarX.indFitInputFile.indexOf('.');
    String ligName = QuasarX.indFitInputFile.substring(0, n);  

    // Quasar_IndFit.in holds only the project name on one line and is overwritten on each run.
    String template = QuasarX.pathToInducedFit + "/Quasar_IndFit.in";
    PrintWriter p = null;
    try
    {Writer f = new FileWriter(template);   
     Writer b = new BufferedWriter(f);                                     
     p = new PrintWriter(b);
     String st = QuasarX.indFitName;
     p.println(st);
     p.flush();
    } 
    catch(IOException ex){JOptionPane.showMessageDialog(null, "Could not write " + template, "Error",JOptionPane.ERROR_MESSAGE);}
    finally
    {if(p != null){p.close();}
    }

  // Write .ldf file to be read in by induced-fit program
 
    template = QuasarX.pathToInducedFit + "/" + ligName + ".ldf";
    try
    {Writer f = new FileWriter(template);   
     Writer b = new BufferedWriter(f);                                     
     p = new PrintWriter(b);
	 
     // One line per ligand in SetupPart.ligand order: the name, two spaces, then n when stest
     // equals train and t for any other value, e.g. lig7  t.
     for(int i=0;i<SetupPart.ligand.size();i++)
     {Ligand lig = SetupPart.ligand.get(i);
      if(lig.stest.equals("train")){str = lig.lig_name + "  n";}
      else{str = lig.lig_name + "  t";}
      p.println(str);}
     p.flush();
    } 
    catch(IOException ex){JOptionPane.showMessageDialog(null, "Could not write " + template, "Error",JOptionPane.ERROR_MESSAGE);}
    finally
    {if(p != null){p.close();}
    }

 // Write command file

    template = QuasarX.pathToInducedFit + "/" + QuasarX.indFitName + ".com";
    // Command numbers alternate with their arguments; println of a string that already ends in a
    // newline adds an empty line, so each file name is followed by a blank line.
    try
    {Writer f = new FileWriter(template);   
     Writer b = new BufferedWriter(f);                                     
     p = new PrintWriter(b);
     p.println("1");
     String st = QuasarX.indFitInputFile + "\n";
     p.println(st);
     p.println("5");
     st = ligName + ".ldf" + "\n";
     p.println(st);
     // Writes 2 and two line breaks, so an empty line follows it as after the file names.
     p.println("2\n");
	 
     p.println("6");
     st = ligName + ".qsr" + "\n";
     p.println(st);
     p.println("3");

     // Each of the six options writes y plus its value or just n, in the fixed order fem, lin,
     // ste, ele, hbo, lip; the value is left-aligned in eight characters with three decimals, e.g.
     // 1.5 becomes 1.500 followed by three spaces.
     if(QuasarX.fem_sel == 1) 
     {p.println("y");
      st = String.format("%-8.3f",QuasarX.fem_dif);
      p.println(st);
     }
     else {p.println("n");}

     if(QuasarX.lin_sel == 1) 
     {p.println("y");
      st = String.format("%-8.3f",QuasarX.lin_dif);
      p.println(st);
     }
     else {p.println("n");}

     if(QuasarX.ste_sel == 1) 
     {p.println("y");
      st = String.format("%-8.3f",QuasarX.ste_dif);
      p.println(st);
     }
     else {p.println("n");}

     if(QuasarX.ele_sel == 1) 
     {p.println("y");
      st = String.format("%-8.3f",QuasarX.ele_dif);
      p.println(st);
     }
     else {p.println("n");}

     if(QuasarX.hbo_sel == 1)
     {p.println("y");
      st = String.format("%-8.3f",QuasarX.hbo_dif);
      p.println(st);
     }
     else {p.println("n");} 

     if(QuasarX.lip_sel == 1)
     {p.println("y");
      st = String.format("%-8.3f",QuasarX.lip_dif);
      p.println(st);
     }
     else {p.println("n");} 
     // An empty line and then 0 end the command file.
     p.println("\n0");
     p.flush();
    } 
    catch(IOException ex){JOptionPane.showMessageDialog(null, "Could not write " + template, "Error",JOptionPane.ERROR_MESSAGE);}
    finally
    {if(p != null){p.close();}
    }
  }
  else if(QuasarX.selectNo == 4)
  {int n = QuasarX.indFitInputFile.indexOf('.');
   String ligName = QuasarX.indFitInputFile.substring(0, n);  

   // As in mode 3, the project name goes to Quasar_IndFit.in before any file is chosen, so this
   // file is rewritten even if a later file dialog is cancelled.
   String template = QuasarX.pathToInducedFit + "/Quasar_IndFit.in";
   PrintWriter p = null;
   try
   {Writer f = new FileWriter(template);   
    Writer b = new BufferedWriter(f);                                     
    p = new PrintWriter(b);
    String st = QuasarX.indFitName;
    p.println(st);
    p.flush();
   } 
   catch(IOException ex){JOptionPane.showMessageDialog(null, "Could not write " + template, "Error",JOptionPane.ERROR_MESSAGE);}
   finally
   {if(p != null){p.close();}
   }
   
   String fileDirectory = QuasarX.pathToInducedFit;
   // Three AWT file dialogs follow, each opening in the induced-fit directory; only the chosen
   // file name is kept, not the directory the user moved to.
   FileDialog file = new FileDialog(QuasarX.frame,"Select file with a Quasar model", FileDialog.LOAD);
   file.setDirectory(fileDirectory);
   file.setVisible(true);
   String outName = file.getFile();
   // A cancelled dialog returns null and ends the handler here, so no .com file is written.
   if(outName == null) return;
   fileDirectory = file.getDirectory();
   file.dispose();
   File f = new File(fileDirectory,outName);
   if(f != null)
   {quasarModelName = outName;
    // Each choice is echoed to the log area, and moving the caret to the end scrolls the newest
    // line into view.
    QuasarX.logText.append(" File with Quasar model: " + quasarModelName + "\n");
    QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
   } 
   
   fileDirectory = QuasarX.pathToInducedFit;
   file = new FileDialog(QuasarX.frame,"Select file with new test ligands", FileDialog.LOAD);
   file.setDirectory(fileDirectory);
   file.setVisible(true);
   outName = file.getFile();
   if(outName == null) return;
   fileDirectory = file.getDirectory();
   file.dispose();
   f = new File(fileDirectory,outName);
   if(f != null)
   {newTestLigandsName = outName;
    QuasarX.logText.append(" File with new test ligands: " + newTestLigandsName + "\n");
    QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
   } 
   
   fileDirectory = QuasarX.pathToInducedFit;
   // The SAVE dialog names the output file the run is to create, so the file need not exist yet.
   file = new FileDialog(QuasarX.frame,"Define new Quasar output file", FileDialog.SAVE);
   file.setDirectory(fileDirectory);
   file.setVisible(true);
   outName = file.getFile();
   if(outName == null) return;
   fileDirectory = file.getDirectory();
   file.dispose();
   f = new File(fileDirectory,outName);
   if(f != null)
   {newQuasarName = outName;
    QuasarX.logText.append(" New Quasar output file: " + newQuasarName + "\n");
    QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
   }

   template = QuasarX.pathToInducedFit + "/" + QuasarX.indFitName + ".com";
   p = null;
   try                                                                         // create command file
   {Writer fw = new FileWriter(template);   
    Writer b = new BufferedWriter(fw);                                     
    p = new PrintWriter(b);
    // Mode 4 commands: 1 with the model file and an empty line, then 4 with the test-ligand file,
    // the six option blocks in the same order as mode 3, the output file name, an empty line and
    // 0.
    p.println("1");
    p.println(quasarModelName);
    p.println("");
    p.println("4");
    p.println(newTestLigandsName);

    if(QuasarX.fem_sel == 1)                                                    // induced-fit options
    {p.println("y");
     String st = String.format("%-8.3f",QuasarX.fem_dif);
     p.println(st);
    }
    else {p.println("n");}

    if(QuasarX.lin_sel == 1) 
    {p.println("y");
     String st = String.format("%-8.3f",QuasarX.lin_dif);
     p.println(st);
    }
    else {p.println("n");}

    if(QuasarX.ste_sel == 1) 
    {p.println("y");
     String st = String.format("%-8.3f",QuasarX.ste_dif);
     p.println(st);
    }
    else {p.println("n");}

    if(QuasarX.ele_sel == 1)
    {p.println("y");
     String st = String.format("%-8.3f",QuasarX.ele_dif);
     p.println(st);
    }
    else {p.println("n");}

    if(QuasarX.hbo_sel == 1)
    {p.println("y");
     String st = String.format("%-8.3f",QuasarX.hbo_dif);
     p.println(st);
    }
    else {p.println("n");} 

    if(QuasarX.lip_sel == 1)
    {p.println("y");
     String st = String.format("%-8.3f",QuasarX.lip_dif);
     p.println(st);
    }
    else {p.println("n");} 

    p.println(newQuasarName);
    // No explicit flush is needed here because close in the finally block flushes the buffered
    // writer.
    p.println("\n0");
   } 
   catch(IOException ex){JOptionPane.showMessageDialog(null, "Could not write " + template, "Error",JOptionPane.ERROR_MESSAGE);}
   finally
   {if(p != null){p.close();}
   }	 
  }
 }
 
 // A checkbox change is stored at once as 1 or 0 in the matching QuasarX flag, so it persists even
 // if the dialog is closed without OK, and the .com writers above read it.
 if(c instanceof JCheckBox)
 {JCheckBox b = (JCheckBox) e.getSource();
  int val = b.isSelected() ? 1 : 0;

  // The action command set in the constructor selects the flag; an unknown command changes
  // nothing.
  if(s.equals("fem")){QuasarX.fem_sel = val;}
  else if(s.equals("lin")){QuasarX.lin_sel = val;}
  else if(s.equals("ste")){QuasarX.ste_sel = val;}
  else if(s.equals("ele")){QuasarX.ele_sel = val;}
  else if(s.equals("hbo")){QuasarX.hbo_sel = val;}
  else if(s.equals("lip")){QuasarX.lip_sel = val;}
 }
}
}
