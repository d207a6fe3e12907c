/*
 * Lets the user merge a workspace file from a project shared with this team provider. It first
 * checks that the project's server is configured and that the user is logged in, then shows the
 * checkout wizard and copies the repository file for the chosen CR to a temporary file on a
 * background thread. Without force-load, it opens a compare editor between the workspace file and
 * that editable copy, tags the file checked out and runs the unlock action when no compare result
 * exists. With force-load, it checks the workspace file in and shows the outcome. selectionChanged
 * must run before run, because run reads the stored selection.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareElementFile;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.misc.SolroTor_PartListener;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_CheckoutWizard;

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

public class SolroTor_MergeAction implements IObjectActionDelegate {
	private IWorkbenchPart wbenchpart;
	private IStructuredSelection selection;
	private IFile cFile = null;
	private boolean cPromptOnExit = false;
	/**
	 * Set by the background compare task after the compare editor is opened and read through
	 * hasDiffs(); a force-load run leaves it unchanged.
	 */
	private boolean cHasDiffs = false;
	/**
	 * Message for the force-load result dialog; it is written on the worker thread before the UI
	 * runnable that reads it.
	 */
	private String result = null;

	public SolroTor_MergeAction() {
		super();
	}

	public void setActivePart(IAction action, IWorkbenchPart workbenchpart) {
		wbenchpart = workbenchpart;
	}

	/**
	 * Enables the action only when the structured selection holds exactly one element. A selection
	 * that is not structured leaves the stored selection and the enabled state as they were. The
	 * action may be null when the method is called from code.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if (action != null) {
			action.setToolTipText("Merge workspace file into repository");
		}
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;
			if (this.selection.size() == 1 && action != null) {
				action.setEnabled(true);
			} else if (action != null) {
				action.setEnabled(false);
			}
		}
	}
	/**
	 * Stays false until a compare run sets it, and then reflects only the most recent compare.
	 */
	public boolean hasDiffs() {
		return cHasDiffs;
	}

	public void run(IAction action) {
		if (!selection.isEmpty()) {
			Object element = selection.getFirstElement();

			// Elements that are not files are adapted to IResource; anything that does not adapt
			// to a file ends the action without a message.
			if (element != null && (element instanceof IFile) == false) {
				element = ((IAdaptable) element).getAdapter(IResource.class);
				if (element == null || (element instanceof IFile) == false) {
					return;
				}
			}
			cFile = (IFile) element;
			RepositoryProvider rp = RepositoryProvider.getProvider(cFile.getProject());
			if (rp == null) {
				return;
			}
			// Only projects mapped to this plug-in's repository provider are handled; others are
			// ignored silently.
			if (rp.getID().equals(SolroTor_RepositoryProvider.ID) == false) {
				return;
			}
			IWorkbenchWindow wbenchwindow = wbenchpart.getSite().getWorkbenchWindow();
			try {
				String server;
				// The server name is stored as a persistent project property keyed by the core
				// plug-in's ID.
				server = cFile.getProject().getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));
				if (SolroTor_CorePlugin.getServerManager().checkName(server) == false) {
					ErrorDialog.openError(wbenchwindow.getShell(), "Unable to compare file", null, new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, "Server does not exist", null));
					return;
				}
				Vector vect = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
				// The connection string is element 2 + "@" + element 0 + ":" + element 1 of the
				// server vector, so elements "h", "p", "u" give "u@h:p". It keys both the login
				// check and the checkout preference.
				String conStr = (String) vect.get(2) + "@";
				conStr += (String) vect.get(0) + ":" + (String) vect.get(1);
				if (SpectrumSCM_AuthManager.getLoginStatus(conStr) == false) {
					boolean doLogin = MessageDialog.openQuestion(wbenchwindow.getShell(), "Login", "User " + (String) vect.get(2) + " is not currently logged in to: " + conStr + "\nDo you want to log in ?");
					if (!doLogin) {
						return;
					}
					SolroTor_AuthWizard authwizard = new SolroTor_AuthWizard(server);
					WizardDialog usrwdlg = new WizardDialog(wbenchwindow.getShell(), authwizard);
					// Login status is read again after the wizard closes, so a cancelled or failed
					// authentication stops the action.
					usrwdlg.open();
					if (SpectrumSCM_AuthManager.getLoginStatus(conStr) == false) {
						return;
					}
				}
				String project = (String) vect.get(3);
				String generic = (String) vect.get(4);
				// Elements 3 and 4 of the server vector, with the connection string, select the
				// stored checkout preference passed to the wizard.
				boolean checkoutCommon = SpectrumSCM_AuthManager.getCheckoutPref(conStr, project, generic);
				SolroTor_CheckoutWizard cowiz = new SolroTor_CheckoutWizard(server, checkoutCommon, true);
				cowiz.enableOpenFile();
				WizardDialog cowizwin = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), cowiz);
				cowizwin.setPageSize(250, 300);
				cowizwin.open();
				final SolroTor_CR cr = cowiz.getCR();
				boolean openFlag = cowiz.getOpenFlag();
				final boolean forceLoadFlag = cowiz.getForceLoadFlag();
				final int prefFlag = cowiz.getPrefFlag();
				// If the wizard returns no CR, nothing is checked out.
				if (cr == null) {
					return;
				}
				IRunnableContext context = null;
				context = new ProgressMonitorDialog(wbenchwindow.getShell());
				final String server_final = server;
				// With fork set to true the task runs off the UI thread, and with false it cannot
				// be cancelled. context.run blocks until the task finishes, and each UI call
				// inside the task goes through syncExec.
				context.run(true, false, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException {
						try {
							monitor.beginTask("Comparing file ... please standby", 5);
							monitor.subTask("Extracting file information ...");
							monitor.worked(1);
							SolroTor_CompareEditorInput ceinput = null;
							// The repository copy for the chosen CR is written to a temporary
							// file. That file becomes the editable right side of the compare, or
							// is deleted after a force-load.
							String path = SolroTor_FileRelated.checkoutToTempFile(server_final, cFile, cr.getName(), prefFlag, new SubProgressMonitor(monitor, 2));
							if (!forceLoadFlag) {
								monitor.worked(3);
								monitor.subTask("Preparing input ...");
								String label = "(Repository) - File: " + cFile.getName() + " " + SolroTor_Constants.CHECKED_OUT_TEXT;
								SolroTor_CompareElementFile compareElemFile = new SolroTor_CompareElementFile(cFile, path, label);
								compareElemFile.setEditable(true);
								ceinput = new SolroTor_CompareEditorInput(new ResourceNode(cFile), compareElemFile, !cFile.isReadOnly());
								// The listener is attached to the active page before the compare
								// editor is opened, so it is already registered when that editor
								// part appears.
								SolroTor_PartListener sipl = new SolroTor_PartListener(ceinput, wbenchwindow.getShell(), wbenchpart, selection);
								wbenchwindow.getActivePage().addPartListener(sipl);
								// The checked-out tag is stored and the file refreshed before the
								// decorator refresh, so the decoration reads the new status.
								cFile.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, SolroTor_Constants.CHECKED_OUT_TAG);
								cFile.refreshLocal(IResource.DEPTH_ZERO, null);
								monitor.worked(5);
								final SolroTor_CompareEditorInput ceinputfinal = ceinput;
								wbenchwindow.getShell().getDisplay().syncExec(new Runnable() {
									public void run() {
										SolroTor_Decorator decorator = SolroTor_Decorator.getDecorator();
										decorator.refresh(cFile);
										CompareUI.openCompareEditor(ceinputfinal);
									}
								});
								// A null compare result counts as no differences; in that case the
								// unlock action is run on the UI thread for the same file, part
								// and selection.
								boolean hasDiffs = cHasDiffs = ceinputfinal.getCompareResult() != null;
								if (hasDiffs == false) {
									wbenchwindow.getShell().getDisplay().syncExec(new Runnable() {
										public void run() {
											SolroTor_UnlockAction unlockAction = new SolroTor_UnlockAction();
											unlockAction.setFile(cFile);
											unlockAction.setActivePart(null, wbenchpart);
											unlockAction.selectionChanged(null, selection);
											unlockAction.run(null);
										}
									});
								}
							} else { // do forceload
								try {
									// Force-load checks the workspace file in directly, with no
									// compare. Both success and a TeamException produce a message
									// for the result dialog, and a failure is also logged.
									SolroTor_FileRelated.checkinFile(server_final, cFile, false, new SubProgressMonitor(monitor, 2));
									result = "Checkin successful for " + cFile.getProjectRelativePath().toString();
								} catch (TeamException te) {
									result = "Checkin failed for " + cFile.getProjectRelativePath().toString();
									result += "\nException: " + te.getMessage();
									Status stat = new Status(IStatus.ERROR, "MergeAction::forceLoad", IStatus.OK, "Exception: " + te.getMessage(), te);
									SolroTor_UIPlugin.logStatus(stat);
								}
								wbenchwindow.getShell().getDisplay().syncExec(new Runnable() {
									public void run() {
										SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(wbenchwindow.getShell(), "Result", "SolroTor Force-Load Files ", result);
										rdialog.open();
									}
								});
								// The temporary copy is deleted only in this branch, after the
								// dialog runnable has run on the UI thread; the compare branch
								// leaves it for the compare element.
								SolroTor_FileRelated.deleteTempFile(path);
							}
						} catch (Throwable t) {
							throw new InvocationTargetException(t);
						}
					}

				});
			} catch (Throwable t) {
				// Exceptions from the worker arrive wrapped in InvocationTargetException.
				// Unwrapping them lets a CoreException or TeamException show its own status;
				// anything else gets a generic error status that carries its message.
				if (t instanceof InvocationTargetException) {
					t = ((InvocationTargetException) t).getTargetException();
				}
				if (t instanceof CoreException) {
					ErrorDialog.openError(wbenchwindow.getShell(), "Unable to compare file", null, ((CoreException) t).getStatus());
				} else if (t instanceof TeamException) {
					ErrorDialog.openError(wbenchwindow.getShell(), "Unable to compare file", null, ((TeamException) t).getStatus());
				} else {
					ErrorDialog.openError(wbenchwindow.getShell(), "Unable to compare file", null, new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, t.getMessage(), t));
				}
			}
		}
	}
}
