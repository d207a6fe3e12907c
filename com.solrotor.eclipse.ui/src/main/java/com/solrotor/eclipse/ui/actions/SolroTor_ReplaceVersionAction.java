/*
 * Replaces one selected workspace file with a revision the user picks, through
 * SolroTor_FileRelated.replacewithFile. run relies on the part and selection stored earlier by
 * setActivePart and selectionChanged. It resolves the selection to an IFile, confirms that the
 * project uses the SolroTor provider, and checks the server and the login. It then confirms
 * overwriting a checked-out file and fetches the file's versions for SolroTor_VersionWizard. The
 * chosen version string is passed to the replace, which runs in a progress dialog, and failures
 * are unwrapped into an error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_VersionWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_ReplaceVersionAction implements IObjectActionDelegate
{
	/**
	 * Part recorded by setActivePart; its window's shell parents the dialogs and wizards opened by
	 * run.
	 */
	private IWorkbenchPart wbenchpart = null;
	/**
	 * Last structured selection; run only looks at its first element.
	 */
	private IStructuredSelection selection = null;
		
	public SolroTor_ReplaceVersionAction ()
	{
		super();
	}

	public void setActivePart(IAction action, IWorkbenchPart part)
	{
		wbenchpart = part;
	}
	
	/**
	 * The action stays enabled only for a one-element selection; a non-structured selection leaves
	 * the previous selection and enabled state unchanged.
	 */
	public void selectionChanged (IAction action, ISelection selection)
	{
		if (selection instanceof IStructuredSelection)
		{
			this.selection = (IStructuredSelection)selection;
			if ((this.selection.size() == 1) && (action != null))
				action.setEnabled(true);
			else if (action != null)
				action.setEnabled(false);
		}
	}

  public void run (IAction action)
	{
		if (!selection.isEmpty())
		{
			Object obj = selection.getFirstElement();
			if ((obj != null) && !(obj instanceof IFile))
			{
				// non-file elements are accepted only if they adapt to a file resource
				obj = ((IAdaptable)obj).getAdapter(IResource.class);
				if ((obj == null) || !(obj instanceof IFile))
					return;
			}

			final IFile file = (IFile)obj;
			// Files in projects without the SolroTor provider are ignored without any message.
			RepositoryProvider provider = RepositoryProvider.getProvider(file.getProject());
			if (provider == null)
				return;

			if (!(provider.getID().equals(SolroTor_RepositoryProvider.ID)))
				return;
			
			IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
	
			try
			{
				// Server name is read from a persistent project property and must be known to the
				// server manager before anything else is done.
				final String server =
					file.getProject().getPersistentProperty(
						new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));
						
				if (!SolroTor_CorePlugin.getServerManager().checkName(server))
				{
					ErrorDialog.openError(
						window.getShell(),
						"Unable to replace file",
						null,
						new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, "Server does not exist", null));
					return;
				}
				
				Vector serv_entries = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
				
				// Login key from server entries 2, 0 and 1, in that order: entries 0="a", 1="b",
				// 2="u" produce "u@a:b".
				String login = ((String)serv_entries.get(2)) + "@";
				login = login + ((String)serv_entries.get(0)) + ":" + ((String)serv_entries.get(1));
				
				// If the user is not logged in and declines the prompt, or the auth wizard closes
				// while still logged out, the action stops.
				boolean loginstatus = SpectrumSCM_AuthManager.getLoginStatus(login);
				if (!loginstatus)
				{
          if(!MessageDialog.openQuestion(window.getShell(), "Login", "User " + (String) serv_entries.get(2) + " is not currently logged in to: " + login + "\nDo you want to log in ?"))
            return;
          
          SolroTor_AuthWizard AuthWizard = new SolroTor_AuthWizard(server);
          WizardDialog dialog = new WizardDialog(window.getShell(), AuthWizard);
          dialog.open();
          if(!SpectrumSCM_AuthManager.getLoginStatus(login))
            return;
        }
          
				// Confirmation is asked only when the file's status property is exactly
				// CHECKED_OUT.
				if((file.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "status")) != null) && (file.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "status")).equals("CHECKED_OUT")))
        {
          if (!MessageDialog.openQuestion(window.getShell(), "Replace with Head Revision", "The file is checked out for edit ... Do you want to continue ?"))
            return;
        }
 
        Vector ver = null;
	      // Version list fetched from the server; it must be non-null and non-empty before the
	      // wizard opens.
	      ver = SolroTor_FileRelated.getFileVersions(server, file);        
    
        if ((ver == null) || (ver.size() == 0))
        {
          MessageDialog.openError(window.getShell(), "Replace with revision", "Error retrieving file versions (Number of versions = 0)");
          return;			              
        }            

				// The wizard receives the file and its versions and shows them in a 250 by 250
				// page.
				SolroTor_VersionWizard wizard = new SolroTor_VersionWizard(file, ver);
        WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
        dialog.setPageSize(250,250);
        dialog.open();
        
        // A null version from the wizard ends the action before anything is replaced; the value is
        // final so the runnable below can capture it.
        final String version = wizard.getVersion();
        if (version == null)
          return;
					
				IRunnableContext runnableContext = null;			
				Shell shell = window.getShell();
				runnableContext = new ProgressMonitorDialog(shell);

				// Forked and non-cancelable; a TeamException thrown inside is rethrown wrapped in
				// InvocationTargetException.
				runnableContext.run(true, false, new IRunnableWithProgress()
				{
					public void run(IProgressMonitor monitor) throws InvocationTargetException
					{
						try
						{
							monitor.beginTask ("Replacing file ... please standby", 5);
							monitor.worked(2);

							// Read-only is forced on while the chosen version is fetched and then
							// set back to its earlier value after replacewithFile returns.
							boolean readonly = file.isReadOnly();
							file.setReadOnly(true);

							// The selected version string goes to the replace call, and two of the
							// five units are given to its sub-monitor.
							SolroTor_FileRelated.replacewithFile (server, file, version, new SubProgressMonitor(monitor, 2));
							
							monitor.worked(4);
							
							file.setReadOnly(readonly);
						}
						catch(TeamException te)
						{
							throw new InvocationTargetException(te);
						}
						finally
						{
							monitor.done();
						}
					}
				});
				
				// Refreshes only this file so the workspace matches the replaced content on disk.
				file.refreshLocal(IResource.DEPTH_ZERO,null);
				
				MessageDialog.openInformation (
							SolroTor_UIPlugin.getActiveShell(),
							"Replace With Version",
							"File " + file.getName() + " successfully replaced with version " + version);
			}
			catch(Throwable e)
			{
				// Runnable failures are unwrapped first, so a TeamException from the replace shows
				// its own status; non-core throwables are wrapped in an ERROR status with their
				// message.
				if (e instanceof InvocationTargetException)
					e = ((InvocationTargetException)e).getTargetException();
				if (e instanceof CoreException)
					ErrorDialog.openError(window.getShell(), "Unable to replace file", null, ((CoreException)e).getStatus());
				else if (e instanceof TeamException)
					ErrorDialog.openError(window.getShell(), "Unable to replace file", null, ((TeamException)e).getStatus());
				else
				{
					ErrorDialog.openError(window.getShell(), "Unable to replace file", null,
					new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
				}
			}
		}
	}
}
