package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

// We end up creating a phony intermediate layer between the "root" element in
// the view and the children.  This is done because we want the top level
// to be a list of servers the user can connect to.

public class SolroTor_AllRootsElement implements IWorkbenchAdapter, IAdaptable {

	/**
	 * Passed straight to getServerRoots to choose which set of server roots this view shows.
	 */
	private boolean isCRView;

	public SolroTor_AllRootsElement(boolean isItTheCrView) {
		isCRView = isItTheCrView;
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	public Object[] getChildren(Object o) {
		// The server manager is asked on every call rather than cached here.
		Object[] obj = SolroTor_CorePlugin.getServerManager().getServerRoots(isCRView);
		return obj;
	}

	public String getLabel(Object o) {
		return null;
	}

	/**
	 * Adapting to itself lets the workbench content provider get this root's children.
	 */
	public Object getAdapter(Class adapter) {
		if (adapter == IWorkbenchAdapter.class) {
			return this;
		}
		return null;
	}

	public Object getParent(Object o) {
		return null;
	}
}
