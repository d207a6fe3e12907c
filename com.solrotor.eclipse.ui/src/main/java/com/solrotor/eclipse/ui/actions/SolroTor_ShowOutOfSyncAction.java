package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ShowOutOfSyncDialog;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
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
import org.eclipse.jface.viewers.StructuredSelection;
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

public class SolroTor_ShowOutOfSyncAction implements IObjectActionDelegate 
{
	private IStructuredSelection selection;
	private IWorkbenchPart wbenchpart;
	
	private final int FROM_PROJECT = 1;
	private final int FROM_FOLDER = 2;
	private final int INCOMING_LIMIT = 250;
	private int index;
	
	private String result;
	private String extract_result;
	/**
	 * Per-file extraction failures are collected here so one bad file does not stop the rest.
	 */
	private String extractErrMsgs;
	
	private Vector selectedFiles;
	private Vector outOfSyncFiles;
	
	private int option;
	private int count_extract = 0;
	private int extractErrors = 0;
	
	private IProject selected_project = null;

  /**
   * @see IActionDelegate#setActivePart(IAction, IWorkbenchPart)
   */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) 
	{
		wbenchpart = targetPart;
	}
	
  /**
   * @see IActionDelegate#selectionChanged(IAction, ISelection)
   */
	public void selectionChanged(IAction action, ISelection selection) 
	{	
		// 'selection' may have multiple references
		// we need to filter the one of interest
		if (selection instanceof IStructuredSelection)
		{
			this.selection = (IStructuredSelection) selection;
			if (this.selection.size()>=1 && action!=null)
			{
			  	action.setEnabled(true);
			}
			else
			if (action!=null)
				action.setEnabled(false);
		}
	}
  
  /**
   * @see IActionDelegate#run(IAction)
   */
	public void run(IAction action) 
	{		
		// filter the default selection
		// we're interested in the FIRST element only
		// we just support single project selection right now
		Vector folders = new Vector();
		if (selection.isEmpty())
		{
			return;
		}
		Object obj = selection.getFirstElement();
		Object objs[] = selection.toArray();
		if (obj == null)
			return;
		if (!(obj instanceof IFile))
		{
			IAdaptable ia = (IAdaptable) obj;
			obj = ia.getAdapter(IResource.class);
		}
		
		int selectionType = -1;
		IProject project = null;
		IFolder folder = null;
		if (obj instanceof IProject)
		{
			selectionType = FROM_PROJECT;
			project = (IProject) obj;
			folder = null;
		}
		else
		if (obj instanceof IFolder)
		{ // we have the same process in action
			selectionType = FROM_FOLDER;
			folder = (IFolder)obj;
			project = folder.getProject();
			if (objs.length > 1)
			{
				// only the selected folders of this project
				folders.addAll(SolroTor_UIPlugin.getSelectedFolders(objs, project));
			}
		}

		RepositoryProvider provider = RepositoryProvider.getProvider(project);
		// if project doesn't exist then return
		if (provider == null) return;
		// if project is not handled by this plugin then return
		if (!provider.getID().equals(SolroTor_RepositoryProvider.ID)) return;
		
		// get data 
		selectedFiles = new Vector();
		outOfSyncFiles = new Vector();
		option=-1;
		count_extract = 0;
		// Reset per run because the worker thread, the dialog and run() share these fields.
		extractErrors = 0;
		
    	IWorkbenchWindow window = SolroTor_UIPlugin.getUIPlugin().getWorkbench().getActiveWorkbenchWindow();
		
		try{
			String server = project.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"server"));
						
			// get connection information from server file
			if (!SolroTor_CorePlugin.getServerManager().checkName(server))
			{
				MessageDialog.openError(window.getShell(), "Unable to sync files", "Server does not exist");
				return;
			}
			Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			
			// if there are validation problems then do nothing
			// continue prompting user to login
			String logString = ((String)values.get(2)) + "@"; 
			logString += ((String)values.get(0) + ":" + (String)values.get(1));
			// The login key has the form "v2@v0:v1" from the server vector, the same form used by
			// the other actions.
			if (!SpectrumSCM_AuthManager.getLoginStatus(logString))
			{ // if this is true then ask user permission to login
				boolean choice = MessageDialog.openQuestion(window.getShell(), 
					"Login", 
					"User " + ((String)values.get(2)) + " is not currently logged in to: " + logString + "\n" + "Do you want to log in ?");
				if (choice)
				{ // show login dialog
					SolroTor_AuthWizard authwizard = new SolroTor_AuthWizard(server);
					WizardDialog dialog = new WizardDialog(window.getShell(), authwizard);
					dialog.open();
					// recheck login status
					if (!SpectrumSCM_AuthManager.getLoginStatus(logString))
					{
						return;
					}
				}
				else
				{ // don't continue
					return;
				}
			}
			
			// after the ticket is obtained validate extract perms
			boolean canExtract = SpectrumSCM_PermsWrapper.checkExtractPerms(values);
			if (!canExtract)
			{
				MessageDialog.openError(window.getShell(), "Synchronize Files", "User " + ((String)values.get(2)) + " does not have permissions to extract files");
				return;
			}
			
			IRunnableContext runnable = null;
			runnable = new ProgressMonitorDialog(window.getShell());

			// Final copies so the anonymous runnable can capture them.
			final IFolder f_folder = folder;
			final IProject f_project = project;
			final int f_selectionType = selectionType;
			final Vector f_values = values;
			final Vector f_folders = folders;
			
			// run local operations
			runnable.run(true,true,new IRunnableWithProgress()
			{ // run the possible long background task in another thread
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				{					
					try
					{
						// STEP 0: initialize the results
						result = new String();
						extract_result = new String();
			    		extractErrMsgs = new String();
			    		
			    		// Get the latest incomming files
			    		Vector files = new Vector();
			    		String root_dir_str_tmp = null;
			    		int folders_indx = 0;
			    		IPath iparent;
			    		// One tick per folder for a multi-folder selection, otherwise a single
			    		// 100-tick step.
			    		if (f_folders.size()>1)
			    		{
			    			monitor.beginTask("Collecting file information ...", f_folders.size());
			    		}
			    		else
			    		{
			    			monitor.beginTask("Collecting file information ...", 100);
			    		}
    					
			    		// this is the default project location
			    		root_dir_str_tmp = f_project.getPersistentProperty(
								 new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"));
			    		if (root_dir_str_tmp==null)
			    			root_dir_str_tmp=f_project.getLocation().toOSString();
			    		
		    			SolroTor_Server teamserver = SolroTor_CorePlugin.getServerManager().getServer(server);
		    			
		    			iparent = null;
			    		if (f_selectionType==FROM_PROJECT)
						{
							iparent = f_project.getLocation();
						}
						else
						if (f_selectionType==FROM_FOLDER)
						{
							iparent = f_folder.getLocation();
						}
						
			    		while(true)
			    		{ // loop one or more times depending on how many folders are selected
					
							iparent = iparent.removeTrailingSeparator();
							String cp_str = null; 
							
							// When the location equals the local root, cp_str stays null and every
							// remote folder is scanned; otherwise the path is relative, e.g.
							// "/ws/p/src" under "/ws/p" gives "src".
							if (!iparent.toOSString().equals(root_dir_str_tmp))
							{
								cp_str = iparent.toOSString().substring(root_dir_str_tmp.length()+1);	
							}
							
							// get list of files to view								
							if (cp_str==null || cp_str.length()==0)
							{ // then no folder selected get ALL files from ALL folders
								monitor.subTask("Collecting file information ...");
								Object ts_folders[] = teamserver.getFolders();
								for (int i=0;i<ts_folders.length;i++)
								{
									if (ts_folders[i] instanceof SolroTor_RemoteDir)
									{
										Vector res = SpectrumSCM_TreeWrapper.getAllFiles(
											((SolroTor_RemoteDir)ts_folders[i]).server, 
											((SolroTor_RemoteDir)ts_folders[i]).fullPath, true);
							
										files.addAll(res);
									}
								}
							}
							else
							{ // just get files from current ISelection
								Vector res = new Vector();
								try
								{
									res = SpectrumSCM_TreeWrapper.getAllFiles(f_values, cp_str, true);
								}
								catch(Exception e)
								{ // this might be an empty folder
									String exceptionMsg = e.getMessage();
									if ( (exceptionMsg.indexOf("Could not locate directory")==-1) &&
										 (exceptionMsg.indexOf("No files found")==-1))
										throw e;
								}
								files.addAll(res);
							}
							if (f_selectionType==FROM_FOLDER && f_folders.size() > 1)
							{ // get the next selected folder							
								monitor.worked(1);
								// Index 0 is the starting folder, so advancing first fetches the
								// next one and stops after the last.
								if (++folders_indx >= f_folders.size()) break;								
								iparent = ((IFolder)f_folders.elementAt(folders_indx)).getLocation();								
							}
							else
							{ // then we got what we needed
								monitor.worked(100);
								break;							
							}
			    		} // end loop

			    		
						
			    		int count_outofsync = 0;

			    		monitor.beginTask("Analyzing project ... please standby ...",files.size());

						// filter files list in order to get only out of sync files
						String root_dir_str = f_project.getPersistentProperty(
													 new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"));
						if (root_dir_str==null)
							root_dir_str=f_project.getLocation().toOSString();						
	    				IPath root_dir = new Path(root_dir_str);

	    				for (int fi=0;fi<files.size();fi++)
	    				{
	    					if (monitor.isCanceled())
	    					{	
								return;
	    					}
	    					
							Vector val = (Vector)files.get(fi);
	    					IPath fullpath = root_dir.append((String)val.get(0)).append((String)val.get(1));
							String fullpath_str = fullpath.toOSString();
							monitor.subTask("Analyzing file " + fullpath_str.substring(root_dir_str.length()+1));
							monitor.worked(1);

							// Compare fullpath_str and fullpath of each file
							// in order to include files that are not in the repository
							File test = fullpath.toFile();
							boolean exist = test.exists();
							// If file exist in local repository
							// then validate file
							if (exist)
							{
								String repCRC = (String) val.get(4);
								String type = (String) val.get(3);
								String fileCRC = SpectrumSCM_FileWrapper.getCRC(test.getCanonicalPath(), type);

								// ASCII or BINARY
								// if its different then
								// it's out of sync
								
								// Added support for handling 
								// when file is marked as binary but actually is ascii
								// then we need to treat it as ascii for crc
								// as spectrum does
								if (type.equals("BINARY"))
								{ // if previously binary and has ascii changes
									if (!fileCRC.equals(repCRC))
									{ // try getting ascii crc								
										fileCRC = SpectrumSCM_FileWrapper.getCRC(test.getCanonicalPath(),"ASCII");
									}
								}
								
								if (!fileCRC.equals(repCRC))
								{ // add it to our list of outofsync files
									// The local path becomes val[5], which the extract and compare
									// steps read.
									val.add(fullpath_str);
									outOfSyncFiles.add(val);
									count_outofsync++;
								}
							}
	    				}
					
						
						// Blocks until the dialog closes, so option and selectedFiles are set
						// before the checks below.
						window.getShell().getDisplay().syncExec(
							new Runnable()
								{
									public void run()
									{
										if (outOfSyncFiles.size()==0)
										{
								    		// let user know that there are no files to extract
								    		MessageDialog.openError(window.getShell(), "Synchronize Files", "There are no out of sync files under the selected resource ");
											return;
										}
									
										// show confirmation dialog
										SolroTor_ShowOutOfSyncDialog input = 
															new SolroTor_ShowOutOfSyncDialog(window.getShell(), 
																										f_project, 
																										outOfSyncFiles);
										option = input.open();
										
										// if user canceled then the files should be empty
										selectedFiles = input.getSelectedFiles();
										input.disposeImages();
									}
								} // end inner run
						);
						
						// After the user has selected the files that it wants to extract
						// then do so
						if (option==0 || option==1)
						{ // if it has selected option extract then run this task

							if (option==0)
							{ // if there are no selected files then let the user know
								if (selectedFiles.size()==0)
								{ // if no selected files then let user know nothing was done
									result+="Nothing to extract";
								}
								else
								{ // these are the selected files - extract them
									result+="Number of files selected: " + selectedFiles.size();
									monitor.beginTask("Extracting files ... please standby ...",selectedFiles.size());
									for (int i=0;i<selectedFiles.size();i++)
									{
										if (monitor.isCanceled())
										{	// if forced cancel
											// then do a refresh
											// to get local versions
											f_project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
											break;
										}
										
										int index = ((Integer)selectedFiles.get(i)).intValue();
										Vector fileToExtract = (Vector)outOfSyncFiles.get(index);
										monitor.subTask("Extracting File " + ((String)fileToExtract.get(5)).substring(root_dir_str.length()+1));
										// A failing file is recorded and still ticks the monitor,
										// so progress stays in step and the loop moves on to the
										// next file.
										try
										{ // try it
											SpectrumSCM_FileWrapper.writeFile(f_values, (String)fileToExtract.get(0),(String)fileToExtract.get(5));
											monitor.worked(1);
											count_extract++;
											extract_result+=((String)fileToExtract.get(5)).substring(root_dir_str.length()+1)+"\n";
										} // end try it
										
										catch(Throwable extractErr)
										{ // save the error message and increase the count
											monitor.worked(1);
											extractErrMsgs+=extractErr.getMessage()+"\n";
											extractErrors++;
										}
									} // end for
								} // end else
							} // end if option 0
							 
						} // end if option==0 || option==1
					}
					catch (Throwable te)
					{
						throw new InvocationTargetException(te);
					}
					finally{
						monitor.done();
					}
				}
			});
			
			
			if (option!=0 && option!=1) return;

			if (option==1)
			{ // it's compare based
				// Throwing here routes the message through the catch below with the "compare"
				// prefix.
				if (selectedFiles==null || selectedFiles.size()==0)
					throw new Exception("Nothing to compare");								

				// this menu doesn't have a connection to actions
				// so we call local action directly with the IFile as
				// parameter
				int index = ((Integer)selectedFiles.get(0)).intValue();
			    Vector fileToCompare = (Vector)outOfSyncFiles.get(index);
			    
			    String fullFilePath = (String)fileToCompare.get(5);
			    IPath fileIPath = new Path(fullFilePath);							    
			    IFile selectedFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(fileIPath);
								
				// getFileForLocation gives null for a path outside the workspace, and the compare
				// is then skipped without a message.
				if (selectedFile!=null)
				{
				    StructuredSelection fileSelection = new StructuredSelection(selectedFile);
				    SolroTor_CompareWithHeadAction fileCompare = new SolroTor_CompareWithHeadAction();
				    // The compare action is driven directly with a null IAction, so it has to
				    // accept null there.
				    fileCompare.setActivePart(null, wbenchpart);
					fileCompare.selectionChanged(null,fileSelection);
					fileCompare.run(null);
				}
			} // end if option=1

			if (option==0)
			{
				// if count_extract>0 then we need to refresh		
				if (count_extract > 0)
				{
					result+="\nNumber of files extracted: " + count_extract + "\n";
					result+="\nThe following files were extracted successfully:\n" + extract_result;
					f_project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				}
				if (extractErrors>0)
				{
					result+="\nNumber of files failed: " + extractErrors + "\n";
					result+=extractErrMsgs+"\n";
				}

				// show results
				SolroTor_ResultDialog rdialog 
			    	= new SolroTor_ResultDialog(window.getShell(), "Result", "SolroTor Synchronize Files \nDetails:", result);
				rdialog.open();
			
			} // end if option==0
			
			extract_result = null;
			result = null;
			extractErrMsgs = null;
	    	outOfSyncFiles = null;
	    	selectedFiles = null;		

  		}

  		catch(Throwable e)
		{ 
			// Operation Canceled Exception
			// report new files extracted
			Throwable e2 = e;
			if (e2 instanceof InvocationTargetException)
			{
				e2 = ((InvocationTargetException)e2).getTargetException();
			}
			
  			// Operation Canceled just report the files extracted up to this point
	    	String error = new String();
	    	// The prefix depends on option; when no dialog choice was made, the message starts
	    	// with the cause alone.
	    	if (option==0)
	    		error = "Unable to extract files ... \n";
	    	else if (option==1)
	    		error = "Unable to compare file ... \n";
	    	
			if (e2 instanceof org.eclipse.core.runtime.CoreException)
			{
				error += ((CoreException)e2).getStatus().getMessage();
			}
			else
			if (e2 instanceof org.eclipse.team.core.TeamException)
			{
				error += ((TeamException)e2).getStatus().getMessage();
			}
			else
			if (e2 instanceof OperationCanceledException)
			{
				error += "Operation canceled by user";
			}
			else
			{ // other type of exception    				
				error += e2.getMessage();
			}
			
			if (option==0)
			{
				if (count_extract > 0)
				{
					error += "\n\nNumber of files selected: " + selectedFiles.size();
					error += "\nNumber of files extracted: " + count_extract;
					error += "\n\nThe following files were extracted successfully:\n" + extract_result;
					try{
						project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
					}catch(Exception re){};
				}
			}
			
			// Per-file failures are reported whichever branch raised the exception.
			if (extractErrors > 0)
			{
				error += "\nNumber of files failed: " + extractErrors;
				error += extractErrMsgs+"\n";
			}
			
			// show results
			SolroTor_ResultDialog rdialog 
		    	= new SolroTor_ResultDialog(window.getShell(), "Result", "SolroTor Synchronize Files\nDetails:", error);
			rdialog.open();

	    	outOfSyncFiles = null;
	    	selectedFiles = null;	    	
			error = null;
			extract_result = null;
			result = null;
			extractErrMsgs = null;

			return;
  		} // end catch		
	} // end run
}
