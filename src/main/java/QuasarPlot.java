/*
 * Shows the Quasar results in a modal dialog whose content pane paints one of two plots, chosen by
 * QuasarX.plotflg. With 'g' it plots four scatter series of per-model statistics from
 * QuasarPart.mod_data on a fixed 0 to 1 grid. With 'k' it plots predicted against experimental pK
 * values from QuasarPart.aver on a grid sized to the data. showDialog builds the dialog and then
 * blocks in setVisible until the dialog is hidden, and every paint re-reads the static QuasarPart
 * and QuasarX fields, so they must be filled before showDialog is called. The buttons toggle point
 * labels through plotStyle, close the dialog, or save a screen capture of the pane as JPEG.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal dialog that plots the Quasar results.
 */
public class QuasarPlot extends JDialog implements ActionListener{
    /**
     * Static, so each showDialog call replaces this and the button fields; closing always acts
     * on the most recently created dialog.
     */
    private static QuasarPlot dialog;
    /**
     * Read only by the 'k' branch of plot: when true, each point gets its lig_sml_nam text drawn
     * beside it. The view command flips it.
     */
    private boolean plotStyle = false;  ///< control for toggling display of labels
    private static JButton renderButton; ///> used to save the image to file (screenshot)
    private static JButton closeButton; ///> close button
    private static JButton viewButton;  ///> control for changing view of the data
    /**
     * The panel whose paintComponent calls plot; actionPerformed also reads its screen position as
     * the origin of the capture.
     */
    private static Container contentPane;
 
    /**
     * Used to initiate this window to display the results
     * @param frameComp
     * @param locationComp 
     */ 
    public static void showDialog(Component frameComp, Component locationComp) {
        // Resolves the owner frame, so the modal dialog is tied to the window that contains
        // frameComp.
        Frame frame = JOptionPane.getFrameForComponent(frameComp);
        dialog = new QuasarPlot(frame, locationComp);
        // The dialog is modal, so this call does not return until the dialog is hidden, for
        // instance by the close command.
        dialog.setVisible(true);
    }

