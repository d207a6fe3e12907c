/*
 * Disconnects one selected project via the core plugin's server manager. The workbench supplies
 * the active part and selection, and the action is enabled only when exactly one element is
 * selected. run resolves that element to a project and, in a progress dialog on a background
 * thread, stops if any file in the project has a checked-out status. Otherwise it disconnects the
 * project, refreshes the decorator and refreshes the project tree. Any failure is unwrapped and
 * shown in an error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class SolroTor_DisconnectAction implements IObjectActionDelegate {
	/** Holds the workbenchpart for this action */
	private IWorkbenchPart wbenchpart = null;
	/** Holds the selection */
	private IStructuredSelection selection = null;
	/**
	*  Default constructor
	*/
	public SolroTor_DisconnectAction()
	{
		super();
	}
	/**
	*  Method called by the workbench
	*/
	public void setActivePart(IAction action,IWorkbenchPart part)
	{
		wbenchpart = part;
	}
	/**
	*  Method called by the workbench
	*/
	public void selectionChanged(IAction action,ISelection selection)
	{
		// Non-structured selections are ignored, so the stored selection and the enabled state
		// stay as they were.
		if( selection instanceof IStructuredSelection ) {
			this.selection = (IStructuredSelection)selection;
			if( this.selection.size() == 1 && action!=null)
			{
				action.setEnabled(true);
			}
			else if (action!=null)
			{
				action.setEnabled(false);
			}
		}
	}
	/**
	*  Method called by the workbench
	*/
	public void run(IAction action)
	{
		if(!selection.isEmpty() )
		{
			Object obj = selection.getFirstElement();
			// Elements other than files are adapted to IResource; if the adapter does not yield a
			// project, the action does nothing.
			if(obj!=null && !(obj instanceof IFile))
			{
				IAdaptable adaptable = (IAdaptable)obj;
				obj = adaptable.getAdapter(IResource.class);
				if(obj==null || !(obj instanceof IProject))
						return;
			}
			final IProject proj = (IProject)obj;
			final IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
			try
			{
				IRunnableContext context = null;
				context = new ProgressMonitorDialog(window.getShell());
				// fork true runs the work off the UI thread while the dialog stays responsive;
				// cancelable false means the user cannot stop a disconnect partway through.
				context.run(true, false, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException {
						try {
							monitor.beginTask("Disconnecting ... please standby ",7);
							monitor.subTask("Checking project members .... ");
							monitor.worked(1);
							// This check runs before disconnectProject, so a project with a
							// checked-out file is rejected before the server manager is called.
							boolean flag =checkMembers(proj,new SubProgressMonitor(monitor,2));
							if(flag) {
								// This plain Exception is wrapped below. Having no status, it
								// reaches the last branch of the outer handler, which builds an
								// ERROR status from its message.
								throw new Exception("Project " + proj.getName() + " has checked-out files under it " + "and cannot be disconnected. Checkin all the files before attempting to " + "disconnect the project");
							}
							else {
								monitor.worked(3);
								monitor.subTask("Unsharing project resources ...");
								SolroTor_CorePlugin.getServerManager().disconnectProject(proj, new SubProgressMonitor(monitor,2));
								monitor.worked(5);
								monitor.subTask("Refreshing project ...");
								if(SolroTor_Decorator.getDecorator()!=null)
									(SolroTor_Decorator.getDecorator()).refresh();
								proj.refreshLocal(IResource.DEPTH_INFINITE,monitor);
								monitor.worked(7);
							}
						} catch (Exception te) {
							throw new InvocationTargetException(te);
						} finally {
							monitor.done();
						}
					}
					// Depth-first walk that returns true as soon as one file's persistent "status"
					// property under the core plugin ID equals CHECKED_OUT. Folders are searched
					// recursively, and a file without the property counts as not checked out. For
					// example, proj/src/A.java marked CHECKED_OUT ends the walk with true.
					public boolean checkMembers(IContainer res, IProgressMonitor monitor) throws CoreException {
						try {
							IResource[] members = res.members();
							for(int i=0;i<members.length;i++) {
								if(members[i] instanceof IFolder){
									boolean flag = checkMembers((IFolder)members[i],monitor);
									if(flag)
										return flag;
								}
								else if(members[i] instanceof IFile){
									if(members[i].getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status"))!= null ) {
										if((members[i].getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status"))).equals("CHECKED_OUT")) {
											return true;
										}
									}
								}
							}
						} catch(CoreException ce) {
							throw ce;
						}
						return false;
					}
				});
				
			}
			
			catch(Throwable e)
			{
				// context.run reports runnable failures as InvocationTargetException, so the cause
				// is unwrapped first. CoreException and TeamException supply their own status;
				// anything else gets a new ERROR status carrying its message.
				Throwable t = e;
				if(t instanceof InvocationTargetException) {
					t = ((InvocationTargetException)t).getTargetException();
				}
				if(t instanceof CoreException) {
					ErrorDialog.openError(window.getShell(),"Unable to disconnect",null,((CoreException)t).getStatus());
				}
				else if(t instanceof TeamException) {
					ErrorDialog.openError(window.getShell(),"Unable to disconnect",null,((TeamException)t).getStatus());
				}
				else {
					ErrorDialog.openError(window.getShell(),"Unable to disconnect",null,new Status(Status.ERROR,"com.solrotor.eclipse.ui",TeamException.UNABLE,t.getMessage(),t));
				}
			}
			
		}
	}
}
