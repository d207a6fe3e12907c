/*
 * Compares a workspace file with its HEAD revision from the repository server set on the file's
 * project, and shows the result in a compare editor. The file comes either from the workbench
 * selection or from setFile. run checks the project's repository provider, the server name and the
 * login in that order. It then hands the slow work to a progress dialog on a background thread,
 * which switches back to the UI thread to open the editor. Callers outside an action must call
 * setActivePart and selectionChanged before run, because run dereferences both stored values; they
 * may call promptOnExit first and read hasDiffs afterwards.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareElementStream;
import com.solrotor.eclipse.ui.misc.SolroTor_PartListener;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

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
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**********************************************************************************
 * This Action is used by the team APIs to compare the currently selected IFile
 * with the HEAD version of the IFile
 **********************************************************************************/

public class SolroTor_CompareWithHeadAction implements IObjectActionDelegate {

	/**
	 * Part supplied by the workbench; run reaches the workbench window through its site, so this
	 * must be set before run.
	 */
	private IWorkbenchPart wbenchpart;
	/**
	 * Last structured selection; run reads it even when a file was set directly, and also passes
	 * it on to the part listener and the check-in action.
	 */
	private IStructuredSelection selection;
	/**
	 * File to compare. It stays set between runs so that a caller's setFile survives, and
	 * selectionChanged clears it only when a real action is passed.
	 */
	private IFile cFile = null;
	/**
	 * Set only by promptOnExit and never reset. When true, run adds a part listener and may start
	 * a check-in after the compare.
	 */
	private boolean cPromptOnExit = false;
	/**
	 * Holds the outcome of the most recent compare that got far enough to open the editor; a
	 * failed run leaves the previous value.
	 */
	private boolean cHasDiffs = false;

	/*********************************************************
	 * CTOR
	 *********************************************************/

	public SolroTor_CompareWithHeadAction() {
		// Starts with no file so that the first run resolves it from the selection.
		cFile = null;
	}

	/*********************************************************
	 * Sets the IWorkbenchPart
	 *********************************************************/

	public void setActivePart(IAction action, IWorkbenchPart part) {
		// The action argument is not kept; only the part is needed later, to reach the window and
		// shell.
		wbenchpart = part;
	}
	
	/*********************************************************
	 * Sets the current selection within the action
	 *********************************************************/

