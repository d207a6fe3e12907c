/*
 * Shows, on a project's property page, which SolroTor server the project is bound to, or shows no
 * content for other resources. Content is built only for projects whose team repository provider
 * has the SolroTor provider ID. The server name and local root are read from persistent project
 * properties that are keyed by the core plugin ID. The server name is checked against the core
 * server manager, and the server's info vector supplies the values displayed. createLabel and
 * createGroup build the two-column label grid.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;

import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * SolroTorResourcePropertyPage is the property page for selected resources
 * under the SolroTor repository.  This class displays the SolroTor server information
 * about the associated project.
 */
public class SolroTor_ResourcePropertyPage extends PropertyPage {

	/**
	 * Returns null, so the page has no content, for a non-project resource, an unshared project,
	 * or a project shared with another provider.
	 */
	protected Control createContents (Composite parent) {
		IResource resource = (IResource)getElement();

		if (!(resource instanceof IProject))
			return null;

		IProject project = (IProject)resource;
		RepositoryProvider teamProvider = RepositoryProvider.getProvider(project);

		if (teamProvider == null)
			return null;
		if (!teamProvider.getID().equals(SolroTor_RepositoryProvider.ID))
			return null;

		// The page only displays values, so the Restore Defaults and Apply buttons are dropped.
		noDefaultAndApplyButton();

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		String server = null;
		Vector server_info = null;

		// A CoreException while reading the property is treated as if the property were unset.
		try {
			server = project.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));
		}
		catch ( CoreException ex ) {
			server = null;
		}

		// An unset name and a name the server manager does not know both lead to the same single
		// error line spanning both columns.
		if ( server == null || !SolroTor_CorePlugin.getServerManager().checkName(server)) {
			createLabel(composite, "Error - Server does not exist", 2, false);
		}
	    else {
			// The vector is read by position: index 0 is shown as Server, 2 as User, 3 as Project
			// and 4 as Generic.
			server_info = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			String local_root = null;
			try{
	       	    local_root = project.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "localroot"));
 			}
			catch ( CoreException ex ) {
    	        local_root = null;
			}
	        // Without a stored local root, the project's own file-system location in OS-specific
	        // form is shown.
	        if ( local_root == null ) {
				local_root = (project.getLocation()).toOSString();
	        }
			
			// Builds user@server:entry1 from indices 2, 0 and 1; for example "ann", "host" and
			// "repo" give "ann@host:repo".
			String scm_url = ((String)server_info.get(2))+"@";
			scm_url += ((String)server_info.get(0)) + ":";
			scm_url += (String)server_info.get(1);

	        Group group = createGroup(composite, null, 2);
			createLabel(group, "Server:", 1, false);
			createLabel(group, (String)server_info.get(0), 1, true);

			createLabel(group, "Project:", 1, false);
			createLabel(group, (String)server_info.get(3), 1, true);

			createLabel(group, "Generic:", 1, false);
			createLabel(group, (String)server_info.get(4), 1, true);

			createLabel(group, "User:", 1, false);
			createLabel(group, (String)server_info.get(2), 1, true);

			// A blank label spanning both columns adds a spacer row before Local Root.
			createLabel(group," ", 2, false);

			createLabel(group, "Local Root:", 1, false);
			createLabel(group, local_root, 1, true);
	    }
		return composite;
	}

	/**
	 * Adds a wrapping, left-aligned label spanning span columns; value labels pass indent true and
	 * are shifted 50 pixels within their cell.
	 */
	private void createLabel(Composite parent, String text, int span, boolean indent) {
		Label label = new Label(parent, SWT.WRAP);
		label.setText(text);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		data.horizontalSpan = span;
		if ( indent ) {
			data.horizontalIndent = 50;
		}
		label.setLayoutData(data);
	}

	/**
	 * The group always spans two parent columns and fills both directions; a null text gives a
	 * group with no title.
	 */
	private Group createGroup(Composite parent, String text, int cols) {
		Group group = new Group(parent, SWT.NULL);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		group.setLayoutData(data);

		if ( text != null ) {
			group.setText(text);
		}

		GridLayout grplayout = new GridLayout();
		grplayout.numColumns = cols;
		group.setLayout(grplayout);

		return group;
	}
}
