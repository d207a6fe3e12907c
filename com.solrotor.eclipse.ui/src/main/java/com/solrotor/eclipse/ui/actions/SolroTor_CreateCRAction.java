/*
 * Creates a change request on the repository server selected in a view by opening a creation
 * wizard. run reads the connection fields of the selected server, makes sure the user is logged
 * in, and checks that the user has create permission before opening the wizard. No state is kept
 * apart from the latest structured selection.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_CrRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_CreateCRWizard;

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

/**********************************************************************************
 * This action is used to create a new change request for the server selection
 **********************************************************************************/

public class SolroTor_CreateCRAction implements IViewActionDelegate {

	/**
	 * Latest structured selection from the server view; run expects its first element to be a
	 * server object.
	 */
	private IStructuredSelection selection;

	/******************************************************
	 * CTOR
	 ******************************************************/

	public SolroTor_CreateCRAction() 
	{ }

	/********************************************************
	 * Sets the IViewPart object prior to action execution.
	 ********************************************************/

	public void init(IViewPart view) { }

	/********************************************************
	 * Sets the selected resource or a null object.
	 ********************************************************/

	public void selectionChanged(IAction action, ISelection selection) {

		// Non-structured selections are ignored and the stored selection is kept.
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;
			// Enabled only for a single selected element; with a null action nothing is changed.
			if (this.selection.size() == 1 && action != null) 
				action.setEnabled(true);			
			else if (action != null) 
				action.setEnabled(false);
		}
	}

	/********************************************************
	 * Called from action hookup and kicks off the creation
	 * of the change request. It actually opens up the wizard.
	 * This action is only enabled if the selection in the 
	 * SolroTor server view is a single item.
	 ********************************************************/

	public void run(IAction action) {

		// An empty selection ends the run with no message.
		if (selection.isEmpty()) return;

		// The cast assumes the view holds server objects; their connection fields are read by
		// index below.
		SolroTor_Server server = (SolroTor_Server) selection.getFirstElement();
		Vector values = server.getServerVector();

		// Login key is values[2] + "@" + values[0] + ":" + values[1]; for values a, b, c this
		// gives "c@a:b".
		String user =  ((String) values.get(2)) + "@";
		user += ((String) values.get(0)) + ":" + ((String) values.get(1));

		// Adds values[3] and values[4] to the key for the wizard; for values a, b, c, d, e the
		// name is "c@a:b (d->e)".
		String server_name = user + " (" + ((String) values.get(3)) + "->" + ((String) values.get(4)) + ")";

		try {

			// The user is asked to log in only when needed. Declining, or still being logged out
			// after the wizard closes, ends the run without an error.
			if (SpectrumSCM_AuthManager.getLoginStatus(user) == false)	{
				
				boolean ret = MessageDialog.openQuestion(SolroTor_UIPlugin.getActiveShell(), "Login", "User " + ((String) values.get(2)) + " is not currently logged in to: " + user + "\nDo you want to log in ?");
				
				if (ret == false) return;
				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
				WizardDialog wdialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);
				wdialog.open();
					
				if (SpectrumSCM_AuthManager.getLoginStatus(user) == false) return;
			}

			// Permission is checked only after a valid login, using the same server fields as the
			// login key.
			boolean status = SolroTor_CrRelated.hasCreatePerms(values);
			
			// Without create permission an error is shown and the wizard never opens.
			if (status == false) {
				MessageDialog.openError(SolroTor_UIPlugin.getActiveShell(), "Create CR", "User " + ((String) values.get(2)) + " does not have permissions to create self-assigned change requests");
				return;
			}

			// The wizard receives the server object itself and does the actual creation.
			SolroTor_CreateCRWizard createWizard = new SolroTor_CreateCRWizard(server);
			WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), createWizard);
			dialog.open();

		} catch (Exception e) {
			// Any exception is wrapped in a TeamException to get an ERROR status carrying the
			// message and cause for the dialog.
			TeamException te = new TeamException(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e)); 
			ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(), "Unable to create CR", null, te.getStatus());
		}
	}
}
