/*
 * Lets the user choose a custom report viewer path in a one-page wizard and passes it to
 * SolroTor_UIPlugin.setReportViewer on finish. addPages centres the shell on its parent and
 * creates SolroTor_ReportViewerPage, and performFinish reads the selected path from that page.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_ReportViewerPage;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;

public class SolroTor_ReportViewerWizard extends Wizard {

    private SolroTor_ReportViewerPage page;

    public SolroTor_ReportViewerWizard() {
        super();
        setWindowTitle("SolroTor Report Viewer");
    }

    public void addPages() {
        Shell parent = (Shell) getShell().getParent();
        Rectangle rect = parent.getBounds();
        int x = rect.x + (rect.width / 2) - 150;
        int y = rect.y + (rect.height / 2) - 135;

        getShell().setBounds(x, y, 420, 250);

        page = new SolroTor_ReportViewerPage();

        addPage(page);
    }

    public boolean performFinish() {

        try {
            String path = page.getSelectedPath();

            // A null or empty path returns false, which leaves the wizard open and stores nothing.
            if (path == null || path.length() == 0) {
                return false;
            }

            SolroTor_UIPlugin.getUIPlugin().setReportViewer(path);

            return true;
        }
        catch (TeamException te) {
            // A TeamException already carries its own status; any other exception is wrapped in an
            // ERROR status whose message appends the exception text after a line break.
            ErrorDialog.openError(getContainer().getShell(), "Error", null, te.getStatus());
            return false;
        }
        catch (Exception e) {
            ErrorDialog.openError(
													getContainer().getShell(),
													"Error",
													null,
													new Status(
															IStatus.ERROR,
															"com.solrotor.eclipse.ui",
															TeamException.UNABLE,
															"Failed to set custom report viewer. \n" + e.getMessage(),
													e));
            return false;
        }
    }
}
