/*
 * Builds a form for a new change request from the server's CR data and, on finish, creates the CR
 * through the wrapper and refreshes the CR view if it is open. If the CR data cannot be fetched,
 * an error page takes the place of the form. The page field then stays null, and finishing simply
 * closes the wizard.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_CrRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_CreateCRErrorPage;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_CreateCRPage;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

/**
 * This class defines the wizard for creating a new
 * change request on a server.
 */
public class SolroTor_CreateCRWizard extends Wizard {

   private SolroTor_CreateCRPage page = null;
   private SolroTor_Server server;

   public SolroTor_CreateCRWizard(SolroTor_Server server) {
       super();
       this.server = server;
       setWindowTitle("SolroTor Create CR");
   }

   // We add a single page which will contain the yummy stuff...
   public void addPages() {
      try {
         // Both the CR data and the form need the server vector; either call may throw, and the
         // catches below handle that.
         Vector crvector = SolroTor_CrRelated.getCrVector(server.getServerVector());
         page = new SolroTor_CreateCRPage(crvector,server.getServerVector());
         addPage(page);
      }
      catch(TeamException te) {
         // Only the message of the status is shown. The page field is left null, which
         // performFinish checks.
         addPage(new SolroTor_CreateCRErrorPage(te.getStatus().getMessage()));
      }
      catch(Exception e) {
         addPage(new SolroTor_CreateCRErrorPage(e.getMessage()));
      }
   }

   // We only have one page so this is pretty straightforward...
   public boolean performFinish() {
      // A null page means only the error page was added, so there is nothing to create and true
      // just closes the wizard.
      if (page == null)
         return true;

      try {
         // The page decides which values go into the vector and in what order; they are passed
         // unchanged to createCR.
         Vector values = page.getValues();
         SpectrumSCM_CRWrapper.createCR(server.getServerVector(),values);
         MessageDialog.openInformation(getContainer().getShell(), "CR", "CR creation successful");

         // Update the CR view if open
         SolroTor_CRView cv = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
         // The CR view is registered only while open, so null means it is not showing.
         if (cv != null) cv.addNotify();
       }
       catch(TeamException te) {
          // Returning false keeps the wizard open after the error, so the entered values are not
          // lost.
          ErrorDialog.openError(getContainer().getShell(),"Create CR Error", null, te.getStatus());
          return false;
       }
       catch (Exception e) {
          ErrorDialog.openError(getContainer().getShell(),"Create CR Error", null,new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
          return false;
       }
       return true;
   }

}
