/*
 * Removes the selected server from the server view. If the user is logged in, they are asked to
 * confirm the logoff first. In a progress dialog, every workspace project's persistent "server"
 * property is read, and removal is refused if any project names this server. Only then is the user
 * logged off, the server removed from the server manager, and the server and CR views refreshed.
 * Errors are logged inside the worker, then unwrapped and shown with their own status when they
 * carry one.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Handles removal of servers from the server view.
 */

public class SolroTor_RemoveServerAction implements IViewActionDelegate {

	/**
	 * Set by selectionChanged; run casts its first element to SolroTor_Server.
	 */
	private IStructuredSelection selection;
	
   public SolroTor_RemoveServerAction() {

   }

   public void init(IViewPart view) {

   }

   /**
    * Enables the action only when exactly one element is selected.
    */
   public void selectionChanged(IAction action, ISelection sel) {
		if(sel instanceof IStructuredSelection) {
			selection = (IStructuredSelection)sel;
				
			if(selection.size() == 1 && action != null)
				action.setEnabled(true);
			else if(action != null)
				action.setEnabled(false);
		}		
	}
	
	public void run(IAction action) {
		boolean choice = true;
		
		if(!selection.isEmpty()) {
			// svr is final so the worker can compare project properties with its name and remove
			// it.
			final SolroTor_Server svr = (SolroTor_Server)selection.getFirstElement();
			Vector values = svr.getServerVector();
			
			String name = (String)values.get(2) + "@";
			name += ((String)values.get(0)) + ":" + ((String)values.get(1));
			
			try {
				// check if logged in to this server
				
				final boolean loggedIn = SpectrumSCM_AuthManager.getLoginStatus(name);
				// name is changed with +=, so this final copy is what the anonymous runnable
				// captures.
				final String user_server = name;
				if(loggedIn) {
					
					// Declining here leaves the server and the login untouched.
					choice = MessageDialog.openQuestion(
						SolroTor_UIPlugin.getActiveShell(), "Logoff",
						"You need to logoff before you can remove the server\n" +
						"You will be logged off from all projects associated  with the user " + 
						(String)values.get(2) + " on <" + name + ">\n\n" +
						"Do you wish to continue ?");
				
					if(!choice) 
						return;
				}
	
				IRunnableContext context = null;
				
				context = new ProgressMonitorDialog(SolroTor_UIPlugin.
					getActiveShell());
       	        
        		// Forked and not cancelable; context.run blocks until the scan and removal finish
        		// or throw.
        		context.run (true, false, new IRunnableWithProgress() {
        	       	public void run(IProgressMonitor monitor) 
        	       		throws InvocationTargetException {
        				try { 		
        		
        					IProject[] projects = ResourcesPlugin.getWorkspace().
        						getRoot().getProjects();
        							
        					// One unit per project plus 3 for the final steps, e.g. 4 projects
        					// give 7 units.
        					monitor.beginTask("Discarding server ... please standby ", 
        						projects.length + 3);
        					
        					// check to see if there are any projects associated with the server 
        					// to be removed
        					
        					monitor.subTask("Checking project resources ...");
        					
        					for(int i=0;i<projects.length;i++) {
        						monitor.subTask("Checking project " + projects[i].getName() +
        						 " ...");
        						
        						// closed projects are opened so their properties can be read, and closed again
         						
        						boolean closed = !projects[i].isOpen();
        						// Closed projects are opened to read the property and closed
        						// again, so their open state is unchanged.
        						if(closed)
        							projects[i].open(null);
        							
        						// Project link, keyed by the core plugin ID and "server"; a null
        						// value means the project has no server.
        						String server = projects[i].getPersistentProperty(new QualifiedName(
        							SolroTor_CorePlugin.Plugin_ID, "server")); 
        						if(closed)
        							projects[i].close(null);
        						
        						// The check runs before any logoff or removal, so a refusal
        						// changes nothing.
        						if((server != null) && (server.equals(svr.getName()))) {
        							throw new Exception("Server " + server + 
        								" has projects associated " +
        								"with it and cannot be removed. Disconnect " +
        								"all the projects before " +
        								"attempting to remove the server");
        						}
        						
        						monitor.worked(1);
        					}
        					
        					// log off, as asked, once the server can be removed, then remove server
        					
        					if(loggedIn)
        						SpectrumSCM_AuthManager.logoff(user_server);
        					monitor.subTask("Deleting server ...");
        					SolroTor_CorePlugin.getServerManager().removeServer(svr);
        				
        					SolroTor_ServerView sv = (SolroTor_ServerView)SolroTor_UIPlugin.
        						getUIPlugin().getListener("SERVER_VIEW");
        				
        					SolroTor_CRView cv = (SolroTor_CRView)SolroTor_UIPlugin.
        						getUIPlugin().getListener("CR_VIEW");
        				
        					// Each view is refreshed only if its lookup returned a listener.
        					if(sv != null)
        						sv.addNotify();
        					
        					if(cv != null)
        						cv.addNotify();
        						
        					// Fills the remaining work so the bar completes.
        					monitor.worked(projects.length + 3);
        				} catch(Exception te) {
        					// Logs the cause before wrapping it for the outer catch.
        					Status stat = new Status(Status.ERROR, "removeServerAction()", 0,
 								"Exception: " + te.getMessage() , te);
							SolroTor_UIPlugin.logStatus(stat);
								
							throw new InvocationTargetException(te);
        				} finally {
        					monitor.done();
        				}
				}
                	});		
			} catch(Throwable te) {
				// Unwraps so CoreException and TeamException show their own status; other errors
				// get a new ERROR status built from the message.
				if(te instanceof InvocationTargetException) 
					te = ((InvocationTargetException)te).getTargetException();
        					
        		if(te instanceof CoreException) {
					ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(),
						"Unable to remove server", null,
						((CoreException)te).getStatus());
        		} else if(te instanceof TeamException) {
        			ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(),
						"Unable to remove server", null,
						((TeamException)te).getStatus());
        		} else {
        			ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(),
						"Unable to remove server", null, new Status(IStatus.ERROR,	
						"com.solrotor.eclipse.ui", TeamException.UNABLE, 
						te.getMessage(), te));
        		}
			}
		}
   }
}
