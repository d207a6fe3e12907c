/*
 * Supplies one side of an Eclipse compare from a file on disk. getContents opens a new buffered
 * stream on the stored path for each call, while getType uses the extension of the workspace IFile
 * so the compare framework picks a viewer and image for that file type. The label passed to the
 * constructor is the name shown above that side.
 */
package com.solrotor.eclipse.ui.misc;

import com.solrotor.eclipse.ui.SolroTor_Constants;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;

/**
 * SolroTor_CompareElementStream, the read-only repository side of a compare, read from a temp file
 */
public class SolroTor_CompareElementStream implements ITypedElement, IStreamContentAccessor
{
	IFile cFile = null;

	/**
	 * Package-visible: SolroTor_CompareEditorInput passes it to deleteTempFile, and
	 * SolroTor_CompareElementFile.setContent overwrites this same file, so later reads see the
	 * saved content.
	 */
	String cFilePath = null;

	private String cLabel = null;

	/**
	 * SolroTor_CompareElementStream constructor
	 * @param file the workspace file
	 * @param tempFilePath the repository version
	 * @param label
	 */
	public SolroTor_CompareElementStream(IFile file, String tempFilePath, String label)
	{
		cFile = file;
		cFilePath = tempFilePath;
		cLabel = label;
	}

	public String getName()
	{
		return cLabel;
	}

	public Image getImage()
	{
		return CompareUI.getImage(getType());
	}

	public String getType()
	{
		// The type comes from the workspace file, not from the temp path, so both sides get the
		// same type; a file with no extension gives UNKNOWN_TYPE.
		String ext = cFile.getFileExtension();
		return (ext != null) ? ext : ITypedElement.UNKNOWN_TYPE;
	}

	public InputStream getContents() throws CoreException
	{
		try
		{
			return new BufferedInputStream(new FileInputStream(cFilePath));
		}
		catch (Exception e)
		{
			// A missing or unreadable file is rethrown as a CoreException with ERROR status that
			// carries the path and the cause.
			throw new CoreException(new Status(IStatus.ERROR, SolroTor_Constants.PluginID, 0, "Unable to read " + cFilePath, e));
		}
	}
}
