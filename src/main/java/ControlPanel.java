/*
 * Builds the control strip of the viewer: a two-column grid of buttons, two labels and a pair of
 * radio buttons that change shared static state in QuasarX, QuasarPart and SetupPart, then ask
 * QuasarX.panel to redraw. Each getter creates its widget on the first call and returns it
 * afterwards. getControlAreaPanel calls every getter once, in the order the cells should appear.
 * Most handlers follow one pattern: update selection or model indices, append a line to
 * QuasarX.logText where relevant, set QuasarX.listFlag, then call QuasarX.panel.display(). The
 * radio buttons switch QuasarX.singleFlag, which the show next and show previous buttons require
 * to be true.
 */
import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Serves as its own listener only for the two radio buttons; each push button gets its own
 * anonymous listener.
 */
public class ControlPanel extends JPanel implements ActionListener {

    /**
     * Created lazily by getControlAreaPanel and added to the NORTH region, so the grid keeps its
     * preferred height instead of stretching.
     */
    private JPanel controlAreaPanel = null;
    private JButton renderButton = null;
    private JButton centerButton = null;
    /**
     * Static and package-visible, so the four model and induced-fit buttons are one shared set
     * across all instances, and other classes in the package can reach them. Their getters test
     * these static fields for null, so only the first construction creates the buttons.
     */
    static JButton indFitUpButton = null;
    static JButton indFitDownButton = null;
    static JButton modelUpButton = null;
    static JButton modelDownButton = null;
    private JButton showAllButton = null;
    private JButton hideAllButton = null;
    private JButton showNextButton = null;
    private JButton showPreviousButton = null;
    private JLabel selectLabel = null;
    private JLabel dummyLabel = null;

    /**
     * Not read or written anywhere in this class.
     */
    static QuasarCommandModelCont command;

    /**
     * Point size for every button, label and radio button in this panel; the dummy label keeps the
     * default font because it shows no text.
     */
    private static final int fontSize = 10;

    /**
     * Builds the grid, then hides the four model and induced-fit buttons, which still keep their
     * grid cells. The hiding must come after initialize(), because the static button fields are
     * null until their getters run.
     */
    public ControlPanel() {

        initialize();
        modelUpButton.setVisible(false);
        modelDownButton.setVisible(false);
        indFitUpButton.setVisible(false);
        indFitDownButton.setVisible(false);

    }
 
    
    /**
     * This method initializes this
     * 
     * @return void
     */
    private void initialize() {

        // BorderLayout plus NORTH placement lets the grid take only its preferred height at the
        // top of this panel.
        setLayout(new BorderLayout());
        add(getControlAreaPanel(), BorderLayout.NORTH);

    }

