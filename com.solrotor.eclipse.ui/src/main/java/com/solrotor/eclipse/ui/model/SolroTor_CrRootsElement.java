/*
 * Serves as the invisible root of a CR tree. It adapts to IWorkbenchAdapter as itself and returns
 * the server manager's root list as its children, with no label, image or parent.
 */
package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class SolroTor_CrRootsElement implements IWorkbenchAdapter, IAdaptable {


	public SolroTor_CrRootsElement() {
	}

	public ImageDescriptor getImageDescriptor(Object object)
	{
		return null;
	}

	public Object[] getChildren(Object o)
	{	
		// Always passes the CR-view flag as true, matching a SolroTor_AllRootsElement built with
		// true.
		Object[] obj = SolroTor_CorePlugin.getServerManager().getServerRoots(true);
		return obj;
	}

	public String getLabel(Object o)
	{
		return null;
	}

	public Object getAdapter(Class adapter)
	{
		if (adapter == IWorkbenchAdapter.class)
		{
			return this;
		}
		return null;
	}

	public Object getParent(Object o)	
	{
		return null;
	}
}
