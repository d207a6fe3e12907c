/*
 * Edits the proxy host, the proxy port and a use-proxy flag. The constructor keeps the current
 * values, and createControl loads them into the fields, using "localhost" and "1102" when the host
 * or port is null. The getters return the trimmed field text and the flag. The flag is mirrored in
 * proxyFlag because the checkbox change is handled by a listener.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class SolroTor_ProxySettingsPage extends WizardPage  {

	private SolroTor_UIPlugin plugin;
	private Text txt_1, txt_2;
	private Button chooser, useProxyCB;
	private String currProxyHost=null, currProxyPort=null;
	private boolean currUseProxy;
	/**
	 * Follows the checkbox state. It is set when the values load and again by the listener on each
	 * change.
	 */
	private boolean proxyFlag;


	public SolroTor_ProxySettingsPage(String proxyHost, String proxyPort, boolean useProxy) {
		super("ProxySettingsPage", "SolroTor Proxy Settings", null);
		this.plugin = SolroTor_UIPlugin.getUIPlugin();
		this.currProxyHost = proxyHost;
                this.currProxyPort = proxyPort;
                this.currUseProxy = useProxy;
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite com1 = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		com1.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		com1.setLayoutData(data);

		// Proxy Host
		Label lbl_1 = new Label(com1, SWT.WRAP);
		lbl_1.setText("Proxy Host:");
		lbl_1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txt_1 = new Text(com1, SWT.SINGLE | SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = GridData.CENTER;
		data.grabExcessVerticalSpace = false;
		data.grabExcessHorizontalSpace = true;
		data.widthHint = 200;
		txt_1.setLayoutData(data);
		// Proxy Port
		Label lbl_2 = new Label(com1, SWT.WRAP);
		lbl_2.setText("Proxy Port:");
		lbl_2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txt_2 = new Text(com1, SWT.SINGLE | SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = GridData.CENTER;
		data.grabExcessVerticalSpace = false;
		data.grabExcessHorizontalSpace = true;
		data.widthHint = 200;
		txt_2.setLayoutData(data);

		//Gap
		Label gap1 = new Label(com1, SWT.WRAP);
		gap1.setText("");
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		gap1.setLayoutData(data);
		// Use Proxy
		useProxyCB = new Button(com1, SWT.CHECK | SWT.LEFT );
		useProxyCB.setText("Use Proxy");
		data = new GridData (GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		useProxyCB.setLayoutData(data);
		useProxyCB.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				proxyFlag = useProxyCB.getSelection();
			}
		});
		
		//Load settings
		if (currProxyHost!=null)  {
			txt_1.setText(currProxyHost);
		} else {
			txt_1.setText("localhost");
		}		
		if (currProxyPort!=null)  {
			txt_2.setText(currProxyPort);
                } else {
                	txt_2.setText("1102");
		}                
		if (currUseProxy) {
			useProxyCB.setSelection(true);
			// Checking the box from code does not run the listener, so proxyFlag is set here as
			// well.
			proxyFlag = true;
		} else {
			useProxyCB.setSelection(false);
			proxyFlag = false;
		}
  	setControl(com1);
	}
	
	/**
	 * Whitespace around the host and port is trimmed. These getters read the fields directly, so
	 * they need createControl to have run.
	 */
	public String getProxyHost() {
		return txt_1.getText().trim();
	}
	
   public String getProxyPort() {
      return txt_2.getText().trim();
   } 
   
   public boolean getUseProxy() {
   	return proxyFlag;
   }   
}
