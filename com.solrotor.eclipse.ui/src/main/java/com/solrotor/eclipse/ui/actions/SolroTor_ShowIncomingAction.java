/*
 * Finds files that exist in the SCM repository but are missing from the local project tree, lets
 * the user choose some of them, and extracts the chosen ones into the workspace. selectionChanged
 * stores the selection and run acts on it. run resolves the selected project or folder and checks
 * the repository provider, the server, the login and extract permission. It then runs a cancelable
 * progress operation that collects remote file lists, tests each file locally, shows a chooser
 * dialog on the UI thread and writes the chosen files. The worker, the UI runnable and the code
 * after the progress dialog share their results through instance fields, which run resets at the
 * start and nulls at the end.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ShowIncomingDialog;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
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
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.eclipse.wrappers.SpectrumSCM_PermsWrapper;
import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;

/**
 * Action class for the Show Incoming Files action
 * 
 */

public class SolroTor_ShowIncomingAction implements
		IObjectActionDelegate {

	/**
	 * Stored by selectionChanged and read by run, so run needs a structured selection to have been
	 * stored first.
	 */
	private IStructuredSelection selection;
	private IWorkbenchPart wbenchpart;

	private final int FROM_PROJECT = 1;
	private final int FROM_FOLDER = 2;
	private final int INCOMING_LIMIT = 250;
	
	private int index;
	private String result;
	private String extract_result;
	/**
	 * Holds Integer indexes into incomingFiles, as returned by the chooser dialog.
	 */
	private Vector selectedFiles;
	/**
	 * Each entry is a remote file row from getAllFiles with the missing file's full local path
	 * appended.
	 */
	private Vector incomingFiles;
	/**
	 * Return code of the chooser dialog; it stays -1 when the dialog is never opened (cancel or no
	 * incoming files), so the checks after the dialog exit.
	 */
	private int option;

	/**
	 * Counts files actually written, so both the success report and the error report can show
	 * partial progress.
	 */
	private int count_extract = 0;

	/**
	 * Copy of the project that the error path refreshes after a partial extraction.
	 */
	private IProject selected_project = null;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.wbenchpart = targetPart;
	}

	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			selection = (IStructuredSelection)sel;
			if (selection.size() >= 1 && action!=null)
				action.setEnabled(true);
			else
				if (action!=null)
					action.setEnabled(false);
		}
	}

	public void run(final IAction action) {
		
		final Vector folders = new Vector();

		if (selection.isEmpty())
			return;
		
		Object obj = selection.getFirstElement();
		Object[] objs = selection.toArray();
		
		if (obj == null) {
			return;
		}
		
		// A selected IFile is not adapted and falls through to flag -1 with no project or folder.
		if (obj != null && !(obj instanceof IFile)) {
			IAdaptable adaptable = (IAdaptable) obj;
			obj = adaptable.getAdapter(IResource.class);
		}
		IProject project;
		IFolder folder;
		int flag;
		if (obj instanceof IProject) {
			project = (IProject) obj;
			folder = null;
			flag = FROM_PROJECT;
		} else if (obj instanceof IFolder) {
			flag = FROM_FOLDER;
			folder = (IFolder) obj;
			project = folder.getProject();
			// With several elements selected, the folder loop below walks this list instead of
			// handling only the first folder.
			if(objs.length > 1) {
				// only the selected folders of this project
				folders.addAll(SolroTor_UIPlugin.getSelectedFolders(objs, project));
			}
		} else {
			flag = -1;
			project = null;
			folder = null;
		}

		//	Check is this a team managed resource
		final RepositoryProvider provider = RepositoryProvider.getProvider(project);
		if (provider == null)
			return;
		// Only projects mapped to this plugin's own provider ID continue.
		if (!provider.getID().equals(SolroTor_RepositoryProvider.ID))
			return;
		
		// Resets the shared state, because the fields outlive a previous run.
		selectedFiles = new Vector();
		incomingFiles = new Vector();
		option = -1;
		count_extract = 0;
		selected_project = project;

		final IWorkbenchWindow window = SolroTor_UIPlugin.getUIPlugin()
		    .getWorkbench().getActiveWorkbenchWindow();
		
		try {
  
		  String server = project.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server")); //$NON-NLS-1$
		  if(!SolroTor_CorePlugin.getServerManager().checkName(server)) {
		  	MessageDialog.openError(window.getShell(), "Unable to determine incoming files", "Server does not exist");
			return;
		  }	
		  Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
		  // Builds the login key from the server vector, e.g. elements [2]="u", [0]="h", [1]="p"
		  // give "u@h:p".
		  String name = (String)values.get(2) + "@"; //$NON-NLS-1$
		  name += (String)values.get(0) + ":" + (String)values.get(1); //$NON-NLS-1$
		
		  if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {		
			boolean choice = MessageDialog.openQuestion(window.getShell(), "Login", "User " + (String)values.get(2) + " is not currently logged in to: " + name + "\nDo you want to log in ?");
			if(!choice) {
			  return;
			} else  {
			  SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
			  final WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
			  dialog.open();
				
			  // Checks again after the wizard closes, so a cancelled or failed login ends the
			  // action.
			  if(!SpectrumSCM_AuthManager.getLoginStatus(name))	
			    return;		 
			}
		  }
			
		  boolean perms = SpectrumSCM_PermsWrapper.checkExtractPerms(values);
		  if(!perms) {
	  		MessageDialog.openError(window.getShell(), "Extract Into Project", "User " + (String)values.get(2) + " does not have permissions to extract files");
			return;
		  }
		  
		  IRunnableContext context = null;
		  context = new ProgressMonitorDialog(window.getShell());
		  // Runs in a forked thread and can be cancelled, and any exception from the worker comes
		  // back as InvocationTargetException.
		  context.run(true, true, new IRunnableWithProgress() {
		      public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				try {
					result = new String();
					extract_result = new String();
					Vector files = new Vector();
						
					// Uses one unit per folder when several folders are walked, otherwise 100
					// units that are reported in one step.
					if(folders.size() > 1)
						monitor.beginTask("Collecting file information ...", folders.size());
					else
						monitor.beginTask("Collecting file information ...", 100);

					String lrd = null;
					// The local root is the "localroot" persistent property when it is set, else
					// the project location.
					lrd = project.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "localroot")); //$NON-NLS-1$
					if(lrd == null)
					  lrd = project.getLocation().toOSString();

					SolroTor_Server teamserver = SolroTor_CorePlugin.getServerManager().getServer(server);
					
					IPath temp = null;
					String relpath;
					int folderIndx = 0;
					if(flag == FROM_PROJECT)
	        			temp = project.getLocation();
	        		else if(flag == FROM_FOLDER)
	        			temp = folder.getLocation();

	        		// Makes each location relative to the local root, e.g. lrd "/w/p" and temp
	        		// "/w/p/src/a" give "src/a". This relies on temp lying beneath lrd. It runs
	        		// once, or once per folder when several folders are selected.
	        		while(true) {
	        			temp = temp.removeTrailingSeparator();
						if(!temp.toOSString().equals(lrd))
							relpath = temp.toOSString().substring(lrd.length() + 1);
						else
							relpath = null;
							
						// The root itself has no relative path, so files are gathered from every
						// SolroTor_RemoteDir the server lists, with other folder entries skipped.
						if(relpath == null || relpath.length() == 0) {
							monitor.subTask("Collecting file information ...");
							Object[] ts_folders = teamserver.getFolders();
                                 			for(int i = 0; i < ts_folders.length; i++) {
								if(ts_folders[i] instanceof SolroTor_RemoteDir) {
                                    				Vector res = SpectrumSCM_TreeWrapper.getAllFiles(((SolroTor_RemoteDir)ts_folders[i]).server, ((SolroTor_RemoteDir)ts_folders[i]).fullPath, true);
					    				files.addAll(res);
									}
							}
						} else {
							Vector res = SpectrumSCM_TreeWrapper.getAllFiles(values, relpath, true);
							files.addAll(res);
						}
							
	        			if(flag == FROM_FOLDER && folders.size() > 1) {
						monitor.worked(1);
						folderIndx++;
						if(folderIndx < folders.size())
                          					temp = ((IFolder)folders.elementAt(folderIndx)).getLocation();
						else
                          					break;
					} else {
						monitor.worked(100);
						break;
					}
				 }

				 int count_incoming = 0; 
				 // Restarts the monitor with one unit per collected remote file.
				 monitor.beginTask("Analyzing project ... please standby ...", files.size());
				 String root_dir_str = project.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "localroot")); //$NON-NLS-1$
				 if(root_dir_str == null)
					root_dir_str = project.getLocation().toOSString();
				 IPath root_dir = new Path(root_dir_str);
				  		 
				 for(int i = 0; i < files.size(); i++) {
					// Returning here leaves option at -1, so run ends silently after the progress
					// dialog closes.
					if(monitor.isCanceled()) {
							return;
					}

					//Collect information
					Vector val = (Vector)files.get(i);
						
					// Row elements 0 and 1 act as the directory and file name under the local
					// root.
					IPath fullpath = root_dir.append((String)val.get(0)).append((String)val.get(1));
					String fullpath_str = fullpath.toOSString();
					monitor.subTask("Analyzing file " + fullpath_str.substring(root_dir_str.length() + 1));
					monitor.worked(1);

					File test = fullpath.toFile();
					// A remote file with no local copy counts as incoming; its full local path is
					// appended and read back later as element 5.
					if(!test.exists()) {
						val.add(fullpath_str);
						incomingFiles.add(val);
						count_incoming++;
					}
				 }
						
				 // syncExec is used because the dialog must open on the UI thread; the worker
				 // blocks until the user closes it.
				 window.getShell().getDisplay().syncExec(new Runnable() {
                          		 	 public void run() {
					
						// With nothing incoming, option stays -1, so both checks after this
						// runnable return.
						if(incomingFiles.size() == 0) {
                                 			MessageDialog.openError(window.getShell(), "Nothing to extract", "There are no incoming files for the selected resource ");
                                 			return;
						}	

						SolroTor_ShowIncomingDialog input = new SolroTor_ShowIncomingDialog(window.getShell(), project, incomingFiles);
						option = input.open();
						selectedFiles = input.getSelectedFiles();
                                		input.disposeImages(); //dispose of images
                          		 	 }
				}); 	
						
				// Any close other than OK stops before anything is written.
				if(option != IDialogConstants.OK_ID)
					return;

				if(selectedFiles.size() == 0)
					result += "Nothing to extract";
				else {
					result += "Number of files selected: " + selectedFiles.size();
					monitor.beginTask("Extracting files ... please standby ...", selectedFiles.size());
				}
			
				// Writes each chosen file from its remote element 0 to its local path. A cancel
				// refreshes the project so the files already written become visible.
				for(int i = 0; i < selectedFiles.size(); i++) {
					if (monitor.isCanceled()) {
						project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
						break;
					}	
							
					int index = ((Integer)selectedFiles.get(i)).intValue();
					Vector extract = (Vector)incomingFiles.get(index);
							
					// Strips the root and its separator for display, e.g. root "/w/p" and
					// "/w/p/src/A.java" give "src/A.java".
					monitor.subTask("Extracting File " + ((String)extract.get(5)).substring(root_dir_str.length() + 1));
					SpectrumSCM_FileWrapper.writeFile(values, (String)extract.get(0), (String)extract.get(5));
					monitor.worked(1);
					
					count_extract++;
					extract_result += ((String)extract.get(5)).substring(root_dir_str.length() + 1) + "\n";
				 }	
			 } catch (Throwable t) {
				// Wrapping every failure lets the outer catch report it together with any files
				// already extracted.
				throw new InvocationTargetException(t);
			 } finally {
				monitor.done();
			 }
		   }
		   
		});	
		
		// Runs after the progress dialog has closed, on the calling thread.
		if(option != IDialogConstants.OK_ID)
			return;

		if(count_extract > 0) {
			result += "\nNumber of files extracted: " + count_extract;
			result += "\n\nThe following files were extracted successfully:\n" + extract_result;
		
			// Refreshes so the workspace picks up the files written straight to disk.
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		}
		
		SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(), "Result", 
							      "SolroTor Extract Files Into Project\nDetails:", result);
		rdialog.open();
		
		// Clears the shared fields so the next run starts empty.
		extract_result = null;
		result = null;
		incomingFiles = null;
		selectedFiles = null;
		
	  } catch (Throwable e1) { 
		Throwable e = e1;
		// Unwraps the worker's failure so the message of the real cause is shown.
		if (e instanceof InvocationTargetException)
    			e = ((InvocationTargetException) e).getTargetException();
			
		String error = "Unable to extract files ... \n";
			
		if(e instanceof CoreException)
			error += ((CoreException)e).getStatus().getMessage();
		else if(e instanceof TeamException)
			error += ((TeamException)e).getStatus().getMessage();
		else if (e instanceof OperationCanceledException)
			error += "Operation canceled by user";
		else
			error += e.getMessage();
			
		// After a partial extraction, the error report still lists what succeeded and refreshes
		// the project.
		if(count_extract > 0) {
			error += "\n\nNumber of files selected: " + selectedFiles.size(); 
			error += "\nNumber of files extracted: " + count_extract;
			error += "\n\nThe following files were extracted successfully:\n" + extract_result;
			try { 
				// A refresh failure is ignored so that the error dialog still opens.
				selected_project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
			} catch (Exception err) {
				//ignore
			}
		}
		SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(), "Result", "SolroTor Extract Files Into Project\nDetails:", error);
		rdialog.open();
	
		
		incomingFiles = null;
		selectedFiles = null;
		error = null;
		extract_result = null;
		result = null;
	   }
	} 
 }
