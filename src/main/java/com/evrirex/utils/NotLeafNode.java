package com.evrirex.utils;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A folder node of the folder tree. It is never drawn as a leaf, so a folder whose subfolders
 * have not been listed yet still shows that it can be opened. The visited flag marks a node whose
 * subfolders have been listed.
 */
public class NotLeafNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	private boolean visited;

	public NotLeafNode(String name) {
		super(name);
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}
}
