/*
 * Unlocks workspace files on the team server a project is shared with, from a context-menu
 * selection or from a single file handed in through setFile. The workbench calls setActivePart and
 * selectionChanged to keep the part and the selection, then run. run gathers the files and checks
 * the provider, server and login on the UI thread. It then unlocks each file inside a cancelable
 * progress dialog, calling back to the UI thread for prompts and decorator refreshes. The worker
 * thread appends messages to the shared unlockSuccess and unlockFail strings, and one result
 * dialog reports them, including when the run ends with an exception.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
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
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Unlocks the selected files
 */
public class SolroTor_UnlockAction implements IObjectActionDelegate {

	private IWorkbenchPart wbenchpart;
	private IStructuredSelection selection;
	/**
	 * Remember a "Yes To All" or "No To All" answer to the save prompt across the files of one
	 * run; run clears both before the loop starts.
	 */
	private boolean yes_to_all = false;
	private boolean no_to_all = false;
	/**
	 * Server-side preference read once per run; the loop compares it with LEAVE, RESET and REMOVE,
	 * and any other value just makes the file read-only.
	 */
	private String unlockPref;
	/**
	 * Newline-separated reports built up by the worker thread and read after the progress dialog
	 * returns; run sets them to empty strings before any unlock and to null once the result is
	 * shown.
	 */
	private String unlockSuccess;
	private String unlockFail;
	/**
	 * When not null, run unlocks only this file and ignores the selection; run never clears it.
	 */
	private IFile cFile = null;

	/**
	 * Constructor for SolroTor_UnlockAction
	 */
	public SolroTor_UnlockAction() {
		super();
		cFile = null;
	}

	public void setActivePart(IAction action, IWorkbenchPart part) {
		wbenchpart = part;
	}

	/**
	 * A selection that is not structured leaves the stored selection and the action's state as
	 * they were.
	 */
	public void selectionChanged(IAction action, ISelection struct) {
		if (struct instanceof IStructuredSelection) {
			selection = (IStructuredSelection) struct;
			if (selection.size() > 0 && action != null) {
				action.setEnabled(true);
				if (selection.size() > 1)
					action.setText("Unlock Files ...");
				else
					action.setText("Unlock File ...");

			} else {
				if (action != null)
					action.setEnabled(false);
			}
		}
	}
	
	/**
	 * Lets callers unlock one known file without a selection.
	 */
	public void setFile(IFile file) {
		this.cFile=file;
	}

