package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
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
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/*
This is the action to perform the checkin
after the clicking of the contextual menu.
An Action Delegate is defined.
*/

public class SolroTor_CheckinConcurrentAction implements IObjectActionDelegate {

	/**
	 * Used both from the menu and from SolroTor_CheckinAction for binary concurrent check-ins. In
	 * that case the file is forced through setFile.
	 */
	private IWorkbenchPart wbenchpart;
	private IStructuredSelection selection;
	/**
	 * When set, this file is used instead of the selection's first element.
	 */
	private IFile cFile = null;

 	public SolroTor_CheckinConcurrentAction() 
	{
		cFile = null;
	}

	// from IObjectActionDelegate	
	public void setActivePart(IAction action, IWorkbenchPart part) 
	{
		wbenchpart = part;
	}

	// from IObjectActionDelegate
	public void selectionChanged(IAction action, ISelection selection) 
	{
		if(selection instanceof IStructuredSelection) 
		{
			// keep a local cache for later use during the "run" phase
			this.selection = (IStructuredSelection) selection;
			// Enabled only when exactly one element is selected.
			if (this.selection.size() == 1 && action != null) 
			{
				action.setEnabled(true);
			} 
			else if (action != null) 
			{
				action.setEnabled(false);
			}
		}
	}

	// Force a different file, not taken from the selection
	public void setFile(IFile file) 
	{
		cFile = file;
	}

	// from IObjectActionDelegate
	public void run(IAction action) 
	{
		// Check if we have a selection; if not, check if a file is set.
		// If none of the above, just quit.
		if (selection.isEmpty() && cFile == null) 
		{
			return;
		}

		// Now, check if we have a file set. If null, continue with a selection.
		IFile file;
		if (cFile == null) 
		{
			// Only the first selected element is considered.
			Object obj = selection.getFirstElement();
			if (obj == null || obj instanceof IFile) 
			{
				file = (IFile) obj;
			} 
			else 
			{
				IAdaptable adaptable = (IAdaptable) obj;
				obj = adaptable.getAdapter(IResource.class);
				if (obj == null || !(obj instanceof IFile)) 
				{
					return;
				}
				file = (IFile) obj;
			}
		}
		else
		{
			file = cFile;
		}



		// Check if we indeed have a SolroTor resource.
		IProject proj = file.getProject();
		RepositoryProvider provider = RepositoryProvider.getProvider(proj);
		if (provider == null) 
		{
			return;
		}
		if (!provider.getID().equals(SolroTor_RepositoryProvider.ID)) 
		{
			return;
		}

		final IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();

		try 
		{
			// Check if a checkout was performed first.
			Object stat = file.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME);
			// A null status property means the file was never checked out; checkout sets it to
			// "CHECKED_OUT". The exception ends in the generic branch, which logs it and shows it.
			if (stat == null) 
			{
				throw new Exception("File " + file.getProjectRelativePath().toString() + " is not out for edit");
			}

			// Find and check server existence
			final String server = file.getProject().getPersistentProperty(
			    SolroTor_Constants.SERVER_QUALIFIED_NAME);
			if (!SolroTor_CorePlugin.getServerManager().checkName(server)) 
			{
				Status stat2 = new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, "Server does not exist", null);
				ErrorDialog.openError(window.getShell(), "Unable to checkin file",
				    null, stat2);
				return;
			}
			Vector serv = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
		
			// Build the server string used as the key for the
			// authentication management.
			String serverstring = (String)serv.get(2);
			serverstring += "@";
			serverstring += (String)serv.get(0) + ":" + (String)serv.get(1);
			if (!SpectrumSCM_AuthManager.getLoginStatus(serverstring)) 
			{
				boolean ok = MessageDialog.openQuestion(window.getShell(), "Login", "User "+(String)serv.get(2)+" is not currently logged in to: "+serverstring+"\nDo you want to log in ?" );
				if (ok) 
				{
					// call the Login dialog
					SolroTor_AuthWizard wiz = new SolroTor_AuthWizard(server);
					WizardDialog dialog = new WizardDialog(window.getShell(), wiz);
					dialog.open();
					
					if (!SpectrumSCM_AuthManager.getLoginStatus(serverstring)) 
					{
						return;
					}
				} 
				else return;
			}

