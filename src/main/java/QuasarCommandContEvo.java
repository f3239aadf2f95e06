/*
 * Shows a modal form for the settings of a continued Quasar evolution run and, on OK, writes them
 * as a block of text lines to QuasarX.com. The settings live in static fields, so each new dialog
 * built by showDialog starts from the values left by the previous one in the same program run.
 * Check boxes and combo boxes update their field as soon as they change. Text fields are read only
 * when OK is pressed, and only after every one of them parses. The lines are written in a fixed
 * order, and some appear only when their option is on.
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
 * One instance also acts as the listener for every control it creates; actionPerformed tells them
 * apart by the source's type and by the action command set in the constructor.
 */
public class QuasarCommandContEvo extends JDialog implements ActionListener {
  /**
   * Holds the dialog built by the latest showDialog call; actionPerformed uses it to hide the form
   * and as the parent of the parse-error message.
   */
  private static QuasarCommandContEvo dialog;
  private static int value;

  /**
   * These fields are static so actionPerformed can read them; each constructor call replaces them
   * with new text fields.
   */
  private static JTextField quas2, quas3, quas4, quas6, quas7;
  private static JTextField quas9, quas10, quas11, quas12, quas13;
  private static JTextField quas14, quas16, quas18;
  /**
   * Flags are kept as the characters written out: 'y' or 'n' for on and off, while dynsur and
   * crop_flg hold one letter per combo box choice.
   */
  private static char scrflg = 'n';
  private static int scr_set = 1;
  private static double speed_fac = 0.9;
  /**
   * No control edits this private field, so the induced-fit line always carries 0.000 as its third
   * number.
   */
  private static double lof_trs = 0.0;
  private static double inf_trs = 0.0;
  private static char dynsur = 'n';
  private static int nevol0 = 5000;
  private static double pmut = 0.02;
  private static int dynmut = 0;
  private static int updmut = 1000;
  private static double trs_mut = 0.0;
  private static double minmut = 0.01;
  private static double maxmut = 0.05;
  private static double cvr2t = 0.9;
  private static double exp_err = 0.236;
  private static char crop_flg = 'n';
  private static double off_fac = 1.0;
  private static char FncGrpAna_flg = 'n';
  /**
   * Set from the last text field on OK; that field itself always opens with quasar.out, not with
   * this value.
   */
  private static String filename = "";

  /**
   * Because the dialog is modal, setVisible(true) blocks until the form is hidden, either by OK or
   * by closing the window, and only then is it disposed.
   */
  public static int showDialog(Component frameComp, Component locationComp) {
    Frame frame = JOptionPane.getFrameForComponent(frameComp);
    dialog = new QuasarCommandContEvo(frame, locationComp);
    dialog.setVisible(true);
    dialog.dispose();
    return value;
  }