    /**
     * This method initializes controlAreaPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getControlAreaPanel() {
        
     // The null check makes repeated calls return the same panel instead of building a second
     // grid.
     if (controlAreaPanel == null) {
           
            
            GridLayout grid = new GridLayout();
            
            // Seven rows by two columns gives 14 cells: ten buttons, two labels and two radio
            // buttons fill them exactly. GridLayout fills left to right, so each consecutive pair
            // below becomes one row, for example Render beside Center.
            grid.setRows(7);
            grid.setColumns(2);
            
            controlAreaPanel = new JPanel();
            controlAreaPanel.setLayout(grid);
            controlAreaPanel.add(getRenderButton(), null);
            controlAreaPanel.add(getCenterButton(), null);
            controlAreaPanel.add(getIndFitUpButton(), null);
            controlAreaPanel.add(getIndFitDownButton(), null);
            controlAreaPanel.add(getModelUpButton(), null);
            controlAreaPanel.add(getModelDownButton(), null);
            controlAreaPanel.add(getShowAllButton(), null);
            controlAreaPanel.add(getHideAllButton(), null);
            controlAreaPanel.add(getShowNextButton(), null);
            controlAreaPanel.add(getShowPreviousButton(), null);
            // The empty dummy label fills the right cell of the Selection row, so the two radio
            // buttons start a fresh row together.
            controlAreaPanel.add(getSelectionLabel(), null);
            controlAreaPanel.add(getDummyLabel(), null);
            
            JRadioButton singleRadio = new JRadioButton("single");
            singleRadio.setFont(new Font("Sans serif", Font.PLAIN, fontSize));
            singleRadio.setActionCommand("single");
            controlAreaPanel.add(singleRadio);
            JRadioButton cumulRadio = new JRadioButton("cumulative");
            cumulRadio.setFont(new Font("Sans serif", Font.PLAIN, fontSize));
            cumulRadio.setActionCommand("cumul");
            controlAreaPanel.add(cumulRadio);
            // The ButtonGroup makes the two radio buttons mutually exclusive, so the single and
            // cumulative modes can never be on at the same time.
            ButtonGroup group = new ButtonGroup(); 
            group.add(singleRadio);
            group.add(cumulRadio);
            // Both radio buttons report to this.actionPerformed, which tells them apart by the
            // action commands "single" and "cumul" set above.
            singleRadio.addActionListener(this);
            cumulRadio.addActionListener(this);
            // The initial selection mirrors the current QuasarX.singleFlag. setSelected does not
            // fire an ActionEvent, so the flag is not written back here.
            if (QuasarX.singleFlag) {
                singleRadio.setSelected(true);
            } else {
                cumulRadio.setSelected(true);   
            }
        }
        
        return controlAreaPanel;
    }

    /**
     * This method creates the renderButton
     * 
     * @return JButton
     */
    private JButton getRenderButton() {

        if (renderButton == null) {
            
            // Saves a PNG screenshot of the 3D panel's area of the screen to a file the user
            // picks.
            renderButton = new JButton("Render");
            renderButton.setFont(new Font("Sans serif", Font.PLAIN, fontSize));
            renderButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    
                    // The save dialog opens in the process's working directory; the directory the
                    // user finally picks replaces this value.
                    String fileDirectory = System.getProperty("user.dir");
                    // A SAVE-mode FileDialog is modal, so setVisible(true) blocks until the user
                    // confirms or cancels.
                    FileDialog file = new FileDialog(QuasarX.frame, "Define output file for screen shot", FileDialog.SAVE);
                    file.setDirectory(fileDirectory);
                    file.setVisible(true);
                    String outName = file.getFile();
                    // getFile() returns null when the dialog is cancelled; the dialog is disposed
                    // before returning so its native resources are freed on this path too.
                    if (outName == null) {file.dispose(); return;}
                    fileDirectory = file.getDirectory();
                    file.dispose();
                    // Joins the chosen directory and file name. No ".png" extension is added, so
                    // the file gets exactly the name the user typed.
                    File outFile = new File(fileDirectory, outName);
                    try {
                        // The rectangle is in screen coordinates, starting at the 3D panel's
                        // on-screen position, with the width and height taken from
                        // QuasarX.oglPanelWidth and oglPanelHeight.
                        Point pt = QuasarX.panel.getLocationOnScreen();
                        // Robot reads pixels from the screen, so any window lying over the panel
                        // at that moment appears in the image, and the capture size comes from the
                        // QuasarX fields rather than from the panel's current bounds.
                        Rectangle rect = new Rectangle(pt.x, pt.y, 
                                QuasarX.oglPanelWidth, QuasarX.oglPanelHeight);
                        BufferedImage img =
                            new Robot().createScreenCapture(rect);
                        // Any failure lands in the catch below and shows only the file name: the
                        // panel not being on screen (getLocationOnScreen), a Robot that cannot be
                        // created, or a failed write.
                        ImageIO.write(img, "png", outFile);
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(null, "Could not write screen shot " + outName, "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        }
        
        return renderButton;

    }
    
    /**
     * This method creates the centerButton
     * 
     * @return JButton
     */
    private JButton getCenterButton() {

        if (centerButton == null) {
            
            // Sets QuasarX.centerFlag and redraws; the flag is only raised here and is left for
            // the drawing code to act on.
            centerButton = new JButton("Center");
            centerButton.setFont(new Font("Sans serif", Font.PLAIN, fontSize));
            centerButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    QuasarX.centerFlag = true;
                    QuasarX.panel.display();
                }
            });
        }
        
        return centerButton;

    }
    
