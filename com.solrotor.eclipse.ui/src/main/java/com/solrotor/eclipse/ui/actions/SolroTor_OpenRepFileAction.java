/*
 * Opens a repository file selected in a view in a local editor or external program. The action
 * first makes sure the user is logged in to the file's server, offering the login wizard if not. A
 * progress dialog then runs the fetch on a worker thread: createTempFile extracts the file into a
 * temporary copy, and the runnable stores the temp path, an editor label and a unique key in
 * fields. Once that returns, the UI thread picks the default editor for the file name, or a text
 * editor if there is none. Failures from either stage are unwrapped and shown in one error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_RemoteFileEditorInput;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.registry.EditorDescriptor;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * This action handles operations for opening a RemoteFile resource
 */

public class SolroTor_OpenRepFileAction implements IViewActionDelegate {

	/**
	 * Last structured selection; run casts its first element to SolroTor_RemoteFile.
	 */
	private IStructuredSelection selection;
	/**
	 * path, label and uniqueName are fields because the anonymous runnable cannot assign outer
	 * locals; run reads them after context.run returns.
	 */
	private String path = null;
	private String label = null;
	private String uniqueName = null;
	
	public SolroTor_OpenRepFileAction() {}

	public void init(IViewPart view) {
	
	}

	/**
	 * Enables the action only for a single-element selection; a non-structured selection leaves
	 * both the stored selection and the enabled state as they were.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if(sel instanceof IStructuredSelection) {
			selection = (IStructuredSelection)sel;
		
			if(selection.size() == 1 && action != null)
				action.setEnabled(true);
			else if(action != null)
				action.setEnabled(false);
		}		
	}

	public void run(IAction action) {

		boolean choice;
		
		if(!selection.isEmpty()) {
			final SolroTor_RemoteFile file = (SolroTor_RemoteFile)selection.getFirstElement();
			// Connection vector of the parent container; it is final so the runnable can capture
			// it.
			final Vector values = file.getParent().server;
			
			// Login key in the form v2@v0:v1, e.g. values [h, p, u, a, b] give "u@h:p".
			String name = (String)values.get(2) + "@";
			name += ((String)values.get(0)) + ":" + ((String)values.get(1));
		
			// Wizard title adds indices 3 and 4, e.g. "u@h:p (a->b)".
			String server_name = name + " (" + (String)values.get(3);
			server_name += "->" + (String)values.get(4) + ")";
			
			try {
			
				if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
				
					choice = MessageDialog.openQuestion(SolroTor_UIPlugin.getActiveShell(),
					  "Login",
					  "User " + (String)values.get(2) + " is not currently logged in to: " + name + 				  "\nDo you want to log in ?");
					  
					if(!choice)
						return;
					else {
						SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
						WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.
							getActiveShell(), wizard);
						dialog.open();
						
						// Checked again because the wizard may be closed without a successful
						// login; in that case the action stops silently.
						if(!SpectrumSCM_AuthManager.getLoginStatus(name))
							return;
					}
				}
				
				final String relpath = file.getParent().fullPath;
				final String filename = file.getName();
				
				final IWorkbenchWindow window = SolroTor_UIPlugin.getUIPlugin().getWorkbench().getActiveWorkbenchWindow();   			
	
				IRunnableContext context = null;
				
        			context = new ProgressMonitorDialog(window.getShell());
        	
        			// Forks to a worker thread with no cancel button and blocks until it ends, so
        			// path is set before the check below.
        			context.run(true, false, new IRunnableWithProgress() {
        		
        				public void run(IProgressMonitor monitor) throws InvocationTargetException {	
        				
        					try {
        			
        						monitor.beginTask("Opening file ... please standby", 3);
        						monitor.subTask("Extracting head revision ...");
                        			
                    				monitor.worked(1);
					               	// The sub-monitor takes 2 of the 3 units; res[0] is the temp
					               	// file path and res[1..3] feed the label and key.
					               	Vector res = SolroTor_FileRelated.createTempFile(values, relpath, filename, null, new SubProgressMonitor(monitor,2));
					       
							path = (String)res.get(0);
					
							label = "(Repository) - File: " + (String)res.get(1) + 
								"  Version: " + (String)res.get(3) + "  Path: " + (String)res.get(2);
								
							// Key joins v0, v1, v3, v4 and res[1], res[2], res[3] with colons,
							// e.g. "h:p:a:b:F:D:1.2".
							uniqueName = (String)values.get(0) + ":" + (String)values.get(1) + ":";
							uniqueName += (String)values.get(3) + ":" + (String)values.get(4) + ":";
							uniqueName += (String)res.get(1) + ":" + (String)res.get(2) + ":";
							uniqueName += res.get(3);
							
							monitor.worked(3);
	            	
        					} catch(Throwable e) {
        						// Wrapping lets context.run pass the failure to the outer catch.
        						throw new InvocationTargetException(e);
        					} finally {
        						monitor.done();
        					}
				}
		                	});

				if(path != null) {
				
					IWorkbench wbench = SolroTor_UIPlugin.getUIPlugin().getWorkbench();
					IWorkbenchPage page = SolroTor_UIPlugin.getActivePage();
					IEditorRegistry registry = wbench.getEditorRegistry();
					// Chooses the editor by file name, so the temp path does not affect the
					// choice.
					IEditorDescriptor desc = registry.getDefaultEditor(file.getName());
    		
					String editorid = null;
				
					if(desc == null) { 	
						editorid = "org.eclipse.ui.DefaultTextEditor";
						desc = registry.findEditor(editorid);
						} 
					else
						editorid = desc.getId();

					try { 	   
						if(desc.isOpenExternal()) { 	// get program and execute
							// The internal EditorDescriptor type is needed to get the external
							// Program that opens the temp file.
							EditorDescriptor ed = (EditorDescriptor)registry.findEditor(editorid);
							Program pgm = ed.getProgram();   		
      	    				pgm.execute(path);
						} 
						else {  
 	 						page.openEditor(new SolroTor_RemoteFileEditorInput(file.getName(), path, label, uniqueName), editorid);
						}
					} catch(Throwable e) { 	
						// Rewraps editor errors with a prefix so they reach the same error dialog.
						throw new Exception("Failed to launch editor: " + e.getMessage());
	
					}
				}
			} catch(Exception te) {
				// Unwraps so the dialog shows the real cause's message, not the wrapper's.
				if(te instanceof InvocationTargetException)
					te = (Exception)((InvocationTargetException)te).getTargetException();
    			
				TeamException spcmte = new TeamException(new Status(IStatus.ERROR,
					"com.solrotor.eclipse.ui", TeamException.UNABLE,
					te.getMessage(), te));
    	
				ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(), "Failed to open file", null,
					spcmte.getStatus());
			}
		}
	}
	
}