	public void selectionChanged(IAction action, ISelection selection) {
		
		// Non-structured selections are ignored, so the previously stored selection stays in
		// effect.
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;
			if (action != null) cFile = null; // the workbench reuses this delegate: compare the newly selected file

			// The action is enabled only for exactly one selected element; a null action (direct
			// callers) skips enabling entirely.
			if (this.selection.size() == 1 && action != null) 
					action.setEnabled(true);
			 else if (action != null)
				action.setEnabled(false);			
		}
	}

	/*********************************************************
	 * If the dialog is used outside of an action, this will
	 * called to tell us to prompt to the user to check in
	 * the changed file on exit.
	 *********************************************************/

	public void promptOnExit() { cPromptOnExit = true; }

	/*********************************************************
	 * If the dialog is used outside of an action, this will
	 * called after the compare to get status of the comparison
	 *********************************************************/

	public boolean hasDiffs() { return cHasDiffs; }
	
	/*********************************************************
	 * If the dialog is used outside of an action, this will
	 * called to tell us which file we are comparing
	 *********************************************************/

	public void setFile(IFile file) { cFile = file; }
	
	/*********************************************************
	 * Starts the CompareHead function
	 *********************************************************/

	public void run(IAction action) {

		// Nothing to do only when both sources are empty. A file given through setFile is compared
		// even with an empty selection.
		if (selection.isEmpty() && cFile == null) return;	
		
		// The selection is used only when no file was supplied; otherwise the supplied file wins.
		if (cFile == null) {

			Object obj = selection.getFirstElement();

			// Elements that are not files directly, such as model objects in other views, are
			// adapted to a workspace resource.
			if (obj != null && (obj instanceof IFile == false)) {

				IAdaptable adaptable = (IAdaptable) obj;

				obj = adaptable.getAdapter(IResource.class);

				// Adapting may yield a folder or project; only a file can be compared, so anything
				// else ends the run silently.
				if (obj == null || (obj instanceof IFile == false)) return;
			}

			cFile = (IFile) obj;
		}

		// Only projects shared with this plug-in's provider are handled; unshared projects or
		// projects under another provider return without a message.
		RepositoryProvider provider = RepositoryProvider.getProvider(cFile.getProject());

		if (provider == null) return;
		if (provider.getID().equals(SolroTor_RepositoryProvider.ID) == false) return;

		// Taken from the part before the try block so that the error handling below can use its
		// shell.
		final IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();

		try {

			// The server name is stored on the project as a persistent property keyed by the
			// plug-in id and "server".
			final String server = cFile.getProject().getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));

			// An unknown or missing server name is reported in an error dialog instead of failing
			// later in the lookup.
			if (SolroTor_CorePlugin.getServerManager().checkName(server) == false) {
				ErrorDialog.openError(window.getShell(), "Unable to compare file", null, new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, "Server does not exist", null));
				return;
			}

			// Builds the login key from the server's fields as values[2] + "@" + values[0] + ":" +
			// values[1]; for values a, b, c this gives "c@a:b".
			Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			String user =  ((String) values.get(2)) + "@";
			user += ((String) values.get(0)) + ":" + ((String) values.get(1));
			
			// The user is asked to log in only when needed. Declining ends the run, and the status
			// is checked again after the wizard closes, so a cancelled or failed login ends
			// quietly.
			if (SpectrumSCM_AuthManager.getLoginStatus(user) == false)	{
					
				boolean ret = MessageDialog.openQuestion(window.getShell(), "Login", "User " + ((String) values.get(2)) + " is not currently logged in to: " + user + "\nDo you want to log in ?");
				if (ret == false) return;
					
				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
				WizardDialog wdialog = new WizardDialog(window.getShell(), wizard);
				wdialog.open();
					
				if (SpectrumSCM_AuthManager.getLoginStatus(user) == false) return;
			}

			IRunnableContext context = null;

			// A modal progress dialog on the window's shell is used here.
			context = new ProgressMonitorDialog(window.getShell());

			// Runs forked (off the UI thread) and not cancelable. Exceptions inside are wrapped so
			// the outer catch can unwrap them.
			context.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						// Declares 5 units of total work for the progress bar.
						monitor.beginTask("Comparing file ... please standby", 5);
						monitor.subTask("Extracting file information ...");
						monitor.worked(1);

						// Create temp file holding the HEAD version for the diff
						// xml[0] = temp file name, xml[1] = file name, xml[2] = path, xml[3] = file version

						Vector xml = SolroTor_FileRelated.createTempFile(server, cFile, null, new SubProgressMonitor(monitor, 2));

						String filePath = (String) xml.get(0);

						String title = "(Repository) - File: " + (String) xml.get(1) + "  Version: " + (String) xml.get(3) + "  Path: " + (String) xml.get(2);

						monitor.worked(3);
						monitor.subTask("Preparing input ...");

						SolroTor_CompareElementStream stream = new SolroTor_CompareElementStream(cFile, filePath, title);

						// Syncs the workspace's view of this one file with the file system before
						// it is wrapped for the compare.
						cFile.refreshLocal(IResource.DEPTH_ZERO, null);

						// The local side is editable only when the file is writable, so read-only
						// files open as a read-only comparison.
						final SolroTor_CompareEditorInput input = new SolroTor_CompareEditorInput(new ResourceNode(cFile), stream, (cFile.isReadOnly() == false));   

						// The listener is created on every run but registered only in
						// prompt-on-exit mode.
						final SolroTor_PartListener spl = new SolroTor_PartListener(input, window.getShell(), wbenchpart, selection);

						if (cPromptOnExit == true)
							window.getActivePage().addPartListener(spl);

						monitor.worked(5);

						// Editors must be opened on the UI thread; syncExec blocks this worker
						// until the open call returns.
						window.getShell().getDisplay().syncExec(new Runnable() {
							public void run() { CompareUI.openCompareEditor(input); }
						});					

						// A non-null compare result counts as having differences; this is what
						// hasDiffs reports afterwards.
						cHasDiffs = (input.getCompareResult() != null);

						// When there are no differences and the caller asked for the exit prompt,
						// a check-in is started right away on the UI thread.
						if (input.getCompareResult() == null && cPromptOnExit == true)
						{
							window.getShell().getDisplay().syncExec(new Runnable() {

								public void run() {

									// The check-in action gets the file first, then the part, then
									// the selection, all with a null action, the same way a direct
									// caller drives this class.
									SolroTor_CheckinConcurrentAction checkin = new SolroTor_CheckinConcurrentAction();

									checkin.setFile(cFile);
									checkin.setActivePart(null, wbenchpart);
									checkin.selectionChanged(null, selection);
									checkin.run(null);
								}
							});
						}

						// Refreshes again so the workspace picks up any change written to the file
						// while the compare or check-in ran.
						cFile.refreshLocal(IResource.DEPTH_ZERO, null);
				
					} catch (Throwable t) {
						throw new InvocationTargetException(t);
					}
				}
			});

		} catch (Throwable t) {

			// Failures from the worker arrive wrapped; unwrapping lets the real exception choose
			// the dialog content.
			if (t instanceof	InvocationTargetException) 
				t = ((InvocationTargetException) t).getTargetException();

			if (t instanceof CoreException) {
				ErrorDialog.openError(window.getShell(), "Unable to compare file", null, ((CoreException) t).getStatus());
			
			} else if (t instanceof TeamException) {
				ErrorDialog.openError(window.getShell(), "Unable to compare file", null, ((TeamException) t).getStatus());
			
			} else {
				// Any other throwable is reported with a generic ERROR status that carries its
				// message and the throwable itself.
				ErrorDialog.openError(window.getShell(), "Unable to compare file", null, new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, t.getMessage(), t));
			}
		}
	}
}
