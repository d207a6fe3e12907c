package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ShowAllCheckedOutDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * This action returns all the files that have a status of CHECKED_OUT
 * for the project or folders that it is applied on.
 *  
 */
public class SolroTor_ShowAllCheckedOutAction implements
		 IObjectActionDelegate {
/**
 * Where the scan starts: the selected project, or the selected folder or folders. Any other
 * selected resource gets -1.
 */
private final int FROM_PROJECT = 1;
private final int FROM_FOLDER = 2;	


	private IWorkbenchPart wbenchpart;

	private IStructuredSelection selection;
	/**
	 * Filled by checkMembers on the forked worker thread and read afterwards on the UI thread.
	 * Because it is a field, each run clears it first.
	 */
	private Vector files = new Vector();//these holds all the files
												//that the action will apply on
	private Vector selectedFiles;//this holds all the files that user selected
	private String checkinSuccess;//this holds all the files that were successfully checked in
	private String checkinFail;
	private String concurrentFail;
	/**
	 * -1 until the checked-out dialog returns, then 0 for check in or 1 for unlock. The catch
	 * block relies on -1 to leave out its "Unable to" line.
	 */
	private int flag;//to indicate the value of the return status of dialog. (check in/unlock)
	/**
	 * Button index of the save prompt. It is written and read only inside the UI-thread runnable.
	 */
	private int index;
	/**
	 * A "to all" answer lasts for the rest of one operation and is reset when the second runnable
	 * starts.
	 */
	private boolean yes_to_all = false;
	private boolean no_to_all = false;
	/**
	 * The handled values are "LEAVE", "RESET" and "REMOVE". Any other value makes an unlocked file
	 * read-only.
	 */
	private String unlockPref; 
	
	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		wbenchpart = targetPart;
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	// Save the selection for later
	// We will need it in the run method to retrieve possible team resources
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;		
			
			// Unlike the replace actions, any non-empty selection enables this one, so several
			// folders can be scanned at once.
			if(this.selection.size()>=1 && action != null){
				action.setEnabled(true);
			} else if (action != null){
				action.setEnabled(false);
			}
		}
	}
	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {

		Vector folders = new Vector();
		//Check whether the selection is empty
		if (selection.isEmpty())
			return;
		
		// Only the first element decides between project and folder. The other elements matter
		// only as extra folders of the same project.
		Object obj = selection.getFirstElement();
		Object[] objs = selection.toArray();
		//if not a file is selected, adapt to IResource and proceed
		if (obj != null) {
			IAdaptable adaptable;
			if (!(obj instanceof IFile)) {
				adaptable = (IAdaptable) obj;
				obj = adaptable.getAdapter(IResource.class);
			}
		} 
		
	    if( obj == null ){
	    	return;
	    	
	    }
	    
	    int from_flag;
	    IProject project ;
	    IFolder folder;
	    
	    
	    if( obj instanceof IProject) {
	    	from_flag = FROM_PROJECT;
	    	project = (IProject)obj;
	    	folder = null;
	       	
	     } else if ( obj instanceof IFolder) {
	    	from_flag = FROM_FOLDER;
	    	folder = (IFolder)obj;
	    	project =  folder.getProject();
	    	
	    	// The runnable walks this list only when it holds more than one folder; otherwise it
	    	// scans the first folder alone.
	    	if( objs.length > 1) {
	    		//only the selected folders of this project
	    		folders.addAll(SolroTor_UIPlugin.getSelectedFolders(objs, project));
	    	}
	       	
	       	
	    } else {
	    	project = null;
	    	from_flag = -1;
	    	folder = null;
	    }
	    
	        final Shell shell = wbenchpart.getSite().getWorkbenchWindow().getShell();//get the shell
    		
	    
			
	    //	check if the object belongs to SolroTor
		RepositoryProvider provider = RepositoryProvider.getProvider(project);		
		if (provider == null)
			return;		
		if (!provider.getID().equals(SolroTor_RepositoryProvider.ID))
			return;
		
		final IProject fproject = project;
		final IFolder ffolder = folder;
		final int fflag = from_flag;
		final Vector ffolders = folders;
		
		
		try {
			if( files.size() != 0){
				files.removeAllElements();
			}
			selectedFiles = new Vector();//this vector will contain all the files user selected
			// Reset on every run. The catch block reads all three accumulators, so they must be
			// non-null before the first pass starts.
			checkinSuccess = new String();
			concurrentFail = new String();
			checkinFail = new String();
			flag = -1;
			
			// First pass: forked and not cancelable. It only collects candidate files and changes
			// nothing.
			IRunnableContext context = null;
				context = new ProgressMonitorDialog(shell);
			//		fork, not cancelable
			context.run(true, false,new IRunnableWithProgress() {

					public void run(IProgressMonitor monitor)
							throws InvocationTargetException {
						try {
							if( fflag == FROM_PROJECT) {
								monitor.beginTask(
									"Examining project ... please standby ",
									5);
							} else if( fflag == FROM_FOLDER ) {
								if( ffolders.size() > 1){
									monitor.beginTask(
									"Examining " + ffolders.size() + " folders ... please standby ",
									5);
								} else {
									monitor.beginTask(
									"Examining folder ... please standby ",
									5);
								}
							}
							monitor.subTask("Checking members .... ");
							monitor.worked(1);
							
							if( fflag == FROM_PROJECT) {
								
								checkMembers(fproject, new SubProgressMonitor(monitor, 2));
							} else if( fflag == FROM_FOLDER ) {
								if( ffolders.size() > 1) {
									for(int i=0; i<ffolders.size(); i++){
										checkMembers((IFolder)ffolders.elementAt(i), new SubProgressMonitor(monitor, 2));
									}
								} else {//only one folder is selected
									checkMembers(ffolder, new SubProgressMonitor(monitor, 2));
								}
								
							}
							// An empty scan is reported by throwing. The outer catch shows the
							// message in the result dialog while flag is still -1.
							if( files.size() == 0){	
								
								if( fflag == FROM_PROJECT) {
									throw new Exception(
										"Project "
											+ fproject.getName()
											+ " does not have any checked-out "
											+ "files under it ");
								} else if( fflag == FROM_FOLDER) {
									String msg;
									if( ffolders.size() > 1){
										msg = "Selected folders do not have any checked-out files.";									
									} else {
										msg = "Folder " + ffolder.getName() + " does not have any checked-out files under it ";
									}
									throw new Exception(msg);
								}
										
							}
							monitor.worked(2);
						} catch (Exception te) {
							throw new InvocationTargetException(te);
						} finally {
							monitor.done();
						}

					}//run ends
					
					// Recurses through subfolders and adds non-ignored files whose "status"
					// property is exactly "CHECKED_OUT". All levels share the one monitor passed
					// in.
					public void checkMembers(IContainer res, IProgressMonitor monitor)throws CoreException {
					try {
							IResource[] members = res.members();									
							for (int i = 0; i < members.length; i++) {
								if (members[i] instanceof IFolder) {
									checkMembers((IFolder) members[i], monitor);
								} else if (members[i] instanceof IFile) {
									//we are checking if any files are ignored
									//and then put only those IFiles
									//that have status of CHECKED_OUT
									//to be put into the table
									if(!SolroTor_FileRelated.isIgnored(members[i])){
										if ((members[i].getPersistentProperty(new QualifiedName(
												SolroTor_CorePlugin.Plugin_ID,
												"status")) != null)
											&&
											(members[i].getPersistentProperty(new QualifiedName(
												SolroTor_CorePlugin.Plugin_ID,
												"status")).equals("CHECKED_OUT")) ){
											
												files.add(members[i]);
											}
										}									
								} //else if
							}
						} catch (CoreException ce) {
								throw ce;
						}
					}
				});
				
			
			//show the checked-out files so the user can pick the ones to process
			SolroTor_ShowAllCheckedOutDialog input=null;
			if( from_flag == FROM_PROJECT ){
				input = new SolroTor_ShowAllCheckedOutDialog(SolroTor_UIPlugin.getActiveShell(), project, files);
			}
			if( from_flag == FROM_FOLDER ){
				input = new SolroTor_ShowAllCheckedOutDialog(SolroTor_UIPlugin.getActiveShell(), folder, files);
			}
	
			// 0 is check in and 1 is unlock. Any other return, such as closing the dialog, stops
			// before any server call.
			int ret = input.open();
			
			//if neither checkin nor unlock is pressed, stop
			if(ret != 0 && ret != 1)
				return;
			flag = ret;//0 means checkin, 1 means unlock
			
			selectedFiles = input.getSelectedFiles();
			if( selectedFiles.size() == 0 ){
				 MessageDialog.openError(shell, "Error", "No files selected");
				 return;
				}	
			
			//Get the name of the server from the project.
			String server = project.getPersistentProperty(new QualifiedName(
					SolroTor_CorePlugin.Plugin_ID, "server"));
			if(! SolroTor_CorePlugin.getServerManager().checkName(server)){
				ErrorDialog.openError(
					shell,
					"Unable to checkin/unlock file",
					null,
					new Status(
						IStatus.ERROR,
						"com.solrotor.eclipse.ui",
						TeamException.UNABLE,
						"Server does not exist",
						null));
				return;
			}
			Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			//build the name used by the authentication functions
			
			String name = (String)values.get(2) + "@";
			// Same login key form as the replace actions, "<entry 2>@<entry 0>:<entry 1>"; {"a",
			// "b", "c"} gives "c@a:b".
			name += (String) values.get(0) + ":" + (String) values.get(1);
			if(!SpectrumSCM_AuthManager.getLoginStatus(name)){
				boolean choice = MessageDialog.openQuestion(
						shell,
						"Login",
						"User " + (String)values.get(2) + 
						" is not currently logged in to: " + name + 
						"\nDo you want to log in ?");
						
				if (!choice) {
					return;
				}
				// wizard to login
				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
				WizardDialog dialog = new WizardDialog(shell, wizard);			
				dialog.open();
				
				// If login unsuccessful
				if(!SpectrumSCM_AuthManager.getLoginStatus(name)){
					return;
				}
			}
			
			String temp = null;
			if( flag == 0){
				temp = "Checking in ";
			}else{
				temp = "Unlocking ";
			}
			final String prefix = temp;
			// The unlock preference is read once per run for this login key and applies to every
			// file.
			unlockPref = SpectrumSCM_AuthManager.getUnlockPref(name);
			IRunnableContext context2 = null;
				// Second pass: forked and cancelable. Cancel is checked only between files, so the
				// file in progress always finishes.
				context2 = new ProgressMonitorDialog(shell);
			//		fork and allow cancel
			context2.run(true, true,new IRunnableWithProgress() {

					public void run(IProgressMonitor monitor)
							throws InvocationTargetException {
								try {
									Display dis = shell.getDisplay();
									yes_to_all = false;//always set this to false at the beginning
												//before the dialog will diplay
									no_to_all = false;
									boolean concurrentFailFlag = false;
									
									monitor.beginTask(
										prefix + "files ... please standby ...",
											selectedFiles.size());
									for (int i = 0; i < selectedFiles.size() && !monitor.isCanceled(); i++) {
										final IFile file = (IFile)selectedFiles.get(i);
										
										//if a concurrent fail, a check-in error or an unlock error of a file
										//still out for edit occurs while operating on this file,
										//concurrentFailFlag gets set in the catch block below.
										//that stops any change to its persistent properties
										//and its read-only flag, thereby counting as checked-out still.
										concurrentFailFlag = false;
										
										monitor.subTask(prefix + " " 
											+ file.getProjectRelativePath().toOSString() + " ... ");
		
										//now check whether the file is previously opened in the editor
										//and if the file is dirty. 
										//if so, inform the user to save the file
										
										dis.syncExec(new Runnable() {
							    			// Editors and dialogs are touched on the UI thread.
							    			// syncExec holds the worker until the user answers, so
							    			// any save happens before that file is sent.
							    			public void run(){

												IEditorPart editor = SolroTor_UIPlugin.isSaveRequired(file);
								    			if( editor != null) {
								    				// Stays -1 while a "to all" answer is in force, so
								    				// only yes_to_all can save then. Indices 0 to 3
								    				// follow the order of the options array.
								    				index = -1;
								    				if( !yes_to_all &&
								    					!no_to_all){
										    			String[] options = {"Yes", "No", "Yes To All", "No To All"};
										    			MessageDialog dialog =
										    				new MessageDialog(shell, "Save File", null, "'" +
										    				file.getName() + "' has been modified. Save changes ?", 
										    					MessageDialog.QUESTION, options, 0);
										    			index = dialog.open();
								    				}
								    				if( index == 2 ){
								    					yes_to_all = true;
								    				}
								    				if( index == 3 ){
								    					no_to_all = true;
								    				}
								    					
								    				
								    				// After a plain No or No To All the editor stays
								    				// dirty, and the content on disk is what gets
								    				// processed.
								    				if( index == 0 || yes_to_all){//Yes pressed
								    					
								    					editor.doSave(new NullProgressMonitor());	
								    				}
								    			}
							    			}
							    		});
										try{
											if( flag == 0) {
												
												SolroTor_FileRelated.checkinFile(
													server, file, 
													false, new SubProgressMonitor(monitor, 1));
												
											} else { //it is unlock button
												// After an unlock the status is cleared at once,
												// before the preference is applied, so even a
												// removed file has it cleared first.
												SolroTor_FileRelated.unlockFile(
																									
													server, file, new SubProgressMonitor(monitor, 1));
												//set file's prop's
												file.setPersistentProperty(
														new QualifiedName(
															SolroTor_CorePlugin.Plugin_ID,
															"status"),
														null);
												if( ! unlockPref.equals("LEAVE") ){
													//either remove or reset
													if( unlockPref.equals("RESET")){
														file.setReadOnly(true);

														// RESET marks the file read-only, then fetches the
														// head revision again with a null version and no
														// progress reporting.
														SolroTor_FileRelated.replacewithFile(
															server, file, null,
															null /*no monitor*/);
													} else if( unlockPref.equals("REMOVE")){
														file.delete(true, true, null);
													} else {//DEFAULT
														file.setReadOnly(true);
													}
												}//if LEAVE
												//else leave it
												
											}
											// A path is added only when no TeamException was
											// thrown. Each path starts with a newline, so the list
											// shows one path per line.
											checkinSuccess += "\n" +
														file.getProjectRelativePath().toString();
										}catch( TeamException te){
											String msg = te.getStatus().getMessage();	
								
											// These known message prefixes are recorded and the
											// loop moves on to the next file. Any other
											// TeamException ends the whole loop through the outer
											// catch.
											if (msg.startsWith("CheckinError") 
												|| msg.startsWith("No differences detected")
												|| msg.startsWith("UnlockError") ){ 	
												checkinFail += "\n"+ "Error " + prefix + 
															file.getProjectRelativePath().toString() + "\n" + 
																msg +"\n";
												// && binds tighter than ||. Every "CheckinError"
												// sets the flag; an "UnlockError" sets it only when
												// the message lacks "is not out for edit"; "No
												// differences detected" never sets it, so that file
												// is still marked checked in.
												concurrentFailFlag = msg.startsWith("CheckinError") || msg.startsWith("UnlockError")
													&& msg.indexOf("is not out for edit") == -1;
											} else if  (msg.startsWith("ConcurrentCheckout")){
												concurrentFail += "\n" +
														file.getProjectRelativePath().toString();
												concurrentFailFlag = true;
											}else {
												throw te;
											}
										}//catch
										
										//here we want to set the status to null, making file read-only
										//this change applies
										//no matter whether unlocked or checked in non-concurrently,
										//but a removed file is gone and LEAVE leaves an unlocked file writable
										if( ! concurrentFailFlag && file.exists() ){
											file.setPersistentProperty(
													new QualifiedName(
														SolroTor_CorePlugin.Plugin_ID,
														"status"),
													null);
											if( flag == 0 || ! unlockPref.equals("LEAVE") )
												file.setReadOnly(true);
										}
										
										//refresh locally
										file.refreshLocal(IResource.DEPTH_ZERO,
												null);
										
										monitor.worked(1);
										// Decorations are refreshed on the UI thread file by file,
										// so labels change while the loop proceeds.
										dis.syncExec(new Runnable(){
											public void run(){
												SolroTor_Decorator.getDecorator().refresh(file);										
											}
										});
											
									}//for
						
								}catch (Exception te) {
										throw new InvocationTargetException(te);
								} finally {
									monitor.done();
								}									
							
								}//run ends
				});
				// Empty sections are left out. For example, 3 selected with 2 checked in and 1
				// concurrent gives the header, a success list of 2 paths and a concurrent list of
				// 1.
				String result = new String("Number of files selected: " + selectedFiles.size() + "\n\n");
				
				if( checkinSuccess.length() != 0){
					if( flag == 0){
					result = result + "The following files were successfully checked in: ";
					SolroTor_ServerView sv =
						(SolroTor_ServerView)SolroTor_UIPlugin.getUIPlugin().getListener(
							"SERVER_VIEW");
					// Only successful check-ins notify the server view; unlocks do not.
					if (sv != null) {
						sv.addNotify();
					}
					} else { //this is unlock flag
						result = result + "The following files were successfully unlocked: ";

					}
					result = result + checkinSuccess + "\n\n";
				}
				
				if( concurrentFail.length() != 0){
					result = result + "The following files are checked out concurrently and require merging.\n" +
							"Please check them in individually:";
					result += concurrentFail + "\n\n";
				}
				if( checkinFail.length() != 0 ){
					result += checkinFail;
				}
				
				SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(shell, "Result", "SolroTor Checkin/Unlock Files ",
											result);
				rdialog.open();
				
				//null the selection vector.
				selectedFiles= null;
				concurrentFail = null;
				checkinFail = null;
				checkinSuccess = null;
				result = null;
		}catch(Throwable e){
			// Failures, cancels and the empty-scan message still report whatever was done before
			// them, with the error text placed first.
			String result = new String(" ");			
			// selectedFiles is a fresh empty vector when the first pass fails, so the count line
			// is left out then.
			if( selectedFiles.size() != 0){
			
		 		result = "Number of files selected: " + 
					selectedFiles.size() + "\n\n";
			}
			
			if( checkinSuccess.length() != 0){
				if( flag == 0){
				result = result + "The following files were successfully checked in: ";
				} else { //this is unlock flag
					result = result + "The following files were successfully unlocked: ";
	
				}
				result = result + checkinSuccess + "\n\n";
			}
			
			if( concurrentFail.length() != 0){
				result = result + "The following files are checked out concurrently and require merging.\n" +
						"Please check them in individually:";
				result += concurrentFail + "\n\n";
			}	
			if( checkinFail.length() != 0 ){
				result += checkinFail;
			}
			String error = new String();
			// A flag of -1 (failure before a choice was made) adds no "Unable to" line, leaving
			// just the message.
			if( flag == 0){
				error += "Unable to checkin files \n";
			}
			if( flag == 1 ){
				error += "Unable to unlock files \n";
			}
			
			if(e instanceof InvocationTargetException){
				e = ((InvocationTargetException)e).getTargetException();
			}
			
			if(e instanceof CoreException){
				error += ((CoreException)e).getStatus().getMessage();
			}else if(e instanceof TeamException){
				error += ((TeamException)e).getStatus().getMessage();
			}else if(e instanceof OperationCanceledException){
				error += "Operation canceled by user";
			}else{
				error += e.getMessage();
			}
			
			result = error + "\n\n" + result;
			
			SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(shell, "Result", 
						"SolroTor Checkin/Unlock Files ", result);
		
			rdialog.open();
			
			//null the selection vector.
			selectedFiles = null;
			checkinFail = null;
			checkinSuccess = null;
			result = null;
		}//catch		
	}
}
