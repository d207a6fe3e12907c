/*
 * Describes a remote file as a storage-backed editor input carrying its name, path, display label
 * and a unique name. The unique name alone decides equality and the hash code. The workbench reads
 * the input's label and image through the IWorkbenchAdapter methods, which this object supplies
 * for itself. The editor fetches the contents through getStorage.
 */
package com.solrotor.eclipse.ui.misc;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class SolroTor_RemoteFileEditorInput implements IWorkbenchAdapter, IStorageEditorInput {
	/**
	 * Always refers to this object; equals reads the unique name through it.
	 */
	private SolroTor_RemoteFileEditorInput cMe = null;
	private String fileName = null;
	private String filePath = null;
	private String fileLabel = null;
	private String uniqueName = null;

	public SolroTor_RemoteFileEditorInput(String fileName, String filePath, String fileLabel, String uniqueName) {
		cMe = this;
		this.fileName = fileName;
		this.filePath = filePath;
		this.fileLabel = fileLabel;
		this.uniqueName = uniqueName;
	}

	public Object getParent(Object arg0) {
		return null;
	}

	public Object[] getChildren(Object arg0) {
		Object[] objArr = new Object[0];
		return objArr;
	}

	public String getLabel(Object arg0) {
		return fileLabel;
	}

	public ImageDescriptor getImageDescriptor(Object arg0) {
		// The editor registry picks the icon from the file name, for example from its extension.
		return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(fileName);
	}

	/**
	 * Inputs with the same unique name are equal even if their name, path or label differ, which
	 * lets the workbench match an editor that is already open.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof SolroTor_RemoteFileEditorInput))
			return false;

		SolroTor_RemoteFileEditorInput sri = (SolroTor_RemoteFileEditorInput) obj;
		return sri.uniqueName.equals(cMe.uniqueName);
	}

	public int hashCode() {
		return uniqueName.hashCode();
	}

	public boolean exists() {
		return true;
	}

	public Object getAdapter(Class arg0) {
		if (arg0 == IWorkbenchAdapter.class)
			return this;

		return null;
	}

	public ImageDescriptor getImageDescriptor() {
		return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(fileName);
	}

	public String getName() {
		return fileName;
	}

	public String getFullPath() {
		return filePath;
	}

	/**
	 * With no persistable element, the editor is not restored after the workbench restarts.
	 */
	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return fileLabel;
	}

	/**
	 * Builds a new storage object on each call, from the name and path only.
	 */
	public IStorage getStorage() throws CoreException {
		return new SolroTor_FileStorage(fileName, filePath);
	}

}
