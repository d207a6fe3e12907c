/*
 * Lists the outgoing files under a selected project or folders that are shared with the SolroTor
 * provider, and adds the ones the user picks to the repository. After login checks, run scans the
 * selection for outgoing files in a progress dialog and shows them for the user to pick from. It
 * then gets a change request from a wizard and adds each picked file in a second, cancellable
 * progress dialog. The fields for files, counts and result text are shared by run and its
 * anonymous runnables and are cleared when each run ends. run relies on selectionChanged having
 * stored a structured selection first.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ShowOutgoingDialog;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AddWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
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
 * An action delegate that lists the outgoing files of a project or folders
 * and adds the selected ones to the SolroTor repository.
 */

public class SolroTor_ShowOutgoingAction implements IObjectActionDelegate {
	
	/**
	 * Last structured selection; run decides between project and folder mode from its first
	 * element only.
	 */
	private IStructuredSelection selection;
	private IWorkbenchPart wbenchpart;
	/**
	 * Mode flags chosen in run; flag stays -1 when the first element is neither a project nor a
	 * folder.
	 */
	private final int FROM_PROJECT = 1;
	private final int FROM_FOLDER = 2;
	/**
	 * Report text for the result dialog; add_result holds one project-relative path per line for
	 * each added file.
	 */
	private String result;
	private String add_result;
	private Vector selectedFiles;
	private Vector outgoingFiles;
	/**
	 * Files added in the current run; reset at the start so the error report counts only this
	 * run's additions.
	 */
	private int count_add = 0;
	/**
	 * Button index from the save prompt, held in a field so the UI-thread runnable can set it; -1
	 * means no prompt was shown.
	 */
	private int index;
	/**
	 * Remembered across files within one add pass and reset when that pass starts.
	 */
	private boolean yes_to_all = false;
	private boolean no_to_all = false;
	
