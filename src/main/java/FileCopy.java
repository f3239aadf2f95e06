import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

/**
 * Copies the engine executables, their run scripts and quasar.par into a job folder. An
 * existing copy is replaced.
 */
public class FileCopy {

   /**
    * Copies source to dest byte for byte. When executable is true the copy gets the execute bit.
    * A failed copy is reported in a warning dialog.
    */
   public static void copyFile(String source, String dest, boolean executable) {
      try {
         File to = new File(dest);
         Files.copy(new File(source).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
         if (executable) to.setExecutable(true, false);
      } catch (IOException e) {
         JOptionPane.showMessageDialog(null,
            "Could not copy "+source+" to "+dest, "Warning", JOptionPane.WARNING_MESSAGE);
      }
   }
}
