package com.solrotor.eclipse.ui.misc;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.io.FileOutputStream;

import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IFile;

/**
 * SolroTor_CompareElementFile, the editable repository side of a merge: a file checked out to a temp file
 */
public class SolroTor_CompareElementFile extends SolroTor_CompareElementStream implements IEditableContent
{
	/**
	 * Read-only unless setEditable(true) is called.
	 */
	private boolean cEditable = false;

	/**
	 * SolroTor_CompareElementFile constructor
	 * @param file the workspace file
	 * @param tempFilePath the checked out repository version
	 * @param label
	 */
	public SolroTor_CompareElementFile(IFile file, String tempFilePath, String label)
	{
		super(file, tempFilePath, label);
	}

	public void setEditable(boolean editable)
	{
		cEditable = editable;
	}

	public boolean isEditable()
	{
		return cEditable;
	}

	/**
	 * Saving the compare editor writes the merged content into the temp file
	 */
	public void setContent(byte[] newContent)
	{
		// Replaces the temp file's content. Failures are logged, not thrown, so a failed write
		// does not abort the editor save.
		try (FileOutputStream fos = new FileOutputStream(cFilePath))
		{
			fos.write(newContent);
		}
		catch (Exception e)
		{
			SolroTor_UIPlugin.logError("Unable to write " + cFilePath, e);
		}
	}

	public ITypedElement replace(ITypedElement dest, ITypedElement src)
	{
		// Leaves the destination unchanged.
		return dest;
	}
}
