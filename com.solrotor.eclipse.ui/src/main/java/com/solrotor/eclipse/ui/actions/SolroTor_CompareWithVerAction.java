/*
 * Compares a workspace file with a revision the user picks from the file's version list on the
 * repository server set for its project. run resolves the file from the single selected element,
 * checks the repository provider, the server name and the login, fetches the versions, and shows a
 * wizard. Only after a version is chosen does it start the background work that fetches that
 * revision and opens a compare editor on the UI thread. Unlike the HEAD compare, this action keeps
 * no file or result between runs and has no check-in prompt.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareElementStream;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_VersionWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**************************************************************************
 * This Action is used to compare the currently selected IFile with a 
 * specific version of the IFile selected from a list of all the versions
 * of the IFile currently available in the Spectrum repository
 **************************************************************************/

public class SolroTor_CompareWithVerAction implements IObjectActionDelegate {

	/**
	 * Set by the workbench before run; it is used only to reach the workbench window and its
	 * shell.
	 */
	private IWorkbenchPart wbenchpart;
	/**
	 * Latest structured selection; run compares only its first element.
	 */
	private IStructuredSelection selection;

	/******************************************************
	 * CTOR
	 ******************************************************/

	public SolroTor_CompareWithVerAction() {	}

	/******************************************************
	 * Sets the IWorkbenchPart
	 ******************************************************/

	public void setActivePart(IAction action, IWorkbenchPart part) {
		// Only the part is kept; the action argument is not needed later.
		wbenchpart = part;
	}

	/******************************************************
	 * Sets the IStructuredSelection
	 ******************************************************/

