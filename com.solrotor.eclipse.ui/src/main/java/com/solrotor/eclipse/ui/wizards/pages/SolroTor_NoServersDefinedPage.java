/*
 * Informational wizard page whose only content is a wrapping label showing
 * SolroTor_Constants.NoServersMessage. It has no inputs and never changes its completion state.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.ui.SolroTor_Constants;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SolroTor_NoServersDefinedPage extends WizardPage {

	public SolroTor_NoServersDefinedPage() {
		super("NoServersDefinedPage", "No SolroTor Servers Defined", null);
	}

	public void createControl(Composite parent) {
		Composite com1 = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		com1.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		com1.setLayoutData(data);

		Label lbl = new Label(com1, SWT.WRAP);
		lbl.setText(SolroTor_Constants.NoServersMessage);
		// FILL_BOTH lets a long message wrap to the page width and use the full height.
		lbl.setLayoutData(new GridData(GridData.FILL_BOTH));

		setControl(com1);
	}
}