    /**
     * Set up the dialog and its buttons.
     *  
     * @param frame frame for modular dialog box 
     * @param locationComp location to put the new window 
     */
    private QuasarPlot(Frame frame, Component locationComp) {
        // The true argument makes the dialog modal, blocking input to frame while it is open.
        super(frame, "Plot of Quasar results", true);
        // plot derives the plot area from the window size, so a fixed size keeps the grid as laid
        // out by pack.
        setResizable(false);
        
        //Create and initialize the buttons.
        JPanel closePanel = new JPanel();
        // The empty 10 pixel border and the horizontal box layout place the three buttons side by
        // side in one row.
        closePanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        closePanel.setLayout(new BoxLayout(closePanel, BoxLayout.LINE_AXIS));
        
        closeButton = new JButton("Close");
        // actionPerformed compares these command strings, not the button labels, so a label can
        // change without changing which action runs.
        closeButton.setActionCommand("close");
        closeButton.addActionListener(this);
        
        viewButton = new JButton("toggle labels");
        viewButton.setActionCommand("view");
        viewButton.addActionListener(this);

        renderButton = new JButton("Render");
        renderButton.setActionCommand("render");
        renderButton.addActionListener(this);

        closePanel.add(closeButton);
        closePanel.add(viewButton);
        closePanel.add(renderButton);

        // The plot is drawn by the content pane, which Swing paints through its back buffer;
        // the button row is painted over the white fill.
        contentPane = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                // The default panel painting clears the pane before plot draws over it.
                super.paintComponent(g);
                plot(g);
            }
        };
        setContentPane(contentPane);
        // This preferred size drives pack. plot subtracts 2 * 50 from the window width for the
        // grid, so a window 600 wide gives dmax = 500.
        contentPane.setPreferredSize(new Dimension(600, 680));
        contentPane.add(closePanel, BorderLayout.PAGE_END);

        //buttons for k and g are different
        if(QuasarX.plotflg == 'k'){
          /*
           * hitting <return> toggles the labels
           */
          getRootPane().setDefaultButton(viewButton);
        }
        // Only 'k' and 'g' set a default button. For any other plotflg value, plot draws nothing
        // but the white fill.
        if(QuasarX.plotflg == 'g'){
          /*
           * hide viewButton : the grid plot has no labels to toggle
           */
          viewButton.setVisible(false);
          getRootPane().setDefaultButton(closeButton);
        }
        // pack runs after all children are added, so the preferred pane size is applied before the
        // window is centered on locationComp.
        pack();
        //Center the window.
        setLocationRelativeTo(locationComp);
        
        repaint();
    }

    /**
     * sorts out button clicks for closing, viewing, rendering
     * @param e
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String s = e.getActionCommand();
        if (s.equals("close")) {
            // Acts on the static dialog, which showDialog set to the most recently created
            // instance.
            dialog.setVisible(false);
            dialog.dispose();
        } else if(s.equals("view")) {
          // Flipping the flag changes only the 'k' plot; the repaint makes plot redraw with or
          // without labels.
          plotStyle = plotStyle ? false : true;
          repaint();
        } else if(s.equals("render")){  ///> creating a screenshot to save
          // The pane's screen origin is read before the file dialog opens, and the capture below
          // is taken from this point.
          Point pt = contentPane.getLocationOnScreen();
          FileDialog file = new FileDialog(QuasarX.frame, "Define output file for screen shot", FileDialog.SAVE);
          file.setDirectory(QuasarX.userDirectoryPath);
          file.setVisible(true);
          String outName = file.getFile();
          // getFile returns null when the save dialog is cancelled, in which case nothing is
          // written.
          if(outName == null) {file.dispose(); return;}
          // The extension is always appended to the chosen name, so a name of run1 becomes
          // run1.jpg.
          String out = outName + ".jpg";
          String fileDirectory = file.getDirectory();
          file.dispose();

          File f = new File(fileDirectory,out);
          try{
            // The capture is 600 wide and 630 tall, measured from the pane's top-left corner: the
            // 600 x 680 preferred pane minus its bottom 50 pixels.
            Rectangle rect = new Rectangle(pt.x,pt.y,600,630);
            // Robot copies pixels from the screen, so the image holds whatever is visible there at
            // that moment, not a fresh rendering of the pane.
            BufferedImage img = new Robot().createScreenCapture(rect);
            ImageIO.write(img,"jpg",f);
          } catch (Exception ex) {
            // Any failure, from creating the Robot to writing the file, ends in this message, and
            // nothing is rethrown.
            JOptionPane.showMessageDialog(null, "Could not write screen shot " + out, "Error", JOptionPane.ERROR_MESSAGE);
          }
          repaint();
        }
        repaint();
    }
    
  /**
   * Draws the plot on the content pane.
   * @param g the graphics context of the content pane
   */
    private void plot(Graphics g) {
      String s;
      final int kMargin = 50; ///< number of pixels at each extreme for some white space
      // constants used for free energy conversions
      double kRT = 0.58216;  ///< used for free energy conversions
      int memsize = 0;
      Graphics2D g2 = (Graphics2D) g;

      // The scratch arrays must hold npar entries for the 'g' series. The 'k' branch fills indices
      // below nrx, so nrx must not exceed this size.
      if(QuasarPart.npar > QuasarPart.nligmax){
        memsize = QuasarPart.npar;
      } else {
        memsize = QuasarPart.nligmax;
      }
      double[] vh = new double[memsize];
      double[] vv = new double[memsize];
      double[] dGp_mean = new double[QuasarPart.nligmax];
      // Outer window size including decorations; all coordinates below are relative to the
      // content pane's top-left corner.
      Dimension d = this.getSize();

       // drawing area leaves kMargin pixels free at the bottom for the buttons:
      Rectangle2D r = new Rectangle2D.Double( 0.0, 0.0, d.width, d.height - kMargin);
        
      // fill the background with white
      g2.setPaint(Color.white);
      // The white fill covers the window height minus kMargin, measured from the pane's origin.
      g2.fill(r);

      // The grid origin is 50 pixels in from the left and 70 from the top. dmax is the side of the
      // square grid, for example 600 - 100 = 500 for a window 600 wide.
      double sh = kMargin;
      double sv = kMargin + 20.0;
      double dmax = d.width - 2.0 * kMargin;
      if(QuasarX.plotflg == 'g'){   ///> grid generation
        double nstart = 0.0;
        double nend   = 1.0;
        int nv = 10;
        // Ten cells give 11 lines spaced nstep = dmax / 10 apart, 50 pixels when dmax is 500, and
        // each cell spans 0.1 on both axes.
        double nstep = dmax/nv;
        double dh = sh;
        double dv = sv;
        g2.setPaint(Color.black);
        for (int n = 0; n <= nv; n++){
            // Only the first and last line in each direction is drawn 2 pixels thick, framing the
            // grid.
            if(n ==0 || n == nv){
                Stroke stroke = new BasicStroke(2.0f);
                g2.setStroke(stroke);
            } else {
                Stroke stroke = new BasicStroke(1.0f);
                g2.setStroke(stroke);
            }
            Line2D line = new Line2D.Double(dh, dv, dh + dmax, dv);
            g2.draw(line);
            dv += nstep;
        }
        dh = sh;
        dv = sv;
        for (int n = 0; n <= nv; n++){
            if(n ==0 || n == nv){
                Stroke stroke = new BasicStroke(2.0f);
                g2.setStroke(stroke);
            } else {
                Stroke stroke = new BasicStroke(1.0f);
                g2.setStroke(stroke);
            }
            Line2D line = new Line2D.Double(dh, dv, dh, dv+dmax);
            g2.draw(line);
            dh += nstep;
        }

        g2.setColor(Color.black);
        Stroke stroke = new BasicStroke(1.0f);
        g2.setStroke(stroke);
        // draw diagonal line as reference
        Line2D line = new Line2D.Double(sh, sv+dmax,sh+dmax, sv);
        g2.draw(line);
        // labels on the plot
        Font font = new Font("Sans serif", Font.PLAIN, 10);
        g2.setFont(font);
        g2.setColor(Color.black);
        dh = sh - 10.0; 
        dv = sv + dmax + 15; 
        // The x labels run left to right from nstart in steps of 0.1. With nstart 0 and nend 1 the
        // else branch is taken, giving 0.0 to 1.0, and %.1f hides the small drift from adding 0.1
        // repeatedly.
        double ndig = nstart;
        for (int n = 0; n <= nv; n++){
            s = String.format("%.1f",ndig);  
            g2.drawString(s, (float) dh , (float) dv);
            if(nstart < 0.0 && nend < 0.0){
              ndig -= 0.1;
            } else {
              ndig += 0.1; 
            }
            dh += nstep;                    // here the X
        }
        dh = sh - 15.0; 
        dv = sv; 
        // The y labels start at nend on the top line and step down, so 1.0 sits at the top and 0.0
        // at the bottom.
        ndig = nend;
        for (int n = 0; n <= nv; n++){
            s = String.format("%.1f",ndig);  
            g2.drawString(s, (float) dh - 4 , (float) dv);
            if(nstart < 0.0 && nend < 0.0){
              ndig += 0.1;
            } else {
              ndig -= 0.1; 
            }
            dv += nstep;                    // here the Y
        }

      // The four legend lines sit at y = 100, 115, 130 and 145 inside the upper left of the grid,
      // each in the color of its series.
      dv = 100; 
      g2.setColor(Color.green.darker());
      s = "y: predictive r2 [p2] vs. x: cross-validated r2 [q2]"; 
        g2.drawString(s, (float) 60.0, (float) dv);
      g2.setColor(Color.blue);
      s = "y: rms [test set] vs. x: rms [training set]"; 
        g2.drawString(s, (float) 60.0, (float) dv + 15);
      g2.setColor(Color.black);
      s = "y: rms [training set] vs. x: cross-validated r2 [q2]"; 
        g2.drawString(s, (float) 60.0, (float) dv + 30);
      g2.setColor(Color.red);
      s = "y: rms [test set] vs. x: predictive r2 [p2]"; 
        g2.drawString(s, (float) 60.0, (float) dv + 45);
      
        // now plot data points in h = q2, v = p2
      for (int n = 0; n < QuasarPart.npar; n++) {
          // Columns 5 and 7 of each mod_data row feed the green series, matching the first legend
          // line.
          vh[n] = QuasarPart.mod_data[n][5]; /// q2
          vv[n] = QuasarPart.mod_data[n][7]; /// p2
      }
      g2.setPaint(Color.green.darker());
      for (int n = 0; n < QuasarPart.npar; n++) {
        // A point is drawn only when both coordinates lie in [0, 1]; any other value, such as a
        // negative q2, is skipped rather than placed outside the grid.
        if(vh[n] >= 0.0 && vh[n] <= 1.0 && vv[n] >= 0.0 && vv[n] <= 1.0){
          // 10 * value * nstep equals value * dmax. With dmax 500, a q2 of 0.5 maps to x = 50 +
          // 250 = 300 and a p2 of 0.5 to y = 70 + 500 - 250 = 320, and the 10 x 10 ellipse is
          // centered there.
          double xc = 10.0 * Math.abs(vh[n] - nstart)*nstep + sh;
          double yc = sv + dmax - 10.0 * Math.abs(vv[n] - nstart) * nstep;
          Ellipse2D ell = new Ellipse2D.Double(xc - 5, yc - 5, 10, 10);  
          g2.fill(ell);
        }
      }
      // now plot h = q2, v = rms train:
      for (int n = 0; n < QuasarPart.npar; n++) {
          vh[n] = QuasarPart.mod_data[n][5];   // q2
          // Column 3 is plotted in black against q2, matching the third legend line.
          vv[n] = QuasarPart.mod_data[n][3];  
      }
      g2.setPaint(Color.black);
      for (int n = 0; n < QuasarPart.npar; n++) {
        if(vh[n] >= 0.0 && vh[n] <= 1.0 && vv[n] >= 0.0 && vv[n] <= 1.0){
          double xc = 10.0 * Math.abs(vh[n] - nstart) * nstep + sh;
          double yc = sv + dmax - 10.0 * Math.abs(vv[n] - nstart) * nstep;
          Ellipse2D ell = new Ellipse2D.Double(xc - 5, yc - 5, 10, 10);  
          g2.fill(ell); 
        }
      } 
      // now plot h = p2, v = rms test:
      g2.setPaint(Color.red);
      for (int n = 0; n < QuasarPart.npar; n++) {
          vh[n] = QuasarPart.mod_data[n][7];  
          vv[n] = QuasarPart.mod_data[n][6]; 
      }
      for (int n = 0; n < QuasarPart.npar; n++) {
        if(vh[n] >= 0.0 && vh[n] <= 1.0 && vv[n] >= 0.0 && vv[n] <= 1.0){
          double xc = 10.0 * Math.abs(vh[n] - nstart) * nstep + sh;
          // Because nstart is 0, the plus sign gives the same y as in the other series.
          double yc = sv + dmax - 10.0 * Math.abs(vv[n] + nstart) * nstep;  // note change of sign of nstart
          Ellipse2D ell = new Ellipse2D.Double(xc - 5, yc - 5, 10, 10);
          g2.fill(ell); 
        }
      }
  
      // now plot h = rms train, v = rms test:
      g2.setPaint(Color.blue);
      for (int n = 0; n < QuasarPart.npar; n++) {
          // Columns 3 and 6 together form the blue series of the second legend line.
          vh[n] = QuasarPart.mod_data[n][3];  
          vv[n] = QuasarPart.mod_data[n][6]; 
      }
      for (int n = 0; n < QuasarPart.npar; n++) {
        if(vh[n] >= 0.0 && vh[n] <= 1.0 && vv[n] >= 0.0 && vv[n] <= 1.0){
          double xc = 10.0 * Math.abs(vh[n] - nstart) * nstep + sh;
          double yc = sv + dmax - 10.0 * Math.abs(vv[n] - nstart) * nstep;
          Ellipse2D ell = new Ellipse2D.Double(xc - 5, yc - 5, 10, 10);
          g2.fill(ell); 
        }
      }
  
      g2.setColor(Color.black);
      s = String.format("Number of receptor models: %d",QuasarPart.npar);

      g2.drawString(s, (float) sh, (float) (sv+dmax+40.0));
  
      // The seeds of plus and minus 1e12 are replaced by the first row; when npar is 0, the
      // printed min and max stay at these seeds.
      double min_val = 1.e12;
      double max_val = -1.e12; 
      for (int n = 0; n < QuasarPart.npar; n++) {
          if (QuasarPart.mod_data[n][5] < min_val)  min_val = QuasarPart.mod_data[n][5]; // q2
          if (QuasarPart.mod_data[n][5] > max_val)  max_val = QuasarPart.mod_data[n][5];
      }
      double r1 = max_val-min_val;
      g2.setColor(Color.black);
      // The printed averages come from QuasarPart.acvr2 and aprr2, not from the rows scanned here.
      s = String.format("q2: min = %.3f, max = %.3f, ave = %.3f",min_val, max_val, QuasarPart.acvr2);
      g2.drawString(s, (float) sh, (float) (sv + dmax + 55.0));
      min_val = 1.e12;
      max_val = -1.e12;
      for (int n = 0; n < QuasarPart.npar; n++) {
          if (QuasarPart.mod_data[n][7] < min_val) min_val = QuasarPart.mod_data[n][7]; // p2
          if (QuasarPart.mod_data[n][7] > max_val) max_val = QuasarPart.mod_data[n][7];
      }
      double r2 = max_val-min_val;
      g2.setColor(Color.red);
      s = String.format("p2: min = %.3f, max = %.3f, ave = %.3f",min_val,max_val, QuasarPart.aprr2);
      g2.drawString(s, (float) sh, (float) (sv + dmax + 70.0));
      min_val = 1.e12;
      max_val = -1.e12; 
      for (int n = 0; n < QuasarPart.npar; n++) {
          if (QuasarPart.mod_data[n][3] < min_val)  min_val = QuasarPart.mod_data[n][3]; // rms train
          if (QuasarPart.mod_data[n][3] > max_val)  max_val = QuasarPart.mod_data[n][3]; 
      }
      double r3 = max_val-min_val;
      min_val = 1.e12; 
      max_val = -1.e12; 
      for (int n = 0; n < QuasarPart.npar; n++) {
          if (QuasarPart.mod_data[n][6] < min_val)  min_val = QuasarPart.mod_data[n][6]; // rms test
          if (QuasarPart.mod_data[n][6] > max_val)  max_val = QuasarPart.mod_data[n][6]; 
      }
      double r4 = max_val-min_val;

      g2.setColor(Color.green.darker());
      // The spread ratios use plain double division: if every value in a column is equal, the
      // divisor is zero and the text shows Infinity or NaN instead of throwing.
      s = String.format("range [q2 : p2] = %.3f",r1/r2);
        g2.drawString(s, (float) (sh+230), (float) (sv+dmax+70.0));
      g2.setColor(Color.blue);
      s = String.format("range rms [training : test] = %.3f",r3/r4);
      g2.drawString(s, (float) (sh+360), (float) (sv+dmax+70.0));
    } else if(QuasarX.plotflg == 'k') {   // plot of predicted vs. experimental pK
      for (int n = 0; n < QuasarPart.nrx; n++) {
            // Each energy becomes -log10(exp(dg / kRT)) = -dg / (kRT * ln 10). For example,
            // dg0_sml = -6.7 gives about 6.7 / 1.34 = 5.0. dg0_sml feeds the x axis and dgp_ave
            // the y axis.
            vh[n] = -Math.log10(1.0 / Math.exp(-QuasarPart.aver.get(n).dg0_sml / kRT));
            vv[n] = -Math.log10(1.0 / Math.exp(-QuasarPart.aver.get(n).dgp_ave / kRT));
      }
      // One range covers both axes, so the grid stays square and the diagonal marks equal
      // predicted and experimental values.
      double dgmin = 1.e12;
      double dgmax = -1.e12;
      for (int n = 0; n < QuasarPart.nrx; n++){
        if(vv[n] < dgmin) dgmin = vv[n];
        if(vv[n] > dgmax) dgmax = vv[n];
        if(vh[n] < dgmin) dgmin = vh[n];
        if(vh[n] > dgmax) dgmax = vh[n];
      }
      // The range is widened by 1.1 and cast to int, which truncates toward zero. For example,
      // dgmin 4.2 gives istart 3 and dgmax 8.7 gives iend 9, so nv = 6 cells of 500 / 6 ≈ 83.3
      // pixels, one unit per cell.
      int istart = (int)(dgmin - 1.1);
      int iend = (int)(dgmax + 1.1);
      int nv = Math.abs(iend - istart);
      double nstep = dmax/nv;
      
      Font font = new Font("Sans serif", Font.PLAIN, 10);
      g2.setFont(font);
      
      // now let's start with the drawing of all components
      g2.setPaint(Color.black);
      double dh = sh;
      double dv = sv;
      for (int n = 0; n <= nv; n++){
          if(n ==0 || n == nv){
              Stroke stroke = new BasicStroke(2.0f);
              g2.setStroke(stroke);
          } else {
              Stroke stroke = new BasicStroke(1.0f);
              g2.setStroke(stroke);
          }
          Line2D line = new Line2D.Double(dh, dv, dh + dmax, dv);
          g2.draw(line);
          dv += nstep;
      }
      dh = sh;
      dv = sv;
      for (int n = 0; n <= nv; n++){
          if(n ==0 || n == nv){
              Stroke stroke = new BasicStroke(2.0f);
              g2.setStroke(stroke);
          } else {
              Stroke stroke = new BasicStroke(1.0f);
              g2.setStroke(stroke);
          }

          Line2D line = new Line2D.Double(dh, dv, dh, dv+dmax);
            g2.draw(line);
            dh += nstep;
        }

      g2.setColor(Color.black);
      Stroke stroke = new BasicStroke(1.0f);
      g2.setStroke(stroke);
      // draw diagonal line as reference
      Line2D line = new Line2D.Double(sh, sv+dmax,sh+dmax, sv);
        g2.draw(line);

      g2.setColor(Color.black);
      // A dash of 10 pixels on and 5 off marks the lines one grid unit away from the diagonal.
      stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{10,5}, 0);
      g2.setStroke(stroke);
      double fact = 1.0;
      double step = fact * nstep;
      // draw dashed lines parallel to the diagonal, offset by fact units
      line = new Line2D.Double(sh+step, sv+dmax,sh+dmax, sv+step);
      // This line runs from (sh + step, bottom edge) to (right edge, sv + step), the points where
      // y is one unit below x; the next line marks one unit above.
      g2.draw(line);
      line = new Line2D.Double(sh, sv+dmax-step,sh+dmax-step, sv);
      g2.draw(line);
      stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{6,3}, 0);
        g2.setStroke(stroke);
      // The second pair uses a shorter dash, 6 on and 3 off, and an offset of 0.699 grid units.
      fact = 0.699;
      step = fact * nstep;
      // draw dashed lines parallel to the diagonal, offset by fact units
        line = new Line2D.Double(sh+step, sv+dmax,sh+dmax, sv+step);
        g2.draw(line);
      line = new Line2D.Double(sh, sv+dmax-step,sh+dmax-step, sv);
        g2.draw(line);


      // labels on the plot
      g2.setColor(Color.black);
      dh = sh - 10.0; 
      dv = sv + dmax + 15; 
      int idig = istart;
      for (int n = 0; n <= nv; n++){
        s = String.format("%d",idig);  
        g2.drawString(s, (float) dh , (float) dv);
        // When istart and iend are both negative, the x labels count down from istart instead of
        // up.
        if(istart < 0 && iend < 0){
          idig--;
        } else {
          idig++; 
        }
        dh += nstep;                    // here the X
      }
      s = String.format("pK(exp)"); 
      g2.drawString(s, (float) (sh + dmax), (float) (sv + dmax + 15.0));
      dh = sh - 15.0; 
      dv = sv; 
      // The y labels start at iend on the top grid line and step by one per row.
      idig = iend;
      for (int n = 0; n <= nv; n++){
        s = String.format("%d",idig);  
        g2.drawString(s, (float) dh, (float) dv);
        if(istart < 0 && iend < 0){
          idig++;
        } else {
          idig--; 
        }
        dv += nstep;                    // here the Y
      }
      s = String.format("pK(pred)"); 
      g2.drawString(s, (float) (sh - 24.0), (float) (sv - 8.0));
        
      // draw the points from nte_sml on in black, then those below nte_sml in red
      for(int n = QuasarPart.nte_sml; n < QuasarPart.nrx; n++){
          double xc, yc;
          g2.setPaint(Color.black);
          // Points use the same mapping as the axes: with istart 3 and nstep 83.3, a pK of 5.0
          // lands 2 cells in, at x = 50 + 166.7 = 216.7.
          xc = Math.abs(vh[n] - istart)*nstep + sh;
          yc = sv + dmax - Math.abs(vv[n] - istart) * nstep;
          Ellipse2D ell = new Ellipse2D.Double(xc - 5, yc - 5, 10, 10);
          g2.fill(ell);
          
          // Labels are drawn only after the view toggle has set plotStyle, 4 pixels right of and 3
          // pixels above the point center.
          if(plotStyle){
              g2.setColor(Color.black);
              s = String.format("%s",QuasarPart.aver.get(n).lig_sml_nam);
              g2.drawString(s, (float) xc + 4, (float) yc - 3);
          }
      }
      // Restores a solid stroke so the error bars are not drawn with the 6-on, 3-off dash still
      // set on g2.
      stroke = new BasicStroke(1.0f);
      g2.setStroke(stroke);
      // error bars
      for(int n = QuasarPart.nte_sml; n < QuasarPart.nrx; n++){
          double xc, yc;
          g2.setColor(Color.black);
          xc = Math.abs(vh[n] - istart) * nstep + sh;
          yc = sv + dmax - Math.abs(vv[n] - istart) * nstep;
          // The half-length converts esd the same way as the energies, esd / (kRT * ln 10) grid
          // units. An esd of 1.34 gives about one unit, a bar nstep pixels above and below the
          // point.
          line = new Line2D.Double(xc, yc + Math.log10(1.0 / Math.exp(-QuasarPart.aver.get(n).esd / kRT)) * nstep, xc, yc - Math.log10(1.0 / Math.exp(-QuasarPart.aver.get(n).esd / kRT)) * nstep);
          g2.draw(line);
      }
      // Indices below nte_sml are drawn in red, the color of the Test entries in the legend; the
      // black set drawn earlier matches the Trai entries.
      for(int n = 0; n < QuasarPart.nte_sml; n++){
          double xc, yc;
          g2.setColor(Color.red);
          xc = Math.abs(vh[n] - istart) * nstep + sh;
          yc = sv + dmax - Math.abs(vv[n] - istart) * nstep;
          Ellipse2D ell = new Ellipse2D.Double(xc - 5, yc - 5, 10, 10);
          g2.fill(ell);
          
          if(plotStyle){
              g2.setColor(Color.black);
              s = String.format("%s",QuasarPart.aver.get(n).lig_sml_nam);
              g2.drawString(s, (float) xc + 4, (float) yc - 3);
          }
      }
      for(int n = 0; n < QuasarPart.nte_sml; n++){
          double xc, yc;
          g2.setColor(Color.red);
          xc = Math.abs(vh[n] - istart) * nstep + sh;
          yc = sv + dmax - Math.abs(vv[n] - istart) * nstep;
          line = new Line2D.Double(xc, yc + Math.log10(1.0 / Math.exp(-QuasarPart.aver.get(n).esd / kRT)) * nstep, xc, yc - Math.log10(1.0 / Math.exp(-QuasarPart.aver.get(n).esd / kRT)) * nstep);
          g2.draw(line);
      }
      //Plot legend / text to main window:
      g2.setColor(Color.black);
      s = String.format("Ave. q2: %.3f, r2: %.3f, p2: %.3f",QuasarPart.acvr2, QuasarPart.arc, QuasarPart.aprr2);
      g2.drawString(s, (float) sh , (float) (sv + dmax + 30));
      g2.setColor(Color.black);
      s = String.format("Number of models = %d",QuasarPart.npar);
      g2.drawString(s, (float) sh + 220, (float) (sv + dmax + 30));
        
      g2.setColor(Color.black);
      // Each rms value is shown as exp(value / kRT) - 1. A value equal to kRT, for instance,
      // prints as e - 1 ≈ 1.7.
      s = String.format("RMS(Trai): %.1f in K", 1. / Math.exp(-(QuasarPart.rms)    / kRT)-1.);
      g2.drawString(s, (float) sh, (float) (sv + dmax + 45.0));
      g2.setColor(Color.red);
      s = String.format("RMS(Test): %.1f in K", 1. / Math.exp(-(QuasarPart.rms_test) / kRT)-1.);
      g2.drawString(s, (float) sh + 100, (float) (sv + dmax + 45.0));
      g2.setColor(Color.black);
      s = String.format("Max(Trai): %.1f in K", 1. / Math.exp(-(QuasarPart.atrai_max)/kRT)-1.);
      g2.drawString(s, (float) sh, (float) (sv + dmax + 60.0));
      g2.setColor(Color.red);
      s = String.format("Max(Test): %.1f in K", 1. / Math.exp(-(QuasarPart.atest_max)/kRT)-1.);
      g2.drawString(s, (float) sh + 100, (float) (sv + dmax + 60.0));
    }
  } ///>end plot()

}