    /**
     * This method creates the indFitUpButton
     * 
     * @return JButton
     */
     private JButton getIndFitUpButton() {

        if (indFitUpButton == null) {
            
            // Steps forward through the induced-fit envelopes and logs the type and size of the
            // one now active.
            indFitUpButton = new JButton("Ind. fit up");
            indFitUpButton.setFont(new Font("Sans serif", Font.PLAIN, fontSize));
            indFitUpButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    
                    // With no atoms loaded there is nothing to draw, so the click does nothing and
                    // if_mod is left as it was.
                    if (QuasarPart.natom == 0) return;

                    // Turns off the averaged view so the display shows the chosen envelope.
                    QuasarX.showAverageFlag = false;
                    // if_mod is 1-based and wraps around. With ifm_act = 3, clicks move it 1→2,
                    // 2→3, then 3→1, because 3 > 3 - 1 resets it.
                    if (QuasarPart.if_mod > QuasarPart.ifm_act - 1) {
                        QuasarPart.if_mod = 1;  
                    } else {
                        QuasarPart.if_mod++;  
                    }
                    // The arrays are 0-based, hence if_mod - 1: envelope 2 reads inf_typ[1] and
                    // inf_siz[1].
                    int typ = QuasarPart.inf_typ[QuasarPart.if_mod - 1];
                    int envelope = QuasarPart.if_mod;
                    double indFit = QuasarPart.inf_siz[QuasarPart.if_mod - 1];
                    String message;
                    // Type codes 1 to 6 each map to a three-letter label in the log line; any
                    // other code logs a line with no envelope number.
                    if (typ == 1) {
                        message = String.format("Envelope %d: fem, IndFit = %.3f\n", envelope, indFit);
                    } else if (typ == 2) {
                        message = String.format("Envelope %d: lin, IndFit = %.3f\n", envelope, indFit);
                    } else if (typ == 3) {
                        message = String.format("Envelope %d: ste, IndFit = %.3f\n", envelope, indFit);
                    } else if (typ == 4) {
                        message = String.format("Envelope %d: ele, IndFit = %.3f\n", envelope, indFit);
                    } else if (typ == 5) {
                        message = String.format("Envelope %d: hbo, IndFit = %.3f\n", envelope, indFit);
                    } else if (typ == 6) {
                        message = String.format("Envelope %d: lip, IndFit = %.3f\n", envelope, indFit);
                    } else {
                        message = String.format("Induced fit = unk\n");
                    }
                    
                    // With only one induced-fit model, this fixed line replaces the envelope line
                    // whatever the type was.
                    if (QuasarPart.ifm_act == 1)
                        message = String.format("     4D-QSAR: single induced-fit model ...\n");
                    
                    QuasarX.logText.append(message);

                    // Each handler here sets listFlag just before calling display().
                    QuasarX.listFlag = true;
                    QuasarX.panel.display();

                }
            });
        }
        
        // This line runs when the getter is called during panel setup, not on each click. It
        // scrolls the log to its end and requires QuasarX.logText to exist before this panel is
        // built.
        QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
        
        return indFitUpButton;

    }
   
    /**
     * This method creates the indFitDownButton
     * 
     * @return JButton
     */
    private JButton getIndFitDownButton() {

        if (indFitDownButton == null) {
            
            // Mirror of Ind. fit up: steps backward through the envelopes and logs the same way.
            indFitDownButton = new JButton("Ind. fit down");
            indFitDownButton.setFont(new Font("Sans serif", Font.PLAIN, fontSize));
            indFitDownButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    
                    if (QuasarPart.natom == 0) return;

                    QuasarX.showAverageFlag = false;
                    // Going down from 1 wraps to the last envelope. With ifm_act = 3, clicks move
                    // it 1→3, 3→2, 2→1.
                    if (QuasarPart.if_mod == 1) {
                        QuasarPart.if_mod = QuasarPart.ifm_act;
                    } else {
                        QuasarPart.if_mod--;
                    }
                    // Same 0-based lookup and type-to-label mapping as in the Ind. fit up handler.
                    int typ = QuasarPart.inf_typ[QuasarPart.if_mod - 1];
                    int envelope = QuasarPart.if_mod;
                    double indFit = QuasarPart.inf_siz[QuasarPart.if_mod - 1];
                    String message;
                    if (typ == 1) {
                        message = String.format("Envelope %d: fem, IndFit = %.3f\n", envelope, indFit);
                    } else if (typ == 2) {
                        message = String.format("Envelope %d: lin, IndFit = %.3f\n", envelope, indFit);
                    } else if (typ == 3) {
                        message = String.format("Envelope %d: ste, IndFit = %.3f\n", envelope, indFit);
                    } else if (typ == 4) {
                        message = String.format("Envelope %d: ele, IndFit = %.3f\n", envelope, indFit);
                    } else if (typ == 5) {
                        message = String.format("Envelope %d: hbo, IndFit = %.3f\n", envelope, indFit);
                    } else if (typ == 6) {
                        message = String.format("Envelope %d: lip, IndFit = %.3f\n", envelope, indFit);
                    } else {
                        message = String.format("Induced fit = unk\n");
                    }
                    
                    if (QuasarPart.ifm_act == 1)
                        message = String.format("     4D-QSAR: single induced-fit model ...\n");
                    
                    QuasarX.logText.append(message);

                    QuasarX.listFlag = true;
                    QuasarX.panel.display();
                }
            });
        }
        
        // Like the Ind. fit up getter, this scrolls the log once, at construction time.
        QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
    
        return indFitDownButton;

    }
    
    /**
     * This method creates the modelUpButton
     * 
     * @return JButton
     */
     private JButton getModelUpButton() {
        
        if (modelUpButton == null) {
            
            // Cycles forward through the models. It only acts when QuasarPart.parentflg is set,
            // but it clears showAverageFlag on every click.
            modelUpButton = new JButton("Model up");
            modelUpButton.setFont(new Font("Sans serif", Font.PLAIN, fontSize));
            modelUpButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    
                    QuasarX.showAverageFlag = false;
                    
                    if (QuasarPart.parentflg) {
                        // actmod is 1-based and wraps past npar back to 1. With npar = 4, clicks
                        // move it 3→4, then 4→5, which resets to 1.
                        QuasarX.actmod++;
                        if (QuasarX.actmod > QuasarPart.npar) QuasarX.actmod = 1;
                        // Row actmod - 1 of mod_data supplies the figures; the message labels
                        // column 5 as q2 and column 3 as rms.
                        QuasarX.logText.append(String.format(" Model %4d: q2 = %.3f, rms = %.3f\n", 
                                QuasarX.actmod, QuasarPart.mod_data[QuasarX.actmod - 1][5], QuasarPart.mod_data[QuasarX.actmod - 1][3]));
                        // The log line is written first, then assignVWL and transferVWLType run
                        // for the new actmod before the redraw.
                        QuasarPart.assignVWL();
                        QuasarPart.transferVWLType();

                        QuasarX.listFlag = true;
                        QuasarX.panel.display();
                    }
                }
            });
        }
        
        QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
        
        return modelUpButton;

    }
    
    /**
     * This method creates the modelDownButton
     * 
     * @return JButton
     */
    private JButton getModelDownButton() {

        if (modelDownButton == null) {
            
            // Cycles backward through the models, with the same parentflg gate and log line as
            // Model up.
            modelDownButton = new JButton("Model down");
            modelDownButton.setFont(new Font("Sans serif", Font.PLAIN, fontSize));
            modelDownButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    
                    QuasarX.showAverageFlag = false;
                    
                    if (QuasarPart.parentflg) {
                        // The <= test also catches actmod values of 0 or below, sending them to
                        // npar. With npar = 4, clicks move it 1→4, 4→3.
                        if (QuasarX.actmod <= 1) {
                            QuasarX.actmod = QuasarPart.npar;
                        } else {
                            QuasarX.actmod--;
                        }
                        QuasarX.logText.append(String.format(" Model %4d: q2 = %.3f, rms = %.3f\n", 
                               QuasarX.actmod, QuasarPart.mod_data[QuasarX.actmod - 1][5], QuasarPart.mod_data[QuasarX.actmod - 1][3]));
                        // Same update order as Model up: assignVWL, then transferVWLType, then
                        // redraw.
                        QuasarPart.assignVWL();

                        QuasarPart.transferVWLType();

                        QuasarX.listFlag = true;
                        QuasarX.panel.display();
                    }
                }
            });
        }
        
        QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());

        return modelDownButton;

    }
    
    /**
     * This method creates the showAllButton
     * 
     * @return JButton
     */
    private JButton getShowAllButton() {

        if (showAllButton == null) {
            
            // Ticks every ligand checkbox and marks every atom as visible in whichever dataset is
            // being drawn.
            showAllButton = new JButton("Show all");
            showAllButton.setFont(new Font("Sans serif", Font.PLAIN, fontSize));
            showAllButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                                     
                    for (int i = 0; i < QuasarX.ligBox.size(); i++) {
                        JCheckBox cb = QuasarX.ligBox.get(i);
                        cb.setSelected(true);
                    }

                    // The setup atoms are used whenever drawPrepareFlag or drawEnvelopeFlag is
                    // set. Otherwise the Quasar atoms are used, but only while drawQuasarFlag is
                    // set; with all three flags off, only the checkboxes change.
                    if (!QuasarX.drawPrepareFlag && !QuasarX.drawEnvelopeFlag) {
                        if (QuasarX.drawQuasarFlag) {
                            // Loops to QuasarPart.natom rather than atom.size(), so natom must not
                            // exceed the list length.
                            for (int i = 0; i < QuasarPart.natom; i++) {
                                QuasarPart.atom.get(i).showIt = true;
                            }     
                            // Showing every Quasar atom also sets model to 0 and turns on the
                            // averaged view; the setup branch changes neither.
                            QuasarX.model = 0;
                            QuasarX.showAverageFlag = true;
                        }
                    } else {
                        for (int i = 0; i < SetupPart.atom.size(); i++) {
                            SetupAtom at = SetupPart.atom.get(i);
                            at.showIt = true;
                        }
                    }
                    QuasarX.listFlag = true;
                    QuasarX.panel.display();
                }
            });
        }
        return showAllButton;

    }
    
    /**
     * This method creates the hideAllButton
     * 
     * @return JButton
     */
    private JButton getHideAllButton() {

        if (hideAllButton == null) {
            
            // Reverse of Show all: unticks every checkbox and hides the atoms of the dataset
            // chosen by the same flag test.
            hideAllButton = new JButton("Hide all");
            hideAllButton.setFont(new Font("Sans serif", Font.PLAIN, fontSize));
            hideAllButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    
                    for (int i = 0; i < QuasarX.ligBox.size(); i++) {
                        JCheckBox cb = QuasarX.ligBox.get(i);
                        cb.setSelected(false);
                    }
                    
                    // Unlike Show all, hiding leaves QuasarX.model and showAverageFlag unchanged.
                    if (!QuasarX.drawPrepareFlag && !QuasarX.drawEnvelopeFlag) {
                        if (QuasarX.drawQuasarFlag) {
                            for (int i = 0; i < QuasarPart.natom; i++) {
                                QuasarPart.atom.get(i).showIt = false;
                            }     
                        }
                    } else {
                        for (int i = 0; i < SetupPart.atom.size(); i++) {
                            SetupAtom at = SetupPart.atom.get(i);
                            at.showIt = false;
                        }
                    }
                    
                    
                    QuasarX.listFlag = true;
                    QuasarX.panel.display();
                }
            });
        }
        
        return hideAllButton;

    }
    
    /**
     * This method creates the showNextButton
     * 
     * @return JButton
     */
    private JButton getShowNextButton() {

        if (showNextButton == null) {
            
            // In single mode, moves the one ticked checkbox to the next entry and shows only the
            // atoms whose name matches that entry's first word.
            showNextButton = new JButton("Show next");
            showNextButton.setFont(new Font("Sans serif", Font.PLAIN, fontSize));
            showNextButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    
                    String[] parts;
                    boolean checked = false;
                    int which = 0;
                    
                    // Only works in single mode; in cumulative mode a click does nothing.
                    if (!QuasarX.singleFlag) return;
                 
                    // Check, if more than one entry selected
                    int num = 0;
                    for (int i = 0; i < QuasarX.ligBox.size(); i++) {
                        JCheckBox cb = QuasarX.ligBox.get(i);
                        if (cb.isSelected()) {
                            num++;
                        }
                    }
                    // Several ticked boxes are first reduced to just the first one, with model set
                    // to 1. The step below then advances from there, so the click lands on the
                    // second entry. With boxes 0 and 2 ticked, the result is box 1.
                    if (num > 1) {
                        for (int i = 0; i < QuasarX.ligBox.size(); i++) {
                            QuasarX.ligBox.get(i).setSelected(false);
                        }
                        QuasarX.ligBox.get(0).setSelected(true);
                        QuasarX.model = 1;
                    }
                  
                    // Check, if any selected
                    for (int i = 0; i < QuasarX.ligBox.size(); i++) {
                        JCheckBox cb = QuasarX.ligBox.get(i);
                        if (cb.isSelected()) {
                            checked = true;
                        }
                    }
                    
                    // The loop returns after the first ticked box it advances, so each click moves
                    // the selection exactly one step.
                    if (checked) {
                        for (int i = 0; i < QuasarX.ligBox.size(); i++) {
                            JCheckBox cb = QuasarX.ligBox.get(i);
                            if (cb.isSelected()) {
                                cb.setSelected(false);
                                JCheckBox box;
                                // The last entry wraps to the first. With five boxes and box 4
                                // ticked, box 0 is selected.
                                if (i == QuasarX.ligBox.size() - 1) {
                                    box = QuasarX.ligBox.get(0);
                                    which = 0;
                                } else {
                                    box = QuasarX.ligBox.get(i + 1);    
                                    which = i + 1;
                                }
                                box.setSelected(true);
                                String text = box.getText();
                                text = text.trim();
                                // Only the first word of the label is compared. A label such as "
                                // ABC 5" is trimmed to "ABC 5", and parts[0] becomes "ABC".
                                parts = text.split("\\s+"); // split string by whitespaces
                                if (!QuasarX.drawPrepareFlag && !QuasarX.drawEnvelopeFlag) {
                                    if (QuasarX.drawQuasarFlag) {
                                        for (int j = 0; j < QuasarPart.natom; j++) {
                                            QuasarAtom qa = QuasarPart.atom.get(j);
                                            // Every atom is tested: matches are shown and all
                                            // others hidden. model takes the viewPart of the last
                                            // matching atom.
                                            if (qa.ligName.equals(parts[0])) {
                                                QuasarX.model = qa.viewPart;
                                                qa.showIt = true;
                                            } else {
                                                qa.showIt = false;
                                            }
                                        }         
                                    }
                                } else {
                                    // In setup mode the same first word is compared with each
                                    // atom's rnam; model is not changed.
                                    for (int j = 0; j < SetupPart.atom.size(); j++) {
                                        SetupAtom at = SetupPart.atom.get(j);
                                        if (at.rnam.equals(parts[0])) {
                                            at.showIt = true;
                                        } else {
                                            at.showIt = false;
                                        }
                                    }
                                }
                                QuasarX.listFlag = true;
                                QuasarX.panel.display();
                                return;
                            }
                        }                               
                    } else {
                        JCheckBox cb = QuasarX.ligBox.get(0);
                        String text = cb.getText();
                        text = text.trim();
                        parts = text.split("\\s+"); // split string by whitespaces
                        cb.setSelected(true);
                        if (!QuasarX.drawPrepareFlag && !QuasarX.drawEnvelopeFlag) {
                            if (QuasarX.drawQuasarFlag) {
                                for (int j = 0; j < QuasarPart.natom; j++) {
                                    QuasarAtom qa = QuasarPart.atom.get(j);
                                    if (qa.ligName.equals(parts[0])) {
                                        qa.showIt = true;
                                    } else {
                                        qa.showIt = false;
                                    }
                                }         
                            }
                        } else {
                            for (int j = 0; j < SetupPart.atom.size(); j++) {
                               SetupAtom at = SetupPart.atom.get(j);
                                if (at.rnam.equals(parts[0])) {
                                    at.showIt = true;
                                } else {
                                    at.showIt = false;
                                }
                            }
                        }
                        QuasarX.listFlag = true;
                        QuasarX.panel.display();
                    }
                
                }
            });
        }

        return showNextButton;

    }

    /**
     * This method creates the showPreviousButton
     * 
     * @return JButton
     */
    private JButton getShowPreviousButton() {

        if (showPreviousButton == null) {
            
            // Mirror of Show next: in single mode, moves the ticked checkbox to the previous entry
            // and shows only the matching atoms.
            showPreviousButton = new JButton("Show prev.");
            showPreviousButton.setFont(new Font("Sans serif", Font.PLAIN, fontSize));
            showPreviousButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    
                    String[] parts;
                    boolean checked = false;
                    int which = 0;

                    if (!QuasarX.singleFlag) return;

                    // num is the number of checkboxes, so num - 1 is the last entry and
                    // QuasarX.model = num below counts from 1.
                    int num = QuasarX.ligBox.size();
                    
                    // Check, if more than one entry selected
                    int nn = 0;
                    for (int i = 0; i < QuasarX.ligBox.size(); i++) {
                        JCheckBox cb = QuasarX.ligBox.get(i);
                        if (cb.isSelected()) nn++;
                    }
                    // Several ticked boxes are reduced to just the last one, with model = num. The
                    // step below then moves back one, so with five boxes the click lands on box 3.
                    if (nn > 1) {
                        for (int i = 0; i < QuasarX.ligBox.size(); i++) {
                            QuasarX.ligBox.get(i).setSelected(false);
                        }
                        QuasarX.ligBox.get(num - 1).setSelected(true);
                        QuasarX.model = num;                  
                    }
                                      
                    // Is something selected?
                    for (int i = 0; i < QuasarX.ligBox.size(); i++) {
                        JCheckBox cb = QuasarX.ligBox.get(i);
                        if (cb.isSelected()) checked = true;
                    }

                    // As in Show next, the loop returns after moving the first ticked box it
                    // finds, so each click is one step back.
                    if (checked) {
                        for (int i = 0; i < num; i++) {
                            JCheckBox cb = QuasarX.ligBox.get(i);
                            if (cb.isSelected()) {
                                cb.setSelected(false);
                                JCheckBox box;
                                // The first entry wraps to the last. With five boxes and box 0
                                // ticked, box 4 is selected.
                                if (i == 0) {
                                    box = QuasarX.ligBox.get(num - 1);    
                                    which = num;
                                } else {
                                    box = QuasarX.ligBox.get(i - 1);
                                    which = i;
                                }
                                box.setSelected(true);
                                String text = box.getText();
                                text = text.trim();
                                // The same first-word match as in Show next decides which atoms
                                // stay visible.
                                parts = text.split("\\s+"); // split string by whitespaces
                                if (!QuasarX.drawPrepareFlag && !QuasarX.drawEnvelopeFlag) {
                                    if (QuasarX.drawQuasarFlag) {
                                        for (int j = 0; j < QuasarPart.natom; j++) {
                                            QuasarAtom qa = QuasarPart.atom.get(j);
                                            if (qa.ligName.equals(parts[0])) {
                                                QuasarX.model = qa.viewPart;
                                                qa.showIt = true;
                                            } else {
                                                qa.showIt = false;
                                            }
                                        }         
                                    }
                                } else {
                                    for (int j = 0; j < SetupPart.atom.size(); j++) {
                                        SetupAtom at = SetupPart.atom.get(j);
                                         if (at.rnam.equals(parts[0])) {
                                             at.showIt = true;
                                        } else {
                                            at.showIt = false;
                                        }
                                    }
                                }
                                QuasarX.listFlag = true;
                                QuasarX.panel.display();
                                return;
                            }
                        }                               
                    } else {
                        JCheckBox cb = QuasarX.ligBox.get(num - 1);
                        String text = cb.getText();
                        text = text.trim();
                        parts = text.split("\\s+"); // split string by whitespaces
                        cb.setSelected(true);
                        if (!QuasarX.drawPrepareFlag && !QuasarX.drawEnvelopeFlag) {
                            if (QuasarX.drawQuasarFlag) {
                                for (int j = 0; j < QuasarPart.natom; j++) {
                                    QuasarAtom qa = QuasarPart.atom.get(j);
                                    if (qa.ligName.equals(parts[0])) {
                                        qa.showIt = true;
                                    } else {
                                        qa.showIt = false;
                                    }
                                }         
                            }
                        } else {
                            for (int j = 0; j < SetupPart.atom.size(); j++) {
                               SetupAtom at = SetupPart.atom.get(j);
                                if (at.rnam.equals(parts[0])) {
                                    at.showIt = true;
                                } else {
                                    at.showIt = false;
                                }
                            }
                        }
                        QuasarX.listFlag = true;
                        QuasarX.panel.display();
                    }
                    
                }
            });
        }
        
        return showPreviousButton;

    }

    /**
     * This method creates the selectLabel
     * 
     * @return JLabel
     */
    private JLabel getSelectionLabel() {

        if (selectLabel == null) {
            
            // Static caption for the row that holds the radio buttons; the text is padded with
            // spaces to indent it within its cell.
            selectLabel = new JLabel();
            selectLabel.setFont(new Font("Sans serif", Font.PLAIN, fontSize));
            selectLabel.setText("   Selection: ");

        }
        return selectLabel;

    }
    
    /**
     * This method creates the dummyLabel
     * 
     * @return JLabel
     */
    private JLabel getDummyLabel() {

        if (dummyLabel == null) {
            
            // An empty label whose only job is to fill the second cell of the Selection row.
            dummyLabel = new JLabel();
            dummyLabel.setText("");

        }
        
        return dummyLabel;

    }
    

    /**
     * Switches between single and cumulative selection mode.
     */
    public void actionPerformed(ActionEvent e) {
        // Only the two radio buttons are registered with this listener, so only "single" and
        // "cumul" arrive here. Any other command leaves singleFlag as it is.
        String actionCommand = e.getActionCommand();
        if (actionCommand.equals("single")) {
            QuasarX.singleFlag = true;
        } else if (actionCommand.equals("cumul")) {
            // Cumulative mode makes the show next and show previous buttons do nothing until
            // single mode is chosen again.
            QuasarX.singleFlag = false;
        }
    }
 
}
