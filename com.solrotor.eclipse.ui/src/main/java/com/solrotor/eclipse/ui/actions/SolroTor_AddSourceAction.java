/*
 * Adds a single workspace file to the repository from a resource context menu. run first turns the
 * selection into an IFile, directly or through IAdaptable. It continues only when the file's
 * project is shared with the SolroTor provider and its stored server name is known to the server
 * manager. The user must then be logged in, is offered a save of a modified editor, and picks a CR
 * and common generics in SolroTor_AddWizard. SolroTor_FileRelated.addSource then runs under a
 * progress dialog, after which the file is made read-only, refreshed, and the server view
 * notified. Failures are unwrapped and shown in an error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AddWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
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
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_AddSourceAction implements IObjectActionDelegate{

    private IWorkbenchPart wbenchpart;
	private IStructuredSelection selection;

	public void setActivePart(IAction action, IWorkbenchPart part) {
		wbenchpart = part;
	}

	/**
	 * Only a one-element structured selection enables the action; other structured selections
	 * disable it and non-structured ones are ignored.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if(selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection)selection;
			if(this.selection.size() == 1 && action != null)   action.setEnabled(true);
			else if(action != null) action.setEnabled(false);
		}
	}

	public void run(IAction action) {
		if(!selection.isEmpty())  {
			Object obj = selection.getFirstElement();
			// An IFile is used as it is; any other element is adapted to IResource, and run stops
			// without a message unless the result is an IFile.
			if(obj == null || obj instanceof IFile)  ; 
	    	else { 
	    		obj = ( (IAdaptable)obj).getAdapter(IResource.class);
	    		if(obj == null || !(obj instanceof IFile)) return;
			}
			final IFile file = (IFile)obj;

			// Files in projects without a provider, or shared with another provider ID, are
			// skipped silently.
			RepositoryProvider provider = RepositoryProvider.getProvider(file.getProject());
			if(provider == null) return;

			if(!provider.getID().equals(SolroTor_RepositoryProvider.ID))  {
				return;
			}

			IWorkbenchWindow window =
					SolroTor_UIPlugin.getUIPlugin().getWorkbench().getActiveWorkbenchWindow();

			try {
				// The server name is read from the project's persistent property "server" under
				// the core plugin ID; checkName must accept it before getServer is called.
				String server = file.getProject().getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));

				if(!SolroTor_CorePlugin.getServerManager().checkName(server))  {
					ErrorDialog.openError(window.getShell(),
	                                   "Unable to add file", null,
    	                                new Status(IStatus.ERROR, "com.solrotor.eclipse.ui",
        	                            TeamException.UNABLE, "Server does not exist", null));
        	                	return;
				}
	    		// The connection values come from the server manager rather than from a CR, but
	    		// the login key is built the same way: element 2 "@" element 0 ":" element 1.
	    		Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();

	            String name = (String) values.get(2) + "@";
	            name += (String) values.get(0) + ":"
	             		+  (String) values.get(1);

				if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
					boolean choice = MessageDialog.openQuestion(window.getShell(),
							"Login", "User "+(String) values.get(2)+ " is not currently logged in to: "+name
						 	 + "\n" + "Do you want to log in ?");
					if(!choice) return;

					// Here the login wizard gets the plain server name from the project property.
					SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
					WizardDialog dialog = new WizardDialog(window.getShell(),
										wizard);
					dialog.open();

					if(!SpectrumSCM_AuthManager.getLoginStatus(name)) return;
				}

				// isSaveRequired yields the editor holding unsaved changes, or null; if the user
				// declines to save, the add still goes ahead.
				IEditorPart editor = SolroTor_UIPlugin.isSaveRequired(file);
				if(editor != null) {
	    			boolean saveFlag =MessageDialog.openQuestion(window.getShell(),
	        			                          "Save File",
	                			                  "'" +file.getName()+ "' has been modified. Save changes ?");
	    			if(saveFlag) editor.doSave(new  NullProgressMonitor());
				}

	    		final SolroTor_AddWizard wizard = new SolroTor_AddWizard(server);
	    		WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(),
									wizard);
	    		dialog.setPageSize(250,300);
	    		dialog.open();
	    		// A null CR from the wizard ends the action without adding anything.
	    		final SolroTor_CR cr = wizard.getCR();
	    		if(cr == null) return;

	    		// Declared final, like cr, server and file, so the anonymous runnable below can
	    		// capture it.
	    		final Vector commonGens = wizard.getCommonGenerics();

	    		IRunnableContext context = null;
	    		context = new ProgressMonitorDialog(window.getShell());
	    		// fork=true runs the work off the UI thread and cancelable=false hides the cancel
	    		// button; the call blocks until the runnable finishes and rethrows its failure as
	    		// InvocationTargetException.
	    		context.run(true,
	        		            false,
	            		        new IRunnableWithProgress() {
	                	    	  public void run(IProgressMonitor monitor) throws InvocationTargetException {
									try {
										// Five units in total, two of which go to the
										// SubProgressMonitor handed to addSource.
										monitor.beginTask(
											"Transferring source to repository ... please standby",
											5);
										monitor.worked(2);
	    								SolroTor_FileRelated.addSource(server,
	    									  				  file,
	    									  				  cr.getName(),
	    									  				  commonGens,
	    									  				  new SubProgressMonitor(monitor, 2));
										monitor.worked(4);
									} catch (Exception te) {
	    								// Wrapping lets any exception leave run(IProgressMonitor),
	    								// whose signature only allows InvocationTargetException;
	    								// the outer catch unwraps it again.
	    								throw new InvocationTargetException(te);
									} finally {
										monitor.done();
									}
								  }
	        		           });
	    		 // Reached only when addSource returned normally; refreshLocal at depth zero
	    		 // updates just this file in the workspace.
	    		 file.setReadOnly(true);
	    		 file.refreshLocal(IResource.DEPTH_ZERO, null);
    			 MessageDialog.openInformation(SolroTor_UIPlugin.getActiveShell(),
                           "Add Source",
                           "File "+file.getName()+" successfully added to repository");
    			 // The server view is looked up under the "SERVER_VIEW" listener key and is only
    			 // notified when one is registered.
    			 SolroTor_ServerView sv = (SolroTor_ServerView)SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
    			 if(sv != null) sv.addNotify();
			}
			catch(Throwable e) {
				// Unwrapping the progress dialog's exception lets a CoreException or TeamException
				// show its own status; other throwables get a new ERROR status built from toString
				// and the message.
				if(e instanceof InvocationTargetException)
					e = ((InvocationTargetException)e).getTargetException();
	    		if(e instanceof CoreException) {
        			ErrorDialog.openError(window.getShell(),
            			"Unable to add file", null, ((CoreException)e).getStatus());
				} else if (e instanceof TeamException)  {
					ErrorDialog.openError(window.getShell(),
            			"Unable to add file", null, ((TeamException)e).getStatus());
				} else {
	    			ErrorDialog.openError(window.getShell(),
    	            		"Unable to add file", null,
            			new Status(IStatus.ERROR, "com.solrotor.eclipse.ui",
            		TeamException.UNABLE, e.toString()+": "+e.getMessage(), e));
				}
			}
		}
	}
}
