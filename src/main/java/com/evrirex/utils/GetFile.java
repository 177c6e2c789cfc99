package com.evrirex.utils;

import com.evrirex.exceptions.ValidationException;

import java.awt.FileDialog;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * This class implements a file selector and is instantiated for certain options. The AWT FileDialog is used on
 * non-Windows systems, except for folder selection outside MacOSX. Otherwise the Swing JFileChooser is used.
 */
public class GetFile extends JFrame {
  // Used by JFrame
  private static final long serialVersionUID = 1L;

  private File[] selectedFiles;

  private String startingFolder = new File(System.getProperty("user.dir")).getAbsolutePath();

  private boolean selectFolder = false;
  private boolean multiSelect = false;

  /**
   * Default constructor. Sets the GUI look and feel according to that which is the System default. By default also
   * sets the GUI to return files.
   * 
   * @throws ValidationException
   */
  public GetFile() throws ValidationException {
    super();
    setResizable(false);

    try {
      // Set the look and feel to that which is the System default.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e) {
      // If the look and feel fails to be set then don't continue.
      throw new ValidationException(e);
    }

    initComponents();
  }

  /**
   * Constructor where a frame icon is specified. Calls the default constructor and then applies the icon parameter
   * to the screen frame if not null.
   * 
   * @param icon Image to set as the frame icon.
   * @throws ValidationException
   */
  public GetFile(final Image icon) throws ValidationException {
    this();
    if (icon != null) {
      setIconImage(icon);
    }
  }

  public GetFile(final Image icon, final String startingFolder, final boolean selectFolder, final boolean multiSelect) throws ValidationException {
    this(icon);
    this.startingFolder = startingFolder;
    this.selectFolder = selectFolder;
    this.multiSelect = multiSelect;
  }

  /**
   * Method that sets up the frame and its layout manager.
   */
  private void initComponents() {
    // Nothing happens when the frame is closed.
    getContentPane().setLayout(new GridBagLayout());
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(final WindowEvent evt) {
        // Do nothing.
      }
    });

    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    pack();
  }

  /**
   * Method to display a file select dialog opened at the starting folder.
   * 
   * @param title dialog title
   * @param suffixes suffixes of files to accept
   */
  public void browse(final String title, final String[] suffixes) {
    StringBuilder suffixList = new StringBuilder();

    // Convert the array of suffixes into a String term that looks like the following e.g. *.log, *.txt, *.
    boolean first = true;
    for (String suffix : suffixes) {
      if (!first) {
        suffixList.append(", ");
      }
      suffixList.append('*').append(suffix);

      first = false;
    }
    String suffixStr = suffixList.toString();

    if (GeneralUtils.isWinNT() || (selectFolder && !GeneralUtils.isMacOSX())) {
      // Create an instance of the JFileChooser.
      JFileChooser fileChooser = new JFileChooser(startingFolder);

      // Disallow ALL file filter.
      fileChooser.setAcceptAllFileFilterUsed(false);
      fileChooser.setDialogTitle(title);
      fileChooser.setMultiSelectionEnabled(multiSelect);
      if (selectFolder) {
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      }

      if (suffixes.length > 0) {
        fileChooser.setFileFilter(new SuffixFilter(suffixes, suffixStr));
      }

      int result = fileChooser.showOpenDialog(this);
      if (result == JFileChooser.APPROVE_OPTION) {
        if (multiSelect) {
          selectedFiles = fileChooser.getSelectedFiles();
        }
        else {
          selectedFiles = new File[1];
          selectedFiles[0] = fileChooser.getSelectedFile();
        }
      }
    }
    else {
      if (selectFolder) {
        System.setProperty("apple.awt.fileDialogForDirectories", "true");
      }

      // Create an instance of the AWT FileDialog.
      FileDialog fd = new FileDialog(this, title);
      fd.setDirectory(startingFolder);
      fd.setMultipleMode(multiSelect);
      if (suffixes.length > 0) {
        fd.setFilenameFilter(new SuffixFilter(suffixes, suffixStr));
      }

      // Display the dialog. Because the dialog is modal, this call will block.
      fd.setVisible(true);

      // Obtain the file name; it is null if the dialog was cancelled.
      String fileStr = fd.getFile();
      if (multiSelect) {
        selectedFiles = fd.getFiles();
      }
      else if (fileStr != null && fd.getDirectory() != null) {
        selectedFiles = new File[1];
        selectedFiles[0] = new File(fd.getDirectory(), fileStr);
      }

      if (selectFolder) {
        System.setProperty("apple.awt.fileDialogForDirectories", "false");
      }
    }

    dispose();
  }

  /**
   * Method to retrieve a selected File.
   * 
   * @return a File specified by the user or null if no file was specified.
   */
  public File getFile() {
    return selectedFiles != null && selectedFiles.length > 0 ? selectedFiles[0] : null;
  }

  public File[] getFiles() {
    return selectedFiles;
  }

  /**
   * Method to retrieve an InputStream for a selected File.
   * 
   * @return InputStream for a File specified by the user or null if no file was specified.
   * @throws ValidationException
   */
  public InputStream getInputStream() throws ValidationException {
    InputStream is = null;
    if (selectedFiles != null && selectedFiles.length > 0 && !selectFolder) {
      try {
        is = new FileInputStream(selectedFiles[0]);
      }
      catch (FileNotFoundException e) {
        throw new ValidationException(e);
      }
    }
    return is;
  }
}
