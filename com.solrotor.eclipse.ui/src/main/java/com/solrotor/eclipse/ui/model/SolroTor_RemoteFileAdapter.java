/*
 * Presents a remote file as a tree leaf, labelled with its name and version and shown with the
 * icon the editor registry gives its name.
 */
package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_ImageOverlay;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class SolroTor_RemoteFileAdapter implements IWorkbenchAdapter {

	public Object[] getChildren(Object obj) {
		return new Object[0];
	}

	public ImageDescriptor getImageDescriptor(Object obj) {
		SolroTor_RemoteFile file = (SolroTor_RemoteFile) obj;
		// Common files get the "COMMON" image overlaid on that icon.
		if (file.isCommon()) {
			ImageDescriptor id1 = PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(((SolroTor_RemoteFile) obj).getName());
			ImageDescriptor id2 = SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("COMMON");
			return new SolroTor_ImageOverlay(id1, id2);
		} else {
			return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(((SolroTor_RemoteFile) obj).getName());
		}
	}

	public String getLabel(Object obj) {
		SolroTor_RemoteFile file = (SolroTor_RemoteFile) obj;
		// For example, name Main.java at version 1.4 gives "Main.java  [1.4]", with two spaces
		// before the bracket.
		String label = file.getName() + "  [" + file.getVersion() + "]";
		return label;
	}

	public Object getParent(Object obj) {
		return ((SolroTor_RemoteFile) obj).getParent();
	}
}
