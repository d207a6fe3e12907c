/*
 * Shows a wizard page that reports a failed CR creation: it sets the page error message to a fixed
 * heading and puts the given error text in a wrapping label that fills the page width.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

// This page is used in the create CR wizard to
// display an error message when creating the CR fails
public class SolroTor_CreateCRErrorPage extends WizardPage 
{

	private String error;

	private         SolroTor_UIPlugin plugin       = null;
	private         IPath                local_root_dir;
	private         TableViewer          tableviewer;
	private         SolroTor_CR       cr;
	private         Label                error_label;

	/**
	 * The error text is only stored here; it appears when createControl builds the label.
	 */
	public SolroTor_CreateCRErrorPage(String error)
	{
		super("CreateCRErrorPage", "Create Change Request " , null);
		this.error = error;
		plugin = SolroTor_UIPlugin.getUIPlugin();
	}

	public void createControl(Composite parent)
	{
		Composite com1 = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		com1.setLayout(layout);

		GridData data = new GridData(GridData.FILL_BOTH);
		com1.setLayoutData(data);
		
		// The fixed heading goes to the wizard's message area, while the label holds the detailed
		// error text.
		setErrorMessage("Error Creating CR");
		error_label = new Label(com1, SWT.WRAP);
		error_label.setText(error);
		error_label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		setControl(com1);

	}

}
