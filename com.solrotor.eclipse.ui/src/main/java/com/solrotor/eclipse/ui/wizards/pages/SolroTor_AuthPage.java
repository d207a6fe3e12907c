/*
 * Builds a two-column login page that shows the user part of a server name and collects a password
 * in a masked field. Callers read the password with getPassword after createControl has run.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SolroTor_AuthPage extends WizardPage {
	
	private String server_name;
	private SolroTor_UIPlugin plugin;
	private Text passwordText;
	
	public SolroTor_AuthPage (String server_name)
	{
		super("AuthPage", "Login to SolroTor\n ", null);
		this.server_name = server_name;
		plugin = SolroTor_UIPlugin.getUIPlugin();	
		
	}

	
	public void createControl(Composite parent)
	{
		Composite composite= new Composite(parent, SWT.NULL);
		GridLayout layout= new GridLayout();
		layout.numColumns= 2;
		composite.setLayout(layout);
		GridData data= new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);
		
		
		Label userLabel = new Label(composite, SWT.WRAP);
		userLabel.setText("USER:");
		userLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label userNameLabel = new Label(composite, SWT.WRAP);		
		// server_name must contain '@'; the user shown is the text before the first '@', so
		// "dev@srv" displays "dev". Without an '@', indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		userNameLabel.setText(server_name.substring(0, server_name.indexOf('@')) );
		userNameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label passwordLabel = new Label(composite, SWT.WRAP);
		passwordLabel.setText("PASSWORD:");
		passwordLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
		passwordText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = GridData.CENTER;
		data.grabExcessVerticalSpace = false;
		data.grabExcessHorizontalSpace = true;
		data.widthHint = 200;
		passwordText.setLayoutData(data);
		// The echo character masks what is typed on screen; getText still returns the plain
		// password.
		passwordText.setEchoChar('*');
		
		setControl(composite);
		
	}
	
	public String getPassword()
	{
		// Usable only after createControl, because passwordText is created there.
		return passwordText.getText();
	}
}