  /**
   * Builds every control at fixed pixel positions and fills it from the static fields, so values
   * accepted earlier reappear.
   */
  private QuasarCommandContEvo(Frame frame, Component locationComp) {
    super(frame, "Quasar continue evolution", true);
    String text;

    Font font10 = new Font("Sans serif", Font.PLAIN, 10);
    Font font11B = new Font("Sans serif", Font.BOLD, 11);

    setResizable(false);

    JPanel pane = new JPanel();
    // With no layout manager every component needs explicit bounds and the panel has no useful
    // preferred size; the content pane size set further down makes up for that.
    pane.setLayout(null);

    JLabel label1 = new JLabel("Scrambling dg(exp) Data of Training Set");
    label1.setFont(font11B);
    label1.setBounds(20, 20, 300, 20);
    pane.add(label1, null);

    JCheckBox quas1 = new JCheckBox("enable scrambling");
    if (scrflg == 'y') {
      quas1.setSelected(true);
    }
    else {
      quas1.setSelected(false);
    }
    quas1.setFont(font10);
    quas1.setBounds(20, 44, 120, 20);
    quas1.setActionCommand("quas1");
    // A check box fires ActionEvents only on user clicks, so the setSelected call above does not
    // rewrite scrflg.
    quas1.addActionListener(this);
    pane.add(quas1, null);

    JLabel label2 = new JLabel("size of scramble set");
    label2.setFont(font10);
    label2.setBounds(150, 44, 100, 20);
    pane.add(label2, null);

    quas2 = new JTextField();
    text = String.format("%d", scr_set);
    quas2.setText(text);
    quas2.setFont(font10);
    quas2.setBounds(260, 44, 70, 20);
    pane.add(quas2, null);

    JLabel label3 = new JLabel("Induced-Fit Parameters");
    label3.setFont(font11B);
    label3.setBounds(20, 68, 200, 20);
    pane.add(label3, null);

    JLabel label4 = new JLabel("speed factor (0.0 ... 1.0)");
    label4.setFont(font10);
    label4.setBounds(20, 92, 130, 20);
    pane.add(label4, null);

    quas3 = new JTextField();
    // %.3f rounds to three decimals, so 0.9 shows as 0.900; a value with more decimals shows
    // rounded and is stored rounded after the next OK.
    text = String.format("%.3f", speed_fac);
    quas3.setText(text);
    quas3.setFont(font10);
    quas3.setBounds(150, 92, 70, 20);
    pane.add(quas3, null);

    JLabel label5 = new JLabel("threshold q2 (<= 1.0)");
    label5.setFont(font10);
    label5.setBounds(240, 92, 130, 20);
    pane.add(label5, null);

    quas4 = new JTextField();
    text = String.format("%.3f", inf_trs);
    quas4.setText(text);
    quas4.setFont(font10);
    quas4.setBounds(370, 92, 70, 20);
    pane.add(quas4, null);

    JLabel label6 = new JLabel("Dynamic Surface Area");
    label6.setFont(font11B);
    label6.setBounds(20, 116, 200, 20);
    pane.add(label6, null);

    String[] lab1 = { "none", "void", "solvent" };
    JComboBox quas5 = new JComboBox(lab1);
    // Maps the stored letter to a list position: 'n' to none, 'v' to void, 's' to solvent. This
    // must mirror the mapping in actionPerformed; any other letter leaves index 0.
    int ind = 0;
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
    }
    // The selection is made before the listener is added, so the event JComboBox fires for it
    // never reaches actionPerformed.
    quas5.setSelectedIndex(ind);
    quas5.setFont(font10);
    quas5.setBounds(20, 140, 140, 22);
    quas5.setActionCommand("quas5");
    quas5.addActionListener(this);
    pane.add(quas5, null);

    JLabel label7 = new JLabel("Evolution");
    label7.setFont(font11B);
    label7.setBounds(20, 164, 160, 20);
    pane.add(label7, null);

    JLabel label8 = new JLabel("cross-overs");
    label8.setFont(font10);
    label8.setBounds(20, 188, 130, 20);
    pane.add(label8, null);

    quas6 = new JTextField();
    text = String.format("%d", nevol0);
    quas6.setText(text);
    quas6.setFont(font10);
    quas6.setBounds(150, 188, 70, 20);
    pane.add(quas6, null);

    JLabel label9 = new JLabel("mutation rate");
    label9.setFont(font10);
    label9.setBounds(240, 188, 130, 20);
    pane.add(label9, null);

    quas7 = new JTextField();
    text = String.format("%.3f", pmut);
    quas7.setText(text);
    quas7.setFont(font10);
    quas7.setBounds(370, 188, 70, 20);
    pane.add(quas7, null);

    JLabel label10 = new JLabel("Mutation Rate");
    label10.setFont(font11B);
    label10.setBounds(20, 212, 200, 20);
    pane.add(label10, null);

    JCheckBox quas8 = new JCheckBox("enable dynamic mutation rate");
    if (dynmut == 1) {
      quas8.setSelected(true);
    }
    else {
      quas8.setSelected(false);
    }
    quas8.setFont(font10);
    quas8.setBounds(20, 236, 200, 20);
    quas8.setActionCommand("quas8");
    quas8.addActionListener(this);
    pane.add(quas8, null);

