/*
 * Runs a Swing window that reads ligand sets, prepares induced-fit and Quasar model-building job
 * folders, and draws molecules and envelopes with JOGL. The constructor lays out the GL panel, the
 * log area, the control panel and the ligand list. It then calls initMenus, initProgram and
 * initQuasar in that order, because initProgram writes to the log that initMenus opens. Menu
 * handlers set one of three mode flags, load data into SetupPart or QuasarPart, rebuild the
 * check-box list and set listFlag. display then recompiles the GL display lists once, applies the
 * mouse-driven camera rotation and draws in mono or side-by-side stereo.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

 /**
  * The single instance listens to its own menus and GL panel: actions, GL callbacks, keys, mouse,
  * component resizes and window events. Most state sits in static fields that the handlers below
  * read and write, together with the static members of SetupPart, QuasarPart and ControlPanel that
  * the handlers touch.
  */
 public class QuasarX implements ActionListener, GLEventListener, KeyListener,
            MouseListener, MouseMotionListener, ComponentListener, WindowListener {
     
   /**
    * Possible values of systemIndicator, set from the os.name property in the constructor. The
    * value picks the menu layout, the accelerator modifier and the key mapping of mouse drags.
    */
   static final int MAC = 1;
   static final int LINUX = 2;
   static final int WINDOWS = 3;
   /**
    * Alpha used by the translucent rows of col, index 20 and up.
    */
   static final float kBlend = 0.75f;

   /**
    * Row capacity of the van der Waals tables that initQuasar fills, so quasar.par may hold at
    * most 50 VDW entries before END.
    */
   static final int kType = 50;
   /**
    * Indices into col for the opaque colors 0 to 16. kColNone (17) is a fully transparent black
    * row. The color field of each atom indexes col directly.
    */
   static final int kColLightblue = 0;
   static final int kColLightgray = 1;
   static final int kColMagenta = 2;
   static final int kColMediumgray = 3;
   static final int kColBlue = 4;
   static final int kColRed = 5;
   static final int kColYellow = 6;
   static final int kColBrightgreen = 7;
   static final int kColBrown = 8;
   static final int kColOrange = 9;
   static final int kColViolet = 10;
   static final int kColSkyblue = 11;
   static final int kColBluegreen = 12;
   static final int kColBeige = 13;
   static final int kColBlack = 14;
   static final int kColRosa = 15;
   static final int kColWhite = 16;
   static final int kColNone = 17;

   /**
    * Translucent variants sit 20 rows above their opaque partners, mostly with the same RGB. For
    * example, kColRedTr = kColRed + 20 = 25, and row 25 is {1,0,0,kBlend}. Rows 18 and 19 are
    * opaque black filler that keeps this offset.
    */
   static final int kColLightblueTr = 20;
   static final int kColLightgrayTr = 21;
   static final int kColMagentaTr = 22;
   static final int kColMediumgrayTr = 23;
   static final int kColBlueTr = 24;
   static final int kColRedTr = 25;
   static final int kColYellowTr = 26;
   static final int kColBrightgreenTr = 27;
   static final int kColBrownTr = 28;
   static final int kColOrangeTr = 29;
   static final int kColVioletTr = 30;
   static final int kColSkyblueTr = 31;
   static final int kColBluegreenTr = 32;
   static final int kColBeigeTr = 33;
   static final int kColBlackTr = 34;
   static final int kColRosaTr = 35;

   /**
    * Used as the frame title, and restored by Escape after the click-to-delete prompt.
    */
   static final String versionTitle = " QuasarX 6.1";
   
   static JFrame frame;
   static Container container;
   static JPanel oglPanel;
   static GLJPanel panel;
   static JPanel ligandPanel;
   static JPanel boxArea;
   static ControlPanel controlPanel;
         
   static Cursor transCursor;
   static Cursor rotxyCursor;
   static Cursor zoomCursor;
   static Cursor rotzCursor;
   static Cursor squareCursor;
   
   /**
    * Size of the frame content and position on screen, restored from user preferences and saved to
    * them. The frame itself is frameX wider and frameY taller than this content area, so 1200 by
    * 800 gives a 1225 by 855 window.
    */
   static int frameWidth = 1200;
   static int frameHeight = 800;
   static int posX = 15;
   static int posY = 30;
      
   /**
    * Size of the GL area, derived from the frame: 1200 - 220 - 3*5 = 965 wide and 800 - 120 - 3*5
    * = 665 high by default. It is copied into screenWidth and screenHeight for the projection and
    * the viewport.
    */
   static int oglPanelWidth;
   static int oglPanelHeight;
      
   static final int controlPanelWidth = 220;
   static final int controlPanelHeight = 210;
   static int ligandPanelHeight;
   static final int logTextHeight = 120;
   static final int gapX = 5;
   static final int gapY = 5;
   static final int frameX = 25;
   static final int frameY = 55;
      
   /**
    * Clear color as RGBA floats in 0..1, shared by init, display and both list builders, and saved
    * under the key color.
    */
   static float [] backColor = {0.0f,0.0f,0.0f,0.0f};
   /**
    * Defaults to MAC, and stays MAC when os.name matches none of the three tests in the
    * constructor.
    */
   static int systemIndicator = MAC;
      
   /**
    * Menu items kept in fields so that disableMenus and the loaders can switch them. All of them
    * start disabled through the disableMenus call at the end of initMenus.
    */
   static JMenuItem deleteLigand;
   static JMenuItem deleteLigandClick;
   static JMenuItem forceFieldTypes;
   static JMenuItem partialCharges;
   static JMenuItem expIC50;
   static JMenuItem readIndSolv;
   static JMenuItem readGenericSolv;
   static JMenuItem readEntropy;
   static JMenuItem readInternal;
   static JMenuItem calcEntropy;
   static JMenuItem calcSolvation;
   static JMenuItem writePDB;
   static JMenuItem prepareStandard;
   static JMenuItem newTest;
   static JMenuItem colorAtom;
   static JMenuItem colorFunc;
   static JMenuItem average;
   static JMenuItem plotpK;
   static JMenuItem plotp2;
   static JMenuItem quasProject;
   static JMenuItem command1;
   static JMenuItem command2;
   static JMenuItem command3;
   static JMenuItem command4;
      
   static JTextArea logText;
   static JScrollPane scroll;
   /**
    * Scroll pane around boxArea. The first ligand-view rebuild creates it and later rebuilds reuse
    * it. It is null until then, which componentResized checks.
    */
   static JScrollPane pane = null;
   static Process p;
   /**
    * Log writer that initMenus opens under logFileName. logFileName stays "none" until the user
    * picks a file. Every close path deletes the file only while the name is still "none".
    */
   static FileWriter log;
   static PrintWriter com;
   static String logFileName = "none";
   /**
    * Selected state of the most recently clicked check box, shared between the two check-box
    * action helpers.
    */
   static boolean flag = false;
   /**
    * While true, a mouse click on the GL panel deletes the ligand of the atom it hits. The
    * click-delete menu item sets it and Escape clears it.
    */
   static boolean clickAtomFlag = false;
      
   /**
    * When singleFlag is true, ligand check boxes act like radio buttons and only the chosen ligand
    * is shown. When it is false, each box toggles on its own. Deleting from the list requires
    * true.
    */
   static boolean singleFlag = true;
   /**
    * centerFlag makes the next display reset the camera. showAverageFlag makes the Quasar list
    * builder draw the vwlco coordinates of envelope atoms. listFlag asks display to recompile the
    * display lists once.
    */
   static boolean centerFlag = false;
   static boolean showAverageFlag = false;
   static boolean listFlag = false;
   static int actmod = 0;
   /**
    * Replaced by the first number on the line after RTC: in quasar.par.
    */
   static double rt = 0.58216;
   /**
    * Saved under the key select. The two induced-fit command items set it to 3 or 4 before opening
    * their dialog.
    */
   static int selectNo;
   static String indFitName;
      
   /**
    * The six *_dif and six *_sel values are saved and restored as comma lists under the keys dif
    * and sel, always in the order fem, lin, ste, ele, hbo, lip. initPreferences resets them to
    * these same starting values.
    */
   static double fem_dif = 1.0;
   static double lin_dif = 0.75;
   static double ste_dif = 1.0;
   static double ele_dif = 1.0;
   static double hbo_dif = 1.0;
   static double lip_dif = 1.0;
   static int fem_sel = 1;
   static int lin_sel = 0;
   static int ste_sel = 1;
   static int ele_sel = 0;
   static int hbo_sel = 0;
   static int lip_sel = 1;
      
   private GLU glu = new GLU();
   /**
    * Mouse position from the previous press or drag event. Each drag delta is measured against it.
    */
   private int prevMouseX ;
   private int prevMouseY ;
      
   /**
    * Camera state. viewPos is the eye, viewDir the unit look direction, viewUp the up vector and
    * viewRight their normalized cross product. focus is the point focallength ahead of the eye.
    * right is the per-eye offset, so the two stereo eyes sit 2*|right| apart.
    */
   static float[] viewPos = new float[3];
   static float[] viewDir = new float[3];
   static float[] viewUp = new float[3];
   static float[] viewRight = new float[3];
   static float[] focus = new float[3];
   static float[] right = new float[3];
      
   /**
    * Overwritten in init: aperture becomes the 21-degree field of view for gluPerspective, eyesep
    * becomes focallength/30, and the clip planes become 1 and 100.
    */
   static float focallength = 40.0f;
   static float aperture = 0.0f;
   static float eyesep = 0.0f;
   static float nearClip = 0.0f;
   static float farClip = 0.0f;
      
   /**
    * Rotation angles in degrees for one event, set by mouseDragged from pixel deltas and consumed
    * by the next display. mouseDragged zeroes them at the start of each event, so every display
    * applies only the latest increment.
    */
   static float xrot;
   static float yrot;
   static float zrot;
   static float screenWidth;
   static float screenHeight;
   /**
    * Fraction of the panel width by which each stereo viewport is shifted. With 0.25 and a
    * 965-pixel panel, the two views move about 241 pixels left and right. Each stereo drag event
    * changes it by 2 percent.
    */
   static float stereoSep = 0.25f;
   
   static double [] xsum = new double [3];
   static int ligandDisplayType;
   static boolean stereoFlag = false;
      
   /**
    * Extended modifier masks. The drag handler itself queries the event with isAltDown,
    * isShiftDown, isMetaDown and isControlDown.
    */
   static int altMask = InputEvent.ALT_DOWN_MASK;
   static int shiftMask = InputEvent.SHIFT_DOWN_MASK;
   static int metaMask  = InputEvent.META_DOWN_MASK;
   static int controlMask = InputEvent.CTRL_DOWN_MASK;
      
   /**
    * setupFilePath is the start directory for ligand file dialogs. userFilePath is the working
    * directory. exeDirectory is the library folder that holds the cursors, quasar.par, the version
    * file and the program files copied into job folders.
    */
   static String setupFilePath = "";
   static String userFilePath = "";
   static String userDirectoryPath = "";
   static String exeDirectory = "";
   /**
    * initProgram builds both from the first two lines of QuasarXVersion. They are then used as
    * file names to copy from exeDirectory into job folders.
    */
   static String envelopeVersion = "";
   static String quasarVersion = "";
      
   static int [] actList = new int [2000];

   /**
    * Exactly one of these three mode flags is true after any load item runs. Together they decide
    * which action helper handles check boxes, which list builder runs and which draw routine is
    * used.
    */
   static boolean drawPrepareFlag = false;
   static boolean drawEnvelopeFlag = false;
   static boolean drawQuasarFlag = false;
   
   /**
    * 1-based position of the ligand chosen in single mode in the Quasar view, with 0 meaning none.
    * Only a nonzero value makes prepareDisplayListQuasar load envelope coordinates from a file.
    */
   static int model = 0;
      
   /**
    * fncGrpAna_col must be true for the functional-group color item to act. fncGrpAna_flg records
    * whether functional-group coloring is currently applied.
    */
   static boolean fncGrpAna_flg = false;
   static boolean fncGrpAna_col = false;
      
   /**
    * ligandType picks the ligand style of list 100: 0 none, 1 lines, 2 cylinders, 3 spheres.
    * envelopeType picks the style of list 140: 0 none, 1 spheres, 2 triangles, 3 wire, 4 spheres
    * plus triangles, 5 spheres plus wire. showVector fills list 120.
    */
   static int ligandType = 1;
   static int envelopeType = 2;
   static boolean showVector;
   /**
    * Set to 'k' or 'g' by the two plot menu items just before QuasarPlot opens.
    */
   public static char plotflg = 'g';
   public static int plotStyleK = 1;
      
   /**
    * The setup, induced-fit and Quasar input names and directories chosen in file dialogs. Later
    * read, copy and write steps take their folders from pathToSetup, pathToInducedFit and
    * pathToQuasar.
    */
   static String setupInputFile = "";
   static String pathToSetup = "";
   static String indFitInputFile = "";
   static String pathToInducedFit = "";
   static String pathToQuasar = "";
   /**
    * Counter of matching header lines while an envelope file is scanned in
    * prepareDisplayListQuasar.
    */
   static int ifit = 0;
   /**
    * Accelerator mask for menu shortcuts: 4 (META_MASK) on Mac and 2 (CTRL_MASK) elsewhere.
    */
   static int modifier;
   /**
    * ntype counts the VDW rows read. For each row, vdwpa holds the two leading numbers, vdwtyp up
    * to 21 type names, and vdweqv how many names were stored.
    */
   static int ntype;
   static double [][]vdwpa = new double [kType][2];
   static String [][]vdwtyp = new String [kType][21];
   static int []vdweqv = new int[kType];
   /**
    * ligBox holds one check box per displayed ligand, in the same order as SetupPart.ligand or the
    * Quasar ligands. testBox holds the family toggles of the induced-fit view. testString holds
    * the three-character family names currently marked as test.
    */
   static ArrayList<JCheckBox> ligBox = new ArrayList<JCheckBox>(50);
   static ArrayList<JCheckBox> testBox = new ArrayList<JCheckBox>(50);
   static ArrayList<String> testString = new ArrayList<String>(50);
                                                      
   /**
    * Color table indexed by an atom's color field, one RGBA row per entry. Rows 0 to 17 are opaque
    * except the fully transparent row 17, and rows 18 and 19 are opaque black. Rows 20 to 39
    * repeat the palette with alpha kBlend, so the blending set up in init makes them see-through.
    */
   static float[][] col = {
      {0.5f, 0.75f, 1.0f, 1.0f },
      {0.85f, 0.85f, 0.85f, 1.0f },
      {0.7f, 0.0f, 0.3f, 1.0f },
      {0.4f, 0.4f, 0.4f, 1.0f },
      {0.0f, 0.0f, 1.0f, 1.0f },
      {1.0f, 0.0f, 0.0f, 1.0f },
      {1.0f, 1.0f, 0.0f, 1.0f },
      {0.0f, 1.0f, 0.0f, 1.0f },
      {0.5f, 0.25f, 0.0f, 1.0f },
      {1.0f, 0.5f, 0.0f, 1.0f },
      {0.3f, 0.0f, 0.7f, 1.0f },
      {0.5f, 0.65f, 1.0f, 1.0f },
      {0.0f, 0.5f, 0.5f, 1.0f },
      {1.0f, 0.67f, 0.25f, 1.0f },
      {0.0f, 0.0f, 0.0f, 1.0f },
      {1.0f, 0.0f, 1.0f, 1.0f },
      {1.0f, 1.0f, 1.0f, 1.0f },
      {0.0f, 0.0f, 0.0f, 0.0f },
      
      {0.0f, 0.0f, 0.0f, 1.0f },
      {0.0f, 0.0f, 0.0f, 1.0f },
      {0.5f, 0.75f, 1.0f, kBlend },
      {0.85f, 0.85f, 0.85f, kBlend },
      {1.0f, 0.0f, 0.5f, kBlend },
      {0.4f, 0.4f, 0.4f, kBlend },
      {0.0f, 0.0f, 1.0f, kBlend },
      {1.0f, 0.0f, 0.0f, kBlend },
      {1.0f, 1.0f, 0.0f, kBlend },
      {0.0f, 1.0f, 0.0f, kBlend },
      {0.5f, 0.25f, 0.0f, kBlend },
      {1.0f, 0.5f, 0.0f, kBlend },
      {0.5f, 0.0f, 1.0f, kBlend },
      {0.5f, 0.65f, 1.0f, kBlend },
      {0.0f, 0.5f, 0.5f, kBlend },
      {1.0f, 0.67f, 0.25f, kBlend },
      {0.0f, 0.0f, 0.0f, kBlend },
      {1.0f, 0.0f, 1.0f, kBlend },
      {1.0f, 1.0f, 1.0f, kBlend },
      {0.0f, 0.0f, 0.0f, kBlend },
      {0.0f, 0.0f, 0.0f, kBlend },
      {0.0f, 0.0f, 0.0f, kBlend }
      };
   
  
   /**
    * The content pane uses absolute layout, so every child gets explicit bounds from the derived
    * sizes. The default close operation is disabled, so windowClosing performs the shutdown.
    * Listeners are added to the frame before it is shown at the end.
    */
   public QuasarX () {
     
     frame = new JFrame(versionTitle);
     frame.setSize(frameWidth+frameX,frameHeight+frameY);
     frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
     frame.setLocation(posX,posY);
     frame.addComponentListener(this);
     frame.addWindowListener(this);
     
     userFilePath = System.getProperty("user.dir");
     exeDirectory = userFilePath+"/QuasarXLibrary/";
              
     
     // JOGL's default profile and capabilities back the lightweight GLJPanel. This object is its
     // GL listener and also receives its key and mouse events. setFocusable lets the panel take
     // key focus, which mousePressed requests.
     GLProfile glp = GLProfile.getDefault();
     GLCapabilities caps = new GLCapabilities(glp);
     panel = new GLJPanel(caps) ;
   
     panel.addGLEventListener(this);
     panel.addKeyListener(this);
     panel.addMouseListener(this);
     panel.addMouseMotionListener(this);
     panel.setFocusable(true);
      
     container = frame.getContentPane();
     container.setSize(frameWidth,frameHeight);
     container.setLayout(null);
     
     oglPanel = new JPanel();
     oglPanel.setLayout(new BorderLayout());
     oglPanel.setPreferredSize(new Dimension(800,500));
     oglPanel.setOpaque(false);
     oglPanelWidth = frameWidth-controlPanelWidth-3*gapX;
     oglPanelHeight = frameHeight-logTextHeight-3*gapY;
     screenWidth = oglPanelWidth;
     screenHeight = oglPanelHeight;
     oglPanel.setBounds(gapX,gapY,oglPanelWidth,oglPanelHeight);
   
     oglPanel.add(panel,BorderLayout.CENTER);
     container.add(oglPanel,null);
   
     // os.name decides the platform: a name containing both Mac and X counts as Mac, then Linux is
     // tested, then Windows.
     Properties env = System.getProperties();
     String os = env.getProperty("os.name");
     
     if (os.contains("Mac") && os.contains("X")) systemIndicator = MAC;
     else if (os.contains("Linux")) systemIndicator = LINUX;
     else if (os.contains("Windows")) systemIndicator = WINDOWS;
     
     // Used as the KeyStroke modifier of all menu shortcuts, so shortcuts use Command on Mac and
     // Control elsewhere.
     if (systemIndicator == MAC) modifier = 4; else modifier = 2;
     
     // The US locale makes String.format write decimal points rather than commas in the log and
     // the ligand labels.
     Locale.setDefault(new Locale("en","US"));
     logText = new JTextArea();
     logText.setEditable(false);
     logText.setFont(new Font("monospaced",Font.PLAIN,11));
     
     scroll = new JScrollPane(logText);
     scroll.setBorder(BorderFactory.createLineBorder(Color.black));
     scroll.setBounds(gapX,gapY+oglPanelHeight+gapY, oglPanelWidth, logTextHeight);
     scroll.addComponentListener(this);
     scroll.setViewportView(logText);
     container.add(scroll,null);
   
     // The control panel sits at the top right and the ligand list below it. With the defaults, x
     // is 2*gapY + 965 = 975, and the ligand panel starts at y = 210 + 10 = 220 with height 800 -
     // 210 - 15 = 575.
     controlPanel = new ControlPanel();    
     controlPanel.setBorder(BorderFactory.createLineBorder(Color.black));
     controlPanel.setBounds(2*gapY+oglPanelWidth, gapX, controlPanelWidth, controlPanelHeight);
     controlPanel.addComponentListener(this);
     container.add(controlPanel,null);
   
     ligandPanel = new JPanel();
     ligandPanelHeight = frameHeight - controlPanelHeight - 3*gapY;
     ligandPanel.setBounds(2*gapY+oglPanelWidth,controlPanelHeight+2*gapX,controlPanelWidth,ligandPanelHeight);
     ligandPanel.addComponentListener(this);    
     container.add(ligandPanel,null);      
     
     // The custom cursors load GIFs from exeDirectory/Cursors. The Point is the hotspot in image
     // pixels: (10,10) for the drag cursors and (4,4) for the square picking cursor.
     transCursor = frame.getToolkit().createCustomCursor(
        (new ImageIcon(exeDirectory+"Cursors/translateCursor.gif")).getImage(),
         new Point(10,10),"trans");
                 
     rotxyCursor = frame.getToolkit().createCustomCursor(
        (new ImageIcon(exeDirectory+"Cursors/rotateXYCursor.gif")).getImage(),
         new Point(10,10),"rotxy");
    
     rotzCursor = frame.getToolkit().createCustomCursor(
        (new ImageIcon(exeDirectory+"Cursors/rotateZCursor.gif")).getImage(),
         new Point(10,10),"rotz");
   
     zoomCursor = frame.getToolkit().createCustomCursor(
        (new ImageIcon(exeDirectory+"Cursors/zoomCursor.gif")).getImage(),
         new Point(10,10),"zoom");
    
     squareCursor = frame.getToolkit().createCustomCursor(
       (new ImageIcon(exeDirectory+"Cursors/squareCursor.gif")).getImage(),
        new Point(4,4),"square");
     
   
     // Moving the caret to the end scrolls the text area to the newest line. The same call follows
     // most log appends.
     logText.append(versionTitle+" Example Modelling Group Sampleville/Exampleland\n");
     if (systemIndicator == MAC) logText.append(" Operating system: Mac OS X\n");
     else if (systemIndicator == LINUX) logText.append(" Operating system: Linux\n");
     else if (systemIndicator == WINDOWS) logText.append(" Operating system: Windows\n");
     logText.append(" User directory path: "+userFilePath+"\n");
     logText.setCaretPosition(logText.getDocument().getLength());
         
     
     // initMenus must run before initProgram, which writes version lines to the log that initMenus
     // opens. initQuasar reads quasar.par from the exeDirectory that initProgram may have replaced
     // through its file dialog.
     initMenus();
     initProgram();
     initQuasar();
     registerForMacOSXEvents();
    
     frame.setVisible(true);
     
   }
      
   /**
    * On Mac only, this hands the reflective Method for quit to OSXAdapter. Renaming quit or
    * changing its parameter list breaks the application-menu quit. Failures are printed and
    * ignored.
    */
   public void registerForMacOSXEvents() {
      if (systemIndicator == MAC) {
         try {      
            OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("quit",(Class[])null));      
         } catch (Exception ex) {
           System.err.println("Error while loading OSXAdapter: "); ex.printStackTrace();
         }
      }
   }
      
   /**
    * Returns true only when the user answers Yes. Preferences are saved and the log is closed
    * before the question; an unrenamed log named none is deleted. Answering No reopens the log in
    * append mode so later writes continue it. Closing the dialog returns false and leaves the log
    * closed.
    */
   public boolean quit() {
      savePreferences(); 
      if (log != null) {
         try{
            log.flush();
            log.close();
            if (logFileName.equals("none")) {
               File f = new File(logFileName);
               f.delete();
            }
         } catch (IOException e) {
            JOptionPane.showMessageDialog(null,
               "Could not close log file","Warning",JOptionPane.WARNING_MESSAGE);
         }
      }
      int option = JOptionPane.showConfirmDialog(null,
         "Are you sure you want to quit ?", "Quit ?",
         JOptionPane.YES_NO_OPTION);
      if (option == JOptionPane.NO_OPTION) {
         try {
            log = new FileWriter(logFileName, true);
         } catch(IOException e) {
         }
         return false;
      }
      return option == JOptionPane.YES_OPTION;
   }
   
   /**
    * Writes every setting as a comma-joined string under the user preferences node. Single values
    * end with a trailing comma, so frameWidth 1200 is stored as "1200,". Any exception is
    * swallowed, so a failed save is silent.
    */
   private void savePreferences() {
      try {
         String pathName = "/ch/biograf/QuasarX";
         Preferences root = Preferences.userRoot();
         Preferences node = root.node(pathName);      
         String istring = "";
         
         istring = selectNo+",";
         node.put("select",istring);
         
         // With the defaults, sel is stored as "1,0,1,0,0,1" and dif as
         // "1.0,0.75,1.0,1.0,1.0,1.0".
         istring = fem_sel + "," + lin_sel + "," + ste_sel + "," + ele_sel + "," + hbo_sel + "," + lip_sel;
         node.put("sel",istring);
         
         istring = fem_dif + "," + lin_dif + "," + ste_dif + "," + ele_dif + "," + hbo_dif + "," + lip_dif;
         node.put("dif",istring);
         
         istring = backColor[0] + "," + backColor[1] + "," + backColor[2] + "," + backColor[3];
         node.put("color",istring);
          
         istring = ligandDisplayType + "," + ligandType + "," + envelopeType;
         node.put("type",istring);
              
         istring = showVector + ",";
         node.put("show",istring);
         
         istring = frameWidth + ",";
         node.put("fwidth",istring);
         
         istring = frameHeight + ",";
         node.put("fheight",istring);
         
         istring = posX + ",";
         node.put("posx",istring);
         
         istring = posY + ",";
         node.put("posy",istring);
         
      }catch (Exception e) {}
   }
     
   /**
    * Reads each key that savePreferences writes; a missing key keeps the current value. If the
    * node does not exist, the method returns before resizing the frame. A parse error stops
    * reading at that key, but the frame is still resized and moved to whatever was loaded.
    */
   private void applyPreferences() {
      try {
         String pathName = "/ch/biograf/QuasarX";
         Preferences root = Preferences.userRoot();
         if (!root.nodeExists(pathName)) return;
         Preferences node = root.node(pathName);
         String istring = node.get("select",null);
         if (istring != null) {
            // explode drops empty tokens, so the trailing comma written by savePreferences leaves
            // exactly one element.
            String[] str = explode(istring,",");
            selectNo = Integer.parseInt(str[0]);
         }
         istring = node.get("sel",null);
         if (istring != null) {
            String[] str = explode(istring,",");
            fem_sel = Integer.parseInt(str[0]) ;
            lin_sel = Integer.parseInt(str[1]) ;
            ste_sel = Integer.parseInt(str[2]) ;
            ele_sel = Integer.parseInt(str[3]) ;
            hbo_sel = Integer.parseInt(str[4]) ;
            lip_sel = Integer.parseInt(str[5]) ;
         }
         istring = node.get("dif",null);
         if (istring != null) {
            String[] str = explode(istring,",");
            fem_dif = Double.parseDouble(str[0]) ;
            lin_dif = Double.parseDouble(str[1]) ;
            ste_dif = Double.parseDouble(str[2]) ;
            ele_dif = Double.parseDouble(str[3]) ;
            hbo_dif = Double.parseDouble(str[4]) ;
            lip_dif = Double.parseDouble(str[5]) ;
         }
         istring = node.get("color",null);
         if (istring != null) {
            String[] str = explode(istring,",");
            backColor[0] =  Float.parseFloat(str[0]);
            backColor[1] =  Float.parseFloat(str[1]);
            backColor[2] =  Float.parseFloat(str[2]);
            backColor[3] =  Float.parseFloat(str[3]);
         }  
         istring = node.get("type",null);
         if (istring != null) {
            String[] str = explode(istring,",");
            ligandDisplayType = Integer.parseInt(str[0]) ;
            ligandType = Integer.parseInt(str[1]) ;
            envelopeType = Integer.parseInt(str[2]) ;
         } 
         istring = node.get("show",null);
         if (istring != null) {
            String[] str = explode(istring,",");
            // Any stored text other than true gives false.
            if (str[0].equals("true")) showVector = true;
            else showVector = false;
         }
         istring = node.get("fwidth",null);
         if (istring != null) {
            String[] str = explode(istring,",");
            frameWidth = Integer.parseInt(str[0]);
         }
         istring = node.get("fheight",null);
         if (istring != null) {
            String[] str = explode(istring,",");
            frameHeight = Integer.parseInt(str[0]);
         }
         istring = node.get("posx",null);
         if (istring != null) {
            String[] str = explode(istring,",");
            posX = Integer.parseInt(str[0]) ;
         }
         istring = node.get("posy",null);
         if (istring != null) {
            String[] str = explode(istring,",");
            posY = Integer.parseInt(str[0]) ;
         }
      } catch (Exception e) {}
   
      // Applies the loaded size and position, replacing the ones the constructor set.
      frame.setSize(frameWidth+frameX, frameHeight+frameY);
      frame.setLocation(posX, posY);
   }
   
   /**
    * Splits with StringTokenizer, so runs of separators collapse and empty tokens never appear:
    * "1,,2," gives ["1","2"]. An empty input gives an empty array.
    */
   private static String[] explode(String str, String sep) {
      StringTokenizer tokenizer = new StringTokenizer(str,sep);
      int ct = tokenizer.countTokens();
      String[] tokens = new String[ct];
      for(int i=0;i<ct;i++) {
         tokens[i] = tokenizer.nextToken();
      }
      return tokens;
   }
   
   /**
    * Resets every saved setting to the built-in defaults. initProgram calls it just before
    * applyPreferences, so stored values override these.
    */
   private void initPreferences() {
      selectNo = 0;
      fem_sel = 1; lin_sel = 0; ste_sel = 1; ele_sel = 0; hbo_sel = 0; lip_sel = 1;
      fem_dif = 1.0; lin_dif = 0.75; ste_dif = 1.0; ele_dif = 1.0;
      hbo_dif = 1.0; lip_dif = 1.0;
      backColor[0] = 0.0f;  backColor[1] = 0.0f;  backColor[2] = 0.0f; backColor[3] = 0.0f; 
      ligandDisplayType = 0;
      showVector = false;
      ligandType = 1; envelopeType = 2;
      frameWidth = 1200; frameHeight = 800;
      posX = 15; posY = 30;
      setupFilePath = System.getProperty("user.dir");    
   }
  
   /**
    * Loads the preferences, then reads the two version lines. If QuasarXVersion is not in
    * exeDirectory, the user is asked to locate it. The chosen directory then replaces exeDirectory
    * for every later file copy and for the quasar.par read.
    */
   private void initProgram() { 
      initPreferences();
      applyPreferences();
      
      String [] version = new String [4];
      String filePath = exeDirectory+"QuasarXVersion"; 
      File file = new File(filePath);
      if (!file.exists()) {
         FileDialog fileDia = new FileDialog(frame,"Where is the file <QuasarXVersion> ?",FileDialog.LOAD);
         fileDia.setDirectory(userFilePath);
         fileDia.setVisible(true);
         String outName = fileDia.getFile();
         exeDirectory = fileDia.getDirectory();
         fileDia.dispose();
         file = new File(exeDirectory,outName);
      }
      String line;
      try {
         FileReader fr = new FileReader(file);
         BufferedReader br = new BufferedReader(fr);
           
         // Each of the first two lines needs at least three whitespace-separated tokens; the first
         // and third are joined. For example, the line "Tool x 1.2.3" gives "Tool1.2.3".
         for (int l = 0; l < 2; l++) {
            line = br.readLine();
            line = line.trim();
            String [] s = line.split("\\s+");
            version[l] = s[0]+s[2];
         }
         br.close();
      } catch (IOException e) {
         JOptionPane.showMessageDialog(null,
            "Could not open file QuasarXVersion", "Error", JOptionPane.ERROR_MESSAGE);
         System.exit(0);
      }
      envelopeVersion = version[0];
      quasarVersion = version[1];
      // The joined text is split on dots and its first three pieces are concatenated, so
      // "Tool1.2.3" becomes "Tool123". At least three pieces are required. The result names the
      // program file that is copied into job folders.
      String [] s;
      s = envelopeVersion.split("[.]");
      envelopeVersion = s[0] + s[1] + s[2];
      s = quasarVersion.split("[.]");
      quasarVersion = s[0] + s[1] + s[2];
  
      try {
         log.write(" Induced Fit version "+envelopeVersion+"\n");
         log.write(" Quasar version      "+quasarVersion+"\n");
      } catch (IOException e) {}
   }
  
   /**
    * Parses quasar.par from exeDirectory, and a missing file ends the program. Reading stops at
    * the RTC: section, so only VDW sections placed before it are loaded.
    */
   private void initQuasar() {
      int num = 0;    
      String filePath = exeDirectory+"quasar.par";
      File file = new File(filePath);
      if (!file.exists()) {
         JOptionPane.showMessageDialog(null,
          "Could not open file <quasar.par>", "Error", JOptionPane.ERROR_MESSAGE);
         System.exit(0);
      }
      String line;
      try {
         FileReader fr = new FileReader(file);
         BufferedReader br = new BufferedReader(fr);
         ntype = 0;
         while ((line = br.readLine()) != null) {
            if (line.contains("VDW:")) {
               // Each VDW line holds two numbers and then type names, and the last token is not
               // stored. For example, "1.9 0.1 C CA CB 7" stores 1.9 and 0.1, the names C, CA and
               // CB, and vdweqv 3. A line starting with END closes the section.
               while (true) {
                  line = br.readLine();
                  line = line.trim();
                  String [] ss = line.split("\\s+");
                  if (ss[0].equals("END")) break;
                  vdwpa[ntype][0] = Double.parseDouble(ss[0]);
                  vdwpa[ntype][1] = Double.parseDouble(ss[1]);
                  for (num = 2; num < ss.length - 1; num++) vdwtyp[ntype][num-2] = ss[num];
                  vdweqv[ntype] = num-2;
                  ntype++;
               }
            } else if (line.contains("RTC:")) {
               line = br.readLine();
               line = line.trim();
               String [] ss = line.split("\\s+");
               rt = Double.parseDouble(ss[0]);
               break;
            }
         }
         br.close();
      } catch (IOException e) {
         JOptionPane.showMessageDialog(null,
          "Could not open file quasar.par", "Error", JOptionPane.ERROR_MESSAGE);
         System.exit(0);
      }
   }
      
   /**
    * This listener is added only to the ligand and family check boxes built by the three
    * ligand-view methods; the menus use their own anonymous listeners. The mode flag picks the
    * helper.
    */
   public void actionPerformed(ActionEvent e){
      String str = e.getActionCommand();
      // The cast relies on every event source being one of those check boxes.
      JCheckBox b = (JCheckBox)e.getSource();
     
      if (drawPrepareFlag || drawEnvelopeFlag) doSetupAction(b, str);
      else if (drawQuasarFlag) doQuasarAction(b, str);       
   }
   
   /**
    * First decides, by reference comparison, whether the source is a family toggle from testBox;
    * otherwise the command is treated as a ligand name. In both cases it ends by requesting a
    * display-list rebuild and a repaint.
    */
   private void doSetupAction(JCheckBox b, String str) {
      boolean testFlag = false;
      flag = b.isSelected();
      for (int i = 0; i < testBox.size(); i++) {
         JCheckBox c = testBox.get(i);
         if (b == c) {
            testFlag = true;
            break;
         }
      }
   
      // A family toggle's command is its 1-based ligand position. Command "5" gives which = 4, so
      // the first three characters of the fifth ligand name the family. Every ligand starting with
      // them turns red and is marked test, or turns back to dark green and train when the toggle
      // is cleared.
      if (testFlag) {
         for (int i = 0; i < testBox.size(); i++) {
            JCheckBox cb = testBox.get(i);
            String s = cb.getActionCommand();
            int which = Integer.parseInt(s) - 1;
            if (s.equals(str)) {
               if (cb.isSelected()) {
                  cb.setSelected(true);
                  JCheckBox lb = ligBox.get(which);
                  String ls = lb.getText();
                  String lname = ls.substring(0,3);
                  testString.add(lname);
         
                  for (int j = 0; j < ligBox.size(); j++) {
                     JCheckBox c = ligBox.get(j);
                     String cs = c.getText();
                     String ss = cs.substring(0,3);
                     if (ss.equals(lname)) {
                        c.setForeground(Color.RED);
                        Ligand lig = SetupPart.ligand.get(j);
                        lig.stest = "test";
                     }
                  }
               } else {
                  cb.setSelected(false);
                  JCheckBox lb = ligBox.get(which);
                  String ls = lb.getText();
                  String lname = ls.substring(0,3);
                  for (int k = 0; k < testString.size(); k++) {
                     String t = testString.get(k);
                     if (t.equals(lname)) testString.remove(k);
                  }    
                  for (int j = 0; j < ligBox.size(); j++) {
                     JCheckBox c = ligBox.get(j);
                     String cs = c.getText();
                     String ss = cs.substring(0,3);
                     if (ss.equals(lname)) {
                        c.setForeground(Color.GREEN.darker());
                        Ligand lig = SetupPart.ligand.get(j);
                        lig.stest = "train";
                     }
                  }
               }
            }
         }
      
      } else { 
         // For a plain ligand box in single mode, only the clicked ligand's box stays ticked and
         // only its atoms, matched by residue name, are shown. Otherwise the clicked ligand's box
         // and atoms follow the box's new state and the rest are untouched. ligBox indices must
         // line up with SetupPart.ligand.
         for (int i = 0; i < SetupPart.ligand.size(); i++) {
            JCheckBox cb = ligBox.get(i); 
            String s = cb.getText();
            if (singleFlag) {
               if (s.equals(str)) 
                  cb.setSelected(true);
               else
                  cb.setSelected(false);           
            } else {
               if (s.equals(str)) { 
                  if (flag == true) { 
                     cb.setSelected(true);
                  } else {
                     cb.setSelected(false);
                  }
               }
            }
         }
         for (int i = 0; i < SetupPart.atom.size(); i++) {
            SetupAtom at = SetupPart.atom.get(i);
            String s = at.rnam;         
            if (singleFlag) {
               if (s.equals(str)) {
                  at.showIt = true;
               } else {
                  at.showIt = false;
               }
            } else {
               if (s.equals(str)) { 
                  if (flag == true) {
                     at.showIt = true; 
                  } else {
                     at.showIt = false;
                  }
               }
            }
         }
      }
      
      listFlag = true;
      panel.display();
   }
   
   /**
    * Applies the same show and hide rules to the Quasar view, keyed on the residue name. Box
    * labels start with the name padded to four characters, so their first four characters,
    * trimmed, equal the action command. Also resets if_mod to 1 and turns off the average view. In
    * single mode, model becomes the clicked ligand's 1-based position.
    */
   private void doQuasarAction(JCheckBox b, String str) {
      QuasarPart.if_mod = 1;
      for (int i = 0; i < QuasarPart.nligmax; i++) {
         flag = b.isSelected();
         JCheckBox cb = ligBox.get(i);
         String s = cb.getText();
         s = s.substring(0,4);
         s = s.trim();
         showAverageFlag = false;
         if (singleFlag) {
            if (s.equals(str)) {
               cb.setSelected(true);
               model = i+1;
            } else {
               cb.setSelected(false);
            }
         } else {
            if (s.equals(str)) { 
               if (flag == true) {
                  cb.setSelected(true);
               } else {
                  cb.setSelected(false);
               }
            }
         }
      }
    
      for (int i = 0; i < QuasarPart.natom; i++) {
         QuasarAtom qa = QuasarPart.atom.get(i);
         String s = qa.ligName;
         if (singleFlag) {
            if (s.equals(str)) {
               qa.showIt = true;
            } else {
               qa.showIt = false;
            }
         } else {
            if (s.equals(str)) { 
               if (flag == true) {
                  qa.showIt = true; 
               } else {
                  qa.showIt = false;
               }
            }
         }
      } 
    
      listFlag = true;
      panel.display();
   }
      
   /**
    * Builds the menu bar. Popup menus created after the first call are heavyweight.
    */
   private void initMenus() { 
      JPopupMenu.setDefaultLightWeightPopupEnabled(false);
      JMenuBar menu = new JMenuBar();
      frame.setJMenuBar(menu);
   
      // Only Linux and Windows get a QuasarX menu, which opens the log and offers quit with
      // Ctrl+Q. On Mac, quit goes through the handler set up in registerForMacOSXEvents.
      if (systemIndicator == LINUX || systemIndicator == WINDOWS) {
         JMenu quasarMenu = new JMenu("QuasarX");
         menu.add(quasarMenu);
         JMenuItem logFile = new JMenuItem("write log file...");
         try{
            log = new FileWriter(logFileName);
            log.write(versionTitle+" Example Modelling Group Sampleville/Exampleland\n\n");
         } catch (IOException e) {
            JOptionPane.showMessageDialog(null,
              "Could not open log file", "Warning", JOptionPane.WARNING_MESSAGE);
         }
         logFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {logFileActionPerformed(evt);}  });
         quasarMenu.add(logFile);
         quasarMenu.addSeparator();
         JMenuItem quitProgram = new JMenuItem("Quit QuasarX");
         // This quit closes the log, saves preferences and exits without asking for confirmation.
         quitProgram.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK));
         quitProgram.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
               try{
                  log.flush();
                  log.close();
                  if (logFileName.equals("none")) {
                     File f = new File(logFileName);
                     f.delete();
                  }
               } catch (IOException e) {
                  JOptionPane.showMessageDialog(null,
                    "Could not close log file", "Warning", JOptionPane.WARNING_MESSAGE);
               }
               savePreferences();
               frame.setVisible(false);
               System.exit(0);  }  });
         quasarMenu.add(quitProgram);
      }
   
      JMenu fileMenu = new JMenu("File");
      menu.add(fileMenu);
      JMenuItem logFile = new JMenuItem("write log file...");
      try{
         // On Linux and Windows the QuasarX menu has opened the log already.
         if (log == null) {
            log = new FileWriter(logFileName);
            log.write(versionTitle+" Example Modelling Group Sampleville/Exampleland\n\n");
         }
      } catch (IOException e) {
         JOptionPane.showMessageDialog(null,
           "Could not open log file", "Warning", JOptionPane.WARNING_MESSAGE);
      }
      logFile.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {logFileActionPerformed(evt);}  });
      fileMenu.add(logFile);
   
      JMenu displayMenu = new JMenu("Display");
      menu.add(displayMenu);
      JMenuItem stereo = new JMenuItem("stereo");
      // The shortcut letters S, L, O, D, A, F, K and P all combine with the platform modifier.
      stereo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifier));
      stereo.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {stereoActionPerformed(evt);}  });
      displayMenu.add(stereo);
      displayMenu.addSeparator();
      JMenuItem background = new JMenuItem("background color");
      background.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {backgroundActionPerformed(evt);}  });
         displayMenu.add(background);
      
      // Each loader item switches to setup mode, hides the four model and induced-fit step buttons
      // of ControlPanel, disables every data item and then runs its loader. The loader enables the
      // items again; the loaders that use a file dialog do so only when a file was chosen.
      JMenu setupMenu = new JMenu("Setup");
      
      JMenu subMenu = new JMenu("read ligands");
      setupMenu.add(subMenu);
      JMenuItem multipleLigands = new JMenuItem("multiple ligands PDB");
      multipleLigands.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, modifier));
      multipleLigands.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            drawPrepareFlag = true;
            drawEnvelopeFlag = false;
            drawQuasarFlag = false;
            ControlPanel.modelUpButton.setVisible(false);
            ControlPanel.modelDownButton.setVisible(false);
            ControlPanel.indFitUpButton.setVisible(false);
            ControlPanel.indFitDownButton.setVisible(false);
            disableMenus();
            multipleLigandsActionPerformed(evt);  }  });
      subMenu.add(multipleLigands);
      
      JMenuItem singleLigands = new JMenuItem("single ligands PDB");
      singleLigands.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            drawPrepareFlag = true;
            drawEnvelopeFlag = false;
            drawQuasarFlag = false;
            ControlPanel.modelUpButton.setVisible(false);
            ControlPanel.modelDownButton.setVisible(false);
            ControlPanel.indFitUpButton.setVisible(false);
            ControlPanel.indFitDownButton.setVisible(false);
            disableMenus();
            singleLigandsActionPerformed(evt);  }  });
      subMenu.add(singleLigands);
   
      JMenuItem mmLigands = new JMenuItem("ligands MacroModel");
      mmLigands.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            drawPrepareFlag = true;
            drawEnvelopeFlag = false;
            drawQuasarFlag = false;
            ControlPanel.modelUpButton.setVisible(false);
            ControlPanel.modelDownButton.setVisible(false);
            ControlPanel.indFitUpButton.setVisible(false);
            ControlPanel.indFitDownButton.setVisible(false);
            disableMenus();
            mmLigandsActionPerformed(evt);  }  });
      subMenu.add(mmLigands);
      
      JMenuItem sdfLigands = new JMenuItem("ligands SDF");
      sdfLigands.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            drawPrepareFlag = true;
            drawEnvelopeFlag = false;
            drawQuasarFlag = false;
            ControlPanel.modelUpButton.setVisible(false);
            ControlPanel.modelDownButton.setVisible(false);
            ControlPanel.indFitUpButton.setVisible(false);
            ControlPanel.indFitDownButton.setVisible(false);
            disableMenus();
            sdfLigandsActionPerformed(evt);  }  });
      subMenu.add(sdfLigands);
      
      setupMenu.addSeparator();
      deleteLigand = new JMenuItem("delete ligand from list");
      deleteLigand.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {deleteLigandActionPerformed(evt);}  });
      setupMenu.add(deleteLigand);
   
      deleteLigandClick = new JMenuItem("click atom to delete ligand");
      deleteLigandClick.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {deleteLigandClickActionPerformed(evt);}  });
      setupMenu.add(deleteLigandClick);
      
      setupMenu.addSeparator();
      forceFieldTypes = new JMenuItem("assign force field types");
      forceFieldTypes.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {forceFieldTypesActionPerformed(evt);}  });
      setupMenu.add(forceFieldTypes);
   
      partialCharges = new JMenuItem("read partial charges");
      partialCharges.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {partialChargesActionPerformed(evt);}  });
      setupMenu.add(partialCharges);
      
      expIC50 = new JMenuItem("read experimental IC50/Ki");
      expIC50.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {expIC50ActionPerformed(evt);}  });
      setupMenu.add(expIC50);
      
      readIndSolv = new JMenuItem("read individual solvation energies");
      readIndSolv.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {readIndSolvActionPerformed(evt);}  });
      setupMenu.add(readIndSolv);
      
      readGenericSolv = new JMenuItem("read generic solvation energies");
      readGenericSolv.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {readGenericSolvActionPerformed(evt);}  });
      setupMenu.add(readGenericSolv);
      
      readEntropy = new JMenuItem("read entropy values");
      readEntropy.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {readEntropyActionPerformed(evt);}  });
      setupMenu.add(readEntropy);
      
      readInternal = new JMenuItem("read internal strain values");
      readInternal.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {readInternalActionPerformed(evt);}  });
      setupMenu.add(readInternal);
      
      setupMenu.addSeparator();
      calcEntropy = new JMenuItem("calculate entropy values");
      calcEntropy.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {calcEntropyActionPerformed(evt);}  });
      setupMenu.add(calcEntropy);
      
      calcSolvation = new JMenuItem("calculate solvation energies");
      calcSolvation.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {calcSolvationActionPerformed(evt);}  });
      setupMenu.add(calcSolvation);
      
      setupMenu.addSeparator();
      writePDB = new JMenuItem("write extended PDB file...");
      writePDB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {writePDBActionPerformed(evt);}  });
      setupMenu.add(writePDB);
   
      setupMenu.addSeparator();
      JMenuItem ligandDisplay = new JMenuItem("ligand display");
      ligandDisplay.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {ligandDisplayActionPerformed(evt);}  });
      setupMenu.add(ligandDisplay);
      menu.add(setupMenu);
      
      // Reading the extended PDB switches to envelope mode but reuses the multiple-ligand reader.
      // The mode flag makes that reader build the two-column family view and enable the two
      // command-file items.
      JMenu indFitMenu = new JMenu("Induced Fit");
      JMenuItem read = new JMenuItem("read PDB extended file");
      read.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            drawPrepareFlag = false;
            drawEnvelopeFlag = true;
            drawQuasarFlag = false;
            ControlPanel.modelUpButton.setVisible(false);
            ControlPanel.modelDownButton.setVisible(false);
            ControlPanel.indFitUpButton.setVisible(false);
            ControlPanel.indFitDownButton.setVisible(false);
            disableMenus();
            multipleLigandsActionPerformed(evt);  }  });
      indFitMenu.add(read);
      
      indFitMenu.addSeparator();
      prepareStandard = new JMenuItem("command file: prepare standard project");
      prepareStandard.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent evt) {
         prepareStandardActionPerformed(evt);
      }  });
      indFitMenu.add(prepareStandard);
      
      newTest = new JMenuItem("command file: process new test ligands");
      newTest.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent evt) {
         newTestActionPerformed(evt);
      }  });
      indFitMenu.add(newTest);
      menu.add(indFitMenu);
      
      JMenu modelMenu = new JMenu("Model Building");
      modelMenu.add(modelMenu);
      
      // Switches to Quasar mode and shows the model and induced-fit step buttons, which the other
      // loaders hide.
      JMenuItem quasarFile = new JMenuItem("read Quasar input file or model");
      quasarFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, modifier));     
      quasarFile.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            drawPrepareFlag = false;
            drawEnvelopeFlag = false;
            drawQuasarFlag = true;
            ControlPanel.modelUpButton.setVisible(true);
            ControlPanel.modelDownButton.setVisible(true);
            ControlPanel.indFitUpButton.setVisible(true);
            ControlPanel.indFitDownButton.setVisible(true);
            disableMenus();
            quasarFileActionPerformed(evt);  }  });
      modelMenu.add(quasarFile);
   
      modelMenu.addSeparator();
      JMenuItem option = new JMenuItem("display options");
      option.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, modifier));
      option.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {optionActionPerformed(evt);}  });
      modelMenu.add(option);
      
      colorAtom = new JMenuItem("color by atom");
      colorAtom.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, modifier));
      colorAtom.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {colorAtomActionPerformed(evt);}  });
      modelMenu.add(colorAtom);
      
      colorFunc = new JMenuItem("color by functional group");
      colorFunc.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, modifier));
      colorFunc.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {colorFuncActionPerformed(evt);}  });
      modelMenu.add(colorFunc);
      
      average = new JMenuItem("show average model");
      average.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {averageActionPerformed(evt);}  });
      modelMenu.add(average);
      
      modelMenu.addSeparator();
      plotpK = new JMenuItem("plot pK");
      plotpK.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, modifier));
      plotpK.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {plotpKActionPerformed(evt);}  });
      modelMenu.add(plotpK);
      
      plotp2 = new JMenuItem("plot p2q2");
      plotp2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, modifier));
      plotp2.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {plotp2ActionPerformed(evt);}  });
      modelMenu.add(plotp2);
      
      modelMenu.addSeparator();
      quasProject = new JMenuItem("prepare Quasar project");
      quasProject.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {quasProjectActionPerformed(evt);}  });
      // Becomes enabled only after a Quasar file is read successfully, and it in turn enables the
      // four command-file items.
      quasProject.setEnabled(false);
      modelMenu.add(quasProject);
      
      command1 = new JMenuItem("command file: generate models");
      command1.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {command1ActionPerformed(evt);}  });
      modelMenu.add(command1);
      
      command2 = new JMenuItem("command file: continue evolution");
      command2.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {command2ActionPerformed(evt);}  });
      modelMenu.add(command2);
      
      command3 = new JMenuItem("command file: evaluate models");
      command3.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {command3ActionPerformed(evt);}  });
      modelMenu.add(command3);
      
      command4 = new JMenuItem("command file: close command file");
      command4.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {command4ActionPerformed(evt);}  });
      modelMenu.add(command4);
      menu.add(modelMenu);
   
      JMenu helpMenu = new JMenu("Help");
      JMenuItem help = new JMenuItem("Mouse and key functions");
      help.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {showHelpActionPerformed(evt);}  });
      helpMenu.add(help);   
      menu.add(helpMenu);
      
      disableMenus();
   }
      
   /**
    * Disables every menu item held in a field. The loaders, the Quasar reader and quasProject turn
    * the relevant ones back on.
    */
   private void disableMenus() {
      deleteLigand.setEnabled(false);
      deleteLigandClick.setEnabled(false);
      forceFieldTypes.setEnabled(false);
      partialCharges.setEnabled(false);
      expIC50.setEnabled(false);
      readIndSolv.setEnabled(false);
      readGenericSolv.setEnabled(false);
      readEntropy.setEnabled(false);
      readInternal.setEnabled(false);
      calcEntropy.setEnabled(false);
      calcSolvation.setEnabled(false);
      writePDB.setEnabled(false);
      prepareStandard.setEnabled(false);
      newTest.setEnabled(false);
      colorAtom.setEnabled(false);
      colorFunc.setEnabled(false);
      average.setEnabled(false);
      plotpK.setEnabled(false); 
      plotp2.setEnabled(false);
      quasProject.setEnabled(false);
      command1.setEnabled(false);
      command2.setEnabled(false);
      command3.setEnabled(false);
      command4.setEnabled(false);
   }      
   
   /**
    * Renames the current log file to the file chosen, in the chosen directory.
    */
   private void logFileActionPerformed(ActionEvent evt) {
      // The log keeps its contents because the file is renamed, not copied. Once renamed,
      // logFileName no longer equals "none", so the close paths keep the file. A cancelled dialog
      // changes nothing.
      String fileDirectory = System.getProperty("user.dir");
      FileDialog file = new FileDialog(frame, "Define log file", FileDialog.SAVE);
      file.setDirectory(fileDirectory);
      file.setVisible(true);
      String outName = file.getFile();
      if (outName == null) return;
      fileDirectory = file.getDirectory();
      file.dispose();
   
      File f = new File(fileDirectory,outName);
      if (f != null) {
         new File(logFileName).renameTo(f);
         logFileName = f.getPath();
       
         logText.append(" Log file: "+logFileName+"\n"); 
         logText.setCaretPosition(logText.getDocument().getLength());
      }
   }

   /**
    * Closes the log and exits at once, without confirmation and without saving preferences.
    */
   private void quitProgramActionPerformed(ActionEvent evt) {
      try{
         log.flush();
         log.close();
         if (logFileName.equals("none")) {
            File f = new File(logFileName);
            f.delete();
         }
      } catch (IOException e) {
         JOptionPane.showMessageDialog(null,
           "Could not close log file", "Warning", JOptionPane.WARNING_MESSAGE);
      }
      
      System.exit(0);    
   }

   /**
    * The menu label always names the mode that a further click switches to.
    */
   private void stereoActionPerformed(ActionEvent evt) {
      stereoFlag = !stereoFlag;
      JMenuItem it = (JMenuItem)evt.getSource();
      if (stereoFlag) it.setText("mono");
      else it.setText("stereo");
      panel.display(); 
   }
  
   /**
    * The chooser starts from the menu item's background color. getRGBComponents fills the existing
    * backColor array with RGBA floats in 0..1, and the next display uses them as the clear color.
    */
   private void backgroundActionPerformed(ActionEvent evt) {
      Component comp = (Component) evt.getSource();
      Color newColor = JColorChooser.showDialog(null,"Choose new background color",comp.getBackground());
      if (newColor == null) return;
      backColor = newColor.getRGBComponents(backColor);
      panel.display();
   } 

   /**
    * Shared by the Setup multiple-ligand item and the Induced Fit read item. The chosen name and
    * directory are stored as setup input or as induced-fit input, depending on the mode flag, and
    * setupFilePath takes the dialog's directory. A cancel returns before any item is enabled.
    */
   private void multipleLigandsActionPerformed(ActionEvent evt) {
      String fileDirectory = setupFilePath;
      FileDialog file = new FileDialog(frame, "Select file with multiple ligands (PDB format)" , FileDialog.LOAD);
      file.setDirectory(fileDirectory);
      file.setVisible(true);
      String outName = file.getFile();
      fileDirectory = file.getDirectory();
      setupFilePath = file.getDirectory();
                
      if (drawPrepareFlag) { 
         setupInputFile = outName; 
         pathToSetup = fileDirectory;
      }else if (drawEnvelopeFlag) { 
         indFitInputFile = outName; 
         pathToInducedFit = fileDirectory;
      }
      file.dispose();
              
      if (outName == null) return;
      File f = new File(fileDirectory,outName);
      if (f != null) {
         SetupPart.readMultipleLigands(f); 
         listFlag = true;
         // Setup mode gets one check box per ligand; envelope mode gets the grid with family
         // toggles.
         if (drawPrepareFlag) ligandViewSetup();
         else if (drawEnvelopeFlag) ligandView();
         panel.display();        
      }
      deleteLigand.setEnabled(true);
      deleteLigandClick.setEnabled(true);
      forceFieldTypes.setEnabled(true);
      partialCharges.setEnabled(true);
      expIC50.setEnabled(true);
      readIndSolv.setEnabled(true);
      readGenericSolv.setEnabled(true);
      readEntropy.setEnabled(true);
      readInternal.setEnabled(true);
      calcEntropy.setEnabled(true);
      calcSolvation.setEnabled(true);
      writePDB.setEnabled(true);
      if (drawEnvelopeFlag) {
         prepareStandard.setEnabled(true);
         newTest.setEnabled(true);
      }
   }
  
   /**
    * No file dialog is opened here. pathToSetup is copied from setupFilePath after
    * SetupPart.readSingleLigands returns, and the data items are enabled unconditionally.
    */
   private void singleLigandsActionPerformed(ActionEvent evt) { 
      drawPrepareFlag = true;
      drawEnvelopeFlag = false;
      drawQuasarFlag = false;
      SetupPart.readSingleLigands();
      pathToSetup = setupFilePath;
      listFlag = true;
      ligandViewSetup();
      panel.display();
      deleteLigand.setEnabled(true);
      deleteLigandClick.setEnabled(true);
      forceFieldTypes.setEnabled(true);
      partialCharges.setEnabled(true);
      expIC50.setEnabled(true);
      readIndSolv.setEnabled(true);
      readGenericSolv.setEnabled(true);
      readEntropy.setEnabled(true);
      readInternal.setEnabled(true);
      calcEntropy.setEnabled(true);
      calcSolvation.setEnabled(true);
      writePDB.setEnabled(true);
   }
  
   /**
    * Same flow as the single-ligand loader, with a different SetupPart reader.
    */
   private void mmLigandsActionPerformed(ActionEvent evt) { 
      drawPrepareFlag = true;
      drawEnvelopeFlag = false;
      drawQuasarFlag = false;
      SetupPart.readMacroModelLigands();
      pathToSetup = setupFilePath;
      listFlag = true;
      ligandViewSetup();
      panel.display();
      deleteLigand.setEnabled(true);
      deleteLigandClick.setEnabled(true);
      forceFieldTypes.setEnabled(true);
      partialCharges.setEnabled(true);
      expIC50.setEnabled(true);
      readIndSolv.setEnabled(true);
      readGenericSolv.setEnabled(true);
      readEntropy.setEnabled(true);
      readInternal.setEnabled(true);
      calcEntropy.setEnabled(true);
      calcSolvation.setEnabled(true);
      writePDB.setEnabled(true);     
   }
      
   /**
    * Sets pathToSetup to the dialog's directory even when the dialog is cancelled, but the items
    * stay disabled in that case.
    */
   private void sdfLigandsActionPerformed(ActionEvent evt) {
      drawPrepareFlag = true;
      drawEnvelopeFlag = false;
      drawQuasarFlag = false; 
      String fileDirectory = setupFilePath;
      FileDialog file = new FileDialog(frame, "Select file with ligands (SDF format" , FileDialog.LOAD);
      file.setDirectory(fileDirectory);
      file.setVisible(true);
      String outName = file.getFile();
      fileDirectory = file.getDirectory();
      setupFilePath = file.getDirectory();
      pathToSetup = fileDirectory;
      file.dispose();
              
      if (outName == null) return;
      File f = new File(fileDirectory,outName);
      if (f != null) {
         SetupPart.readSDFLigands(f); 
         listFlag = true;
         ligandViewSetup();
         panel.display();        
      }
      deleteLigand.setEnabled(true);
      deleteLigandClick.setEnabled(true);
      forceFieldTypes.setEnabled(true);
      partialCharges.setEnabled(true);
      expIC50.setEnabled(true);
      readIndSolv.setEnabled(true);
      readGenericSolv.setEnabled(true);
      readEntropy.setEnabled(true);
      readInternal.setEnabled(true);
      calcEntropy.setEnabled(true);
      calcSolvation.setEnabled(true);
      writePDB.setEnabled(true);     
   }
  
   /**
    * Deletes the single ticked ligand. It refuses in multi-select mode, counts the ticked boxes
    * and needs exactly one. Atoms whose residue name equals the box text are marked 1 and all
    * others 0, then SetupPart.removeAtoms and removeLigand run. The list is rebuilt, and every
    * ligand and atom is shown again.
    */
   private void deleteLigandActionPerformed(ActionEvent evt) {
      int which = 0, num = 0;
      String res = null;
     
      if (!singleFlag) {
         JOptionPane.showMessageDialog(null,
            "Ligands can only be deleted one-by-one", "Warning", JOptionPane.WARNING_MESSAGE);
         return;
      }
     
      if (singleFlag == true) {
         num = 0;
         for (int i = 0; i < ligBox.size(); i++) {
            JCheckBox cb = ligBox.get(i);
            if (cb.isSelected()) {
               res = cb.getText();
               which = i;
               num++;
            } 
         }
         if (num > 1) {
            JOptionPane.showMessageDialog(null,
               "Ligands can only be deleted one-by-one", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
         }
         if (num == 0) {
            JOptionPane.showMessageDialog(null,
               "No ligand selected", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
         }
       
         // which is the ligand's 0-based position in the list.
         logText.append(String.format(" Ligand %d %s will be deleted\n", which, res));
   
         for (int n = 0; n < SetupPart.atom.size(); n++) {
           SetupAtom at = SetupPart.atom.get(n);
            at.mark = 0;
         }
         for (int n = 0; n < SetupPart.atom.size(); n++) {
            SetupAtom at = SetupPart.atom.get(n);
            if (at.rnam.equals(res)) at.mark = 1;
         }
         SetupPart.removeAtoms();
         SetupPart.removeLigand(res);
         ligandViewSetup();
       
         for (int i = 0; i < ligBox.size(); i++) {
            JCheckBox cb = ligBox.get(i);
            cb.setSelected(true);
         } 
         for (int i = 0; i < SetupPart.atom.size(); i++)   {
            SetupAtom at = SetupPart.atom.get(i);
            at.showIt = true;
         }
       
         drawPrepareFlag = true;
         listFlag = true;
         panel.display();
      }
   }    
  
   /**
    * Only enters pick mode. mouseClicked performs the deletion and keyPressed leaves the mode on
    * Escape. The prompt stays in the title until then.
    */
   private void deleteLigandClickActionPerformed(ActionEvent evt) {
      clickAtomFlag = true;
      frame.setTitle("Click an atom in the ligand to delete, <Esc> to end");
   }
   
   /**
    * Runs assignBondTypes, assignHybrid, assignDonorAcceptor and assignRings in this order before
    * assigning per-atom types. ffSet is reset for all atoms, then each atom is passed on only
    * while its ffSet is still 0, so an atom set during an earlier atom's call is skipped.
    */
   private void forceFieldTypesActionPerformed(ActionEvent evt) {
      logText.append(" assign force field types...\n");
      SetupPart.assignBondTypes();
      SetupPart.assignHybrid();
      SetupPart.assignDonorAcceptor();
      SetupPart.assignRings();
    
      for (int i = 0; i < SetupPart.atom.size(); i++) {
         SetupAtom at = SetupPart.atom.get(i);
         at.ffSet = 0;
      }
      for (int i = 0; i < SetupPart.atom.size(); i++) {
         SetupAtom at = SetupPart.atom.get(i);
         if (at.ffSet == 0) SetupPart.assignForceFieldTypes(at);
      }   
      logText.setCaretPosition(logText.getDocument().getLength());
   }
   
   private void partialChargesActionPerformed(ActionEvent evt) {
      logText.append(" read partial charges...\n");
      SetupPart.readPartialCharges();
      logText.setCaretPosition(logText.getDocument().getLength());
   }
  
   private void expIC50ActionPerformed(ActionEvent evt) {
      String fileDirectory = pathToSetup;
      FileDialog file = new FileDialog(frame, "Select file with experimental IC50/Ki values", FileDialog.LOAD);
      file.setDirectory(fileDirectory);
      file.setVisible(true);
      String outName = file.getFile();
      logText.append(" read exp. IC50 values from "+outName+"\n");
      if (outName == null) return;
      file.dispose();
      // The path is the chosen directory joined directly to the chosen file name.
      String path = file.getDirectory()+outName;
      SetupPart.readIC50Values(path);
      logText.setCaretPosition(logText.getDocument().getLength());
   }
   
   /**
    * The four value readers follow one pattern: the dialog opens at pathToSetup, a cancel returns,
    * a line is logged, and the directory joined to the file name goes to the matching SetupPart
    * reader.
    */
   private void readIndSolvActionPerformed(ActionEvent evt) {
      String fileDirectory = pathToSetup;
      FileDialog file = new FileDialog(frame, "Select file with individual solvation energies", FileDialog.LOAD);
      file.setDirectory(fileDirectory);
      file.setVisible(true);
      String outName = file.getFile();
      if (outName == null) return;
      logText.append(" read individual solvation energy values from "+outName+"\n");
      file.dispose();
      String path = file.getDirectory()+outName;
      SetupPart.readIndSolvationEnergies(path);
      logText.setCaretPosition(logText.getDocument().getLength());
   }
   
   private void readGenericSolvActionPerformed(ActionEvent evt) {
      String fileDirectory = pathToSetup;
      FileDialog file = new FileDialog(frame, "Select file with generic solvation energies", FileDialog.LOAD);
      file.setDirectory(fileDirectory);
      file.setVisible(true);
      String outName = file.getFile();
      if (outName == null) return;
      logText.append(" read generic solvation energy values from "+outName+"\n");
      file.dispose();
      String path = file.getDirectory()+outName;
      SetupPart.readGenericSolvationEnergies(path);
      logText.setCaretPosition(logText.getDocument().getLength());
   }
  
   private void  readEntropyActionPerformed(ActionEvent evt) {
      String fileDirectory = pathToSetup;
      FileDialog file = new FileDialog(frame, "Select file with entropy values", FileDialog.LOAD);
      file.setDirectory(fileDirectory);
      file.setVisible(true);
      String outName = file.getFile();
      if (outName == null) return;
      logText.append(" read entropy values from "+outName+"\n");
      file.dispose();
      String path = file.getDirectory()+outName;
      SetupPart.readEntropyValues(path);
      logText.setCaretPosition(logText.getDocument().getLength());
   }
  
   private void  readInternalActionPerformed(ActionEvent evt) {
      FileDialog file = new FileDialog(frame, "Select file with internal strain values", FileDialog.LOAD);
      file.setDirectory(pathToSetup);
      file.setVisible(true);
      String outName = file.getFile();
      if (outName == null) return;
      logText.append(" read internal energy values from "+outName+"\n");
      file.dispose();
      String path = file.getDirectory()+outName;
      SetupPart.readInternalStrainValues(path);
      logText.setCaretPosition(logText.getDocument().getLength());
   }
 
  /**
   * Runs the same four assignment steps as the force-field item before calculateEntropy, so
   * entropy can be calculated without assigning force field types first.
   */
  private void  calcEntropyActionPerformed(ActionEvent evt) {
      logText.append(" Calculate entropy values...\n");
      SetupPart.assignBondTypes();
      SetupPart.assignHybrid();
      SetupPart.assignDonorAcceptor();
      SetupPart.assignRings();
      SetupPart.calculateEntropy();
      logText.setCaretPosition(logText.getDocument().getLength());
   }
  
   /**
    * A Solvation instance is created before the static solvationEnergy call. Each result goes to
    * both the log file and the text area, with the name padded to four characters and the energy
    * in eight columns with three decimals: -12.3456 prints as " -12.346". Write errors are
    * ignored.
    */
   private void  calcSolvationActionPerformed(ActionEvent evt) {
      logText.append(" Calculate solvation energy values...\n");
      new Solvation();
      Solvation.solvationEnergy();
      try {
         log.write("\n Calculated solvation energies:\n");
         for (int i = 0; i < SetupPart.ligand.size(); i++) {
            Ligand lig = SetupPart.ligand.get(i);
            log.write(String.format(" Ligand %-4s: E(solv) %8.3f\n",lig.lig_name,lig.dgs));
            logText.append(String.format(" Ligand %-4s: E(solv) %8.3f\n",lig.lig_name,lig.dgs));
         }
      } catch(IOException e) {}
      logText.setCaretPosition(logText.getDocument().getLength());
   }
  
   /**
    * The dialog starts in setupFilePath, and SetupPart.writePDBExtendedFile writes to the chosen
    * path. The log line is appended before the write runs.
    */
   private void  writePDBActionPerformed(ActionEvent evt) {
      String fileDirectory = setupFilePath;
      FileDialog file = new FileDialog(frame, "Define output file for ligands (PDB extended format)", FileDialog.SAVE);
      file.setDirectory(fileDirectory);
      file.setVisible(true);
      String outName = file.getFile();
      if (outName == null) return;
      logText.append(" File "+outName+"written\n");
      file.dispose();
      String path = file.getDirectory()+outName;
      SetupPart.writePDBExtendedFile(path);
      logText.setCaretPosition(logText.getDocument().getLength());
   }
   
   /**
    * DisplaySetup's return value picks the case in prepareDisplayListSetup: 0 lines, 1 cylinders
    * with joint spheres, 2 van der Waals spheres. listFlag forces the rebuild.
    */
   private void  ligandDisplayActionPerformed(ActionEvent evt) {
      ligandDisplayType = DisplaySetup.showDialog(frame,frame);
      listFlag = true;
      panel.display();
   }   
   
   /**
    * selectNo is set to 3 before the dialog opens and is saved on exit. Afterwards, the versioned
    * program file, quasar.par and the run script are copied from exeDirectory into
    * pathToInducedFit. Each destination joins that directory and the file name directly. The third
    * copy argument is false only for quasar.par.
    */
   private void prepareStandardActionPerformed(ActionEvent evt) { 
      logText.append(" prepare command file for standard action\n");
      selectNo = 3;
      InducedFitDialog.showDialog(frame, frame);
    
      String source = exeDirectory+envelopeVersion;
      String dest = pathToInducedFit+envelopeVersion;
      FileCopy.copyFile(source,dest,true);
      source = exeDirectory+"quasar.par";
      dest = pathToInducedFit+"quasar.par";
      FileCopy.copyFile(source,dest,false);
      source = exeDirectory+"Run_Quasar_IndFitX";
      dest = pathToInducedFit+"Run_Quasar_IndFitX";
      FileCopy.copyFile(source,dest,true);
    
      logText.append(" InducedFit exe and quasar.par copied\n");    
      String mess = "Job Quasar Induced-Fit prepared\n"
        + "To launch the job, double-click <Run_Quasar_IndFitX> in "+pathToInducedFit;
      JOptionPane.showMessageDialog(null, mess, "Information", JOptionPane.INFORMATION_MESSAGE);
   }
  
   /**
    * Same as the standard-project item, but with selectNo 4.
    */
   private void newTestActionPerformed(ActionEvent evt) { 
      logText.append(" prepare command file for new test ligands\n");
      selectNo = 4;
      InducedFitDialog.showDialog(frame, frame);
    
      String source = exeDirectory+envelopeVersion;
      String dest = pathToInducedFit+envelopeVersion;
      FileCopy.copyFile(source,dest,true);
      source = exeDirectory+"quasar.par";
      dest = pathToInducedFit+"quasar.par";
      FileCopy.copyFile(source,dest,false);
      source = exeDirectory+"Run_Quasar_IndFitX";
      dest = pathToInducedFit+"Run_Quasar_IndFitX";
      FileCopy.copyFile(source,dest,true);
    
      logText.append(" InducedFit exe and quasar.par copied\n");    
      String mess = "Job Quasar Induced-Fit prepared\n"
        + "To launch the job, double-click <Run_Quasar_IndFitX> in "+pathToInducedFit;
      JOptionPane.showMessageDialog(null, mess, "Information", JOptionPane.INFORMATION_MESSAGE);
   }
   
    /**
     * Switches to Quasar mode and stores the chosen directory in pathToQuasar and
     * userDirectoryPath. The log line is appended before the cancel check.
     */
    private void  quasarFileActionPerformed(ActionEvent evt) {
      drawPrepareFlag = false;
      drawEnvelopeFlag = false;
      drawQuasarFlag = true;
      String fileDirectory = pathToQuasar;
      FileDialog file = new FileDialog(frame, "Select Quasar input file or model", FileDialog.LOAD);
      file.setDirectory(fileDirectory);
      file.setVisible(true);
      String outName = file.getFile();
      fileDirectory = file.getDirectory();
      userDirectoryPath = file.getDirectory();
      pathToQuasar = fileDirectory;
      file.dispose();
      logText.append(" Quasar file "+outName+" read\n");
      if (outName == null) return;
    
      File f = new File(fileDirectory,outName);
      if (f != null) {
         // A file that cannot be read leaves the view as it was.
         if (QuasarPart.prepareModel(f) == 0) return;
         listFlag = true;
         ligandViewQuasar();
         // Triangles are rebuilt from the new atoms before the redraw, so list 140 draws the
         // current envelope.
         CreateTriangles.createTriangles();
         panel.display();
         quasProject.setEnabled(true);
         // The coloring, averaging and plot items are enabled only when QuasarPart.familyFlag is
         // set.
         if (QuasarPart.familyFlag) {
            colorAtom.setEnabled(true);
            colorFunc.setEnabled(true);
            average.setEnabled(true);
            plotpK.setEnabled(true);
            plotp2.setEnabled(true);
         }
      }
      // These two calls repeat the ligand-list rebuild and redraw done above.
      ligandViewQuasar();
      panel.display();
   }
  
   /**
    * After the display-options dialog, the frame is resized and moved from frameWidth,
    * frameHeight, posX and posY, picking up any new values.
    */
   private void optionActionPerformed(ActionEvent evt) {
      DisplayQuasar.showDialog(frame, frame);
      frame.setSize(frameWidth+frameX,frameHeight+frameY);
      frame.setLocation(posX,posY);
      listFlag = true;
      panel.display();
   }  
  
   /**
    * Restores atom colors and marks functional-group coloring as off before the list rebuild.
    */
   private void colorAtomActionPerformed(ActionEvent evt){
        QuasarPart.setAtomColors(); 
        fncGrpAna_flg = false;
        listFlag = true;
        panel.display();
   }        
   
   private void colorFuncActionPerformed(ActionEvent evt){
      if (fncGrpAna_col) {
         QuasarPart.setFunctionalGroupColors();
         fncGrpAna_flg = true;
         listFlag = true;
         panel.display();
      }
   }
  
   /**
    * Envelope atoms run from index nsvwl to natom. Each gets the name VL0 to VL9 from its entry in
    * mfp_sav, offset by nsvwl. For example, atom nsvwl+2 with mfp_sav[2] = 7 becomes VL7, and
    * other values leave the name unchanged. showAverageFlag then makes the list builder draw the
    * vwlco coordinates.
    */
   private void averageActionPerformed(ActionEvent evt){
      for (int n = QuasarPart.nsvwl; n < QuasarPart.natom; n++) {
         QuasarAtom at = QuasarPart.atom.get(n);
         switch(QuasarPart.mfp_sav[n - QuasarPart.nsvwl]){
            case 0: at.arnam[0]="VL0"; break;
            case 1: at.arnam[0]="VL1"; break;
            case 2: at.arnam[0]="VL2"; break;
            case 3: at.arnam[0]="VL3"; break;
            case 4: at.arnam[0]="VL4"; break;
            case 5: at.arnam[0]="VL5"; break;
            case 6: at.arnam[0]="VL6"; break;
            case 7: at.arnam[0]="VL7"; break;
            case 8: at.arnam[0]="VL8"; break;
            case 9: at.arnam[0]="VL9"; break;
         }
      }
      showAverageFlag = true;
      QuasarPart.transferVWLType();
      listFlag = true;
      panel.display();
   }    
   
   /**
    * Both plot items refuse when QuasarPart.plotFlag is false; otherwise plotflg selects which
    * plot QuasarPlot shows.
    */
   private void plotpKActionPerformed(ActionEvent evt) { 
      if (!QuasarPart.plotFlag) {
         JOptionPane.showMessageDialog(null,
            "No plot data available","Error" ,JOptionPane.ERROR_MESSAGE);
         return;       
      }   
      plotflg = 'k';    
      QuasarPlot.showDialog(frame, frame);           
   }
  
   private void plotp2ActionPerformed(ActionEvent evt) { 
      if (!QuasarPart.plotFlag) {
         JOptionPane.showMessageDialog(null,
            "No plot data available","Error" ,JOptionPane.ERROR_MESSAGE);
         return;       
      }
      plotflg = 'g';    
      QuasarPlot.showDialog(frame, frame);           
   } 
   
   /**
    * After the project dialog, all four command-file items become usable.
    */
   private void  quasProjectActionPerformed(ActionEvent evt) {
      QuasarCommand.showDialog(frame, frame);
      command1.setEnabled(true);
      command2.setEnabled(true);
      command3.setEnabled(true);
      command4.setEnabled(true);
   }
   
   /**
    * Model generation opens two dialogs in sequence.
    */
   private void  command1ActionPerformed(ActionEvent evt) {
      QuasarCommandModel.showDialog(frame, frame);  
      QuasarCommandModelCont.showDialog(frame, frame);
   } 
   
   private void  command2ActionPerformed(ActionEvent evt) {
      QuasarCommandContEvo.showDialog(frame, frame);
   }
   
   private void  command3ActionPerformed(ActionEvent evt) {
      QuasarEvaluate.showDialog(frame, frame); 
   }
      
   /**
    * Ends the command file with an empty line and a line holding 0, and closes it. It then copies
    * the Quasar program, quasar.par and the run script into pathToQuasar. The program file name is
    * joined without a separator; the other two names get a "/".
    */
   private void  command4ActionPerformed(ActionEvent evt) {
      if (com != null) {
         com.println("\n0");
         com.close();
      }
      logText.append(" Quasar command file closed\n");
    
      String source = exeDirectory+quasarVersion;
      String dest = pathToQuasar+quasarVersion;
      FileCopy.copyFile(source, dest, true);
      source = exeDirectory+"quasar.par";
      dest = pathToQuasar+"/quasar.par";
      FileCopy.copyFile(source,dest,false);
      source = exeDirectory+"Run_Quasar_ModBldX";
      dest = pathToQuasar+"/Run_Quasar_ModBldX";
      FileCopy.copyFile(source,dest,true);
    
      logText.append(" Quasar exe and quasar.par copied\n");    
      String mess = "Job Quasar Modelbuilding prepared\n"
        + "To launch the job, double-click <Run_Quasar_ModBldX> in "+pathToQuasar;
      JOptionPane.showMessageDialog(null, mess, "Information", JOptionPane.INFORMATION_MESSAGE);
   }
   
   private void  showHelpActionPerformed(ActionEvent evt) {
      Help.showDialog(frame, frame);
   }
    
   /**
    * Rebuilds the right-hand list for setup mode, creating boxArea and pane once and reusing them.
    * Each ligand gets a ticked box whose text and action command are its name, so ligBox index i
    * belongs to SetupPart.ligand index i. revalidate and repaint are needed because components
    * change after the frame is shown.
    */
   private void ligandViewSetup() { 
      ligBox.clear();
      if (boxArea == null) boxArea = new JPanel();
      boxArea.removeAll();
      
      boxArea.setLayout(new BoxLayout(boxArea,BoxLayout.Y_AXIS));
      if (pane == null)
        pane = new JScrollPane(boxArea);
      pane.setPreferredSize(new Dimension(controlPanelWidth,ligandPanelHeight-10));
      
      // Adding the same pane again moves it rather than duplicating it, because Swing removes a
      // component from its current parent before adding it.
      ligandPanel.add(pane,BorderLayout.WEST);
      ligandPanel.setPreferredSize(new Dimension(controlPanelWidth,ligandPanelHeight));
      
      for (int i = 0; i < SetupPart.ligand.size(); i++) {
         Ligand lig = SetupPart.ligand.get(i);
         String str = lig.lig_name;
         JCheckBox box = new JCheckBox(str,true); 
         box.setFont(new Font("Monospaced",Font.PLAIN,12));
         box.setActionCommand(str);
         box.addActionListener(this);
         ligBox.add(box);
         boxArea.add(box);
      }
      ligandPanel.revalidate();
      ligandPanel.repaint();
   }
   
   /**
    * Adds one box per run of consecutive atoms sharing the residue name in arnam[1], skipping VWL
    * atoms. lig counts the boxes and indexes QuasarPart.energy. For example, residues A01, A01,
    * A02, VWL give two boxes. Each label is the name padded to four characters plus dg0 in %8.3f,
    * such as "A01    -7.250". Red means arnam[2] is t.
    */
   private void ligandViewQuasar() { 
      ligBox.clear();
      if (boxArea == null) boxArea = new JPanel();
      boxArea.removeAll();
      
      boxArea.setLayout(new BoxLayout(boxArea,BoxLayout.Y_AXIS));
      if (pane == null)
        pane = new JScrollPane(boxArea);
      pane.setPreferredSize(new Dimension(controlPanelWidth,ligandPanelHeight-10));
      
      ligandPanel.add(pane,BorderLayout.WEST);
      ligandPanel.setPreferredSize(new Dimension(controlPanelWidth,ligandPanelHeight));
      String oldLig = "";
      int lig = 0;
      for (int i = 0; i < QuasarPart.natom; i++) {
         String resnam = QuasarPart.atom.get(i).arnam[1];
         if (!oldLig.equals(resnam) && !resnam.equals("VWL")) {
            String str = String.format("%-4s %8.3f",resnam,QuasarPart.energy.get(lig).dg0);
            JCheckBox box = new JCheckBox(str,true);
            if (QuasarPart.atom.get(i).arnam[2].equals("t")) box.setForeground(Color.RED);
            else box.setForeground(Color.GREEN.darker());
            box.setFont(new Font("Monospaced",Font.PLAIN,12));
            box.setActionCommand(resnam);
            box.addActionListener(this);
            ligBox.add(box);
            boxArea.add(box);
            oldLig = resnam;
            lig++;
         }
      }
      ligandPanel.revalidate();
      ligandPanel.repaint();
   }
  
   /**
    * Builds a two-column grid for the induced-fit view with one row per ligand. Column one holds
    * the ligand box, reset to train and dark green. Column two holds a visible toggle only on the
    * first ligand of each name run, otherwise a hidden box that keeps rows aligned. ABC1, ABC2,
    * XYZ1 give toggles with commands "1" and "3". Names need at least three characters.
    */
   private void ligandView() {
      ligBox.clear(); testBox.clear();
      if (boxArea == null) boxArea = new JPanel();
      boxArea.removeAll();
      
      GridLayout grid = new GridLayout();
      grid.setRows(SetupPart.ligand.size());
      grid.setColumns(2);
      boxArea.setLayout(grid);
      if (pane == null)
        pane = new JScrollPane(boxArea);
      pane.setPreferredSize(new Dimension(controlPanelWidth,ligandPanelHeight-10));
   
      ligandPanel.add(pane,BorderLayout.WEST);
      ligandPanel.setPreferredSize(new Dimension(controlPanelWidth,ligandPanelHeight));
   
      String sub = "";
      for (int i = 0; i < SetupPart.ligand.size(); i++) {
         Ligand lig = SetupPart.ligand.get(i);
         lig.stest = "train";
         String str = lig.lig_name;
         String s = str.substring(0,3);
         JCheckBox box = new JCheckBox(str,true);
         box.setFont(new Font("Monospaced",Font.PLAIN,12));
         box.setActionCommand(str);
         box.addActionListener(this);
         box.setForeground(Color.GREEN.darker());
         ligBox.add(box);
         boxArea.add(box); 
         String ss = String.format("%d",i+1);
         JCheckBox box1 = new JCheckBox(s,true);
     
         // one test/train toggle per ligand family (first three characters of the name)
         if (!s.equals(sub)) {
            box1.setFont(new Font("Monospaced",Font.PLAIN,12));
            box1.setActionCommand(ss);
            box1.addActionListener(this);
            box1.setSelected(false);
            testBox.add(box1);
            boxArea.add(box1);
            sub = s;
         } else {
            boxArea.add(box1);
            box1.setVisible(false);
         }
      }
      ligandPanel.revalidate();
      ligandPanel.repaint();
   }  
                       
                 
   /**
    * JOGL calls this once when the GL context is created. It places the default camera 55 units
    * back on the z axis, looking along +z. It turns on vsync through swap interval 1, alpha
    * blending, the depth test, two-sided lighting and smooth lines. Both lights get parameters,
    * but only LIGHT0 is enabled. The aspect ratio is about 1.45 for 965 by 665.
    */
   public void init(GLAutoDrawable drawable) {      
      GL2 gl = drawable.getGL().getGL2();
      gl.setSwapInterval(1);
      viewPos[0] = 0.0f;  viewPos[1] = 0.0f;  viewPos[2] = -55.0f;
      viewDir[0] = 0.0f;  viewDir[1] = 0.0f;  viewDir[2] = 1.0f;
      viewUp[0] = 0.0f;   viewUp[1] = 1.0f;   viewUp[2] = 0.0f;
         
      focallength = 40.0f;
      aperture = 21.0f;
      eyesep = focallength/30.0f;
      nearClip = 1.0f;
      farClip = 100.0f;
     
      xrot = 0.0f;
      yrot = 0.0f;
      zrot = 0.0f;
   
      gl.glClearColor(backColor[0],backColor[1],backColor[2],backColor[3]);
      gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
      gl.glShadeModel(GL2.GL_SMOOTH);
      gl.glEnable( GL.GL_BLEND);
      gl.glBlendFunc( GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA );
      gl.glEnable( GL.GL_DEPTH_TEST);
      float []ambient = {0.1f, 0.1f, 0.1f, 1.0f};
      float []diffuse = {1.0f, 1.0f, 1.0f, 1.0f};
      float []position0 =  {10.0f, 20.0f, 50.0f, 1.0f};
      float []position1 = { 10.0f, 20.0f, -50.0f, 1.0f};
    
      float []front_mat_shininess = {60.0f};
      float []front_mat_specular = {0.8f, 0.8f, 0.8f, 1.0f};
      float []front_mat_diffuse = {0.5f, 0.5f, 0.5f, 1.0f};
      float []back_mat_shininess = {60.0f};
      float []back_mat_specular = {0.6f, 0.6f, 0.6f, 1.0f};
      float []back_mat_diffuse = {0.3f, 0.3f, 0.3f, 1.0f};
        
      gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, ambient, 0);
      gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, diffuse, 0);
      gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, position0, 0);
      gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_AMBIENT, ambient, 0);
      gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_DIFFUSE, diffuse, 0);
      gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_POSITION, position1, 0);
      
      gl.glMaterialfv(GL.GL_FRONT, GL2.GL_SHININESS, front_mat_shininess, 0);
      gl.glMaterialfv(GL.GL_FRONT, GL2.GL_SPECULAR, front_mat_specular, 0);
      gl.glMaterialfv(GL.GL_FRONT, GL2.GL_DIFFUSE, front_mat_diffuse, 0);
      gl.glMaterialfv(GL.GL_BACK, GL2.GL_SHININESS, back_mat_shininess, 0);
      gl.glMaterialfv(GL.GL_BACK, GL2.GL_SPECULAR, back_mat_specular, 0);
      gl.glMaterialfv(GL.GL_BACK, GL2.GL_DIFFUSE, back_mat_diffuse, 0);
      
      gl.glLightModeli(GL2.GL_LIGHT_MODEL_TWO_SIDE, GL.GL_TRUE);
      
      gl.glEnable(GL2.GL_LIGHT0);
      gl.glEnable(GL2.GL_LIGHTING);
    
      gl.glMatrixMode(GL2.GL_PROJECTION);
      gl.glLoadIdentity();
      glu.gluPerspective(aperture, screenWidth/screenHeight, nearClip, farClip);
    
      gl.glMatrixMode(GL2.GL_MODELVIEW);
      gl.glLoadIdentity();
      gl.glTranslatef(viewPos[0],viewPos[1],viewPos[2]); 
      
      gl.glEnable(GL2.GL_POINT_SMOOTH);
      gl.glEnable(GL2.GL_LINE_SMOOTH);
      gl.glHint(GL2.GL_POINT_SMOOTH_HINT,GL.GL_NICEST);
   
  }
  
  /**
   * JOGL calls this for every panel.display(). It updates picking coordinates in setup mode and
   * recompiles the lists when listFlag is set. It may reset the camera, then applies this event's
   * rotations to the camera vectors and draws for the current mode.
   */
  public void display (GLAutoDrawable drawable) {  
      float[] fine = new float [3];
      float[][] u = new float [3][3];
       
      GL2 gl = drawable.getGL().getGL2();
      gl.glClearColor(backColor[0],backColor[1],backColor[2],backColor[3]);
     
      // Runs before any matrix is reset, so gluProject uses the projection, modelview and viewport
      // left by the previous frame. Those match the picture the user clicks on.
      if (drawPrepareFlag) transformCoords(gl);
     
      // Lists are compiled only on request, and listFlag is cleared only when a mode flag is set;
      // with no mode it stays set.
      if (listFlag == true) {
         if (drawPrepareFlag || drawEnvelopeFlag) { 
            prepareDisplayListSetup(gl);
            listFlag = false;
         }
         else if (drawQuasarFlag) {
            prepareDisplayListQuasar(gl);
            listFlag = false;
         }
      }
   
      // Restores the start camera, but 45 units back instead of init's 55, and rebuilds focus and
      // right from it.
      if (centerFlag) {
         centerFlag = false;
       
         viewPos[0] = 0.0f;  viewPos[1] = 0.0f;  viewPos[2] = -45.0f;
         viewDir[0] = 0.0f;  viewDir[1] = 0.0f;  viewDir[2] = 1.0f;
         viewUp[0] = 0.0f;   viewUp[1] = 1.0f;   viewUp[2] = 0.0f;

         focallength = 40.0f;
         aperture = 21.0f;
         eyesep = focallength/30.0f;
         nearClip = 1.0f;
         farClip = 100.0f;
       
         xrot = 0.0f;
         yrot = 0.0f;
         zrot = 0.0f;
       
         NormalizeVector(viewDir);
             
         focus[0] = viewPos[0] + focallength * viewDir[0];
         focus[1] = viewPos[1] + focallength * viewDir[1];
         focus[2] = viewPos[2] + focallength * viewDir[2];
      
         VxV(viewDir,viewUp,right);
         NormalizeVector(right);
         
         right[0] *= (eyesep/4.0);
         right[1] *= (eyesep/4.0);
         right[2] *= (eyesep/4.0);  
    
         gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
         gl.glMatrixMode(GL2.GL_PROJECTION);
         gl.glLoadIdentity();
         glu.gluPerspective(aperture, screenWidth/screenHeight, nearClip, farClip);
         gl.glMatrixMode(GL2.GL_MODELVIEW);
         gl.glLoadIdentity();
         glu.gluLookAt(viewPos[0]+right[0],  viewPos[1]+right[1], viewPos[2]+right[2],     
          focus[0],  focus[1], focus[2],  viewUp[0], viewUp[1], viewUp[2]);
       
         gl.glPushMatrix();
         gl.glTranslatef(0.0f, 0.0f, 0.0f);
         gl.glPopMatrix();
      }       
      gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
      
     
      // rotate the up vector about the viewing direction (axis-angle rotation matrix)
      if (Math.abs(zrot) > 1.01)  {
         // This is the Rodrigues form cos·I + (1-cos)·aaᵀ + sin·[a]× for the unit axis a. Angles
         // of magnitude 1.01 degrees or less are skipped. Drags give 1 degree per pixel, so a
         // one-pixel move does not rotate.
         float co = (float)Math.cos(Math.toRadians(zrot));
         float si = (float)Math.sin(Math.toRadians(zrot));
         float com = 1.0f - co;
        
         float uxx = viewDir[0]*viewDir[0];  float uxy = viewDir[0]*viewDir[1];
         float uxz = viewDir[0]*viewDir[2];  float uyy = viewDir[1]*viewDir[1];
         float uyz = viewDir[1]*viewDir[2];  float uzz = viewDir[2]*viewDir[2];
         
         u[0][0]=uxx+co*(1.0f-uxx); u[0][1]=uxy*com-viewDir[2]*si; u[0][2]=uxz*com+viewDir[1]*si;
         u[1][0]=uxy*com+viewDir[2]*si; u[1][1]=uyy+co*(1.0f-uyy); u[1][2]=uyz*com-viewDir[0]*si;
         u[2][0]=uxz*com-viewDir[1]*si; u[2][1]=uyz*com+viewDir[0]*si; u[2][2]=uzz+co*(1.0f-uzz);
           
         // viewUp is replaced only after MatrixMult returns a new array, so the product never
         // reads a partly updated vector.
         fine = MatrixMult(u,viewUp);
         for (int i = 0; i < 3; i++) viewUp[i] = fine[i];
      }
      
      // rotate the camera about the up vector
      if (Math.abs(yrot) > 1.01) {
         // viewPos is rotated as well, so the eye swings around the origin instead of turning in
         // place.
         float co = (float)Math.cos(Math.toRadians(yrot));
         float si = (float)Math.sin(Math.toRadians(yrot));
         float com = 1.0f - co;
        
         float uxx = viewUp[0]*viewUp[0]; float uxy = viewUp[0]*viewUp[1];
         float uxz = viewUp[0]*viewUp[2]; float uyy = viewUp[1]*viewUp[1];
         float uyz = viewUp[1]*viewUp[2]; float uzz = viewUp[2]*viewUp[2];
         
         u[0][0]=uxx+co*(1.0f-uxx); u[0][1]=uxy*com-viewUp[2]*si; u[0][2]=uxz*com+viewUp[1]*si;
         u[1][0]=uxy*com+viewUp[2]*si; u[1][1]=uyy+co*(1.0f-uyy); u[1][2]=uyz*com-viewUp[0]*si;
         u[2][0]=uxz*com-viewUp[1]*si; u[2][1]=uyz*com+viewUp[0]*si; u[2][2]=uzz+co*(1.0f-uzz);
         
         fine = MatrixMult(u,viewDir);
         for (int i = 0; i < 3; i++) viewDir[i] = fine[i]; 
         fine = MatrixMult(u,viewPos);
         for (int i = 0; i < 3; i++) viewPos[i] = fine[i]; 
  
      }
      // viewRight is recomputed here because viewDir has just changed. The pitch below rotates all
      // three camera vectors.
      VxV(viewDir,viewUp,viewRight);
      NormalizeVector(viewRight);
      
      // rotate the camera about the right vector
      if (Math.abs(xrot) > 1.01) {
         float co = (float)Math.cos(Math.toRadians(xrot));
         float si = (float)Math.sin(Math.toRadians(xrot));
         float com = 1.0f - co;
        
         float uxx = viewRight[0]*viewRight[0]; float uxy = viewRight[0]*viewRight[1];
         float uxz = viewRight[0]*viewRight[2]; float uyy = viewRight[1]*viewRight[1];
         float uyz = viewRight[1]*viewRight[2]; float uzz = viewRight[2]*viewRight[2];
         
         u[0][0]=uxx+co*(1.0f-uxx); u[0][1]=uxy*com-viewRight[2]*si; u[0][2]=uxz*com+viewRight[1]*si;
         u[1][0]=uxy*com+viewRight[2]*si; u[1][1]=uyy+co*(1.0f-uyy); u[1][2]=uyz*com-viewRight[0]*si;
         u[2][0]=uxz*com-viewRight[1]*si; u[2][1]=uyz*com+viewRight[0]*si; u[2][2]=uzz+co*(1.0f-uzz);
         
         fine = MatrixMult(u,viewDir);
         for (int i = 0; i < 3; i++) viewDir[i] = fine[i]; 
         fine = MatrixMult(u,viewPos);
         for (int i = 0; i < 3; i++) viewPos[i] = fine[i]; 
         fine = MatrixMult(u,viewUp);
         for (int i = 0; i < 3; i++) viewUp[i] = fine[i];  
      }
   
      // Renormalizing viewDir limits float drift from repeated rotations. focus lies focallength
      // (40) along it. right = normalized(viewDir x viewUp) * eyesep/4, about 0.333 with eyesep
      // 40/30.
      NormalizeVector(viewDir);
        
      for (int i = 0; i < 3; i++) focus[i] = viewPos[i] + focallength * viewDir[i];
     
      VxV(viewDir,viewUp,right);
      NormalizeVector(right);
      for (int i = 0; i < 3; i++) right[i] *= (eyesep/4.0f);
   
      // Setup and envelope modes share drawSetup and list 200.
      if (drawPrepareFlag) drawSetup(gl);
      else if (drawEnvelopeFlag) drawSetup(gl);
      else if (drawQuasarFlag) drawQuasar(gl);
      
      // glFinish waits until GL has completed the frame before the log caret is updated.
      gl.glFinish();
      logText.setCaretPosition(logText.getDocument().getLength());
   }
   
   /**
    * Stereo draws the same list twice. The left eye (viewPos - right) goes into a viewport shifted
    * left by screenWidth*stereoSep. Then only depth is cleared, and the right eye (viewPos +
    * right) is drawn shifted right, so both images stay. Mono looks from viewPos toward a point
    * one unit along viewDir instead of at focus.
    */
   private void drawSetup(GL2 gl) { 
    
      if (stereoFlag) {
         gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
         gl.glMatrixMode(GL2.GL_PROJECTION);
         gl.glLoadIdentity();
         glu.gluPerspective(aperture, screenWidth/screenHeight, nearClip, farClip);
         gl.glViewport((int)(-screenWidth*stereoSep),0,(int)screenWidth,(int)screenHeight);
         gl.glMatrixMode(GL2.GL_MODELVIEW);
         gl.glLoadIdentity();
         glu.gluLookAt(viewPos[0]-right[0],  viewPos[1]-right[1], viewPos[2]-right[2],
          focus[0],  focus[1], focus[2],  viewUp[0], viewUp[1], viewUp[2]);
         gl.glCallList(200);
         
         gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
         gl.glMatrixMode(GL2.GL_PROJECTION);
         gl.glLoadIdentity();
         glu.gluPerspective(aperture, screenWidth/screenHeight, nearClip, farClip);
         gl.glViewport((int)(screenWidth*stereoSep),0,(int)screenWidth,(int)screenHeight);
         gl.glMatrixMode(GL2.GL_MODELVIEW);
         gl.glLoadIdentity();
         glu.gluLookAt(viewPos[0]+right[0],  viewPos[1]+right[1], viewPos[2]+right[2],
          focus[0],  focus[1], focus[2],  viewUp[0], viewUp[1], viewUp[2]);
         gl.glCallList(200);
         
      } else {
         gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
         gl.glMatrixMode(GL2.GL_PROJECTION);
         gl.glLoadIdentity();
         glu.gluPerspective(aperture, screenWidth/screenHeight, nearClip, farClip);
         gl.glViewport(0,0,(int)screenWidth,(int)screenHeight);
         gl.glMatrixMode(GL2.GL_MODELVIEW);
         gl.glLoadIdentity();
         glu.gluLookAt(viewPos[0], viewPos[1], viewPos[2], 
                   viewPos[0]+viewDir[0], viewPos[1]+viewDir[1], viewPos[2]+viewDir[2],
                   viewUp[0], viewUp[1], viewUp[2]);
         
         gl.glCallList(200);
      }
   }
   
   /**
    * Uses the same two-pass stereo scheme as drawSetup, calling the ligand (100), vector (120) and
    * envelope (140) lists in that order.
    */
   private void drawQuasar(GL2 gl) {   
      if (stereoFlag) {
         gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
         gl.glMatrixMode(GL2.GL_PROJECTION);
         gl.glLoadIdentity();
         glu.gluPerspective(aperture, screenWidth/screenHeight, nearClip, farClip);
         gl.glViewport((int)(-screenWidth*stereoSep),0,(int)screenWidth,(int)screenHeight);
         gl.glMatrixMode(GL2.GL_MODELVIEW);
         gl.glLoadIdentity();
         glu.gluLookAt(viewPos[0]-right[0],  viewPos[1]-right[1], viewPos[2]-right[2],
          focus[0],  focus[1], focus[2],  viewUp[0], viewUp[1], viewUp[2]);
         gl.glCallList(100);
         gl.glCallList(120);
         gl.glCallList(140);
        
         gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
         gl.glMatrixMode(GL2.GL_PROJECTION);
         gl.glLoadIdentity();
         glu.gluPerspective(aperture, screenWidth/screenHeight, nearClip, farClip);
         gl.glViewport((int)(screenWidth*stereoSep),0,(int)screenWidth,(int)screenHeight);
         gl.glMatrixMode(GL2.GL_MODELVIEW);
         gl.glLoadIdentity();
         glu.gluLookAt(viewPos[0]+right[0],  viewPos[1]+right[1], viewPos[2]+right[2],
          focus[0],  focus[1], focus[2],  viewUp[0], viewUp[1], viewUp[2]);
         gl.glCallList(100);
         gl.glCallList(120);
         gl.glCallList(140);
         
      } else {
         gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
         gl.glMatrixMode(GL2.GL_PROJECTION);
         gl.glLoadIdentity();
         glu.gluPerspective(aperture, screenWidth/screenHeight, nearClip, farClip);
         gl.glViewport(0,0,(int)screenWidth,(int)screenHeight);
         gl.glMatrixMode(GL2.GL_MODELVIEW);
         gl.glLoadIdentity();
         glu.gluLookAt(viewPos[0], viewPos[1], viewPos[2],
                       viewPos[0]+viewDir[0], viewPos[1]+viewDir[1], viewPos[2]+viewDir[2],
                       viewUp[0], viewUp[1], viewUp[2]);   
         gl.glCallList(100);
         gl.glCallList(120);
         gl.glCallList(140);
      }
   }
   
   /**
    * Compiles display list 200 from the SetupPart atoms in the style that ligandDisplayType picks.
    * The list must be rebuilt whenever atoms, colors, visibility or style change, which is what
    * listFlag requests.
    */
   public void prepareDisplayListSetup(GL2 gl) {
      double dr,dx,dy,dz,dxy,alpha,beta,r,x1[] = {0,0,0},
       x2[] = {0,0,0}, midpoint[] = {0,0,0};
      float c1,c2,c3,c4;
      GLUquadric quad;
      int ind;
    
      // GL_COMPILE records the commands without running them; they are drawn only through
      // glCallList(200).
      gl.glNewList(200,GL2.GL_COMPILE); 
      switch(ligandDisplayType){
         case 0:
            gl.glDisable(GL2.GL_LIGHTING);
            gl.glLineWidth(2f);
            gl.glEnable(GL2.GL_LINE_SMOOTH);
            gl.glBegin(GL.GL_LINES);
            // The atnum comparison keeps one direction of each atom pair, so a bond listed on both
            // atoms is drawn once. A bond is drawn if either end is visible. The color changes at
            // the second vertex, giving a gradient between the two atom colors.
            for (int n = 0; n < SetupPart.atom.size(); n++) {
               SetupAtom at = SetupPart.atom.get(n);
               for (int j = 0; j < at.nb; j++) {
                  SetupAtom atj = at.bond[j];
                  if (atj.atnum > at.atnum){
                     for (int i = 0; i < 3; i++) {
                        x1[i] = at.xc[i];
                        x2[i] = atj.xc[i];    
                     }
                     if (at.showIt || atj.showIt) {
                       ind = at.color;
                       c1 = col[ind][0];
                       c2 = col[ind][1];
                       c3 = col[ind][2];
                       c4 = col[ind][3];
                       gl.glColor4f(c1, c2, c3, c4);
                       gl.glBegin(GL.GL_LINES);
                       gl.glVertex3d(x1[0], x1[1], x1[2]);
                       ind = atj.color;
                       c1 = col[ind][0];
                       c2 = col[ind][1];
                       c3 = col[ind][2];
                       c4 = col[ind][3];
                       gl.glColor4f(c1, c2, c3, c4);
                       gl.glVertex3d(x2[0], x2[1], x2[2]);
                    }
                  }
               }
            }
            gl.glEnd();
            gl.glEnable(GL2.GL_LIGHTING);
            break;
         // Each bond becomes two half-length cylinders of radius 0.07 with small spheres at the
         // joints, each half in its own atom's color. gluCylinder grows along +z from the current
         // origin.
         case 1:
            gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
            gl.glEnable(GL2.GL_COLOR_MATERIAL); 
    
            for (int n = 0; n < SetupPart.atom.size(); n++) {
               SetupAtom at = SetupPart.atom.get(n);
               for (int j = 0; j < at.nb; j++) {
                  SetupAtom atj = at.bond[j];
                  if (at.atnum > atj.atnum){
                     for (int i = 0; i < 3; i++) {
                        x1[i] = at.xc[i];
                        x2[i] = atj.xc[i];
                     }
                      
                     if (at.showIt || atj.showIt) {
                        // orient a cylinder along the bond: beta about z, then alpha about y
                        dx = x2[0] - x1[0];    
                        dy = x2[1] - x1[1];
                        dz = x2[2] - x1[2];
                        // alpha is the angle from +z, and beta is the heading in the xy plane. A
                        // bond along +x of length 1.5 gives alpha 90 and beta 0 degrees. A bond
                        // along -y gives beta acos(0) = 90, then 2π minus that, which is 270
                        // degrees. For a bond parallel to z, dxy becomes 0.01 so acos stays
                        // defined.
                        dr = Math.sqrt(dx*dx + dy*dy + dz*dz);
                        dxy = Math.sqrt(dx*dx + dy*dy);
                        alpha = Math.acos(dz/dr);
                        if (dxy == 0.0) dxy = 0.01;
                        beta = Math.acos(dx/dxy);
                        if (dy < 0.0) beta = 6.2831854 - beta;
                        
                        for (int i = 0; i < 3; i++) midpoint[i] = (x1[i]+x2[i])/2.0;
                 
                        ind = at.color;
                        c1 = col[ind][0];
                        c2 = col[ind][1];
                        c3 = col[ind][2];
                        c4 = col[ind][3];
                        gl.glColor4f(c1, c2, c3, c4);
                        gl.glMatrixMode(GL2.GL_MODELVIEW); 
                        gl.glPushMatrix();
                        gl.glTranslated (x1[0],x1[1],x1[2]);                       
                        gl.glRotated(Math.toDegrees(beta),0.0,0.0,1.0);
                        gl.glRotated(Math.toDegrees(alpha),0.0,1.0,0.0);
                        quad = glu.gluNewQuadric();
                        glu.gluCylinder(quad, 0.07f, 0.07f, dr/2.0,10,1);
                    
                     
                        quad = glu.gluNewQuadric();
                        glu.gluSphere(quad,0.07f,10,10);
                        gl.glPopMatrix();
                        
                        ind = atj.color;
                        c1 = col[ind][0];
                        c2 = col[ind][1];
                        c3 = col[ind][2];
                        c4 = col[ind][3];
                        gl.glColor4f(c1, c2, c3, c4);
                        gl.glMatrixMode(GL2.GL_MODELVIEW); 
                        gl.glPushMatrix();
                        gl.glTranslated (midpoint[0],midpoint[1],midpoint[2]);
                        gl.glRotated(Math.toDegrees(beta),0.0,0.0,1.0);
                        gl.glRotated(Math.toDegrees(alpha),0.0,1.0,0.0);
                        quad = glu.gluNewQuadric();
                        glu.gluCylinder(quad, 0.07f, 0.07f, dr/2.0,10,1);

                        gl.glPopMatrix();
                        gl.glPushMatrix();
                        gl.glTranslated (x2[0],x2[1],x2[2]);
                        quad = glu.gluNewQuadric();
                        glu.gluSphere(quad,0.07f,10,10);
                        gl.glPopMatrix();
                     }
                  }
               }
            }
            break;
         // Draws one sphere per visible atom, with its van der Waals radius and 30 slices and
         // stacks. Bonds are not drawn.
         case 2:
            gl.glEnable(GL2.GL_LIGHTING);
            gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
            gl.glEnable(GL2.GL_COLOR_MATERIAL); 
        
            for (int n = 0; n < SetupPart.atom.size(); n++) {
               SetupAtom at = SetupPart.atom.get(n);
               if (at.showIt) {  
                  ind = at.color;           
                  c1 = col[ind][0];
                  c2 = col[ind][1];
                  c3 = col[ind][2];
                  c4 = col[ind][3];
                  gl.glColor4f(c1, c2, c3, c4);
                  gl.glMatrixMode(GL2.GL_MODELVIEW); 
                  gl.glPushMatrix();
                  gl.glTranslated (at.xc[0],at.xc[1],at.xc[2]);
                  quad = glu.gluNewQuadric();
                  r = at.vdWRad; 
                  glu.gluSphere(quad,r,30,30); 
                  gl.glPopMatrix();
               }
            }
            break;
      }
      gl.glEndList();     
      // GL_NORMALIZE keeps lighting normals at unit length under the modelview transforms. The
      // clear afterwards leaves a blank frame in the background color until the draw routine runs.
      gl.glEnable(GL2.GL_NORMALIZE);
      gl.glClearColor(backColor[0],backColor[1],backColor[2],backColor[3]);
      gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
      gl.glFinish();
   }
   
   /**
    * Compiles three lists for the Quasar view: 100 for the ligand, 120 for vectors and 140 for the
    * envelope. Before that, envelope atom coordinates may be replaced by those of a selected model
    * file or by the average coordinates.
    */
   public void prepareDisplayListQuasar(GL2 gl) { 
      double dx,dy,dz,dxy,dr,alpha,beta,r;
      double[] midpoint,vnormal;
      float c1,c2,c3,c4; 
      int at1,at2,ind;
      QuasarAtom atom, atom1, atom2;
      GLUquadric quad;
    
      midpoint = new double[3];
      vnormal = new double[3];
     
      String resnam;
      String filePath;
      String line;
      // For model k, the file named by envDirectoryPath, the ligand name and .env is scanned, and
      // every line containing the name is a block header. ifit counts headers and wraps to 0 past
      // ifm_act. A block whose count differs from if_mod is skipped line by line. The matching
      // block supplies natom - nsvwl coordinate lines, so with if_mod 2 the second block is read.
      if (model != 0) { 
         resnam = QuasarPart.ligand[model-1].lig_name;
   
         // load the envelope coordinates of the selected induced-fit model
         filePath = QuasarPart.envDirectoryPath + resnam + ".env";
         File fp = new File(filePath);
         try {
            FileReader fr = new FileReader(fp);
            BufferedReader br = new BufferedReader(fr);
            ifit = 0;
      
            while ((line = br.readLine()) != null) {
               if (!line.contains(resnam)) continue;
               ++ifit;
               if (ifit > QuasarPart.ifm_act) ifit = 0;
               if (ifit != QuasarPart.if_mod) {
                  for (int n = QuasarPart.nsvwl; n < QuasarPart.natom; n++) line = br.readLine();
                  continue;
               }else {
                  for (int n = QuasarPart.nsvwl; n < QuasarPart.natom; n++) {
                     atom = QuasarPart.atom.get(n);
                     line = br.readLine();
                     line = line.trim();
                     String [] s = line.split("\\s+");
                     // Tokens 6 to 8 of each line hold x, y and z, shifted by QuasarPart.xsum. A
                     // read error leaves the coordinates loaded so far in place.
                     atom.xf[0] = Double.parseDouble(s[5])-QuasarPart.xsum[0];
                     atom.xf[1] = Double.parseDouble(s[6])-QuasarPart.xsum[1];
                     atom.xf[2] = Double.parseDouble(s[7])-QuasarPart.xsum[2];    
                  }
                  break;
               }
            }   
            br.close();
         } catch (IOException e) {}
      }
      // The average view overrides any model coordinates just loaded.
      if (showAverageFlag) {
         for (int n = QuasarPart.nsvwl; n < QuasarPart.natom; n++) {
            atom = QuasarPart.atom.get(n);
            for (int i = 0; i < 3; i++) {
               atom.xf[i] = atom.vwlco[i];
           }
         }
      }
      
      gl.glNewList(100,GL2.GL_COMPILE);   
      // ligandType 0 compiles an empty list, 1 draws lines, 2 draws cylinders, and 3 draws
      // spheres, skipping VWL atoms. Bonds come from QuasarPart.bond by atom index.
      switch(ligandType){
         case 0:
            gl.glEndList();
            break;
            
         case 1:
            gl.glDisable(GL2.GL_LIGHTING);
            gl.glLineWidth(2f);
            gl.glEnable(GL2.GL_LINE_SMOOTH);
            gl.glBegin(GL.GL_LINES);
            for (int n = 0; n < QuasarPart.nbond; n++) {
               at1 = QuasarPart.bond.get(n).b1;
               at2 = QuasarPart.bond.get(n).b2;   
               atom1 = QuasarPart.atom.get(at1);
               atom2 = QuasarPart.atom.get(at2);
               if (atom1.showIt || atom2.showIt) {
                  ind = atom1.color;
                  c1 = col[ind][0];
                  c2 = col[ind][1];
                  c3 = col[ind][2];
                  c4 = col[ind][3];
                  gl.glColor4f(c1, c2, c3, c4);
                  gl.glBegin(GL.GL_LINES);
                  gl.glVertex3d(atom1.xf[0], atom1.xf[1], atom1.xf[2]);
                  ind = atom2.color;
                  c1 = col[ind][0];
                  c2 = col[ind][1];
                  c3 = col[ind][2];
                  c4 = col[ind][3];
                  gl.glColor4f(c1, c2, c3, c4);
                  gl.glVertex3d(atom2.xf[0], atom2.xf[1], atom2.xf[2]);
               }
            }
            gl.glEnd();
            gl.glEnable(GL2.GL_LIGHTING);
            break;
            
         case 2:
            gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
            gl.glEnable(GL2.GL_COLOR_MATERIAL); 
        
            for (int n = 0; n < QuasarPart.nbond; n++) {
               at1 = QuasarPart.bond.get(n).b1;
               at2 = QuasarPart.bond.get(n).b2;   
               atom1 = QuasarPart.atom.get(at1);
               atom2 = QuasarPart.atom.get(at2);
                   
               if (atom1.showIt || atom2.showIt) {
                  dx = atom2.xf[0] - atom1.xf[0];    
                  dy = atom2.xf[1] - atom1.xf[1];
                  dz = atom2.xf[2] - atom1.xf[2];
                  dr = Math.sqrt(dx*dx + dy*dy + dz*dz);
                  dxy = Math.sqrt(dx*dx + dy*dy);
                  alpha = Math.acos(dz/dr);
                  if (dxy == 0.0) dxy = 0.01;
                  beta = Math.acos(dx/dxy);
                  if (dy < 0.0) beta = 6.2831854 - beta;
                  for (int i = 0; i < 3; i++) midpoint[i] = (atom1.xf[i]+atom2.xf[i])/2.0;
                 
                  ind = atom1.color;
                  c1 = col[ind][0];
                  c2 = col[ind][1];
                  c3 = col[ind][2];
                  c4 = col[ind][3];
                  gl.glColor4f(c1, c2, c3, c4);
                  gl.glMatrixMode(GL2.GL_MODELVIEW); 
                  gl.glPushMatrix();
                  gl.glTranslated (atom1.xf[0],atom1.xf[1],atom1.xf[2]);                        
                  gl.glRotated(Math.toDegrees(beta),0.0,0.0,1.0);
                  gl.glRotated(Math.toDegrees(alpha),0.0,1.0,0.0);
                  quad = glu.gluNewQuadric();
                  glu.gluCylinder(quad, 0.07f, 0.07f, dr/2.0,10,1);
                
                 
                  quad = glu.gluNewQuadric();
                  glu.gluSphere(quad,0.07f,10,10);
                  gl.glPopMatrix();
                
                  ind = atom2.color;
                  c1 = col[ind][0];
                  c2 = col[ind][1];
                  c3 = col[ind][2];
                  c4 = col[ind][3];
                  gl.glColor4f(c1, c2, c3, c4);
                  gl.glMatrixMode(GL2.GL_MODELVIEW); 
                  gl.glPushMatrix();
                  gl.glTranslated (midpoint[0],midpoint[1],midpoint[2]);                
                  gl.glRotated(Math.toDegrees(beta),0.0,0.0,1.0);
                  gl.glRotated(Math.toDegrees(alpha),0.0,1.0,0.0);
                  quad = glu.gluNewQuadric();
                  glu.gluCylinder(quad, 0.07f, 0.07f, dr/2.0,10,1);
                  gl.glPopMatrix();
                  gl.glPushMatrix();
                  gl.glTranslated (atom2.xf[0],atom2.xf[1],atom2.xf[2]);
                  quad = glu.gluNewQuadric();
                  glu.gluSphere(quad,0.07f,10,10);
                  gl.glPopMatrix();
               }
            }
            break;

         case 3:
            gl.glEnable(GL2.GL_LIGHTING);
            gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
            gl.glEnable(GL2.GL_COLOR_MATERIAL); 
        
            for (int n = 0; n < QuasarPart.natom; n++) {
               atom = QuasarPart.atom.get(n);
               if (atom.showIt && !atom.arnam[1].equals("VWL")) { 
                  ind = atom.color;           
                  c1 = col[ind][0];
                  c2 = col[ind][1];
                  c3 = col[ind][2];
                  c4 = col[ind][3];
                  gl.glColor4f(c1, c2, c3, c4);
                  gl.glMatrixMode(GL2.GL_MODELVIEW); 
                  gl.glPushMatrix();
                  gl.glTranslated (atom.xf[0],atom.xf[1],atom.xf[2]);
                  quad = glu.gluNewQuadric();
                  r = atom.vdWRad; 
                  glu.gluSphere(quad,r,30,30);
                  gl.glPopMatrix();
               }
            }
            break;
      }
      gl.glEndList();
      
      gl.glNewList(120,GL2.GL_COMPILE);
      // List 120 is always compiled, empty when showVector is off. Each vector runs from xa to xe
      // and is drawn only if its atom is visible, in blue when vtyp is positive and in red
      // otherwise.
      if (showVector) {
         gl.glDisable(GL2.GL_LIGHTING);
         gl.glLineWidth(1f);
         gl.glEnable(GL2.GL_LINE_SMOOTH);
         gl.glBegin(GL.GL_LINES);
         for (int n1 = 0; n1 < QuasarPart.nvect; n1++) {
            int nn = QuasarPart.vect[n1].atm;
            if (QuasarPart.atom.get(nn).showIt){
               if (QuasarPart.vect[n1].vtyp > 0)  {
                  c1 = 0.0f;
                  c2 = 0.0f;
                  c3 = 1.0f;
                  c4 = 1.0f;
                  gl.glColor4f(c1, c2, c3, c4);
               } else {
                  c1 = 1.0f;
                  c2 = 0.0f;
                  c3 = 0.0f;
                  c4 = 1.0f;
                  gl.glColor4f(c1, c2, c3, c4);
               }
               gl.glVertex3d(QuasarPart.vect[n1].xa[0], QuasarPart.vect[n1].xa[1], QuasarPart.vect[n1].xa[2]);
               gl.glVertex3d(QuasarPart.vect[n1].xe[0], QuasarPart.vect[n1].xe[1], QuasarPart.vect[n1].xe[2]);
           }
         }
         gl.glEnd();
         gl.glEnable(GL2.GL_LIGHTING);
         gl.glEndList();
      } else {
         gl.glEndList();
      }
   
      gl.glNewList(140,GL2.GL_COMPILE);
   
      // The envelope types combine independent parts: 1 adds small spheres, 2 filled triangles and
      // 3 wire triangles. Type 4 is 1 plus 2, and type 5 is 1 plus 3.
      if (envelopeType == 0) {
         gl.glEndList(); 
      }
      
      if (envelopeType == 1 || envelopeType == 4 || envelopeType == 5) {
         gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
         gl.glEnable(GL2.GL_COLOR_MATERIAL); 
        
         for (int n1 = QuasarPart.nsvwl; n1 < QuasarPart.natom; n1++) {
            atom = QuasarPart.atom.get(n1);
            ind = atom.color;           
            c1 = col[ind][0];
            c2 = col[ind][1];
            c3 = col[ind][2];
            c4 = col[ind][3];
            gl.glColor4f(c1, c2, c3, c4);
            gl.glMatrixMode(GL2.GL_MODELVIEW); 
            gl.glPushMatrix();
            gl.glTranslated (atom.xf[0],atom.xf[1],atom.xf[2]);
            quad = glu.gluNewQuadric();
            r = atom.radius;
            // The sphere radius is a tenth of the atom's radius field, so 15 gives 1.5.
            glu.gluSphere(quad, 0.1f*r,10,10);
            gl.glPopMatrix();
         }
      }   
      
      if (envelopeType == 2 || envelopeType == 4) {
         gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
         gl.glDisable(GL2.GL_LIGHTING);
         gl.glEnable(GL2.GL_COLOR_MATERIAL); 
      
         gl.glBegin(GL2.GL_TRIANGLES);
         // Each triangle vertex is the atom named by p1, p2 or p3. Its normal is that vertex's nv
         // minus x, and its color is the atom's, so colors blend across the face. Lighting is off
         // for this pass and is switched back on after it.
         for (int t = 0; t < CreateTriangles.triang.size(); t++) {
            Triangle tri = CreateTriangles.triang.get(t);
            for (int i = 0; i < 3; i++) {
              vnormal[i] = tri.nv1[i] - tri.x1[i];
            }
            gl.glNormal3d(vnormal[0],vnormal[1],vnormal[2]);
         
            ind = QuasarPart.atom.get(tri.p1).color;
            c1 = col[ind][0];
            c2 = col[ind][1];
            c3 = col[ind][2];
            c4 = col[ind][3];
            gl.glColor4f(c1, c2, c3, c4);
            gl.glVertex3d(QuasarPart.atom.get(tri.p1).xf[0],
             QuasarPart.atom.get(tri.p1).xf[1],QuasarPart.atom.get(tri.p1).xf[2]);
         
            for (int i = 0; i < 3; i++) {
              vnormal[i] = tri.nv2[i] - tri.x2[i];
            }
            gl.glNormal3d(vnormal[0],vnormal[1],vnormal[2]);
         
            ind = QuasarPart.atom.get(tri.p2).color;
            c1 = col[ind][0];
            c2 = col[ind][1];
            c3 = col[ind][2];
            c4 = col[ind][3];
            gl.glColor4f(c1, c2, c3, c4);
            gl.glVertex3d(QuasarPart.atom.get(tri.p2).xf[0],QuasarPart.atom.get(tri.p2).xf[1],
               QuasarPart.atom.get(tri.p2).xf[2]);
          
            for (int i = 0; i < 3; i++) {
              vnormal[i] = tri.nv3[i] - tri.x3[i];
            }
            gl.glNormal3d(vnormal[0],vnormal[1],vnormal[2]);
            ind = QuasarPart.atom.get(tri.p3).color;
            c1 = col[ind][0];
            c2 = col[ind][1];
            c3 = col[ind][2];
            c4 = col[ind][3];
            gl.glColor4f(c1, c2, c3, c4);
            gl.glVertex3d(QuasarPart.atom.get(tri.p3).xf[0],QuasarPart.atom.get(tri.p3).xf[1],
               QuasarPart.atom.get(tri.p3).xf[2]); 
         }       
         gl.glEnd();
         gl.glEnable(GL2.GL_LIGHTING);
      }
      
      if (envelopeType == 3 || envelopeType == 5) {
         gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
         gl.glEnable(GL2.GL_COLOR_MATERIAL); 
      
         gl.glDisable(GL2.GL_LIGHTING);
         gl.glLineWidth(2f);
         gl.glBegin(GL.GL_LINES);
         // Wire mode emits each triangle's three edges as separate line pairs, so an edge shared
         // by two triangles is drawn once for each.
         for (int t = 0; t < CreateTriangles.triang.size(); t++) {
            Triangle tri = CreateTriangles.triang.get(t);   
            ind = QuasarPart.atom.get(tri.p1).color;
            c1 = col[ind][0];
            c2 = col[ind][1];
            c3 = col[ind][2];
            c4 = col[ind][3];
            gl.glColor4f(c1, c2, c3, c4);
            gl.glVertex3d(QuasarPart.atom.get(tri.p1).xf[0],QuasarPart.atom.get(tri.p1).xf[1],
             QuasarPart.atom.get(tri.p1).xf[2]);
            gl.glVertex3d(QuasarPart.atom.get(tri.p2).xf[0],QuasarPart.atom.get(tri.p2).xf[1],
             QuasarPart.atom.get(tri.p2).xf[2]);
         
            ind = QuasarPart.atom.get(tri.p2).color;
            c1 = col[ind][0];
            c2 = col[ind][1];
            c3 = col[ind][2];
            c4 = col[ind][3];
            gl.glColor4f(c1, c2, c3, c4);
            gl.glVertex3d(QuasarPart.atom.get(tri.p2).xf[0], QuasarPart.atom.get(tri.p2).xf[1],
             QuasarPart.atom.get(tri.p2).xf[2]);
            gl.glVertex3d(QuasarPart.atom.get(tri.p3).xf[0], QuasarPart.atom.get(tri.p3).xf[1],
             QuasarPart.atom.get(tri.p3).xf[2]);
            ind = QuasarPart.atom.get(tri.p3).color;
            c1 = col[ind][0];
            c2 = col[ind][1];
            c3 = col[ind][2];
            c4 = col[ind][3];
            gl.glColor4f(c1, c2, c3, c4);
            gl.glVertex3d(QuasarPart.atom.get(tri.p1).xf[0], QuasarPart.atom.get(tri.p1).xf[1],
             QuasarPart.atom.get(tri.p1).xf[2]);
            gl.glVertex3d(QuasarPart.atom.get(tri.p3).xf[0], QuasarPart.atom.get(tri.p3).xf[1],
             QuasarPart.atom.get(tri.p3).xf[2]);
         }
         gl.glEnd();
         gl.glEnable(GL2.GL_LIGHTING);
      }   
      gl.glEndList();     
      
      gl.glClearColor(backColor[0],backColor[1],backColor[2],backColor[3]);
      gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
      gl.glFinish();
   }
       
   /**
    * These JOGL callbacks have nothing to do. Resizing goes through componentResized, which
    * updates screenWidth and screenHeight, and the draw routines pass those sizes to glViewport
    * every frame.
    */
   public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) {}
   
   public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {}
   public void dispose(GLAutoDrawable drawable) {}
   
   // project atom coordinates to window coordinates for mouse picking
   private void transformCoords(GL2 gl) {
      // gluProject returns window coordinates with the origin at the bottom left. They are
      // truncated to int and stored on each atom for the mouse handlers.
      double [] pm = new double[16];
      double [] mm = new double[16];
      double [] px = new double[3];
      int []    vp = new int[4];
      GLU glu = new GLU();
      
      gl.glGetDoublev (GL2.GL_PROJECTION_MATRIX, pm, 0);
      gl.glGetDoublev (GL2.GL_MODELVIEW_MATRIX,  mm, 0);
      gl.glGetIntegerv(GL.GL_VIEWPORT, vp, 0);
      for (int n = 0; n < SetupPart.atom.size(); n++) {  
         SetupAtom at = SetupPart.atom.get(n);
         glu.gluProject(at.xc[0], at.xc[1], at.xc[2], mm, 0, pm, 0, vp, 0, px, 0);
         at.px = (int)px[0];
         at.py = (int)px[1];
      }   
   }
                     
      
   public void keyTyped(KeyEvent key) {}
   /**
    * Escape leaves click-to-delete mode and restores the title. The panel receives keys only while
    * it has focus, which mousePressed requests.
    */
   public void keyPressed(KeyEvent key) {
      int keyCode = key.getKeyCode();
      if (keyCode == KeyEvent.VK_ESCAPE) { 
         clickAtomFlag = false;
         frame.setTitle(versionTitle);
      }  
   }
   
   public void keyReleased(KeyEvent key) {}
   
   
   public void mouseEntered(MouseEvent e) {}
   public void mouseExited(MouseEvent e) {}
      
   /**
    * Focus goes to the panel so that Escape reaches keyPressed. The stored position is the
    * reference for the first drag delta.
    */
   public void mousePressed(MouseEvent e) {
      panel.requestFocusInWindow();
      prevMouseX = e.getX();
      prevMouseY = e.getY();
   }
   
   /**
    * The drag handler changes the cursor; releasing the button always restores the default.
    */
   public void mouseReleased(MouseEvent e) {
      panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   } 
      
   /**
    * In pick mode, the click's y is flipped into GL's bottom-up window coordinates: y 100 in a
    * 665-high panel becomes 565. The first atom whose projected point lies in the 8 by 8 square
    * around the click names the ligand to delete. Pick mode stays on, so further clicks delete
    * more ligands until Escape.
    */
   public void mouseClicked(MouseEvent e) {
      int x,y,h;
      String res = "";
   
      if (clickAtomFlag) {
         x = e.getX();
         y = e.getY();
         h = panel.getSize().height;
         // window y grows downwards, projected y upwards
         y = h - y;      
         for (int n = 0; n < SetupPart.atom.size(); n++) {
            SetupAtom at = SetupPart.atom.get(n);
            // Rectangle(x-4, y-4, 8, 8) contains points with x-4 <= px < x+4, and likewise for y.
            Rectangle r = new Rectangle(x-4, y-4, 8, 8);
            if (r.contains(at.px,at.py)) {
               logText.append(String.format(" Ligand %d %s deleted\n", at.rnum, at.rnam));
               res = at.rnam;
               break;
            }
         }  
      
         // Follows the same steps as the list-based delete: mark, remove, rebuild the list, show
         // everything.
         for (int i = 0; i < SetupPart.atom.size(); i++) {
        SetupAtom at = SetupPart.atom.get(i);
            at.mark = 0;
          }
          for (int i = 0; i < SetupPart.atom.size(); i++) {
            SetupAtom at = SetupPart.atom.get(i);
            if (at.rnam.equals(res)) at.mark = 1;
          }  
          SetupPart.removeAtoms();
          SetupPart.removeLigand(res);
          ligandViewSetup();
        
          for (int i = 0; i < ligBox.size(); i++) {
            JCheckBox cb = ligBox.get(i);
            cb.setSelected(true);
          } 
    
          for (int i = 0; i < SetupPart.atom.size(); i++)   {
            SetupAtom at = SetupPart.atom.get(i);
            at.showIt = true;
          }
        
          drawPrepareFlag = true;
          listFlag = true;
          panel.display();
      }
   }
   
   /**
    * Modifier pairs are tested before single modifiers. So Alt+Meta (Alt+Ctrl elsewhere) adjusts
    * the stereo separation rather than translating, and Shift+Meta (Shift+Ctrl) moves the clip
    * planes rather than zooming. No modifier rotates about x and y. The local stereoFlag only
    * selects its branch and leaves the stereo display field unchanged.
    */
   public void mouseDragged(MouseEvent e) { 
      float  temp;
      boolean moveFlag = false, sizeFlag = false, zrotFlag = false, stereoFlag = false;
      boolean shiftFlag = false;
       
      if (systemIndicator == MAC) {
         if (e.isAltDown() && e.isMetaDown()) {
            stereoFlag = true;
         } else if (e.isAltDown()) {
            moveFlag = true;
            panel.setCursor(transCursor);
         } else if (e.isShiftDown() && e.isMetaDown()) {
            shiftFlag = true;
         } else if (e.isShiftDown()) {
            sizeFlag = true;                
            panel.setCursor(zoomCursor);
         }else if (e.isMetaDown()) {
            zrotFlag = true;
            panel.setCursor(rotzCursor);
         } else panel.setCursor(rotxyCursor);
          
      } else {
         if (e.isAltDown() && e.isControlDown()) {
            stereoFlag = true;
         } else if (e.isAltDown()) {
            moveFlag = true;
            panel.setCursor(transCursor);
         } else if (e.isShiftDown() && e.isControlDown()) {
            shiftFlag = true;
         } else if (e.isShiftDown()) {
            sizeFlag = true;
            panel.setCursor(zoomCursor);
         } else if (e.isControlDown()) {
            zrotFlag = true;
            panel.setCursor(rotzCursor);
         } else panel.setCursor(rotxyCursor);
      }
       
      // Rotations are reset on every event, so display applies only this event's increment.
      xrot = 0.0f;
      yrot = 0.0f;
      zrot = 0.0f;
       
      // Translation moves the eye 0.05 units per pixel along viewRight and viewUp. Zoom moves it
      // 0.15 units per horizontal pixel along viewDir.
      if (moveFlag) {
         temp = (e.getX() - prevMouseX)*0.05f;
         if (temp != 0.0) for (int i = 0; i < 3; i++) viewPos[i] -= viewRight[i]*temp;
           
         temp = (e.getY() - prevMouseY)*0.05f;
         if (temp != 0.0) for (int i = 0; i < 3; i++) viewPos[i] += viewUp[i]*temp;
           
      } else if (sizeFlag) {
         temp = (e.getX() - prevMouseX)*0.15f;
         if (temp != 0.0) for (int i = 0; i < 3; i++) viewPos[i] += viewDir[i]*temp;     
        
      } else if (shiftFlag) {
         // The near and far planes move toward each other by 0.15 per pixel: near 1, far 100 and a
         // 10-pixel drag give 2.5 and 98.5. Far is kept at least 0.3 beyond near, and a near value
         // at or below 0 is reset to 0.1.
         temp = (e.getX() - prevMouseX)*0.15f;
         nearClip += temp; farClip -= temp;
         if (farClip <= nearClip+0.3f) farClip = nearClip+0.3f;
         if (nearClip <= 0.0f) nearClip = 0.1f;
         
      } else if (stereoFlag) { 
         temp = e.getX() - prevMouseX;
         // Each stereo drag event scales stereoSep by 1.02 or by 0.98, depending only on direction
         // and not on distance.
         if (temp > 0.0) stereoSep *= 1.02; else if (temp < 0.0) stereoSep *= 0.98;
        
      } else if (zrotFlag) {
         temp = -(e.getX() - prevMouseX)  *1.0f;
         if (temp != 0.0) {
            zrot = temp;
         }
      } else {
     
         // Vertical motion sets xrot and horizontal motion sets yrot, at 1 degree per pixel with
         // the sign inverted.
         temp = -(e.getY() - prevMouseY)  *1.0f;
         if (temp != 0.0) xrot = temp;
         
         temp = -(e.getX() - prevMouseX)  *1.0f;
         if (temp != 0.0) yrot = temp;
      }
   
      // Updating the reference after every event keeps each delta incremental.
      prevMouseX = e.getX();
      prevMouseY = e.getY();
      panel.display();
   }
      
   /**
    * In pick mode, the square cursor shows while the pointer is within 4 pixels of some atom's
    * projected point; otherwise the default cursor is set.
    */
   public void mouseMoved(MouseEvent e) {
      int x,y,h;
      if (clickAtomFlag) {
         x = e.getX();
         y = e.getY();
         h = panel.getSize().height;
         y = h - y;
         for (int n = 0; n < SetupPart.atom.size(); n++) {
            SetupAtom at = SetupPart.atom.get(n);
            Rectangle r = new Rectangle(x-4,y-4,8,8);
            if (r.contains(at.px,at.py)) {
               panel.setCursor(squareCursor);
               return;   
            }
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));  
         }
      }
   }
      
  
   public void componentHidden(ComponentEvent e) {}
   public void componentMoved(ComponentEvent e) {}
      
   /**
    * Only frame resizes recompute the layout. The content size is the frame size minus frameX and
    * frameY, and each child gets new bounds from the constructor's formulas. Resizes of the child
    * panels only trigger a redisplay. The ligand pane is 5 pixels shorter than its panel here, but
    * 10 pixels shorter in the list builders.
    */
   public void componentResized(ComponentEvent e) {
      Component c = e.getComponent();
   
      if (c instanceof JFrame) {
         frameWidth = c.getSize().width - frameX;
         frameHeight = c.getSize().height - frameY;
         oglPanelWidth = frameWidth-controlPanelWidth-3*gapX;
         oglPanelHeight = frameHeight-logTextHeight-3*gapY;
         screenWidth = oglPanelWidth;
         screenHeight = oglPanelHeight;

         oglPanel.setBounds(gapX,gapY,oglPanelWidth,oglPanelHeight);
         oglPanel.revalidate();

         scroll.setBounds(gapX,gapY+oglPanelHeight+gapY, oglPanelWidth, logTextHeight);  
         scroll.revalidate();
     
         controlPanel.setBounds(2*gapY+oglPanelWidth, gapX, controlPanelWidth, controlPanelHeight);
         controlPanel.revalidate();
     
         ligandPanelHeight = frameHeight - controlPanelHeight - 3*gapY;
         ligandPanel.setBounds(2*gapY+oglPanelWidth,controlPanelHeight+2*gapX,controlPanelWidth,ligandPanelHeight);
         ligandPanel.revalidate();
     
         if (pane != null) {
            pane.setPreferredSize(new Dimension(controlPanelWidth,ligandPanelHeight-5));
            pane.revalidate();  
         }
      }
      panel.display();
   }
   
   public void componentShown(ComponentEvent e) {}
   
 
   /**
    * The default close operation is disabled, so this handler performs the exit. It closes the
    * log, deleting it if unrenamed, then saves preferences, hides the frame and exits without
    * confirmation.
    */
   public void windowClosing(WindowEvent evt) {
      JFrame frame = (JFrame)evt.getComponent();
      
      try{
         log.flush();
         log.close();
         if (logFileName.equals("none")) {
            File f = new File(logFileName);
            f.delete();
         }
      } catch (IOException e) {
         JOptionPane.showMessageDialog(null,
           "Could not close log file", "Warning", JOptionPane.WARNING_MESSAGE);
      }
      savePreferences();
      frame.setVisible(false);
      System.exit(0);
   } 
   
   public void windowOpened(WindowEvent evt) {}
   public void windowIconified(WindowEvent evt) {}
   public void windowDeiconified(WindowEvent evt) {}
   public void windowActivated(WindowEvent evt) {}
   public void windowDeactivated(WindowEvent evt) {}
   
   /**
    * Runs the same shutdown sequence as windowClosing.
    */
   public void windowClosed(WindowEvent evt) {
      JFrame frame = (JFrame)evt.getComponent();
     
      try{
         log.flush();
         log.close();
         if (logFileName.equals("none")) {
            File f = new File(logFileName);
            f.delete();
         }
      } catch (IOException e) {
         JOptionPane.showMessageDialog(null,
           "Could not close log file", "Warning", JOptionPane.WARNING_MESSAGE);
      }
      savePreferences();
      frame.setVisible(false);
      System.exit(0);
   }
  
        
    /**
     * Scales v to unit length in place. A zero vector is left unchanged instead of being divided
     * by zero.
     */
    private void NormalizeVector(float[] v){
      float norm = 0.0f;
    
      for (int i = 0; i < 3; i++) norm += v[i]*v[i];
      norm = (float)Math.sqrt(norm);
      if (norm == 0.0f) return;
      for (int i = 0; i < 3; i++) v[i] /= norm;
   }
     
    // normalized cross product v3 = v1 x v2
    private void VxV(float[] v1, float[] v2, float[] v3) {
      // For example, x = (1,0,0) and y = (0,1,0) give (0,0,1). Parallel inputs give a zero vector,
      // which is left as is.
      v3[0] = v1[1]*v2[2]-v1[2]*v2[1];
      v3[1] = v1[2]*v2[0]-v1[0]*v2[2];
      v3[2] = v1[0]*v2[1]-v1[1]*v2[0];
    
      float norm = 0.0f;
      for (int k = 0; k < 3; k++) norm += v3[k]*v3[k];
      norm = (float)Math.sqrt(norm);
      if (norm == 0.0f) return;
      for (int k = 0; k < 3; k++) v3[k] /= norm;
   }
   
   /**
    * Returns a new 3-vector M·v, so callers can pass the same vector they are about to overwrite.
    */
   private float[] MatrixMult(float[][] M, float[] v) {
      float[] z = new float[3];
      for (int i = 0; i < 3; i++) {
         z[i] = 0.0f;
         for (int j = 0; j < 3; j++) z[i] += M[i][j]*v[j];
      }
      return z;
   }
   
   /**
    * The constructor builds and shows the whole interface; main keeps no reference to the
    * instance.
    */
   public static void main(String[] args) {new QuasarX();}
}