	public void run(IAction action) {
		IFile[] files;
		// Either a non-empty selection or a preset file is needed; otherwise run does nothing.
		if (!selection.isEmpty() || this.cFile != null) {
			if (this.cFile == null) {
				Object[] objs = selection.toArray();
				if (objs == null)
					return;
				if (objs.length == 0)
					return;
				// Collects each distinct IFile once; contains uses equals, so a file reached both
				// directly and through an adapter is added only once.
				Vector final_list = new Vector();
				Object resource = null;
				for (int i = 0; i < objs.length; i++) {
					resource = objs[i];
					// Non-file elements are cast to IAdaptable and asked for their IResource;
					// folders and projects adapt to a non-IFile resource and are skipped. For
					// example, selecting a file and its parent folder leaves one file.
					if (!(resource instanceof IFile)) {
						resource = ((IAdaptable) resource)
								.getAdapter(IResource.class);
						if (resource == null)
							continue;
						if (!(resource instanceof IFile))
							continue;
					}
					if (final_list.contains(resource))
						continue;
					else
						final_list.addElement(resource);
				}
				files = new IFile[final_list.size()];
				for (int i = 0; i < final_list.size(); i++) {
					files[i] = (IFile) final_list.elementAt(i);
				}
				final_list.removeAllElements();
				final_list = null;
			} else {
				files= new IFile[1];
				files[0]=this.cFile;
			}

			// nothing but folders or other non-file resources selected
			if (files.length == 0)
				return;

			this.unlockSuccess = new String();
			this.unlockFail = new String();

			// The provider is checked on the first file's project only; the other files are
			// matched against the server by name inside the loop.
			RepositoryProvider srp = RepositoryProvider.getProvider(files[0]
					.getProject());
			if (srp == null)
				return;
			if (!srp.getID().equals(SolroTor_RepositoryProvider.ID))
				return;
			final IWorkbenchWindow window = wbenchpart.getSite()
					.getWorkbenchWindow();
			try {
				// The server name stored on the first file's project is the server used for every
				// file in this run.
				String server_name = files[0]
						.getProject()
						.getPersistentProperty(
								SolroTor_Constants.SERVER_QUALIFIED_NAME);
				if (!SolroTor_CorePlugin.getServerManager().checkName(
						server_name)) {
					ErrorDialog
							.openError(
									window.getShell(),
									"Unable to unlock file(s)",
									null,
									new Status(
											IStatus.ERROR,
											"com.solrotor.eclipse.ui",
											TeamException.UNABLE,
											"Server does not exist", null));
					return;
				}
				// Index 2 is used as the user, 0 as the host part and 1 as the port part; for
				// values {"build", "9000", "dev"} the key is "dev@build:9000".
				Vector values = SolroTor_CorePlugin.getServerManager().getServer(server_name).getServerVector();
				String userServerString = values.get(2) + "@";
				userServerString += values.get(0) + ":" + values.get(1);

				// Make sure the user is logged in to the server
				if (!SpectrumSCM_AuthManager.getLoginStatus(userServerString)) {
					boolean result = MessageDialog.openQuestion(window.getShell(), "Login",
						"User " + values.get(2) + " is not currently logged in to: " + userServerString + "\n" + "Do you want to log in ?");
					if (!result)
						return;
					SolroTor_AuthWizard authWiz = new SolroTor_AuthWizard(server_name);
					WizardDialog dlg = new WizardDialog(window.getShell(), authWiz);
					dlg.open();
					if (!SpectrumSCM_AuthManager.getLoginStatus(userServerString))
						return;
				}

				// Read after login, because the preference is looked up under the same
				// user@host:port key.
				unlockPref = SpectrumSCM_AuthManager.getUnlockPref(userServerString);

				IRunnableContext context = null;

				context = new ProgressMonitorDialog(window.getShell());
				// fork=true runs the loop off the UI thread, so every dialog and decorator call
				// inside it goes through syncExec; cancelable=true lets the loop stop at the next
				// file.
				context.run(true, true, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
							throws InvocationTargetException {
						try {
							// Reset here so that to-all answers from an earlier run do not carry
							// over.
							yes_to_all = false;
							no_to_all = false;

							monitor.beginTask(
									"Unlocking files ... please standby ...",
									files.length);
							for (int i = 0; i < files.length; i++) {
								if (monitor.isCanceled())
									break;
								final IFile file = files[i];
								monitor.subTask("Unlocking "
										+ file.getProjectRelativePath()
												.toOSString() + " ... ");
								// files of projects shared with another server are not unlocked on this one
								if (!server_name.equals(file.getProject().getPersistentProperty(
										SolroTor_Constants.SERVER_QUALIFIED_NAME))) {
									unlockFail = unlockFail + "\nError unlocking "
											+ file.getProjectRelativePath().toString()
											+ "\nProject " + file.getProject().getName()
											+ " is not shared with " + server_name + "\n";
									monitor.worked(1);
									continue;
								}
								// syncExec blocks the worker until the user has answered, so the
								// editor is saved before the server unlock and the file refresh.
								window.getShell().getDisplay().syncExec(
										new Runnable() {
											public void run() {
												// Offer to save a modified
												// editor before unlocking

												IEditorPart editor = SolroTor_UIPlugin
														.isSaveRequired(file);
												if (editor != null) {
													int confDlg = -1;
													// Buttons map to 0 Yes, 1 No, 2 Yes To All, 3 No To
													// All. Once a to-all flag is set, no dialog opens
													// and confDlg stays -1, so the editor is saved only
													// when yes_to_all is set.
													if ( !(yes_to_all || no_to_all)) {
														String buttonLabels[] = {
																"Yes",
																"No",
																"Yes To All",
																"No To All" };
														MessageDialog conf = new MessageDialog(
																window
																		.getShell(),
																"Save File",
																null,
																"'"
																		+ file.getName()
																		+ "' has been modified. Save changes ?",
																MessageDialog.QUESTION,
																buttonLabels, 0);
														confDlg = conf.open();
													}
													if (confDlg == 2)
														yes_to_all = true;
													if (confDlg == 3)
														no_to_all = true;
													if (confDlg == 0
															|| yes_to_all)
														editor
																.doSave(new NullProgressMonitor());
												}
											}
										});
								try {
									SolroTor_FileRelated.unlockFile(
											server_name, file, new SubProgressMonitor(
											monitor, 1));

									// Clearing the status property drops the locked state that the
									// decorator shows.
									file.setPersistentProperty(
											SolroTor_Constants.STATUS_QUALIFIED_NAME,
											null);
									// LEAVE keeps the file writable; RESET makes it read-only and
									// replaces it with the server copy; REMOVE deletes the local
									// file.
									if (unlockPref.equals("LEAVE"))
										;
									else if (unlockPref.equals("RESET")) {
										file.setReadOnly(true);
										SolroTor_FileRelated.replacewithFile(
												server_name, file, null, null);
									} else if (unlockPref.equals("REMOVE"))
										file.delete(true, true, null);
									else
										file.setReadOnly(true);
									unlockSuccess = unlockSuccess + "\n"
											+ file.getProjectRelativePath().toString();
								} catch (TeamException te) {
									// The status message prefix picks the handling: "UnlockError"
									// and "Error locating file " are reported and the loop goes on
									// to the next file, while any other TeamException ends the
									// whole run.
									String error = te.getStatus().getMessage();
									if (error.startsWith("UnlockError")) {
										unlockFail = unlockFail
												+ "\nError unlocking "
												+ file.getProjectRelativePath().toString()
												+ "\n" + error + "\n";
										monitor.worked(1);
										// A file that the server says is not out for edit is still
										// reset locally: status cleared, made read-only, refreshed
										// and redecorated.
										if (error.indexOf("is not out for edit") != -1) {
											file
													.setPersistentProperty(
															SolroTor_Constants.STATUS_QUALIFIED_NAME,
															null);
											file.setReadOnly(true);
											file.refreshLocal(
													IResource.DEPTH_ZERO, null);
											monitor.worked(1);
											window.getShell().getDisplay()
													.syncExec(new Runnable() {
														public void run() {
															// Tell decorator
															// to update
															SolroTor_Decorator
																	.getDecorator()
																	.refresh(
																			file);
														}
													});
										}
										continue;
									} else if (error
											.startsWith("Error locating file ")) {
										// Asks on the UI thread whether to unlock only locally; a
										// yes clears the status, makes the file read-only and adds
										// a success entry, unless a CoreException makes it a
										// failure entry.
										final String localMsg1 = file
												.getProjectRelativePath()
												.toString()
												+ " not found on the server.";
										final String localMsg2 = "Unlock message: "
												+ error;
										window.getShell().getDisplay().syncExec(
												new Runnable() {
													public void run() {
														boolean ans = false;
														ans = MessageDialog
																.openQuestion(
																		window
																				.getShell(),
																		"Unlock issue",
																		localMsg1
																				+ "\n"
																				+ localMsg2
																				+ "\n"
																				+ "Do you want to unlock the file locally ? ");
														if (ans) {
															CoreException ce = null;
															try {
																file
																		.setPersistentProperty(
																				new QualifiedName(
																						SolroTor_CorePlugin.Plugin_ID,
																						"status"),
																				null);
																file
																		.setReadOnly(true);
																file
																		.refreshLocal(
																				IResource.DEPTH_ZERO,
																				null);
																SolroTor_Decorator
																		.getDecorator()
																		.refresh(
																				file);
															} catch (CoreException localce) {
																ce = localce;
															}
															if (ce != null) {
																unlockFail = unlockFail
																		+ "\n"
																		+ localMsg1
																		+ ". Local unlock failed, exception: "
																		+ ce
																				.getMessage();
															} else {
																unlockSuccess = unlockSuccess
																		+ "\n"
																		+ localMsg1
																		+ ". Unlocked locally.";
															}
														} else
															unlockFail = unlockFail
																	+ "\n"
																	+ localMsg1
																	+ "\n"
																	+ localMsg2
																	+ "\n";
													}
												});
										monitor.worked(1);
										continue;
									}
									// Rethrown out of the loop, then wrapped by the catch below
									// and raised from context.run, so the outer catch block
									// reports it.
									throw te;
								}
								// Reached only after a successful unlock; the refresh picks up the
								// read-only change, replacement or deletion done by the preference
								// step.
								file.refreshLocal(IResource.DEPTH_ZERO, null);
								monitor.worked(1);
								window.getShell().getDisplay().syncExec(
										new Runnable() {
											public void run() {
												// Tell decorator to update
												SolroTor_Decorator
														.getDecorator().refresh(
																file);
											}
										});
							}
							return;
						} catch (Exception e) {
							// IRunnableWithProgress may only throw InvocationTargetException, so
							// every failure, CoreException included, is wrapped; the outer catch
							// unwraps it.
							throw new InvocationTargetException(e);
						} finally {
							monitor.done();
						}
					}
				});
				// show the result here
				String result = new String("Number of files selected: "
						+ files.length + "\n\n");

				// Only non-empty sections are added; for example, 3 files with one failure show
				// the count, the two unlocked paths and the failure text.
				if (this.unlockSuccess.length() != 0) {
					result = result
							+ "The following files were successfully unlocked: ";
					result = result + this.unlockSuccess + "\n";
				}
				if (this.unlockFail.length() != 0) {
					result = result + this.unlockFail;
				}

				SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(),
						"Result", "SolroTor Unlock Files ", result);
				rdialog.open();
				// Cleared so the next run starts from fresh strings set before the server checks.
				this.unlockFail = null;
				this.unlockSuccess = null;
				result = null;
			} catch (Throwable e) {
				String result = new String(" ");
				String error = new String();
				if (files.length != 0)
					result = "Number of files selected: " + files.length
							+ "\n\n";
	
				if (this.unlockSuccess.length() != 0) {
					result = result
							+ "The following files were successfully unlocked: ";
					result = result + this.unlockSuccess + "\n\n";
				}
				error = error + "Unable to unlock files \n";
				if (this.unlockFail.length() != 0) {
					result = result + this.unlockFail;
				}
	
				// Failures from inside the progress dialog arrive wrapped, so the cause is
				// unwrapped before its type is checked.
				Throwable t = e;
				if (t instanceof InvocationTargetException) {
					t = ((InvocationTargetException) t)
							.getTargetException();
				}
	
				// TeamException extends CoreException, so the first branch also handles it and
				// takes the message from its status.
				if (t instanceof CoreException) {
					error = error + ((CoreException) t).getStatus().getMessage();
				} else if (t instanceof TeamException) {
					error = error + ((TeamException) t).getStatus().getMessage();
				} else if (t instanceof OperationCanceledException) {
					error = error + "Operation canceled by user";
				} else {
					error = error + t.getMessage();
				}
	
				// The error text comes first, then the file count and the partial results.
				result = error + "\n\n" + result;
	
				SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(),
						"Result", "SolroTor Unlock Files ", result);
				rdialog.open();
				this.unlockFail = null;
				this.unlockSuccess = null;
				result = null;
			}
		}
	}
}
