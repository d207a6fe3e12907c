/*
 * Adds a note to the single selected CR from a view. selectionChanged stores the selection and
 * enables the action only when exactly one element is selected, and run reads that stored
 * selection. run makes sure the user is logged in to the CR's server, offering a login wizard if
 * not. It then collects text from SolroTor_AddNoteDialog and sends it with
 * SpectrumSCM_CRWrapper.addCRNote. Any exception along the way is shown in an error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_AddNoteDialog;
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

public class SolroTor_AddNoteAction implements IViewActionDelegate{

	/**
	 * Last structured selection passed to selectionChanged; run takes its first element, so run
	 * depends on selectionChanged having stored one.
	 */
	private IStructuredSelection selection;

	public void init(IViewPart view) {
		;
	}

	/**
	 * Non-structured selections are ignored and leave the stored selection and enablement as they
	 * were; zero or several elements disable the action.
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
			// run expects the first element to be a SolroTor_CR, whose getServer vector supplies
			// the connection values below.
			SolroTor_CR cr = (SolroTor_CR)selection.getFirstElement();
			Vector values = cr.getServer();
            // Login key is element 2, "@", element 0, ":", element 1; for elements
            // {"h","p","u","x","y"} it becomes "u@h:p".
            String name = (String) values.get(2) + "@";
            name += (String) values.get(0) + ":"
             		+  (String) values.get(1);
            // Label for the login wizard adds elements 3 and 4, so the example gives "u@h:p
            // (x->y)".
            String server_name =  name + " (" + (String) values.get(3) + "->"
					+  (String) values.get(4) + ")";

            try {
				// The note is only sent once a session exists for the login key; declining the
				// question ends the action quietly.
				if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
					boolean choice = MessageDialog.openQuestion(SolroTor_UIPlugin.getActiveShell(),
							"Login", "User "+(String) values.get(2)+ " is not currently logged in to: "+name
						 	 + "\n" + "Do you want to log in ?");
					if(!choice) return;
					SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
					WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(),
										wizard);
					dialog.open();
					// Checked again after the wizard closes, because the wizard can be cancelled
					// or the login can fail; only a confirmed login lets the action go on.
					if(!SpectrumSCM_AuthManager.getLoginStatus(name)) return;
				}

	    		SolroTor_AddNoteDialog input = new SolroTor_AddNoteDialog(
	    					SolroTor_UIPlugin.getActiveShell(),
	    					cr);
	    		int ret = input.open();
	    		// Cancelling the dialog returns before the server is contacted.
	    		if(ret != Dialog.OK) return;

	    		String desc = input.getResultText();

	    		// Null or whitespace-only text is treated as no note, and nothing is sent.
	    		if(desc == null || desc.trim().length() ==0) return;

	    		SpectrumSCM_CRWrapper.addCRNote(cr.getServer(),
	    						  cr.getName(),
	    						  cr.getNumber(),
	    						  desc );
				MessageDialog.openInformation(SolroTor_UIPlugin.getActiveShell(),
	    			                          "Add CR Note",
	    			                          "CR "+cr.getName()+" successfully annotated");
			}
			catch(Exception e) {
	    		// Exceptions from the login check, the dialogs or the wrapper are wrapped in an
	    		// ERROR status with code UNABLE, so ErrorDialog shows the exception message.
	    		TeamException te = new TeamException(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui",
            		TeamException.UNABLE, e.getMessage(), e));
        		ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(),
            		"Unable to add CR note", null, te.getStatus());
			}
		}
	}
}
