/*
 * Shows a modal dialog that asks for a Quasar project name and, on OK, starts the command file for
 * that project in QuasarX.pathToQuasar. The name is first saved in Quasar_ModBld.in; then
 * <name>.com is opened, command 1 and QuasarPart.quasarInputFile are written to it, and the writer
 * is left open in the shared QuasarX.com.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class QuasarCommand extends JDialog implements ActionListener
  
{private static QuasarCommand dialog;
 private static JTextField quas1;
 private static int value;
 private static String projectName;

 /**
  * A new dialog is built on each call; because it is modal, value is returned only after OK hides
  * the dialog or the window is closed.
  */
 public static int showDialog(Component frameComp, Component locationComp)
 
 {Frame frame = JOptionPane.getFrameForComponent(frameComp);
  dialog = new QuasarCommand(frame, locationComp);
  dialog.setVisible(true);
  return value;
 }

private QuasarCommand(Frame frame, Component locationComp)

{super(frame, "Quasar command file", true);
 Font font10 = new Font("Sans serif",Font.PLAIN, 10);
 Font font11B = new Font("Sans serif",Font.BOLD,11);

 setResizable(false);
 JPanel pane = new JPanel();
 pane.setLayout(null);

 JLabel label1 = new JLabel("Name of Quasar Project");
 label1.setFont(font11B);
 label1.setBounds(20,20,200,20);
 
 JLabel label2 = new JLabel("(used as name for .com and .log files)");
 label2.setFont(font10);
 label2.setBounds(20,44,200,20);

 // The field starts as Quasar_ModBld, so the default project writes Quasar_ModBld.com next to
 // Quasar_ModBld.in.
 quas1 = new JTextField("Quasar_ModBld");                          
 quas1.setFont(font10);
 quas1.setBounds(20,68,350,20);

 pane.add(label1, null);                                                
 pane.add(label2, null);
 pane.add(quas1, null); 

 JButton okButton = new JButton("OK");
 okButton.setActionCommand("ok");
 okButton.addActionListener(this);
 getRootPane().setDefaultButton(okButton);
 
 JPanel buttonPane = new JPanel();
 buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
 buttonPane.add(okButton);

 Container contentPane = getContentPane();
 contentPane.setPreferredSize(new Dimension(400, 150));
 contentPane.add(pane, null);                                   
 contentPane.add(buttonPane, BorderLayout.PAGE_END);

 pack();
 setLocationRelativeTo(locationComp);
}

 public void actionPerformed(ActionEvent e) 
 
 {String s = e.getActionCommand();

  if(s.equals("ok"))                                                                   // determine which button was pressed
  {projectName = quas1.getText();
   dialog.setVisible(false);
   
   String filename = QuasarX.pathToQuasar + "/Quasar_ModBld.in";                      // store the project name
   PrintWriter p = null;
   try
   {Writer f = new FileWriter(filename);   
    Writer b = new BufferedWriter(f);                                     
    p = new PrintWriter(b);
    // Quasar_ModBld.in holds just the project name on one line and is overwritten each time.
    p.println(projectName);
    p.flush();
   } 
   catch(IOException ex){JOptionPane.showMessageDialog(null, "Could not write " + filename, "Error",JOptionPane.ERROR_MESSAGE);}
   finally
   {if(p != null){p.close();}
   }
   
  // QuasarX.com is cleared first so it stays null if the command file cannot be opened, and the
  // return below leaves it that way.
  QuasarX.com = null;
  String comfile = QuasarX.pathToQuasar + "/" + projectName + ".com";                // create command file
  
  try
  {Writer f = new FileWriter(comfile);
   Writer b = new BufferedWriter(f);
   // This writer is not closed here: it stays open in QuasarX.com, and the flush pushes the first
   // two lines to the file while later commands can still be appended.
   QuasarX.com = new PrintWriter(b);                
   QuasarX.com.println("1");                                                          // read input file
   QuasarX.com.println(QuasarPart.quasarInputFile);
   QuasarX.com.flush();
  }
  catch(IOException ex)
  {JOptionPane.showMessageDialog(null, "Could not open command file", "Error",JOptionPane.ERROR_MESSAGE);
   return;
  }
 }
}}
