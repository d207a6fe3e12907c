/*
 * Lets the user pick a custom report viewer program through a wizard page that holds a path text
 * field and a Browse button. On creation the text field is filled with the viewer path already
 * stored by the UI plugin, when there is one. The Browse button opens a native file dialog whose
 * choice overwrites the field. The enclosing wizard reads the final entry back through
 * getSelectedPath.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.io.File;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page to select the viewer for SolroTor reports
 */

public class SolroTor_ReportViewerPage extends WizardPage {

	private SolroTor_UIPlugin plugin = SolroTor_UIPlugin.getUIPlugin();
	private Text viewerText;
    private Button chooser;
	  
	/**
	 * Registers the page under the name "ReportViewerPage" with a title and no image.
	 */
	public SolroTor_ReportViewerPage() {
		super("ReportViewerPage", "SolroTor Report Viewer", null);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		// top level group
		initializeDialogUnits(parent);
        // Two columns are used: the text field takes the first and the Browse button the second,
        // while the prompt label spans both.
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 10;
        composite.setLayout(layout);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        composite.setLayoutData(data);
		
		Label label = new Label (composite, SWT.WRAP);
        label.setText("Enter full path for the custom report viewer:");
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        label.setLayoutData(data);
	      
		viewerText = new Text(composite, SWT.SINGLE|SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
		// The width hint sets the field's preferred width, and FILL_HORIZONTAL lets it stretch
		// beyond that as the page widens.
		data.widthHint = 280;
		viewerText.setLayoutData(data);
		// Prefills from the plugin's stored viewer; with a null value the field keeps its empty
		// default.
		String viewer = SolroTor_UIPlugin.getUIPlugin().getReportViewer();
		if ( viewer != null ){
			viewerText.setText(viewer);
		}
		
		chooser = new Button (composite, SWT.PUSH);
	    chooser.setText("Browse ...");
	    setButtonLayoutData(chooser);
        chooser.addListener(SWT.Selection, new Listener () {
            public void handleEvent(Event e) {
                fileChooserSelected();
            }
        });
        
		// Registers the composite as this page's control, which the wizard framework needs before
		// it can show the page.
		setControl(composite);
	}
  
    /**
     * Opens a modal Open dialog over the wizard's shell and copies the chosen path into the text
     * field.
     */
    private void fileChooserSelected() {
        FileDialog dialog = new FileDialog(getContainer().getShell(),SWT.OPEN);
        dialog.setText("Select HTML viewer:");
        File ieDir = new File("c:\\Program Files\\Internet Explorer");
        // The dialog starts in the Internet Explorer folder only when the OS name starts with
        // "Win", case-insensitively, and that folder exists; otherwise the dialog's default folder
        // is used.
        if (System.getProperty("os.name").substring(0,3).equalsIgnoreCase("Win") && ieDir.exists()) {
            dialog.setFilterPath(ieDir.getAbsolutePath());
        }
        // open() blocks until the dialog closes and returns null on cancel, so a cancelled dialog
        // leaves the field and any error message unchanged.
        String selectedFileName = dialog.open();
        if (selectedFileName != null) {
          setErrorMessage(null);
          viewerText.setText(selectedFileName.trim());
        }
    }

    /**
     * Returns the field text untrimmed, so typed surrounding spaces are kept; valid only after
     * createControl has built the field.
     */
    public String getSelectedPath() {
        return viewerText.getText();
    }
}
