/*
 * Produces an HTML report for the single selected CR and opens it in an external viewer. Selection
 * handling and the login check follow the same pattern as adding a note: one selected element
 * enables the action, and a missing session triggers a question and a login wizard. run then needs
 * a configured report viewer command. It asks SpectrumSCM_CRWrapper.runReport for the report under
 * a progress dialog, writes it to a temporary .html file and starts the viewer on that file. Any
 * failure, including one from inside the progress runnable, ends in one error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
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
import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

public class SolroTor_CRReportAction implements IViewActionDelegate{

	private IStructuredSelection selection;

	public void init(IViewPart view) {
		;
	}

	/**
	 * Stores the selection and enables the action only for exactly one element; non-structured
	 * selections change nothing.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if(selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection)selection;
			if(this.selection.size() == 1 && action != null)   action.setEnabled(true);
			else if(action != null) action.setEnabled(false);
		}
	}

	public void run(IAction action) {

		if(!selection.isEmpty())  {
			SolroTor_CR cr = (SolroTor_CR)selection.getFirstElement();
			Vector values = cr.getServer();
            String name = (String) values.get(2) + "@";
            name += (String) values.get(0) + ":"
             		+  (String) values.get(1);
            // For server elements {"h","p","u","x","y"} the login key is "u@h:p" and the wizard
            // label "u@h:p (x->y)".
            String server_name =  name + " (" + (String) values.get(3) + "->"
					+  (String) values.get(4) + ")";

    		try {

				if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
					boolean choice = MessageDialog.openQuestion(SolroTor_UIPlugin.getActiveShell(),
							"Login", "User "+(String) values.get(2)+ " is not currently logged in to: "+name
						 	 + "\n" + "Do you want to log in ?");
					if(!choice) return;
					SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
					WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(),
										wizard);
					dialog.open();
					// Rechecked after the wizard, since it can close without a successful login.
					if(!SpectrumSCM_AuthManager.getLoginStatus(name)) return;
				}

				String viewer = SolroTor_UIPlugin.getUIPlugin().getReportViewer();
				// A null or empty viewer setting is raised as an exception so it reaches the same
				// error dialog as other failures.
				if(viewer == null || viewer.length() == 0)  {
					throw new Exception("No report viewer has been specified");
				}

				// Report arguments, in order: element 3 of the server vector, then the CR name.
				final Vector args = new Vector();
				args.add((String) values.get(3));
				args.add(cr.getName());

				IWorkbenchWindow window =
					SolroTor_UIPlugin.getUIPlugin().getWorkbench().getActiveWorkbenchWindow();

				IRunnableContext context = null;
	    		context = new ProgressMonitorDialog(window.getShell());
	    		// Runs forked and not cancelable; the call blocks until the report work completes
	    		// or throws.
	    		context.run(true,
	        		            false,
	            		        new IRunnableWithProgress() {
	                	    	  public void run(IProgressMonitor monitor) throws InvocationTargetException {
									try {
										// Four units: two before the server call, three after it,
										// four once the file is written.
										monitor.beginTask(
											"Generating CR Report ... please standby",
											4);
										monitor.worked(2);
	    								String cr_report = SpectrumSCM_CRWrapper.runReport(cr.getServer(), args);
										monitor.worked(3);

										// deleteOnExit removes the file only when the JVM exits,
										// so it is still there when the viewer opens it.
										File tempFile = File.createTempFile("ReportOutput", ".html");
										tempFile.deleteOnExit();
										FileOutputStream fos = new FileOutputStream(tempFile);
										// getBytes() encodes with the platform default charset.
										byte[] reportBytes = cr_report.getBytes();
										fos.write(reportBytes, 0, reportBytes.length);
										fos.close();
										monitor.worked(4);
										// Passing the path as its own array element keeps a path
										// containing spaces as one argument; exec starts the
										// viewer without waiting for it.
										String[] cmd = {viewer, tempFile.getAbsolutePath()};
										Runtime rt = Runtime.getRuntime();
										rt.exec(cmd) ;
									} catch (Exception te) {
	    								throw new InvocationTargetException(te);
									} finally {
										monitor.done();
									}
								  }
	        		           });
			} catch (Exception e) {
				if(e instanceof InvocationTargetException)
					e = (Exception)((InvocationTargetException)e).getTargetException();
				// Wrapped into an ERROR status with code UNABLE and the exception's message for
				// display by ErrorDialog.
				TeamException te = new TeamException(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui",
            		TeamException.UNABLE, e.getMessage(), e));
        			ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(),
            			"Failed to generate CR report", null, te.getStatus());
			}
		}
	}
}