	public void setActivePart(IAction action, IWorkbenchPart targetPart){
		wbenchpart = targetPart;
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		// Non-structured selections are ignored, leaving the earlier selection and enabled state
		// in place.
		if (sel instanceof IStructuredSelection) {
			selection = (IStructuredSelection) sel;
			if (selection.size() >= 1 && action != null) {
				action.setEnabled(true);
			} else if (action != null) {
				action.setEnabled(false);
			}
		}
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		Vector folders = new Vector();
		count_add = 0;
		if (!selection.isEmpty()) {
			Object obj = selection.getFirstElement();
			Object[] objs = selection.toArray();
			// Elements that are not files are adapted to IResource, so project or folder adapters
			// in views resolve to workspace resources.
			if (obj != null && !(obj instanceof IFile)) {
				IAdaptable adaptable = (IAdaptable) obj;
				obj = adaptable.getAdapter(IResource.class);
			}
			if (obj == null)
				return;
			int flag = -1;
			IProject project = null;
			IFolder folder = null;
			if (obj instanceof IProject) {
				flag = FROM_PROJECT;
				project = (IProject) obj;
			} else if (obj instanceof IFolder) {
				flag = FROM_FOLDER;
				folder = (IFolder) obj;
				project = folder.getProject();
				// With several elements selected and a folder first, only that project's selected
				// folders are gathered; otherwise folders stays empty and just the single folder
				// is scanned.
				if (objs.length > 1) {
					// only the selected folders of this project
					folders.addAll(SolroTor_UIPlugin.getSelectedFolders(objs, project));
				}
			}
			// Only projects mapped to the SolroTor provider go on; anything else returns without a
			// message.
			RepositoryProvider provider = RepositoryProvider.getProvider(project);
			if (provider == null) {
				return;
			}
			if (!provider.getID().equals(SolroTor_RepositoryProvider.ID)) {
				return;
			}
			IWorkbenchWindow window = SolroTor_UIPlugin.getUIPlugin().getWorkbench().getActiveWorkbenchWindow();
			try {
				// The project's server name is stored as a persistent property under the core
				// plugin's ID.
				String server = project.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));
				if(!SolroTor_CorePlugin.getServerManager().checkName(server)) {
					MessageDialog.openError(window.getShell(), "Unable to add files", "Server does not exist");
					return;
				}
				Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
				// Builds the login key as values[2]@values[0]:values[1]; for values {"a","b","c"}
				// the key is "c@a:b".
				String name = ((String)values.get(2)) + "@";
				name += (((String)values.get(0)) + ":" + ((String)values.get(1)));
				if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
					boolean choice = MessageDialog.openQuestion(window.getShell(), "Login",
							"User " + ((String)values.get(2)) + " is not currently logged in to: " + name + "\n" +
							"Do you want to log in ?");
					if (choice) {
						SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
						WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
						int ret = dialog.open();
						// Login status is checked again whatever the wizard returned, so a
						// cancelled or failed login ends the action.
						if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
							return;
						}
					} else {
						return;
					}
				}
				// Final copies let the anonymous runnables capture these locals.
				final IProject p = project;
				final IFolder f = folder;
				final IWorkbenchWindow win = window;
				final String s = server;
				final int flag_on = flag;
				final Vector folders_on = folders;
				outgoingFiles = new Vector();
				selectedFiles = new Vector();
				IRunnableContext context = null;
				context = new ProgressMonitorDialog(window.getShell());
				// Forked and not cancellable; exceptions arrive wrapped in
				// InvocationTargetException and reach the outer catch.
				context.run(true, false, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
						throws InvocationTargetException {
						try {
							String str = "Resource";
							if (flag_on == FROM_PROJECT)  {
								str = "Project";
							} else if (flag_on == FROM_FOLDER){
								if (folders_on.size() > 1) {
									str = (folders_on.size()) + " folders";
								} else {
									str = "Folder";
								}
							}
							// Five units in all: two at once, two per checkMembers sub-monitor,
							// and one after the scan.
							monitor.beginTask("Examining " + str + " ... Please Standby ", 5);
							monitor.subTask("Checking members .... ");
							monitor.worked(2);
							if (flag_on == FROM_PROJECT)  {
								checkMembers(p, new SubProgressMonitor(monitor,2));
							}
							if (flag_on == FROM_FOLDER) {
								if (folders_on.size() > 1) {
									for (int i = 0; i < folders_on.size(); i++){
										checkMembers((IFolder)folders_on.elementAt(i), new SubProgressMonitor(monitor,2));
									}
								} else {
									checkMembers(f, new SubProgressMonitor(monitor,2));
								}
							}
							// An empty scan is reported by throwing, so the message reaches the
							// user through the outer catch; for three folders it reads "3 folders
							// do not have any outgoing files."
							if (outgoingFiles.size() == 0) {
								if(flag_on == FROM_PROJECT) {
									throw new Exception(str + " " + p.getName() + " does not have any outgoing files ");
								} else if (flag_on == FROM_FOLDER) {
									String msg = "";
									if (folders_on.size() > 1) {
										msg = str + " do not have any outgoing files.";
									} else {
										msg = str + " " + f.getName() + " does not have any outgoing files ";
									}
									throw new Exception(msg);
								}
							}
							monitor.worked(1);
						} catch (Exception te) {
							throw new InvocationTargetException(te);
						} finally {
							monitor.done();
						}
					}
					// Walks the container depth-first, recursing into subfolders with the same
					// monitor and appending each outgoing file to outgoingFiles; other member
					// types are skipped.
					public void checkMembers(IContainer res, IProgressMonitor monitor) throws Exception {
						try {
							IResource members[] = res.members();
							for (int i = 0; i < members.length; i++) {
								if (members[i] instanceof IFolder) {
									checkMembers((IFolder)members[i], monitor);
								} else if (members[i] instanceof IFile){
									monitor.subTask("Checking " + members[i].getName());
									if (SolroTor_FileRelated.isOutgoingFile(s, (IFile)members[i])) {
										outgoingFiles.add(members[i]);
									}
								}
							}
						} catch(Exception ce) {
							throw ce;
						}
					}
				});
				// The dialog shows the scanned files, and its selection becomes the list that is
				// added.
				SolroTor_ShowOutgoingDialog input = null;
				if (flag == FROM_PROJECT) {
					input = new SolroTor_ShowOutgoingDialog(SolroTor_UIPlugin.getActiveShell(), project, outgoingFiles);
				} else if (flag == FROM_FOLDER){
					input = new SolroTor_ShowOutgoingDialog(SolroTor_UIPlugin.getActiveShell(), folder, outgoingFiles);
				}
				int ret = input.open();
				if (ret != Dialog.OK){
					return;
				}
				selectedFiles = input.getSelectedFiles();
				// Pressing OK with nothing selected ends with an error instead of an empty add.
				if (selectedFiles.size() == 0) {
					MessageDialog.openError(window.getShell(), "Error", "No files selected");
					return;
				}
				SolroTor_AddWizard wizard = new SolroTor_AddWizard(server);
				WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);
				dialog.setPageSize(250, 300);
				ret = dialog.open();
				// The wizard's return code is not used; a null change request alone stands for
				// cancel.
				final SolroTor_CR cr = wizard.getCR();
				if (cr == null) {
					return;
				}
				final Vector commonGens = wizard.getCommonGenerics();
				
				result = "Number of files selected: " + selectedFiles.size() + "\n";
				add_result = new String();
				count_add = 0;
				IRunnableContext context2 = null;
				context2 = new ProgressMonitorDialog(window.getShell());
				// This pass is cancellable, but cancel is checked only before each file, so a file
				// already being added completes.
				context2.run(true, true, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
						throws InvocationTargetException {
						try {
							yes_to_all = false;
							no_to_all = false;
							monitor.beginTask("Adding files ... please standby ...", selectedFiles.size());
							for (int i = 0; i < selectedFiles.size(); i++) {
								if (monitor.isCanceled())
									break;
								final IFile file = (IFile)selectedFiles.get(i);
								monitor.subTask("Adding " + file.getProjectRelativePath().toOSString() + " ... ");
								// The runnable runs off the UI thread, so the save prompt and
								// editor save are done synchronously on the display thread before
								// the add.
								win.getShell().getDisplay().syncExec(new Runnable() {
									public void run() {
										IEditorPart editor = SolroTor_UIPlugin.isSaveRequired(file);
										if (editor != null) {
											index = -1;
											String[] options = null;
											// The prompt shows only while no "to all" choice is
											// set; index maps 0 Yes, 1 No, 2 Yes To All, 3 No To
											// All.
											if (!yes_to_all && !no_to_all) {
												options = new String[] {"Yes", "No", "Yes To All", "No To All"};
												MessageDialog dialog = new MessageDialog(win.getShell(),
																						 "Save File", null,
																						 "'" + file.getName() + "' has been modified. Save changes ?",
																						 MessageDialog.QUESTION,
																						 options, 0);
												index = dialog.open();
											}
											if (index == 2) {
												yes_to_all = true;
											}
											if (index == 3) {
												no_to_all = true;
											}
											// Saves on Yes or once Yes To All is set; No and No To
											// All leave unsaved changes out of the add.
											if (index == 0 || yes_to_all){
												editor.doSave(new NullProgressMonitor());
											}
										}
									}
								});
								try {
									// On success the file is recorded and counted, then marked
									// read-only and refreshed; any exception stops the loop and
									// leaves earlier additions counted.
									SolroTor_FileRelated.addSource(s, file, cr.getName(), commonGens, new SubProgressMonitor(monitor, 1));
									add_result = add_result + file.getProjectRelativePath().toString() + "\n";
									count_add++;
									file.setReadOnly(true);
									file.refreshLocal(IResource.DEPTH_ZERO, null);
								} catch(TeamException te) {
									throw te;
								}
								monitor.worked(1);
							} 
						} catch (Exception te) {
							throw new InvocationTargetException(te);
						} finally {
							monitor.done();
						}
					}
				});
				// The server view is notified only when at least one file was added.
				if (count_add > 0) {
					result += "Number of files successfully added: " + count_add;
					result += "\n\nThe following files were added successfully:\n" + add_result;
					SolroTor_ServerView sv = (SolroTor_ServerView) SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
					if(sv != null) {
						sv.addNotify();
					}
				}
				SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(), "Result",
						"SolroTor Add Files to Repository\nDetails:", result);
				rdialog.open();
				// Clears the shared state so the next run starts empty.
				add_result = null;
				result = null;
				outgoingFiles = null;
				selectedFiles = null;
			} catch(Throwable e) {
				// Unwraps the runnable's wrapper so the message comes from the real cause, using
				// the status message for core and team exceptions.
				Throwable ex = e;
				if (ex instanceof InvocationTargetException) {
					ex = ((InvocationTargetException)ex).getTargetException();
				}
				String error = "Unable to add files ... \n";
				if (ex instanceof CoreException) {
					error = error + ((CoreException)ex).getStatus().getMessage();
				} else if (ex instanceof TeamException){
					error = error + ((TeamException)ex).getStatus().getMessage();
				} else if (ex instanceof OperationCanceledException) {
					error = error + "Operation canceled by user";
				} else {
					error = error + ex.toString();
				}
				// Partial success is still reported and the server view notified; selectedFiles is
				// set whenever count_add is above zero.
				if (count_add > 0) {
					error += "\n\nNumber of files selected: " + selectedFiles.size();
					error += "\nNumber of files successfully added: " + count_add;
					error += "\n\nThe following files were added successfully:\n" + add_result;
					SolroTor_ServerView sv = (SolroTor_ServerView) SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
					if(sv != null) {
						sv.addNotify();
					}
				}
				SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(), "Result",
						"SolroTor Add Files to Repository\nDetails:", error);
				rdialog.open();
				outgoingFiles = null;
				selectedFiles = null;
				error = null;
				add_result = null;
				result = null;
			}
		}
	}
}