			// Save the file if the buffer changed.
			IEditorPart part = SolroTor_UIPlugin.isSaveRequired(file);
			if (part != null) 
			{
				// The save prompt runs here on the UI thread before the fork, as a plain yes/no
				// with no 'to all' options.
				boolean save = MessageDialog.openQuestion(window.getShell(), "Save File", "'" + file.getName() + "' has been modified. Save changes ?");
				if (save)
				{
					part.doSave(new NullProgressMonitor());
				}
			}

			// Progress dialog.
			IRunnableContext ctx = null;
			ctx = new ProgressMonitorDialog(window.getShell());
			final IFile ffile = file;
			// Forked but not cancelable: a single server call cannot be interrupted from the
			// dialog.
			ctx.run(true, false, new IRunnableWithProgress() 
			{
				public void run(IProgressMonitor monitor)
					throws InvocationTargetException 
				{
					try 
					{
					monitor.beginTask("Checking in file ... please standby", 5);
					monitor.worked(2);
					SolroTor_FileRelated.checkinFile(server, ffile, true, new SubProgressMonitor(monitor, 2));
					monitor.worked(4);
					} 
					catch (Exception te) 
					{
						throw new InvocationTargetException(te);
					} 
					finally 
					{
						monitor.done();
					}
				}
			});

			// Set readonly back and flag as unchecked out.
			file.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
			file.setReadOnly(true);
			// run() is on the UI thread here, so the decorator can be refreshed directly without
			// syncExec.
			SolroTor_Decorator.getDecorator().refresh(file);
			file.refreshLocal(IResource.DEPTH_ZERO, null);

			MessageDialog.openInformation(SolroTor_UIPlugin.getActiveShell(), "Checkin File", "File " + file.getName() + " successfully checked in");
		} 
		catch (Throwable e) 
		{
			Throwable e2 = e;
			if (e2 instanceof InvocationTargetException) 
			{
				e2 = ((InvocationTargetException) e2).getTargetException();
			}
			if (e2 instanceof CoreException) 
			{
				boolean showDialog = true;
				if (e2 instanceof TeamException) 
				{
					// Did we fail just because there were no differences detected?
					// (a checkin error leaves the file checked out and is shown)
					String msg = ((TeamException) e2).getStatus().getMessage();
					// A "No differences detected" reply counts as success: the checkout marker is
					// cleared silently. If clearing fails, showDialog stays true and the original
					// error is shown. Other TeamExceptions, such as CheckinError, leave the file
					// checked out and are shown.
					if (msg.startsWith("No differences detected")) 
					{
						// Then check to see if we can't just clear the checkout
						// status of the file.
						try 
						{
							file.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
							file.setReadOnly(true);
							SolroTor_Decorator.getDecorator().refresh(file);
							file.refreshLocal(IResource.DEPTH_ZERO, null);
							showDialog = false;
						} 
						catch (CoreException ee) 
						{
						}
					}
				}
				if (showDialog) 
				{
					ErrorDialog.openError(window.getShell(), "Unable to checkin file", null,
					    ((CoreException) e2).getStatus());
				}
			} 
			else 
			{
				// Any other exception
				Status newstatus = new Status(IStatus.ERROR, "CheckinConcurrent",
				    0, "Exception caught: " + e2.getMessage(), e2);
				SolroTor_UIPlugin.logStatus(newstatus);
				Status stat3 = new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e2.toString()+": "+e2.getMessage(), e2);
				ErrorDialog.openError(window.getShell(), "Unable to checkin file", null, stat3);
			}
		}
	}
}
