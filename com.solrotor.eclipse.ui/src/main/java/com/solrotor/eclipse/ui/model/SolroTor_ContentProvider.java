package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;

import org.eclipse.ui.model.WorkbenchContentProvider;

// Content provider that treats remote files and CRs as leaves of the tree;
// every other non-null element may be expanded.

public class SolroTor_ContentProvider extends WorkbenchContentProvider {
	/**
	 * Answers without fetching children, so servers and directories show an expand arrow even when
	 * empty.
	 */
	public boolean hasChildren(Object element) {

		if (element == null)
			return false;

		if (element instanceof SolroTor_RemoteFile)
			return false;
		else if (element instanceof SolroTor_CR)
			return false;
		else
			return true;
	}
}
