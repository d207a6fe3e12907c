/*
 * Logs the user in to the single selected server. run builds the user@host key from the server's
 * vector. If that key is not logged in it opens the auth wizard; otherwise it tells the user they
 * are already logged in. Any exception ends in an error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_LoginAction implements IViewActionDelegate {
	private IStructuredSelection selection;
	public void init(IViewPart view) {
	}
	/**
	 * The action is enabled only when exactly one element is selected, as in the other server
	 * actions.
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
		String name=(String)values.get(2)+"@";
		name=name.concat((String)values.get(0)+":"+(String)values.get(1));
		String server_name=name.concat(" ("+(String)values.get(3)+"->"+(String)values.get(4)+")");
		try{
			// The same key format as the extract action (element 2 "@" element 0 ":" element 1)
			// identifies the login; the wizard gets the longer name that adds elements 3 and 4.
			if(!SpectrumSCM_AuthManager.getLoginStatus(name)){
				SolroTor_AuthWizard swizard=new SolroTor_AuthWizard(server_name);
				// The wizard opens on the active shell, and its outcome is read back only through
				// the auth manager's login status.
				WizardDialog dialog=new WizardDialog(SolroTor_UIPlugin.getActiveShell(),swizard);
				dialog.open();
				if(!SpectrumSCM_AuthManager.getLoginStatus(name)){
					return;
				}
			}
			else{
				MessageDialog.openInformation(SolroTor_UIPlugin.getActiveShell(),"Login",
												"User "+(String)values.get(2)+" is already logged in to "+name);
			}
		}catch(Exception e){
			// The exception is wrapped in a TeamException status so ErrorDialog can show its
			// message with the cause attached.
			TeamException te=new TeamException(new Status(IStatus.ERROR,
	                "com.solrotor.eclipse.ui",
	                TeamException.UNABLE,
	                e.getMessage(),
	                e));
			ErrorDialog.openError(
				SolroTor_UIPlugin.getActiveShell(),
				"Unable to login",
				null,
				te.getStatus());
		}
	}

}
