package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_AddPage;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.team.core.TeamException;

/**
 * This class defines the wizard for doing the 'Add'
 * which will read in the CRs for this server.
 */
public class SolroTor_AddWizard extends Wizard {

   private SolroTor_AddPage page;
   private String server;
   private SolroTor_CR selected_cr = null;
   private Vector commonGenerics = null;

   public SolroTor_AddWizard(String server) {
       super();
       this.server = server;
       setWindowTitle("SolroTor Add Source");
   }

   // We add a single page which will contain the yummy stuff...
   public void addPages() {
      page = new SolroTor_AddPage(server);
      addPage(page);
   }

   // We only have one page so this is pretty straightforward...
   public boolean performFinish() {
     // Results are copied only on Finish; getCR and getCommonGenerics return null until then or
     // after a cancel.
     try {

       // Get the change request that was picked
       SolroTor_CR cr = page.getCR();
       selected_cr = cr;
       commonGenerics = page.getCommonGenerics();
     }
     catch (Exception e) {
        ErrorDialog.openError(getContainer().getShell(),"Unable to checkout file", null,new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
        // Returning false keeps the wizard open so the user can pick again.
        return false;
     }
     return true;
   }

   public SolroTor_CR getCR()
   {
     return selected_cr;
   }

   public Vector getCommonGenerics()
   {
     return commonGenerics;
   }
}