    JLabel label11 = new JLabel("update frequency");
    label11.setFont(font10);
    label11.setBounds(20, 260, 130, 20);
    pane.add(label11, null);

    quas9 = new JTextField();
    text = String.format("%d", updmut);
    quas9.setText(text);
    quas9.setFont(font10);
    quas9.setBounds(150, 260, 70, 20);
    pane.add(quas9, null);

    JLabel label12 = new JLabel("threshold q2");
    label12.setFont(font10);
    label12.setBounds(240, 260, 130, 20);
    pane.add(label12, null);

    quas10 = new JTextField();
    // This field shows two decimals, unlike the three of the other real-number fields, so 0.125
    // appears as 0.13 and is stored that way after OK.
    text = String.format("%.2f", trs_mut);
    quas10.setText(text);
    quas10.setFont(font10);
    quas10.setBounds(370, 260, 70, 20);
    pane.add(quas10, null);

    JLabel label13 = new JLabel("minimal mutation rate");
    label13.setFont(font10);
    label13.setBounds(20, 284, 130, 20);
    pane.add(label13, null);

    quas11 = new JTextField();
    text = String.format("%.3f", minmut);
    quas11.setText(text);
    quas11.setFont(font10);
    quas11.setBounds(150, 284, 70, 20);
    pane.add(quas11, null);

    JLabel label14 = new JLabel("maximal mutation rate");
    label14.setFont(font10);
    label14.setBounds(240, 284, 130, 20);
    pane.add(label14, null);

    quas12 = new JTextField();
    text = String.format("%.3f", maxmut);
    quas12.setText(text);
    quas12.setFont(font10);
    quas12.setBounds(370, 284, 70, 20);
    pane.add(quas12, null);

    JLabel label15 = new JLabel("Target");
    label15.setFont(font11B);
    label15.setBounds(20, 308, 150, 20);
    pane.add(label15, null);

    JLabel label16 = new JLabel("target q2");
    label16.setFont(font10);
    label16.setBounds(20, 332, 130, 20);
    pane.add(label16, null);

    quas13 = new JTextField();
    text = String.format("%.3f", cvr2t);
    quas13.setText(text);
    quas13.setFont(font10);
    quas13.setBounds(150, 332, 70, 20);
    pane.add(quas13, null);

    JLabel label17 = new JLabel("target RMS");
    label17.setFont(font10);
    label17.setBounds(240, 332, 130, 20);
    pane.add(label17, null);

    quas14 = new JTextField();
    text = String.format("%.3f", exp_err);
    quas14.setText(text);
    quas14.setFont(font10);
    quas14.setBounds(370, 332, 70, 20);
    pane.add(quas14, null);

    JLabel label18 = new JLabel("Model Crop Selection");
    label18.setFont(font11B);
    label18.setBounds(20, 356, 200, 20);
    pane.add(label18, null);

    String[] lab2 = { "none", "symmetric", "asymmetric" };
    JComboBox quas15 = new JComboBox(lab2);
    // ind still holds the surface-area index here and is overwritten only for the three known crop
    // letters.
    switch (crop_flg) {
      case 'n':
        ind = 0;
        break;
      case 's':
        ind = 1;
        break;
      case 'a':
        ind = 2;
        break;
    }
    quas15.setSelectedIndex(ind);
    quas15.setFont(font10);
    quas15.setBounds(20, 380, 140, 22);
    quas15.setActionCommand("quas15");
    quas15.addActionListener(this);
    pane.add(quas15, null);

    JLabel label19 = new JLabel("esd cutoff");
    label19.setFont(font10);
    label19.setBounds(240, 380, 130, 20);
    pane.add(label19, null);

