package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.ui.wizards.pages.SolroTor_ExtractPage;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.Wizard;

/**
 * This class defines the wizard for doing the Extract
 * operation into a project.  We pass in the repository
 * name and type so that the user can enter the other info.
 */
public class SolroTor_ExtractWizard extends Wizard {

   private SolroTor_ExtractPage page;
   private String server_name;
   private IFile file;
   private IProject selectedProject = null;
   /**
    * Returned unchanged after a cancel: null project, recurse true, useRoot false.
    */
   private boolean isRecurse = true;
   private boolean useRoot = false;
   private int type;

   // Constructor that stores the repository name and type
   public SolroTor_ExtractWizard(String server_name, int type) {
       super();
       this.server_name = server_name;
       this.type = type;
       setWindowTitle("SolroTor Extract Into Project");
   }

   // We add a single page which will contain the controls
   public void addPages() {
      page = new SolroTor_ExtractPage(server_name, type);
      addPage(page);
   }

   // We only have one page so this is pretty straightforward...
   public boolean performFinish() {
      // Values are copied without checks, so Finish always closes the wizard.
      selectedProject = page.getProject();
      isRecurse = page.getRecurse();
      useRoot = page.useLocalRoot();
      return true;
   }

   public IProject getProject() {
     return selectedProject;
   }

   public boolean getRecurse() {
      return isRecurse;
   }

  public boolean useRoot() {
      return useRoot;
   }
}
