/*
 * Turns one selected remote folder into a new workspace project that holds its files. run first
 * checks that the user is logged in to the folder's server and offers the auth wizard if not. It
 * then checks extract permission and creates and opens a project named after the folder. A
 * cancelable background operation writes each remote file under the project, builds a summary in
 * the result field, shows it on the UI thread and shares the project with the server. A failure
 * inside that operation removes the project from the workspace and is rethrown, and run shows it
 * in an error dialog chosen by exception type.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.eclipse.wrappers.SpectrumSCM_PermsWrapper;
import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;

public class SolroTor_ExtractAsAction implements IViewActionDelegate {
	private IStructuredSelection selection;
	private IViewPart wbenchpart;
	private final int FROM_SERVER=1;
	private final int FROM_FOLDER=2;
	private final int FROM_FILE=3;
	private int index;
	/**
	 * Summary text is built by the background operation and read by the result dialog runnable; it
	 * is cleared once that dialog has been shown.
	 */
	private String result;

	public void init(IViewPart part) {
		wbenchpart=part;
	}
	/**
	 * Canonical paths are compared, so ".." segments and links are resolved first; the separator
	 * is added so a base of /ws/proj does not accept /ws/project2/a.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath=base.getCanonicalPath();
		if(!basePath.endsWith(File.separator))
			basePath=basePath+File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	/**
	 * The action is enabled only when exactly one element is selected; a selection that is not
	 * structured leaves the stored selection and the enabled state as they were.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			this.selection=(IStructuredSelection)selection;

			if(this.selection.size()==1 && action != null)
				action.setEnabled(true);
			else if (action !=null)
				action.setEnabled(false);

		}
	}
	public void run(IAction action) {
		// Only the first element is used, and anything other than a remote folder is ignored.
		if(selection.isEmpty())return;
		Object obj=selection.getFirstElement();
		if(!(obj instanceof SolroTor_RemoteDir))return;
		final SolroTor_RemoteDir folder=(SolroTor_RemoteDir)obj;
		
		Vector values=folder.server;

		// The login key is element 2, then "@", element 0, ":" and element 1 of the server vector;
		// server_name adds elements 3 and 4 in parentheses for the auth wizard.
		String name=(String)values.get(2)+"@";
		name=name.concat((String)values.get(0)+":"+(String)values.get(1));
		String server_name=name.concat(" ("+(String)values.get(3)+"->"+(String)values.get(4)+")");

		IWorkbenchWindow window=wbenchpart.getSite().getWorkbenchWindow();
		try {
			if(!SpectrumSCM_AuthManager.getLoginStatus(name)){
				boolean choice=MessageDialog.openQuestion(window.getShell(),"Login","User "+(String)values.get(2)+
								                                                    " is not currently logged in to: "+name+
	            		                         		                                "\nDo you want to log in ?");
				if(!choice){
					return ;
				}
				else{
					SolroTor_AuthWizard wizard=new SolroTor_AuthWizard(server_name);
					WizardDialog dialog=new WizardDialog(window.getShell(),wizard);

					dialog.open();
					// The wizard's own result is not used; the login status is asked again, so
					// cancelling or failing the wizard stops the action here.
					if(!SpectrumSCM_AuthManager.getLoginStatus(name)){
						return ;
					}
				}
			}

	        boolean perms=SpectrumSCM_PermsWrapper.checkExtractPerms(values);

			if(!perms){
				MessageDialog.openError(window.getShell(),"Extract As Project","User " +
						                                         (String)values.get(2)+" does not have permissions to extract files");
				return;
			}

			/* make sure no project with this name exists yet */
			String dirName=folder.getName();
			IProject newProj=ResourcesPlugin.getWorkspace().getRoot().getProject(dirName);
			// The project takes the remote folder's name, so an existing project with that name
			// stops the extract before anything is created.
			if(newProj.exists()){
				MessageDialog.openError(window.getShell(), "Extract As Project",
								                 "A project named "+dirName+" already exists in the workspace");
				return;
			}
			/* Create the project */
			newProj.create(new NullProgressMonitor());
			newProj.open(new NullProgressMonitor());
			// .project is looked up only after the project is open and is marked read-only if
			// present.
			IFile projFile=newProj.getFile(".project");
			if(projFile.exists()){
				projFile.setReadOnly(true);
			}
			IProject selection=newProj;
			if(selection == null)
				return ;

			IRunnableContext context=null;

			context=new ProgressMonitorDialog(window.getShell());

			// The operation runs forked and cancelable inside a progress dialog; exceptions from
			// the runnable reach the outer catch wrapped in InvocationTargetException.
			context.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
				        throws InvocationTargetException, InterruptedException{
					try{
						result=new String("Total number of files: ");
				        monitor.beginTask("Collecting file information ...", 50);
				        
						Vector files=new Vector();
				           // Each entry is a vector whose element 0 is the remote directory path,
				           // which is also passed to writeFile, and whose element 1 is the file
				           // name.
				           Vector res=SpectrumSCM_TreeWrapper.getAllFiles(folder.server, folder.fullPath,true);
				            files.addAll(res);

				            monitor.worked(50);
				           
							int count_extract=0;
							int count_noextract=0;
							String noextract=new String("\nThe following files could not be extracted: \n");

			                monitor.beginTask("Extracting files ... please standby ...", files.size());

			                // get the root dir
			                String root_dir_str=null;
			                // root_dir is the parent of the project location; because relPath
			                // keeps the remote folder's own name, appending it places files inside
			                // the project directory.
			                IPath root_dir=selection.getLocation();
			                root_dir=root_dir.removeLastSegments(1);
			                root_dir=root_dir.removeTrailingSeparator();
			                root_dir_str=root_dir.toOSString();
			                File projectDir=new File(selection.getLocation().toOSString());
			                
			                String parentPath=null;
			                // When there is a parent, its path plus one separator is cut from each
			                // entry; e.g. parent "/src" and entry "/src/app/util" give "app/util",
			                // under the project named app.
			                if(folder.getParent()!=null){
			                	parentPath=folder.getParent().fullPath;
			                }
							for(int i=0;i<files.size();i++){
								// On cancel a refresh picks up the files written so far, and the
								// exception thrown after the loop then removes the project.
								if(monitor.isCanceled()){
									selection.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
									break;
								}
								
								Vector val=(Vector) files.get(i);
								String relPath=(String)val.get(0);
								if(parentPath!=null){
									int begin=parentPath.length()+1;
									relPath=relPath.substring(begin);
								}
								
								IPath fullpath=root_dir.append(relPath);
								fullpath=fullpath.append((String)val.get(1));
								String fullpath_str=fullpath.toOSString();
								// A file that would resolve outside the project directory aborts
								// the whole extract through the catch below, not just that file.
								if(!isWithin(projectDir, new File(fullpath_str))){
									throw new IOException("File "+fullpath_str+
											" lies outside of project folder "+projectDir.getPath());
								}

								// The subtask shows the path relative to root_dir, skipping the
								// separator that follows it.
								monitor.subTask("Extracting file " +
				   			            fullpath_str.substring(root_dir_str.length()+1));
				   			    monitor.worked(1);
								
								try{
									
								    SpectrumSCM_FileWrapper.writeFile(values,(String)val.get(0), fullpath.toOSString());
									count_extract++;
								}
								catch(Exception e){
									// Only a permission failure is counted and listed; any other
									// error, including one with no message, ends the extraction.
									if(e.getMessage()==null || e.getMessage().indexOf(
								    "Inadequate permissions to view file")==-1){
										throw e;
									}
									noextract=noextract+
									   fullpath_str.substring(root_dir_str.length()+1) +
									   " - Inadequate permissions to view file" +
									   "\n";
									count_noextract++;
								}
							}
							if(monitor.isCanceled()){
								throw new OperationCanceledException();
							}
							
						    result=result+ files.size() + "\n";
						    // An empty listing still advances the monitor and reports that there
						    // is nothing to extract.
						    if(files.size()==0){
						    	monitor.worked(100);
						    	result=result + "Nothing to extract \n";
						    }
							if(count_extract!=0){
								if(count_extract==1)
								  result=result +
				                  "File successfully extracted \n";
								else
									result=result + count_extract +
						                  " files were successfully extracted \n";

							}

							if(count_noextract!=0){
								if(count_noextract==1)
								  result=result + count_noextract +
				                  " file could not be extracted \n";
								else
								  result=result + count_noextract +
								  " files could not be extracted \n";
							}
							
							if(count_noextract!=0){
								result=result +noextract;
							}
							
							// now display results to user
							window.getShell().getDisplay().syncExec(new Runnable() {
								public void run() {
								  SolroTor_ResultDialog rdialog=new SolroTor_ResultDialog(window.getShell(),
										                           "Result", "SolroTor Extract Files As Project\n"+
										                           "Details:", result);
							      rdialog.open();

								}
							});
							
							result=noextract=null;
							// Sharing happens only after every file was written and the summary
							// was shown; the refresh that follows makes the written files visible
							// in the workspace.
							SolroTor_CorePlugin.getServerManager().shareProject(selection, server_name, root_dir_str, monitor);
							selection.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				            return; 
						}
						catch(Throwable te){
							// take the unfinished project out of the workspace (its files stay), so that it can be extracted again
							try{
								selection.delete(false, true, new NullProgressMonitor());
							}
							catch(CoreException ce){
								// the failure that stopped the extraction is the one reported
							}
							throw new InvocationTargetException(te);
						}
						finally{
							monitor.done();
						}

		        	}
				});
			}
			catch(Throwable e){
				// Failures from the background operation are unwrapped first so their own status
				// message is shown.
				if(e instanceof InvocationTargetException)
					e=((InvocationTargetException)e).getTargetException();
				if(e instanceof CoreException){
					MessageDialog.openError(window.getShell(),"Unable to extract",
											((CoreException)e).getStatus().getMessage());
				}
				else if (e instanceof TeamException){
					MessageDialog.openError(window.getShell(),"Unable to extract",
							                         ((TeamException)e).getStatus().getMessage());
				}
				else if (e instanceof OperationCanceledException){
					// This branch is reached when the user cancels during extraction.
					MessageDialog.openError(window.getShell(),"Unable to extract","Operation canceled by user");
				}
				else{
					MessageDialog.openError(window.getShell(),"Unable to extract",e.toString());
				}
			}

	}
}