	public void selectionChanged(IAction action, ISelection selection) {
		
		// Non-structured selections leave the stored selection unchanged.
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;

			// The action is enabled only when exactly one element is selected; a null action is
			// never touched.
			if (this.selection.size() == 1 && action != null)  
				action.setEnabled(true);
			 else if (action != null) 
				action.setEnabled(false);			
		}
	}

	/******************************************************
	 * Called from the action hookup to start the
	 * version compare. It opens up the wizard to prompt
	 * the user for the version to use on the compare.
	 * Once the wizard is closed with a selection, it
	 * kicks off the compare
	 ******************************************************/

	public void run(IAction action) {

		// An empty selection ends the run with no message.
		if (selection.isEmpty()) return;

		Object obj = selection.getFirstElement();

		// Elements that are not files are adapted to a workspace resource first.
		if (obj != null && (obj instanceof IFile == false)) {

			IAdaptable adaptable = (IAdaptable) obj;

			obj =adaptable.getAdapter(IResource.class);

			// Adapting may give a folder or project; only files can be compared, so anything else
			// returns silently.
			if (obj == null || (obj instanceof IFile == false)) return;
		}

		// Final so the background runnable can read it.
		final IFile file = (IFile) obj;
		RepositoryProvider provider = RepositoryProvider.getProvider(file.getProject());

		if (provider == null) return;
		// Only projects managed by this plug-in's provider are handled; others return without a
		// message.
		if (provider.getID().equals(SolroTor_RepositoryProvider.ID) == false) return;

		// Fetched before the try block so the error dialogs below can use its shell.
		final IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();

		try {

			// The server name is the project's persistent property keyed by the plug-in id and
			// "server".
			String server = file.getProject().getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));

			if (SolroTor_CorePlugin.getServerManager().checkName(server) == false) {
				ErrorDialog.openError(window.getShell(), "Unable to compare file", null, new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, "Server does not exist", null));
				return;
			}

			// Login key is values[2] + "@" + values[0] + ":" + values[1]; for values a, b, c that
			// is "c@a:b".
			Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			String user =  ((String) values.get(2)) + "@";
			user += ((String) values.get(0)) + ":" + ((String) values.get(1));
			
			// The login wizard is offered only if the user is not logged in. Declining, or still
			// being logged out after the wizard, ends the run quietly.
			if (SpectrumSCM_AuthManager.getLoginStatus(user) == false)	{
				
				boolean ret = MessageDialog.openQuestion(window.getShell(), "Login", "User " + ((String) values.get(2)) + " is not currently logged in to: " + user + "\nDo you want to log in ?");
				if (ret == false) return;
				
				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
				WizardDialog wdialog = new WizardDialog(window.getShell(), wizard);
				wdialog.open();
				
				if (SpectrumSCM_AuthManager.getLoginStatus(user) == false) return;
			}

			// The versions are fetched on the UI thread, before any progress dialog exists.
			Vector versionVector = SolroTor_FileRelated.getFileVersions(server, file);

			// A null or empty version list is reported as an error and no wizard is shown.
			if (versionVector == null || versionVector.size() == 0) {
				MessageDialog.openError(window.getShell(), "Replace with revision", "Error retrieving file versions (Number of versions = 0)");
				return;
			}

			SolroTor_VersionWizard versionWizard = new SolroTor_VersionWizard(file, versionVector);
			WizardDialog wdialog = new WizardDialog(window.getShell(), versionWizard);
			// Fixes the wizard page at 250 by 250 pixels.
			wdialog.setPageSize(250, 250);
			wdialog.open();

			// A null version means no version was chosen, for example when the wizard was
			// cancelled, so no compare runs.
			final String version = versionWizard.getVersion();
			if (version == null) return;

			IRunnableContext context = null;
			// If the window itself can run operations, progress appears there; otherwise a modal
			// progress dialog on its shell is used.
			context = (window instanceof ApplicationWindow) ? (IRunnableContext) window : new ProgressMonitorDialog(window.getShell());

			// Final copy of the server name, because the anonymous runnable can only capture final
			// locals.
			final String xserver = server;

			// Runs forked (off the UI thread) and not cancelable; failures are wrapped so the
			// outer catch can unwrap them.
			context.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						monitor.beginTask("Comparing file ... please standby", 5);
						monitor.subTask("Extracting file information ...");
						monitor.worked(1);

						// Create temp file holding the selected version for the diff
						// xml[0] = temp file name, xml[1] = file name, xml[2] = path, xml[3] = file version

						Vector xml = SolroTor_FileRelated.createTempFile(xserver, file, version, new SubProgressMonitor(monitor, 2));

						String filePath = (String) xml.get(0);

						String title = "(Repository) - File: " + (String) xml.get(1) + "  Version: " + (String) xml.get(3) + "  Path: " + (String) xml.get(2);

						monitor.worked(3);
						monitor.subTask("Preparing input ...");

						SolroTor_CompareElementStream stream = new SolroTor_CompareElementStream(file, filePath, title); 
						// Syncs the workspace with the file on disk before the file is wrapped for
						// the compare.
						file.refreshLocal(IResource.DEPTH_ZERO, null);
						// The local side is editable only when the file is not read-only.
						final SolroTor_CompareEditorInput input = new SolroTor_CompareEditorInput(new ResourceNode(file), stream, (file.isReadOnly() == false));

						monitor.worked(5);

						// The compare editor must be opened on the UI thread; syncExec waits for
						// the open call to return.
						window.getShell().getDisplay().syncExec(new Runnable() {
							public void run() { CompareUI.openCompareEditor(input); }
						});

						// Refreshes again so any change written to the file during the compare is
						// seen by the workspace.
						file.refreshLocal(IResource.DEPTH_ZERO, null);
				
					} catch (Throwable t) {
						throw new InvocationTargetException(t);

					} finally {
						// Ends the progress task on both success and failure.
						monitor.done();
					}
				}
			});

		} catch (Throwable t) {

			// Unwraps worker failures so the original exception decides the dialog content.
			if (t instanceof InvocationTargetException) 
				 t = ((InvocationTargetException) t).getTargetException();

			if (t instanceof CoreException) {
				ErrorDialog.openError(window.getShell(), "Unable to compare file", null, ((CoreException) t).getStatus());

			} else if (t instanceof TeamException) {
				ErrorDialog.openError(window.getShell(), "Unable to compare file", null, ((TeamException) t).getStatus());

			} else {
				// Other throwables get a generic ERROR status that carries their message and the
				// throwable.
				ErrorDialog.openError(window.getShell(), "Unable to compare file", null, new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, t.getMessage(), t));
			}
		 }
	}
}
