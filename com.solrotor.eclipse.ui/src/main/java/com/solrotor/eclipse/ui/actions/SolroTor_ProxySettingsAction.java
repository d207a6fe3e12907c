/*
 * Shows the proxy settings of the selected server in a wizard. As in the other actions, the user
 * must be logged in first and is offered the login wizard if not. The current proxy preferences
 * are then looked up by the same "user@host:port" key used for the login check and passed into the
 * wizard.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_ProxySettingsWizard;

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

public class SolroTor_ProxySettingsAction implements IViewActionDelegate {
	/**
	 * Set by selectionChanged; run treats its first element as a SolroTor_Server.
	 */
	private IStructuredSelection selection;

   public SolroTor_ProxySettingsAction() {
   	
   }
   
   public void init(IViewPart view) {

   }

   /**
    * Enables the action only for a single selected element.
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
	
		boolean choice;

		if(!selection.isEmpty()) {
			SolroTor_Server server = (SolroTor_Server)selection.getFirstElement();
			
			Vector values = server.getServerVector();
									
			// Key "v2@v0:v1", e.g. "u@h:p"; the login check and the proxy lookup both use it.
			String name = (String)values.get(2) + "@";
			name += ((String)values.get(0)) + ":" + ((String)values.get(1));
		
			String server_name = name + " (" + (String)values.get(3);
			server_name += "->" + (String)values.get(4) + ")";
			
			try {
					
				if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
				
					choice = MessageDialog.openQuestion(SolroTor_UIPlugin.getActiveShell(),
					  "Login",
					  "User " + (String)values.get(2) + " is not currently logged in to: " + name + 				  "\nDo you want to log in ?");
					  
					if(!choice)
						return;
					else {
						SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
						WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.
							getActiveShell(), wizard);
						dialog.open();
			
						// Stops silently if the wizard closed without logging in.
						if(!SpectrumSCM_AuthManager.getLoginStatus(name))
							return;
					}
				}
				
				Vector proxyVals = SpectrumSCM_AuthManager.getProxyPrefs(name);
				
				SolroTor_ProxySettingsWizard wizard = new SolroTor_ProxySettingsWizard(
					name, proxyVals);
					
				WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.
					getActiveShell(), wizard);
				
				// The dialog's return code is not examined here.
				dialog.open();	
			} catch (Exception e) {
				// Any failure becomes an error status shown under the proxy settings title.
				TeamException te = new TeamException(new Status(IStatus.ERROR, 
					"com.solrotor.eclipse.ui", 
					TeamException.UNABLE, e.getMessage(), e));
					
				ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(),
					"Unable to determine proxy settings", null, te.getStatus());
			}
		}
	}
}
