/*
 * Extracts files from a remote server, folder or single file selected in a view into a workspace
 * project. run takes the connection vector from the selected element, makes sure the user is
 * logged in and allowed to extract, and asks the extract wizard for a target project and options.
 * A cancelable background task lists the files as directory and name pairs, can narrow them to the
 * project's place under a local root, and writes each one. A file is skipped if it lies outside
 * the root, already exists and is writable, or the user declines an overwrite. The counts and
 * reasons go into a summary shown in a result dialog, and the project is then refreshed.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_ExtractWizard;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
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

public class SolroTor_ExtractAction implements IViewActionDelegate {
	/** The StructuredSelection from the view */
	private IStructuredSelection selection = null;
	/** Instance of the workbenchpart */
	private IViewPart wbenchpart = null;
	/**
	 * The source kind is chosen from the selected element's type; it is passed to the extract
	 * wizard and decides how the task builds its file list.
	 */
	private final int FROM_SERVER = 1;
	private final int FROM_FOLDER = 2;
	private final int FROM_FILE   = 3;
	/**
	 * Holds the button index of the overwrite prompt: 0 Yes, 1 No, 2 Yes To All, 3 No To All. The
	 * Runnable writes it on the UI thread and the worker reads it after syncExec returns; it is a
	 * field because the anonymous class cannot assign a local.
	 */
	private int index;
	/** Summary text shown after the extraction */
	private String result;
	/**
	*  Default Constructor
	*/
	public SolroTor_ExtractAction()
	{
		super();
	}
	public void init(IViewPart part) {
		wbenchpart = part;
	}
	/**
	*  Method called by the workbenchpart when selection changes
	*/
	public void selectionChanged(IAction action,ISelection selection)
	{
		if( selection instanceof IStructuredSelection ) {
			this.selection = (IStructuredSelection)selection;
			if( this.selection.size() == 1 && action!=null)
			{
				action.setEnabled(true);
			}
			else if (action!=null)
			{
				action.setEnabled(false);
			}
		}
	}
	/**
	*  Main Method
	*/
	public void run(IAction action)
	{
		if(!selection.isEmpty()) {
			Object obj = selection.getFirstElement();
			SolroTor_Server server;
			SolroTor_RemoteDir folder;
			SolroTor_RemoteFile file;
			Vector vertmp;
			int flag;
			// Each handled branch ends with the connection vector of the owning server: the
			// server's own, or the one held by the folder or by the file's parent folder.
			if(obj instanceof SolroTor_Server) {
				flag = FROM_SERVER;
				server = (SolroTor_Server) obj;
				folder = null;
				file = null;
				vertmp = server.getServerVector();
			}
			else if( obj instanceof SolroTor_RemoteDir){
				flag = FROM_FOLDER;
				folder = (SolroTor_RemoteDir)obj;
				server = null;
				file = null;
				vertmp = folder.server;
			}
			else if(obj instanceof SolroTor_RemoteFile) {
				flag = FROM_FILE;
				file = (SolroTor_RemoteFile)obj;
				folder = null;
				server = null;
				vertmp = file.getParent().server;
			}
			else {
				flag = -1;
				server = null;
				file = null;
				folder = null;
				vertmp = null;
			}
			final Vector values = vertmp;
			// With values [v0, v1, v2, v3, v4], the login key becomes "v2@v0:v1" and the label
			// shown to the user becomes "v2@v0:v1 (v3->v4)".
			String name = (String)values.get(2) + "@";
			name += (String)values.get(0) + ":" + (String)values.get(1);
			String server_name = name + " (" + (String)values.get(3) + "->" +(String) values.get(4) +")";
			final IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
			String loginQuestion = "User " + (String) values.get(2) + " is not currently logged in to: " + name  + "\nDo you want to log in ?";
			try
			{
				// first step : check for login status
				boolean qflag = false;
				// If the user is not logged in, they may open the auth wizard, and login is
				// checked again after it closes. Declining, or still being logged out, ends the
				// action without an error.
				if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
					qflag = MessageDialog.openQuestion(window.getShell(),"Login",loginQuestion);
					if(qflag) {
						SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
						WizardDialog dialog = new WizardDialog(window.getShell(),wizard);
						dialog.open();
						if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
							return;
						}
					}
					else {
						return;
					}
				}
				//second step : check for permissions
				boolean perms_flag = SpectrumSCM_PermsWrapper.checkExtractPerms(values);
				if(!perms_flag) {
					MessageDialog.openError(window.getShell(),"Extract Into Project","User " + (String)values.get(2) + " does not have permissions to extract files");
					return;
				}
				// third step : open the extract wizard
				SolroTor_ExtractWizard wizard = new SolroTor_ExtractWizard(server_name,flag);
				WizardDialog dialog = new WizardDialog(window.getShell(),wizard);
				dialog.setPageSize(300,300);
				dialog.open();
				// A null project means the wizard gave no target, so nothing is extracted; recurse
				// and useroot are read only after this check.
				final IProject selection = wizard.getProject();
				if(selection ==null ) {
					return;
				}
				final boolean recurse = wizard.getRecurse();
				final boolean useroot = wizard.useRoot();
						
				IRunnableContext context = null;
				context = new ProgressMonitorDialog(window.getShell());
				context.run(true, true, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							result=new String("Total number of files: ");
							monitor.beginTask("Collecting file information ...",100);
							Vector files = new Vector();
							// Each entry in files is a Vector with the remote directory at element
							// 0 and the file name at element 1. A server gathers entries from each
							// of its top-level folders, a folder from itself, and a file gives one
							// entry built from its parent's path.
							if(flag == FROM_SERVER) {
								monitor.subTask("Collecting file information ...");
								Object folders[] = server.getFolders();
								for(int i=0;i<folders.length;i++){
									if(folders[i] instanceof SolroTor_RemoteDir) {
										Vector res = SpectrumSCM_TreeWrapper.getAllFiles(((SolroTor_RemoteDir)folders[i]).server,((SolroTor_RemoteDir)folders[i]).fullPath,recurse);
										files.addAll(res);
									}
								}
							}
							else if(flag == FROM_FOLDER) {
								Vector res = SpectrumSCM_TreeWrapper.getAllFiles(folder.server,folder.fullPath,recurse);
								files.addAll(res);
							}
							else if(flag == FROM_FILE) {
								Vector val = new Vector();
								val.add(file.getParent().fullPath);
								val.add(file.getName());
								files.add(val);
							}
							monitor.worked(50);
							
							// With useroot, the project's location relative to its "localroot"
							// property selects the directories that apply. Example: localroot
							// C:\work and a project at C:\work\app give relpath "app", so only
							// entries whose directory starts with "app" are kept. A project at the
							// root itself keeps every entry.
							if(useroot) {
								String lrd = null;
								lrd = selection.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"));
								if(lrd == null) {
									lrd = selection.getLocation().toOSString();
								}
								IPath temp = selection.getLocation();
								temp = temp.removeTrailingSeparator();
								String relpath = null;
								if(!((temp).toOSString()).equals(lrd)) {
									relpath = (temp.toOSString()).substring(lrd.length()+1);
								}
								if(relpath!=null && relpath.length()!=0) {
									Vector filteredFiles = new Vector();
									for(int i=0;i<files.size();i++) {
										Vector val = (Vector) files.get(i);
										String dirpath = (String) val.get(0);
										if(dirpath.startsWith(relpath)) {
											filteredFiles.add(val);
										}
									}
									files.clear();
									files = filteredFiles;
								}
							}
							monitor.worked(50);
							boolean all_flag=false,notoall_flag=false;
							int count_extract=0,count_noextract=0,count_overwrite=0;
							String noextract = new String("\nThe following files could not be extracted: \n");
							String overwrite = new String("\nThe following files were not overwritten: \n");
							monitor.beginTask("Extracting files ... please standby ...",files.size());
							String root_dir_str = null;
							if(useroot) {
								root_dir_str = selection.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"));
								
							}
							// Files are written under localroot when useroot is set and the
							// property exists; otherwise they go under the project location.
							if(root_dir_str==null) {
								root_dir_str = selection.getLocation().toOSString();
							}
							IPath root_dir = new Path(root_dir_str);
							for(int i=0;i<files.size();i++){
								// On cancel, the project is refreshed so files already written
								// appear, and the loop stops; the summary below still reports the
								// counts reached so far.
								if(monitor.isCanceled()){
									selection.refreshLocal(IResource.DEPTH_INFINITE,new NullProgressMonitor());
									break;
								}
								Vector val = (Vector) files.get(i);
								IPath fullpath = root_dir.append((String)val.get(0)).append((String)val.get(1));
								// Entry paths are appended to the root, so a directory that leads
								// up out of the root, or an empty directory and name that give the
								// root itself, is recorded as outside the project and not written.
								if(!root_dir.isPrefixOf(fullpath) || root_dir.equals(fullpath)) {
									noextract += ((String)val.get(0) + "/" + (String)val.get(1) + " - Path is outside the project folder \n");
									count_noextract++;
									monitor.worked(1);
									continue;
								}
								String fullpath_str = fullpath.toOSString();
								monitor.subTask("Extracting file " + fullpath_str.substring(root_dir_str.length()+1));
								monitor.worked(1);
								File test = fullpath.toFile();
								// An existing file is overwritten only if it is read-only; an
								// existing writable file is left alone and reported.
								if(test.exists() && !org.eclipse.core.filesystem.EFS.getLocalFileSystem().fromLocalFile(test).fetchInfo().getAttribute(org.eclipse.core.filesystem.EFS.ATTRIBUTE_READ_ONLY)){
									noextract += (fullpath_str.substring(root_dir_str.length()+1) + " - File exists and is writable \n");
									count_noextract++;
								}
								else {
									// An existing read-only file prompts unless Yes To All was
									// chosen. After No To All, index is forced to 3, so later
									// files are skipped without asking.
									if(test.exists() && !all_flag) {
										if(notoall_flag) {
											index = 3;
										}
										else {
											// syncExec opens the dialog on the UI thread and
											// blocks this worker until the user answers.
											window.getShell().getDisplay().syncExec(
											new Runnable() {
												public void run() {
												String options[]={"Yes","No","Yes To All","No To All"};
												MessageDialog dialog = new MessageDialog(window.getShell(),"Extract Files",null,"File: " + fullpath.toOSString() + " exists ... Overwrite ??",MessageDialog.QUESTION,options,0);
												index = dialog.open();
											}
											});
										}	
										// Any answer other than Yes or Yes To All skips the file,
										// and No To All also sets notoall_flag for the files that
										// follow.
										if(index!=0 && index!=2) {
											overwrite += (fullpath_str.substring(root_dir_str.length()+1) +"\n");
											count_overwrite++;
											if(index == 3) {
												notoall_flag = true;
											}
											continue;
										}
										else if (index == 2) {
											all_flag = true;
										}
									}
									try {
										SpectrumSCM_FileWrapper.writeFile(values,(String)val.get(0),fullpath.toOSString());
										count_extract++;
									}
									catch(Exception e) {
										// Only a failure to view the file because of permissions
										// is recorded and skipped. Any other error ends the loop,
										// skips the summary and reaches the outer handler.
										if(e.getMessage() == null || e.getMessage().indexOf("Inadequate permissions to view file")==-1 ) {	
											throw e;
										}
										else {
											noextract += (fullpath_str.substring(root_dir_str.length()+1) + " - Inadequate permissions to view file\n");
											count_noextract++;
										}
									}
								}
							}
							// The total counts every listed file, including files not reached
							// after a cancel. Example: 5 listed, 3 written, 1 outside the project
							// and 1 declined give "5", "3 files were successfully extracted", "1
							// file could not be extracted", "1 file was not overwritten", then
							// both detail lists.
							result += files.size() + "\n";
							if(files.size()==0) {
								monitor.worked(100);
								result += "Nothing to extract \n";
							}
							if(count_extract!=0) {
								if(count_extract == 1 ) {
									result += "File successfully extracted \n";
								}
								else {
									result += count_extract + " files were successfully extracted \n";
								}
							}
							if(count_noextract!=0) {
								if(count_noextract == 1) {
									result += count_noextract + " file could not be extracted \n";
								}
								else {
									result += count_noextract + " files could not be extracted \n";
								}
							}
							if(count_overwrite!=0) {
								if(count_overwrite == 1) {
									result += count_overwrite + " file was not overwritten \n";
								}
								else {
									result += count_overwrite + " files were not overwritten \n";
								}
							}
							if(count_noextract!=0) {
								result += noextract;
							}
							if(count_overwrite!=0) {
								result += overwrite;
							}
							// The result dialog must open on the UI thread; result is a field so
							// this Runnable can read it.
							window.getShell().getDisplay().syncExec(
							new Runnable() {
								public void run() {
									SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(),"Result","SolroTor Extract Files Into Project\nDetails:",result);
									rdialog.open();
								}
							});
							overwrite = null;
							noextract = null;
							result = null;
							selection.refreshLocal(IResource.DEPTH_INFINITE,new NullProgressMonitor());
						} 
						catch (Throwable te) {
							throw new java.lang.reflect.InvocationTargetException(te);
						} finally {
							monitor.done();
						}
					}
					});
			}
			catch(Throwable e)
			{
				// Failures inside the task arrive wrapped in InvocationTargetException from
				// context.run, so the cause is unwrapped before a message is chosen; errors raised
				// before the task arrive unwrapped.
				Throwable t = e;
				if(t instanceof InvocationTargetException) {
					t = ((InvocationTargetException)t).getTargetException();
				}
				if(t instanceof CoreException) {
					MessageDialog.openError(window.getShell(),"Unable to extract",((CoreException)t).getStatus().getMessage());
				}
				else if(t instanceof TeamException) {
					MessageDialog.openError(window.getShell(),"Unable to extract",((TeamException)t).getStatus().getMessage());
				}
				else if (t instanceof OperationCanceledException){
					MessageDialog.openError(window.getShell(),"Unable to extract","Operation canceled by user");
				}
				else {
					MessageDialog.openError(window.getShell(),"Unable to extract",t.toString());
				}
			}
			
		}
	}
}
