/*
 * Connects an Eclipse project to a configured SolroTor server through the team sharing wizard.
 * init records the project and asks the core server manager whether any servers exist. That flag
 * decides in addPages whether a SolroTor_ShareProjectPage or a SolroTor_NoServersDefinedPage is
 * shown, and performFinish checks it again. On finish, the chosen local root directory is checked
 * against the project location. The server manager then shares the project inside a progress
 * operation, and the decorator is refreshed. Failures at any stage are reported in a dialog and
 * keep the wizard open.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_NoServersDefinedPage;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_ShareProjectPage;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.ui.IConfigurationWizard;
import org.eclipse.ui.IWorkbench;

public class SolroTor_SharingWizard extends Wizard implements IConfigurationWizard {

    private IProject project;

    private boolean servers_defined = false;

    private SolroTor_ShareProjectPage sharePage;

    public SolroTor_SharingWizard() {
        super();
        // Needed because performFinish runs the share operation through getContainer().run with a
        // progress monitor.
        setNeedsProgressMonitor(true);
        setWindowTitle("Share Project");
    }

    public void init(IWorkbench workbench, IProject project) {
        this.project = project;
        servers_defined = SolroTor_CorePlugin.getServerManager().hasServers();
    }

    public boolean canFinish() {
        return super.canFinish();
    }

    public boolean performFinish() {
        // With no servers only the informational page exists, so finishing just closes the wizard
        // without sharing anything.
        if (!servers_defined) {
            return true;
        }
        
        if (sharePage == null){
        	return true;
        }
        
        final IProject proj = project;
        final String server_name = sharePage.getSelectedServer().getName();
        final String lrd = sharePage.getRootDir();
        // check that the local root dir is a prefix of the selected project
        IPath projpath = project.getLocation();
        Path templrd = new Path(lrd);
        // The trailing separator is removed from the typed root; a root of "/ws/" then becomes
        // "/ws", which prefixes a project at "/ws/proj", while a root such as "/other" fails the
        // check below.
        final Path lrdpath = (Path) templrd.removeTrailingSeparator();
        if (!lrdpath.isPrefixOf(projpath)) {
            MessageDialog.openError(getContainer().getShell(), "Sharing error",
                    "Invalid local root directory. \nLocal root directory must be in the project path hierarchy.");

            return false;
        }

        // run an operation to share the project
        try {
            // fork=false runs the operation in the UI thread and cancelable=false disables
            // cancelling. The runnable may throw only InvocationTargetException, so TeamException
            // is wrapped inside it and unwrapped in the catch.
            getContainer().run(false, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException {
                    try {
                        // Half of the 100 units go to shareProject through a SubProgressMonitor;
                        // monitor.done() in finally completes the task whether or not sharing
                        // succeeded.
                        monitor.beginTask("", 100);

                        // share the project with the right server
                        SolroTor_CorePlugin.getServerManager().shareProject(proj, server_name, lrdpath.toOSString(),
                                                                               new SubProgressMonitor(monitor, 50));

                        // now decorate the project
                        if (SolroTor_Decorator.getDecorator() != null) {
                            // Redraws the labels through the active decorator, when one exists,
                            // after sharing has finished.
                            SolroTor_Decorator.getDecorator().refresh();
                        }
                    }
                    catch (TeamException te) {
                        throw new InvocationTargetException(te);
                    }
                    finally {
                        monitor.done();
                    }
                }
            });
            return true;
        }
        catch (Throwable e) {
            Throwable e1 = e;
            // Unwraps the exception thrown from the runnable so that its real type picks the
            // dialog. CoreException and TeamException show their own status; anything else gets an
            // ERROR status built from its message.
            if (e1 instanceof InvocationTargetException) {
                e1 = ((InvocationTargetException) e1).getTargetException();
            }
            if (e1 instanceof CoreException) {
                ErrorDialog.openError(getContainer().getShell(), "Unable to share project", null, ((CoreException) e1).getStatus());
            }
            else if (e1 instanceof TeamException) {
                ErrorDialog.openError(getContainer().getShell(), "Unable to share project", null, ((TeamException) e1).getStatus());
            }
            else {
                ErrorDialog.openError(
														getContainer().getShell(),
														"Unable to share project",
														null,
														new Status(
																IStatus.ERROR,
																"com.solrotor.eclipse.ui",
																TeamException.UNABLE,
																e1.getMessage(),
														e1));
            }

            return false;

        }
    }

    public void addPages() {
        if (servers_defined) {
            sharePage = new SolroTor_ShareProjectPage(project.getLocation());
            addPage(sharePage);
        }
        else {
            addPage(new SolroTor_NoServersDefinedPage());
        }
    }
}
