/*
 * Shows a read-only property page for one change request, taking the page's element to be a
 * SolroTor_CR. createContents reads the CR fields and its server vector and arranges them in three
 * groups on a two-column composite. The groups hold the general fields, one row per attribute, and
 * the description. createLabel and createGroup supply the shared layout, so every name and value
 * pair lines up in equal-width columns.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.core.containers.SolroTor_CR;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

public class SolroTor_CRPropertyPage extends PropertyPage {

    protected Control createContents(Composite parent) {
        //get the SolroTor_CR object
        SolroTor_CR cr = (SolroTor_CR) getElement();
        // Index 3 of this vector is shown as the project and index 4 as the generic.
        Vector values = cr.getServer();

        // Nothing on this page is editable, so the Restore Defaults and Apply buttons are removed.
        noDefaultAndApplyButton();

        Composite composite = new Composite(parent, SWT.NULL);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        //main group
        Group fieldsGroup = createGroup(composite, null, 2);

        createLabel(fieldsGroup, "Change Request:", 1);
        createLabel(fieldsGroup, cr.getName(), 1);

        createLabel(fieldsGroup, "Header:", 1);
        createLabel(fieldsGroup, cr.header, 1);

        createLabel(fieldsGroup, "Project:", 1);
        createLabel(fieldsGroup, (String) values.get(3), 1);
        
        createLabel(fieldsGroup, "Generic:", 1);
        createLabel(fieldsGroup, (String) values.get(4), 1);
        
        //vertical spacer 
        createLabel(fieldsGroup, " ", 2);

        // The empty label just above spans both columns and separates the identity fields from
        // these creation and phase fields.
        createLabel(fieldsGroup, "Created By:", 1);
        createLabel(fieldsGroup, cr.creator, 1);

        createLabel(fieldsGroup, "Creation Date:", 1);
        createLabel(fieldsGroup, cr.createDate, 1);

        createLabel(fieldsGroup, "Creation Phase:", 1);
        createLabel(fieldsGroup, cr.createPhase, 1);

        createLabel(fieldsGroup, "Current Phase:", 1);
        createLabel(fieldsGroup, cr.currentPhase, 1);

        //attributes
        Group attributesGroup = createGroup(composite, "Attributes", 2);
        // Attribute rows appear in the iteration order of the attribs key set, and each value is
        // cast to String.
        Set keySet = cr.attribs.keySet();
        Iterator iter = keySet.iterator();
        while (iter.hasNext()) {
            String attribName = (String) iter.next();
            String attribValue = (String) cr.attribs.get(attribName);
            createLabel(attributesGroup, attribName + ":", 1);
            createLabel(attributesGroup, attribValue, 1);
        }
        
        Group descriptionGroup = createGroup(composite, "Description", 1);
        // READ_ONLY with WRAP lets a long description be selected and copied but not edited, and
        // it wraps within the 200-pixel width hint.
        final Text txt = new Text(descriptionGroup, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.WRAP);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.verticalAlignment = GridData.CENTER;
        data.grabExcessVerticalSpace = false;
        data.grabExcessHorizontalSpace = true;
        data.widthHint = 200;
        txt.setLayoutData(data);
        txt.setText(cr.description);
        
      
        return composite;
    }

    private void createLabel(Composite composite, String text, int span) {
        Label label = new Label(composite, SWT.WRAP);
        label.setText(text);
        // The 225-pixel width hint lets SWT.WRAP break long values instead of widening the page; a
        // span of 2 makes the label fill a whole row.
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.GRAB_HORIZONTAL);
        data.horizontalSpan = span;
        data.widthHint = 225;
        label.setLayoutData(data);

    }

    private Group createGroup(Composite composite, String text, int cols) {
        Group group = new Group(composite, SWT.NULL);
        GridData data = new GridData(GridData.FILL_BOTH);
        // Each group spans both columns of the parent, so the groups stack vertically;
        // makeColumnsEqualWidth keeps names and values aligned inside a group.
        data.horizontalSpan = 2;
        group.setLayoutData(data);
        if (text != null)
            group.setText(text);

        GridLayout grplayout = new GridLayout();
        grplayout.numColumns = cols;
        grplayout.makeColumnsEqualWidth = true;
        group.setLayout(grplayout);

        return group;
    }
}
