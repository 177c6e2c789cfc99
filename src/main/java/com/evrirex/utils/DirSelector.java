/*
 * Shows a modal dialog that lets the user pick a folder from a tree filled only as far as it is
 * opened. The constructor checks the start folder and lays out the controls, and the last layout
 * step calls setDirectory, which builds the tree through makeTree because jTree is still null.
 * makeTree lists the start folder, then walks up through each parent to a file system root and
 * hangs that chain under a top node. Later, selecting a node rebuilds its path through
 * setDirFromPath, and expanding one also fills its children through updateTree. The buttons,
 * Escape and the close box decide whether directory keeps the choice or becomes null.
 */
package com.evrirex.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Name: DirSelector 
 * This dialog class allows directory selection. 
 * It shows a tree of available directories and allows new directory creation.
 */

public class DirSelector extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so it is shared by every dialog; path strings are built by joining node names with
	 * it.
	 */
	private static String fileSeparator = File.separator; //Common to all instances of DirSelector. 
	/**
	 * Holds the chosen folder as a canonical path once the tree exists, or null after Cancel,
	 * Escape or the close box.
	 */
	private String directory = "";
	private JViewport jViewport;
	private JTextField showDir;
	private JTree jTree;
	private DefaultTreeModel treeModel;
	private Frame parent;
	/**
	 * Label of the top tree node, which stands for no folder; paths of length 1 are skipped or
	 * refused because of it.
	 */
	private static final String ROOT_NAME = "My Computer";

	/**
	 * Modal dialog whose constructor blocks in setVisible(true) until it closes. Afterwards
	 * getDirectory() holds the chosen folder, or null if Cancel, Escape or the window close box
	 * was used.
	 */
	public DirSelector(Frame parent, String title, String startDir) {
		super(parent, true);
		setResizable(false);
		// A missing start folder, or one that is a plain file, falls back to the working
		// directory, so makeTree always starts from a real folder.
		if (!validateDir(startDir)) {
			startDir = System.getProperty("user.dir");
		}
		setTitle(title);
		initComponents(startDir); // Set up the panel
		// pack() in makeTree has already sized the dialog by this point, so the packed height
		// becomes both sides.
		setSize(getSize().height, getSize().height); // Set a square shape
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screenSize.width - getSize().width) / 2,
				(screenSize.height - getSize().height) / 2);
		setVisible(true);
	}

	/**
	 * Builds the controls in three GridBag rows: tree pane, folder label and field, then buttons;
	 * the final setDirectory call builds the tree.
	 */
	private void initComponents(String startDir) {
		getContentPane().setLayout(new GridBagLayout());
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				directory = null;
				setVisible(false);
				dispose();
			}
		});
		// Escape anywhere in the window runs the same cancel steps as the Cancel button and the
		// close box.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getRootPane().getActionMap().put("cancel", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				directory = null;
				setVisible(false);
				dispose();
			}
		});
		JScrollPane scrollPane = new JScrollPane();
		if (GeneralUtils.isMacOSX()) {
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS); //Show scroll bars all the time on Mac.
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS); //Show scroll bars all the time on Mac.
		}
		scrollPane.setBackground(Color.WHITE);
		scrollPane.setViewportBorder(new EmptyBorder(2, 2, 2, 2));
		jViewport = scrollPane.getViewport();
		jViewport.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		scrollPane.setMinimumSize(new Dimension(200, 200));
		getContentPane().add(scrollPane, gridBagConstraints);

		JLabel folderLabel = new JLabel();
		folderLabel.setText("Folder:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(5, 10, 0, 10);
		getContentPane().add(folderLabel, gridBagConstraints);
		showDir = new JTextField();
		showDir.setToolTipText("The current folder");
		showDir.setEditable(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 0, 0, 10);
		getContentPane().add(showDir, gridBagConstraints);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(new JLabel(" "));
		buttonPanel.setOpaque(false);
		JButton ok = new JButton();
		if (GeneralUtils.isMacOSX()) {
			ok.setOpaque(false);
		}
		ok.setText("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// OK leaves directory as it is, so the caller gets the last selected folder.
				setVisible(false);
				dispose();
			}
		});
		buttonPanel.add(ok);
		getRootPane().setDefaultButton(ok);
		buttonPanel.add(new JLabel(" "));
		JButton cancel = new JButton();
		if (GeneralUtils.isMacOSX()) {
			cancel.setOpaque(false);
		}
		cancel.setText("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				directory = null;
				setVisible(false);
				dispose();
			}
		});
		buttonPanel.add(cancel);
		buttonPanel.add(new JLabel(" "));
		JButton mkDir = new JButton();
		if (GeneralUtils.isMacOSX()) {
			mkDir.setOpaque(false);
		}
		mkDir.setText("Make New Folder");
		mkDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// A null result means the prompt was dismissed, which differs from an empty name;
				// the empty name is caught below and reported as an error.
				String newFolder = JOptionPane.showInputDialog(parent,
						"Enter the name of the new Folder",
						"Create New Folder", JOptionPane.QUESTION_MESSAGE);
				if (newFolder == null) {
					return; // Input dialog was cancelled
				}
				boolean valid = true;
				// Rejects empty names, names starting with '.', names containing either separator,
				// and the artificial top node, which has no folder behind it, so the folder is
				// always created directly under the current directory.
				if (newFolder.isEmpty() || newFolder.charAt(0) == '.') {
					valid = false;
				} else if (newFolder.indexOf('/') != -1) {
					valid = false;
				} else if (newFolder.indexOf('\\') != -1) {
					valid = false;
				} else if (jTree.getSelectionPath().getPathCount() < 2) {
					valid = false;
				}
				File folder = null;
				if (valid) {
					try {
						folder = new File(directory + fileSeparator
								+ newFolder);
						// mkdirs returns false when the folder already exists, so an existing name
						// is reported as a failure.
						valid = folder.mkdirs();
					} catch (Exception e) {
						valid = false;
					}
					if (!folder.exists()) {
						valid = false;
					}
				}
				if (!valid) {
					JOptionPane.showMessageDialog(parent,
							"Couldn't create folder '" + newFolder + "'",
							"New Folder Error", JOptionPane.ERROR_MESSAGE);
				} else {
					// Works out where the new node goes: it is sorted in with its siblings' names
					// by the same routine used to fill the tree. With children alpha and gamma, if
					// beta sorts between them, the loop finds it at index 1. With no children, the
					// position stays 0.
					NotLeafNode currNode = (NotLeafNode) jTree
							.getLastSelectedPathComponent();
					int position = 0;
					int childCount = currNode.getChildCount();
					if (childCount != 0) {
						String[] children = new String[childCount + 1];
						int i;
						for (i = 0; i < childCount; i++) {
							children[i] = (String) ((NotLeafNode) currNode
									.getChildAt(i)).getUserObject();
						}
						children[i] = newFolder;
						StringSort.noCaseSortit(children);
						childCount++;
						for (i = 0; i < childCount; i++) {
							if (children[i].equals(newFolder)) {
								break;
							}
						}
						position = i;
					}
					NotLeafNode newNode = new NotLeafNode(newFolder);
					treeModel.insertNodeInto(newNode, currNode, position);
					// Selecting the new node fires the selection listener, which points directory
					// at the new folder; the next call then marks that node visited through
					// updateTree.
					jTree.setSelectionPath(new TreePath(newNode.getPath()));
					setDirectory(directory, true);
				}
			}
		});
		buttonPanel.add(mkDir);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(10, 0, 10, 0);
		getContentPane().add(buttonPanel, gridBagConstraints);
		setDirectory(startDir, true);
	}

	/**
	 * Builds the whole tree model from one canonical start path, then wires the listeners and
	 * shows the tree.
	 */
	private void makeTree(String startDir) {
		File current = new File(startDir);
		try {
			startDir = current.getCanonicalPath();
		} catch (IOException e) {
			startDir = current.getAbsolutePath();
		}
		current = new File(startDir);
		String currentName = current.getName();
		// A root such as C:\ or / has an empty name, so the full path becomes its label.
		if ("".equals(currentName)) {
			currentName = startDir;
		}
		NotLeafNode currNode = new NotLeafNode(currentName);
		NotLeafNode origNode = currNode;
		NotLeafNode newNode;
		NotLeafNode lastChildNode = null;
		// Only subfolders become nodes; plain files in the listing are skipped.
		String[] dirList = current.list();
		if (dirList != null) {
			StringSort.noCaseSortit(dirList);
			for (String element : dirList) {
				File newDir = new File(current, element);
				if (newDir.isDirectory()) {
					newNode = new NotLeafNode(element);
					currNode.add(newNode);
					lastChildNode = newNode;
				}
			}
			// Marked visited so that a later updateTree does not list this folder a second time.
			currNode.setVisited(true);
		}
		// Climbs one parent per pass; every folder along the way gets all its subfolders as
		// children, and the child it came from reuses the node built in the previous pass.
		while (current.getParentFile() != null) {
			String cachedName = currentName;
			NotLeafNode cachedNode = currNode;
			current = current.getParentFile();
			currentName = current.getName();
			if ("".equals(currentName)) {
				if (GeneralUtils.isWinNT()) {
					// Root labels are cut from the start path: on Windows NT C:\Users\docs gives
					// C:\, and elsewhere /usr/lib gives /.
					currentName = startDir.substring(0, 3);
				} else {
					currentName = startDir.substring(0, 1);
				}
			}
			currNode = new NotLeafNode(currentName);
			dirList = current.list();
			// A folder that cannot be listed still holds the chain built so far.
			if (dirList == null) {
				dirList = new String[] { cachedName };
			}
			StringSort.noCaseSortit(dirList);
			for (String element : dirList) {
				File newDir = new File(current, element);
				if (newDir.isDirectory()) {
					// Reusing cachedNode is what joins the chain; if its name is missing from the
					// listing, the node built so far is dropped from the tree.
					if (element.equals(cachedName)) {
						newNode = cachedNode;
					} else {
						newNode = new NotLeafNode(element);
					}
					currNode.add(newNode);
				}
			}
			currNode.setVisited(true);
		}
		NotLeafNode rootNode = new NotLeafNode(ROOT_NAME);
		// On Windows NT every available drive sits under the top node, and the drive whose label
		// matches the climbed root reuses that node. Elsewhere only the single root is added.
		if (GeneralUtils.isWinNT()) {
			String[] drives = getDrives();
			for (String drive : drives) {
				if (drive.equals(currentName)) {
					newNode = currNode;
				} else {
					newNode = new NotLeafNode(drive);
				}
				rootNode.add(newNode);
			}
		} else {
			rootNode.add(currNode);
		}
		rootNode.setVisited(true);
		treeModel = new DefaultTreeModel(rootNode);
		jTree = new JTree(treeModel);
		TreePath selectedPath = new TreePath(origNode.getPath());
		jTree.expandPath(selectedPath);
		jTree.setSelectionPath(selectedPath);
		jTree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		jTree.addTreeExpansionListener(new TreeExpansionListener() {
			public void treeExpanded(TreeExpansionEvent evt) {
				TreePath expPath = evt.getPath();
				// Selection is set first because updateTree reads the expanded node from the
				// current selection.
				jTree.setSelectionPath(expPath);
				// Passing true makes expansion the step that lists a node's subfolders; plain
				// selection below passes false and only updates the path.
				setDirFromPath(expPath, true);
			}

			public void treeCollapsed(TreeExpansionEvent evt) {
				TreePath expPath = evt.getPath();
				jTree.setSelectionPath(expPath);
			}
		});
		jTree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent evt)
					throws ExpandVetoException {
			};

			public void treeWillCollapse(TreeExpansionEvent evt)
					throws ExpandVetoException {
				TreePath expPath = evt.getPath();
				Object[] nodeArray = expPath.getPath();
				// A path of length 1 is the top node, so it can never be collapsed.
				if (nodeArray.length < 2)
					throw new ExpandVetoException(evt);
			};
		});
		jTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent evt) {
				setDirFromPath(evt.getPath(), false);
			}
		});
		showDir.setText(getDirName(startDir));
		jViewport.add(jTree);
		pack();
		// Scrolling to the last child first and then to the start node keeps the start node
		// visible while showing as many of its children as fit below it.
		if (lastChildNode != null) {
			jTree.scrollPathToVisible(new TreePath(lastChildNode.getPath()));
		}
		jTree.scrollPathToVisible(selectedPath);
	}

	/**
	 * Rebuilds a folder path from the node labels. For My Computer, C:\, Users, docs, the label
	 * C:\ loses its last character and each further label is added after a separator, giving
	 * C:\Users\docs. On Unix, / becomes empty and /usr results. A path with only the drive keeps
	 * its label whole.
	 */
	private void setDirFromPath(TreePath treePath, boolean updateTree) {
		Object[] nodeArray = treePath.getPath();
		if (nodeArray.length < 2)
			return;
		NotLeafNode nln = (NotLeafNode) nodeArray[1];
		String newDir = (String) nln.getUserObject();
		if (nodeArray.length > 2) {
			newDir = newDir.substring(0, newDir.length() - 1);
		}
		for (int i = 2; i < nodeArray.length; i++) {
			nln = (NotLeafNode) nodeArray[i];
			newDir += (fileSeparator + (String) nln.getUserObject());
		}
		showDir.setText(getDirName(newDir));
		setDirectory(newDir, updateTree);
	}

	private void updateTree(String startDir) {
		TreePath startPath = jTree.getSelectionPath();
		NotLeafNode currNode = (NotLeafNode) startPath
				.getLastPathComponent();
		// Nodes already listed, whether by makeTree or by an earlier expansion, are left alone so
		// that no child appears twice.
		if (currNode.isVisited()) {
			return;
		}
		String[] dirList = new File(startDir).list();
		if (dirList != null) {
			NotLeafNode newNode;
			StringSort.noCaseSortit(dirList);
			for (String element : dirList) {
				File newDir = new File(startDir + fileSeparator + element);
				if (newDir.isDirectory()) {
					newNode = new NotLeafNode(element);
					// Goes through the model rather than adding to the node directly, so the tree
					// view is told about each new child.
					treeModel.insertNodeInto(newNode, currNode, currNode
							.getChildCount());
				}
			}
		}
		currNode.setVisited(true);
		showDir.setText(getDirName(startDir));
		jTree.scrollPathToVisible(startPath);
	}

	/**
	 * Gives the short name for the folder field; a root has no name, so the whole path is shown.
	 */
	private String getDirName(String directory) {
		String name = new File(directory).getName();
		if ("".equals(name)) {
			name = directory;
		}
		return name;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * An invalid folder is ignored, and directory keeps its last value. The first valid call
	 * builds the tree; later calls only list children when updateTree is true.
	 */
	public final void setDirectory(String newDir, boolean updateTree) {
		if (validateDir(newDir)) {
			try {
				// If the canonical path cannot be resolved, the absolute path is used instead, so
				// directory is still a full path.
				newDir = new File(newDir).getCanonicalPath();
			} catch (IOException e) {
				newDir = new File(newDir).getAbsolutePath();
			}
			directory = newDir;
			if (jTree == null) {
				makeTree(directory);
			} else if (updateTree) {
				updateTree(directory);
			}
		}
	}

	/**
	 * True only for an existing directory. A missing path, a plain file, or any exception such as
	 * a null argument gives false.
	 */
	private boolean validateDir(String dir) {
		try {
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				return false;
			} else if (dirFile.isDirectory()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Keeps only the roots that pass validateDir, so drive letters that cannot be reached as
	 * folders get no node.
	 */
	private String[] getDrives() {
		File[] roots = File.listRoots();
		String rootDrive;
		List<String> drives = new ArrayList<String>();
		for (File root : roots) {
			rootDrive = root.getPath();
			if (validateDir(rootDrive)) {
				drives.add(rootDrive);
			}
		}
		return drives.toArray(new String[drives.size()]);
	}
}
