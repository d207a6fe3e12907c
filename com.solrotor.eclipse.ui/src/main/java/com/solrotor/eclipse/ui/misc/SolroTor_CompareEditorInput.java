package com.solrotor.eclipse.ui.misc;

import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * SolroTor_CompareEditorInput, compares the workspace file (left) with a repository version (right)
 */
public class SolroTor_CompareEditorInput extends CompareEditorInput
{
	private ResourceNode cLeft = null;

	private SolroTor_CompareElementStream cRight = null;

	private boolean cLeftEditable = false;

	/**
	 * SolroTor_CompareEditorInput constructor
	 * @param left the workspace file
	 * @param right a SolroTor_CompareElementStream (read-only) or SolroTor_CompareElementFile (editable)
	 * @param leftEditable
	 */
	public SolroTor_CompareEditorInput(ResourceNode left, SolroTor_CompareElementStream right, boolean leftEditable)
	{
		super(new CompareConfiguration());
		cLeft = left;
		cRight = right;
		cLeftEditable = leftEditable;
	}

	/**
	 * Runs before the editor opens: null means there are no differences
	 */
	protected Object prepareInput(IProgressMonitor pm) throws InvocationTargetException, InterruptedException
	{
		CompareConfiguration cc = getCompareConfiguration();
		cc.setLeftEditable(cLeftEditable);
		// The right side is editable only as an editable SolroTor_CompareElementFile. A plain
		// stream is always read-only.
		cc.setRightEditable((cRight instanceof SolroTor_CompareElementFile) && ((SolroTor_CompareElementFile) cRight).isEditable());
		cc.setLeftLabel("(Workspace) - File: " + cLeft.getName());
		cc.setRightLabel(cRight.getName());
		setTitle("SolroTor Compare - " + cLeft.getName());

		// Two-way comparison with no ancestor. A null result means the sides are identical.
		return new Differencer().findDifferences(false, pm, null, null, cLeft, cRight);
	}

	/**
	 * Writes a saved left side back into the workspace file
	 */
	public void saveChanges(IProgressMonitor pm) throws CoreException
	{
		// Dirty state is taken before the viewers are flushed. The file is rewritten only if
		// something changed and the left side is editable.
		boolean dirty = isSaveNeeded();
		super.saveChanges(pm);

		if (dirty && cLeftEditable)
			getFile().setContents(new ByteArrayInputStream(cLeft.getContent()), true, true, pm);
	}

	public IFile getFile()
	{
		return (IFile) cLeft.getResource();
	}

	/**
	 * The workspace file is checked out and the right side is the read-only repository version
	 */
	public boolean isLeftCheckedOut()
	{
		// Both checks read the same workspace file property. The type of the right side decides
		// which one can be true.
		return !(cRight instanceof SolroTor_CompareElementFile) && isCheckedOut();
	}

	/**
	 * The right side is the repository version checked out for a merge
	 */
	public boolean isRightCheckedOut()
	{
		return (cRight instanceof SolroTor_CompareElementFile) && isCheckedOut();
	}

	private boolean isCheckedOut()
	{
		try
		{
			return SolroTor_Constants.CHECKED_OUT_TAG.equals(getFile().getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		}
		catch (CoreException e)
		{
			// A failure reading the property counts as not checked out.
			return false;
		}
	}

	public InputStream getRightStream() throws CoreException
	{
		return cRight.getContents();
	}

	public void deleteTempFile()
	{
		// Removes the temp file behind the right side, which cannot be read afterwards.
		SolroTor_FileRelated.deleteTempFile(cRight.cFilePath);
	}
}
