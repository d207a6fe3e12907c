/*
 * Logs the user off the single selected server after asking for confirmation. run builds the same
 * user@host key the login action uses and tells the user if that key is not logged in. Otherwise
 * it calls the auth manager's logoff, then asks the server view and the CR view to refresh through
 * addNotify; both views are looked up by name in the UI plugin. Any exception raised along the way
 * is shown in an error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_LogoffAction implements IViewActionDelegate {
	private IStructuredSelection selection;
	public void init(IViewPart view) {
	}
	/**
	 * The action is enabled only when exactly one element is selected; a selection that is not
	 * structured changes nothing.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			this.selection=(IStructuredSelection)selection;

			if(this.selection.size()==1 && action != null)
				action.setEnabled(true);
			else if (action !=null)
				action.setEnabled(false);

		}
	}
	public void run(IAction action) {
		if(selection.isEmpty())return;
		SolroTor_Server server=(SolroTor_Server)selection.getFirstElement();
		Vector values=server.getServerVector();
		// This key (element 2 "@" element 0 ":" element 1) must match the one built at login, or
		// the status check below reports the user as not logged in.
		String name=(String)values.get(2)+"@";
		name=name.concat((String)values.get(0)+":"+(String)values.get(1));
		try{
			if(!SpectrumSCM_AuthManager.getLoginStatus(name)){
				MessageDialog.openInformation(SolroTor_UIPlugin.getActiveShell(),"Logoff","User "+
						                                 (String)values.get(2)+" is not currently logged in to: "+name);
				return;
			}
			else{
				// The confirmation warns that the logoff covers all projects tied to this user on
				// this server, and declining leaves the login untouched.
				boolean choice=MessageDialog.openQuestion(SolroTor_UIPlugin.getActiveShell(),"Logoff",
						               "You will be logged off from all projects associated "+
						               " with the user "+(String)values.get(2)+" on <"+name+">"+
		             		            "\nDo you want to continue ?");
				if(!choice){
					return ;
				}
				else{
					// Logoff runs before the success message and the view refreshes, so an
					// exception here skips both and goes to the error dialog.
					SpectrumSCM_AuthManager.logoff(name);
					MessageDialog.openInformation(SolroTor_UIPlugin.getActiveShell(),"Logoff","Logoff successful");
					// Either lookup may return null, in which case that view is not refreshed.
					SolroTor_ServerView sv =(SolroTor_ServerView)SolroTor_UIPlugin.getUIPlugin().
					                               getListener("SERVER_VIEW");
					if(sv!=null){
						sv.addNotify();
					}
					SolroTor_CRView cv=(SolroTor_CRView)SolroTor_UIPlugin.getUIPlugin().
					                               getListener("CR_VIEW");
					if(cv!=null){
						cv.addNotify();
					}
					
				}
			}
		}catch(Exception e){
			// The exception is wrapped the same way as in the login action, so the error dialog
			// shows its message with the cause as the status exception.
			TeamException te=new TeamException(new Status(IStatus.ERROR,
	                "com.solrotor.eclipse.ui",
	                TeamException.UNABLE,
	                e.getMessage(),
	                e));
			ErrorDialog.openError(
				SolroTor_UIPlugin.getActiveShell(),
				"Unable to logoff",
				null,
				te.getStatus());
		}
	}
}