    quas16 = new JTextField();
    text = String.format("%.3f", off_fac);
    quas16.setText(text);
    quas16.setFont(font10);
    quas16.setBounds(370, 380, 70, 20);
    pane.add(quas16, null);

    JLabel label20 = new JLabel("Functional Group Analysis");
    label20.setFont(font11B);
    label20.setBounds(20, 404, 200, 20);
    pane.add(label20, null);

    JCheckBox quas17 = new JCheckBox("enable functional-group analysis");
    if (FncGrpAna_flg == 'y') {
      quas17.setSelected(true);
    }
    else {
      quas17.setSelected(false);
    }
    quas17.setFont(font10);
    quas17.setBounds(20, 428, 300, 20);
    quas17.setActionCommand("quas17");
    quas17.addActionListener(this);
    pane.add(quas17, null);

    JLabel label21 = new JLabel("Name of Quasar output file");
    label21.setFont(font11B);
    label21.setBounds(20, 452, 200, 20);
    pane.add(label21, null);

    quas18 = new JTextField();
    // The field always opens with this default name; the stored filename is not put back.
    quas18.setText("quasar.out");
    quas18.setFont(font10);
    quas18.setBounds(20, 476, 400, 20);
    pane.add(quas18, null);

    JButton okButton = new JButton("OK");
    okButton.setActionCommand("ok");
    okButton.addActionListener(this);
    // Pressing Enter in any text field then acts as a click on OK.
    getRootPane().setDefaultButton(okButton);

    JPanel buttonPane = new JPanel();
    buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    buttonPane.add(okButton);

    Container contentPane = getContentPane();
    // The null-layout panel has no preferred size of its own, so pack relies on this 500 by 580
    // size. The panel goes in the centre of the content pane's BorderLayout, with the OK button
    // below it.
    contentPane.setPreferredSize(new Dimension(500, 580));
    contentPane.add(pane, null);
    contentPane.add(buttonPane, BorderLayout.PAGE_END);

    pack();
    // Centres the dialog over locationComp, or on the screen when it is null.
    setLocationRelativeTo(locationComp);
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // Dispatches first on the kind of source and then on the action command set in the
    // constructor.
    String command = event.getActionCommand();
    Object source = event.getSource();
    int ind;
    boolean flag;

