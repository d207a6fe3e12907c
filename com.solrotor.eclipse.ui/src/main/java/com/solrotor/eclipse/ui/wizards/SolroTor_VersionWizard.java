/*
 * Shows the versions of one file through SolroTor_FileVersionsPage and records the version chosen
 * on finish. The caller reads it with getVersion after the wizard closes; getVersion returns null
 * until performFinish has run.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.ui.wizards.pages.SolroTor_FileVersionsPage;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.Wizard;

public class SolroTor_VersionWizard extends Wizard {
	
	private SolroTor_FileVersionsPage page;
	private Vector versionVector;
	private IFile file;
	private String selectedVersion = null;
	
	public SolroTor_VersionWizard(IFile file, Vector versionVector) {
		super();
		this.versionVector = versionVector;
		this.file = file;
		setWindowTitle("SolroTor Replace With Version");	
	}
	
	public void addPages() {
		page = new SolroTor_FileVersionsPage(file, versionVector);
		addPage(page);
	}
	
	public boolean performFinish() {
		selectedVersion =  page.getSelectedVersion();
		return true;	
	}
	
	public String getVersion() {
		return selectedVersion;
	}
}
