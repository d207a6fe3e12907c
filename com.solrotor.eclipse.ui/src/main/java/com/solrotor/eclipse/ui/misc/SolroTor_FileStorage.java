/*
 * Exposes a file on disk as a read-only IStorage, so it can be used where the workbench expects
 * storage rather than a workspace resource. The shown name is the one given to the constructor,
 * and getContents opens a new unbuffered stream on the path for each call.
 */
package com.solrotor.eclipse.ui.misc;

import com.solrotor.eclipse.ui.SolroTor_Constants;

import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * SolroTor_FileStorage, the read-only storage of a repository file extracted to a temp file
 */
public class SolroTor_FileStorage implements IStorage
{
	private String cFileName = null;

	private String cFilePath = null;

	/**
	 * SolroTor_FileStorage constructor
	 * @param fileName
	 * @param filePath the temp file
	 */
	public SolroTor_FileStorage(String fileName, String filePath)
	{
		cFileName = fileName;
		cFilePath = filePath;
	}

	public InputStream getContents() throws CoreException
	{
		try
		{
			return new FileInputStream(cFilePath);
		}
		catch (Exception e)
		{
			throw new CoreException(new Status(IStatus.ERROR, SolroTor_Constants.PluginID, 0, "Unable to read " + cFilePath, e));
		}
	}

	public IPath getFullPath()
	{
		// This is a local file system path, not a workspace path.
		return new Path(cFilePath);
	}

	public String getName()
	{
		return cFileName;
	}

	public boolean isReadOnly()
	{
		return true;
	}

	public Object getAdapter(Class arg0)
	{
		// No adapter is offered for any class.
		return null;
	}
}