    if (source instanceof JButton) {

      if (command.equals("ok")) {

        // A field that is not a valid number is reported before any value is stored, and the
        // dialog stays open. Every field is parsed, even ones whose option is switched off.
        try {
          for (JTextField t : new JTextField[] {quas3, quas4, quas7, quas10, quas11, quas12, quas13, quas14, quas16}) {
            Double.parseDouble(t.getText());
          }
          for (JTextField t : new JTextField[] {quas2, quas6, quas9}) {
            Integer.parseInt(t.getText());
          }
        } catch (NumberFormatException ex) {
          JOptionPane.showMessageDialog(dialog, "Every numeric field needs a valid number", "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }
        // These parses cannot fail now, because the loop above already parsed each of these texts
        // the same way.
        String text = quas2.getText();
        scr_set = Integer.parseInt(text);
        text = quas3.getText();
        speed_fac = Double.parseDouble(text);
        text = quas4.getText();
        inf_trs = Double.parseDouble(text);
        text = quas6.getText();
        nevol0 = Integer.parseInt(text);
        text = quas7.getText();
        pmut = Double.parseDouble(text);
        text = quas9.getText();
        updmut = Integer.parseInt(text);
        text = quas10.getText();
        trs_mut = Double.parseDouble(text);
        text = quas11.getText();
        minmut = Double.parseDouble(text);
        text = quas12.getText();
        maxmut = Double.parseDouble(text);
        text = quas13.getText();
        cvr2t = Double.parseDouble(text);
        text = quas14.getText();
        exp_err = Double.parseDouble(text);
        text = quas16.getText();
        off_fac = Double.parseDouble(text);
        filename = quas18.getText();

        // showDialog's wait ends only after this handler returns, so the lines below are written
        // before the dialog is disposed.
        dialog.setVisible(false);

        // With no output set, the new values stay stored in the static fields, but nothing is
        // written.
        if (QuasarX.com == null) {
          JOptionPane.showMessageDialog(null, "Quasar command file not defined", "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }

        // Opens the block with a fixed first line; every following line comes from the stored
        // settings.
        QuasarX.com.println("3  0.0");

        text = String.format("%c", scrflg);
        QuasarX.com.println(text);
        // The scramble-set size line appears only with scrambling on, so the number of lines in
        // the block varies with this flag.
        if (scrflg == 'y') {
          text = String.format("%-4d", scr_set);
          QuasarX.com.println(text);
        }

        // Each %-8.3f writes three decimals left-justified in eight columns, so the defaults give
        // "0.900    0.000    0.000   ".
        text = String.format("%-8.3f %-8.3f %-8.3f", speed_fac, inf_trs, lof_trs);
        QuasarX.com.println(text);

        text = String.format("%c", dynsur);
        QuasarX.com.println(text);

        // %-4d pads to at least four columns but never truncates, so 5000 cross-overs at rate 0.02
        // give "5000 0.020   ".
        text = String.format("%-4d %-8.3f", nevol0, pmut);
        QuasarX.com.println(text);
        if (dynmut == 0) {
          QuasarX.com.println("n");
        }
        else {
          QuasarX.com.println("y");
        }
        // Update frequency, threshold and rate limits are written only with dynamic mutation on;
        // %-3d widens as needed, so the default 1000 takes four columns.
        if (dynmut != 0) {
          text = String.format("%-3d %-8.3f %-8.3f %-8.3f", updmut, trs_mut, minmut, maxmut);
          QuasarX.com.println(text);
        }

        text = String.format("%-8.3f %-8.3f", cvr2t, exp_err);
        QuasarX.com.println(text);

        // The crop letter and esd cutoff share one line, such as "n 1.000   "; the cutoff is
        // written even when cropping is none.
        text = String.format("%c %-8.3f", crop_flg, off_fac);
        QuasarX.com.println(text);

        text = String.format("%c", FncGrpAna_flg);
        QuasarX.com.println(text);

        // The format adds one newline and println adds another, so an empty line follows the file
        // name.
        text = String.format("%s\n", filename);
        QuasarX.com.println(text);
      }

    }
    else if (source instanceof JCheckBox) {
      // Check boxes change their flag at once, so a change made before the window is closed
      // without OK is kept for the next write.
      JCheckBox checkBox = (JCheckBox) event.getSource();
      flag = checkBox.isSelected();

      if (command.equals("quas1")) {
        if (flag) {
          scrflg = 'y';
        }
        else {
          scrflg = 'n';
        }

      }
      else if (command.equals("quas8")) {
        if (flag) {
          dynmut = 1;
        }
        else {
          dynmut = 0;
        }

      }
      else if (command.equals("quas17")) {
        if (flag) {
          FncGrpAna_flg = 'y';
        }
        else {
          FncGrpAna_flg = 'n';
        }

      }
    }
    else if (source instanceof JComboBox) {
      JComboBox combo = (JComboBox) event.getSource();
      ind = combo.getSelectedIndex();

      if (command.equals("quas5")) {
        // This index-to-letter mapping must match the one the constructor uses to select the item:
        // 0 none, 1 void, 2 solvent.
        switch (ind) {
          case 0:
            dynsur = 'n';
            break;
          case 1:
            dynsur = 'v';
            break;
          case 2:
            dynsur = 's';
            break;
        }

      }
      else if (command.equals("quas15")) {
        // Mirrors the constructor's crop mapping: 0 none as 'n', 1 symmetric as 's', 2 asymmetric
        // as 'a'.
        switch (ind) {
          case 0:
            crop_flg = 'n';
            break;
          case 1:
            crop_flg = 's';
            break;
          case 2:
            crop_flg = 'a';
            break;
        }

      }
    }
  }
}
