/*
 * Opens the repository's head revision of a file from a project shared with this team provider,
 * either in a workbench editor or in an external program. After the configured server and the
 * login are checked, a background task writes the revision to a temporary file. It records the
 * file's path, a display label and a unique name in fields. Back on the calling thread, those
 * fields choose the editor and supply its input. The file comes from setFile when set, otherwise
 * from the selection stored by selectionChanged, which must still be non-empty.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_RemoteFileEditorInput;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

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
import org.eclipse.swt.program.Program;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.registry.EditorDescriptor;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_OpenHeadAction implements IObjectActionDelegate {
	private IWorkbenchPart wbenchpart;
	private IStructuredSelection selection;
	/**
	 * path, label and uniqueName are written by the background task and read after context.run
	 * returns.
	 */
	private String path = null;
	private String label = null;
	private String uniqueName = null;
	/**
	 * When set through setFile, this file is opened instead of the selected element.
	 */
	private IFile fileToOpen = null;

	public SolroTor_OpenHeadAction() {
		super();
	}

	public void setActivePart(IAction action, IWorkbenchPart workbenchpart) {
		wbenchpart = workbenchpart;
	}

	/**
	 * Enables the action only for a structured selection of exactly one element; a selection that
	 * is not structured changes nothing.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;
			if (this.selection.size() == 1 && action != null)
				action.setEnabled(true);
			else if (action != null)
				action.setEnabled(false);
		}
	}

	/**
	 * A selection is still needed: run returns at once when the selection is empty, even if a file
	 * was set here.
	 */
	public void setFile(IFile file) {
		fileToOpen = file;
	}

	public void run(IAction action) {
		if (!selection.isEmpty()) {
			IFile checkfile;
			if (fileToOpen == null) {
				Object element = selection.getFirstElement();

				// Elements that are not files are adapted to IResource; anything that does not
				// adapt to a file ends the action silently.
				if (element != null && (element instanceof IFile) == false) {
					element = ((IAdaptable) element).getAdapter(IResource.class);
					if (element == null || (element instanceof IFile) == false) {
						return;
					}
				}
				checkfile = (IFile) element;
			} else {
				checkfile = fileToOpen;
			}
			RepositoryProvider rp = RepositoryProvider.getProvider(checkfile.getProject());
			if (rp == null) {
				return;
			}
			if (rp.getID().equals(SolroTor_RepositoryProvider.ID) == false) {
				return;
			}
			IWorkbenchWindow wbenchwindow = wbenchpart.getSite().getWorkbenchWindow();
			try {
				String server = checkfile.getProject().getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));
				if (!SolroTor_CorePlugin.getServerManager().checkName(server)) {
					ErrorDialog.openError(wbenchwindow.getShell(), "Unable to open file", null, new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, "Server does not exist", null));
					return;
				}
				Vector vect = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
				// Builds element 2 + "@" + element 0 + ":" + element 1 of the server vector, so
				// "h", "p", "u" give "u@h:p"; this string keys the login check.
				String conStr = (String) vect.get(2) + "@";
				conStr += (String) vect.get(0) + ":" + (String) vect.get(1);
				if (!SpectrumSCM_AuthManager.getLoginStatus(conStr)) {
					boolean doLogin = MessageDialog.openQuestion(wbenchwindow.getShell(), "Login", "User " + (String) vect.get(2) + " is not currently logged in to: " + conStr + "\nDo you want to log in ?");
					if (!doLogin) {
						return;
					}
					SolroTor_AuthWizard authwizard = new SolroTor_AuthWizard(server);
					WizardDialog usrwdlg = new WizardDialog(wbenchwindow.getShell(), authwizard);
					usrwdlg.open();
					// Login status is checked again after the wizard, so a cancelled or failed
					// login stops the action.
					if (!SpectrumSCM_AuthManager.getLoginStatus(conStr)) {
						return;
					}
				}
				IRunnableContext context = null;
				context = new ProgressMonitorDialog(wbenchwindow.getShell());
				final IFile file = checkfile;
				// The task runs off the UI thread and cannot be cancelled. context.run blocks
				// until it ends, so the fields it sets are ready when the call returns.
				context.run(true, false, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException {
						try {
							monitor.beginTask("Opening file ... please standby", 3);
							monitor.subTask("Extracting head revision ...");
							monitor.worked(1);
							// open in editor
							Vector res = SolroTor_FileRelated.createTempFile(server, file, null, new SubProgressMonitor(monitor, 2));
							// Element 0 of the result is the temporary file path; elements 1, 3
							// and 2 fill the label's File, Version and Path parts.
							path = (String) res.get(0);
							label = "(Repository) - File: " + (String) res.get(1) + "  Version: " + (String) res.get(3) + "  Path: " + (String) res.get(2);
							// Joins server vector elements 0, 1, 3 and 4 with result elements 1, 2
							// and 3, separated by colons. For example, "h", "p", "a", "b" with
							// "F.java", "/src", "7" give "h:p:a:b:F.java:/src:7".
							uniqueName = (String) vect.get(0) + ":" + (String) vect.get(1) + ":";
							uniqueName += (String) vect.get(3) + ":" + (String) vect.get(4) + ":";
							// compute a really unique name
							// to differentiate same files versions from different servers
							uniqueName += (String) res.get(1) + ":" + (String) res.get(2) + ":" + res.get(3);
							monitor.worked(3);
						} catch (Throwable t) {
							throw new InvocationTargetException(t);
						} finally {
							// done() runs even when the task throws, so the progress task is
							// finished before the exception reaches the outer handler.
							monitor.done();
						}
					}

				});
				// A failed task throws out of context.run before this check, so reaching it with a
				// path means the temporary file was written.
				if (path != null) {
					IWorkbench wbench = SolroTor_UIPlugin.getUIPlugin().getWorkbench();
					IWorkbenchPage page = SolroTor_UIPlugin.getActivePage();
					IEditorRegistry eregistry = wbench.getEditorRegistry();
					// The editor is chosen from the workspace file's name; when no default is
					// registered, the default text editor ID is looked up instead.
					IEditorDescriptor edesc = eregistry.getDefaultEditor(checkfile.getName());
					String editorid = null;
					if (edesc == null) {
						editorid = "org.eclipse.ui.DefaultTextEditor";
						edesc = eregistry.findEditor(editorid);
					} else {
						editorid = edesc.getId();
					}
					try {
						// An external editor is started through the Program of the internal
						// EditorDescriptor on the temporary path. Otherwise the file opens in a
						// workbench editor through a remote input carrying the label and
						// uniqueName.
						if (edesc.isOpenExternal()) { // start application associated with file
							EditorDescriptor descriptor = (EditorDescriptor) eregistry.findEditor(editorid);
							Program prog = descriptor.getProgram();
							prog.execute(path);
						} else {
							page.openEditor(new SolroTor_RemoteFileEditorInput(checkfile.getName(), path, label, uniqueName), editorid);
						}

					} catch (Throwable t) {
						// Any launch failure is rethrown as a plain Exception that carries only
						// the message, so the outer handler reports it with the generic status.
						throw new Exception("Failed to launch editor: " + t.getMessage());
					}

				}

			} catch (Throwable t) {
				t.printStackTrace();
				// Worker exceptions are unwrapped so that a CoreException or TeamException shows
				// its own status; any other failure gets a generic error status with its message.
				if (t instanceof InvocationTargetException) {
					t = ((InvocationTargetException) t).getTargetException();
				}
				if (t instanceof CoreException) {
					ErrorDialog.openError(wbenchwindow.getShell(), "Unable to open file", null, ((CoreException) t).getStatus());
				} else if (t instanceof TeamException) {
					ErrorDialog.openError(wbenchwindow.getShell(), "Unable to open file", null, ((TeamException) t).getStatus());
				} else {
					ErrorDialog.openError(wbenchwindow.getShell(), "Unable to open file", null, new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, t.getMessage(), t));
				}
			}
		}
	}

}
