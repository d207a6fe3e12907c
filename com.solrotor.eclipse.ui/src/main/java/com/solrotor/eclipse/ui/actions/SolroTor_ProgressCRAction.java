/*
 * Progresses or reassigns a change request selected in a view. After the same login check and
 * wizard used by the other actions, the permission checks decide what assignment the dialog
 * offers. Users with assign-to-user rights may pick any project user, with the current user listed
 * first. Users with self-assign rights see only themselves, and anyone else gets no assignment
 * choice. On OK the request is either assigned or progressed. A confirmation is shown and the CR
 * view, if one is registered, is told to refresh.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.teamclient.SolroTor_CrRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ProgressCRDialog;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

public class SolroTor_ProgressCRAction implements IViewActionDelegate {

	/**
	 * Updated by selectionChanged; run reads its first element as a SolroTor_CR.
	 */
	private IStructuredSelection selection;

	   public SolroTor_ProgressCRAction() {}
	   
	   public void init(IViewPart view) {}
	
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
		
		boolean choice;
		
		if(!selection.isEmpty()) {
			SolroTor_CR cr = (SolroTor_CR)selection.getFirstElement();
			// Index 2 of this vector is the user name, used both in the login key and as the
			// current user in the lists below.
			Vector values = cr.getServer();
			
			// Builds "v2@v0:v1", e.g. "u@h:p", the key the auth manager checks.
			String name = (String)values.get(2) + "@";
			name += ((String)values.get(0)) + ":" + ((String)values.get(1));
		
			String server_name = name + " (" + (String)values.get(3);
			server_name += "->" + (String)values.get(4) + ")";
			
			try {
				if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
			
					choice = MessageDialog.openQuestion(SolroTor_UIPlugin.getActiveShell(),
					  "Login",
					  "User " + (String)values.get(2) + " is not currently logged in to: " + name +
					  "\nDo you want to log in ?");
					  
					if(!choice)
						return;
					else {
						SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
						WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.
							getActiveShell(), wizard);
						dialog.open();
						
						// user might have cancelled
						
						if(!SpectrumSCM_AuthManager.getLoginStatus(name))
							return;
					}
				}
			
				// launch progressCR dialog
			
				SolroTor_ProgressCRDialog input = new SolroTor_ProgressCRDialog(SolroTor_UIPlugin.
					getActiveShell(), cr);
					
				SolroTor_CrRelated.hasAssignToUserPerms(values);
					
				// check if the user has assign to user permissions for this project life cycle
				
				if(SolroTor_CrRelated.hasAssignToUserPerms(values)) {
					// Full assign rights: the dialog lists every user of the project.
					Vector users = SpectrumSCM_CRWrapper.getProjectUsers(values);
					String curruser = (String)values.get(2);
					
					// move current user to head of list
					
					users.removeElement(curruser);
					// removeElement drops the first match and add(0) reinserts it, so the current
					// user appears at the head even if it was missing, e.g. [a, u, b] becomes [u,
					// a, b].
					users.add(0, curruser);
					
					// phases for the combo box
					
					Vector phases = SpectrumSCM_CRWrapper.getLCPhases(values);
					
					// add "Completed" and "Killed" if not present
					
					if(!phases.contains("Completed"))
						phases.add("Completed");
					// Each terminal phase is added only if absent, so [Dev, Killed] becomes [Dev,
					// Killed, Completed] with no duplicates.
					if(!phases.contains("Killed"))
						phases.add("Killed");
						
					// The true flag tells the dialog to offer the user and phase selectors.
					input.setAssignInfo(true, users, phases);
				} else if(SolroTor_CrRelated.hasSelfAssignPerms(values)) {
				
					// display current user and available phases for the combo box
				
					Vector users = new Vector();
					// Self-assign rights: the only selectable user is the current one.
					users.add((String)values.get(2));
					Vector phases = SpectrumSCM_CRWrapper.getLCPhases(values);
					
					if(!phases.contains("Completed"))
						phases.add("Completed");
					if(!phases.contains("Killed"))
						phases.add("Killed");
						
					input.setAssignInfo(true, users, phases);
				} else
					input.setAssignInfo(false, null, null);
				
				// Modal; any result other than OK, such as cancel, ends the action with no server
				// call.
				int ret = input.open();
				
				if(ret != Dialog.OK)
					return;
					
				String desc = input.getResultText();
					
				// The dialog's assign choice selects assignCR with the chosen user and phase;
				// otherwise progressCR uses only the description.
				if(input.isAssignSet()) {
					String user = input.getSelectedUser();
					String phase = input.getSelectedPhase();
					SpectrumSCM_CRWrapper.assignCR(cr.getServer(), cr.getName(), cr.getNumber(), 
						user, phase, desc);
						
					MessageDialog.openInformation(SolroTor_UIPlugin.getActiveShell(),
						"Assign CR",
						"CR " + cr.getName() + " successfully assigned");	
				} else {
					SpectrumSCM_CRWrapper.progressCR(cr.getServer(), cr.getName(), cr.getNumber(), desc);
				
					MessageDialog.openInformation(SolroTor_UIPlugin.getActiveShell(),
						"Progress CR",
						"CR " + cr.getName() + " successfully progressed");
				}
					
				// The lookup may return null when no CR view is registered, in which case no
				// refresh is done.
				SolroTor_CRView cv = (SolroTor_CRView)SolroTor_UIPlugin.
					getUIPlugin().getListener("CR_VIEW");
				
				if(cv != null)
					cv.addNotify();
					
			} catch(Exception e) {
			   			   
			   	// Any failure, from the permission queries to the server calls, is wrapped in a
			   	// TeamException status for the error dialog.
			   	TeamException te = new TeamException(new Status(IStatus.ERROR,
				"com.solrotor.eclipse.ui", TeamException.UNABLE,
				e.getMessage(), e));
    	
  				ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(), "Unable to progress CR", null,
					te.getStatus());
			}
		}
	   }
}
