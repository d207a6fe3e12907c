/*
 * Supplies the tree label and icon for a CR, which appears as a leaf with no parent.
 */
package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class SolroTor_CRAdapter implements IWorkbenchAdapter {

	public Object[] getChildren(Object obj) {
		return new Object[0];
	}

	public ImageDescriptor getImageDescriptor(Object obj) {
		return SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("CR_OBJECT");
	}

	public String getLabel(Object obj) {
		SolroTor_CR cr = (SolroTor_CR) obj;
		// For example, name CR7, phase Review and header Login fails give "CR7 - Review - Login
		// fails".
		String label = cr.getName() + " - " + cr.currentPhase + " - " + cr.getHeader();
		return label;
	}

	public Object getParent(Object obj) {
		return null;
	}
}
