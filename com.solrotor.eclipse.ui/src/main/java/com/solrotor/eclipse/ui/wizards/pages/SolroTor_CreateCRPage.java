/*
 * Builds a wizard page that collects the fields of a new change request and returns them as one
 * Vector. Element 0 of crvector is a Vector of phase names, and element 1 is a Map from attribute
 * name to a Vector of allowed values; elements 0 to 4 of server fill the read-only server, project
 * and generic labels. createControl must run before getValues, which reads the widgets it creates
 * and rejects an empty header or an attribute left at its placeholder.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

// This page is used in the create CR wizard to
// get the CR attributes from the user
public class SolroTor_CreateCRPage extends WizardPage 
{
	
	private SolroTor_UIPlugin plugin = SolroTor_UIPlugin.getUIPlugin();

	private Vector crvector;
	private Vector server;

	private Text header;
	private Text desc;
	private Combo cmb_1;
	private Combo cmb_2;
	private Combo[] attribsCombo;


	public SolroTor_CreateCRPage(Vector crvector, Vector server) 
	{
		super("CreateCRPage", "Create New Self-Assigned Change Request", null);
		this.crvector = crvector;
		this.server = server;
	}

	public void createControl(Composite parent) 
	{
		Vector lifecycles = (Vector) crvector.get(0);
		Map attribs = (Map) crvector.get(1);

		Composite com1 = new Composite(parent, SWT.NONE);
		com1.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		com1.setLayout(layout);

		Group group1 = createGroup(com1, null, 2);

		createLabel(group1, "Server:", 1);
		// Joins server elements 2, 0 and 1 as "e2@e0:e1"; for example, elements "a", "b", "c" give
		// "c@a:b".
		String name = (String)server.get(2);
		name += "@";
		name += (String)server.get(0);
		name += ":";
		name += (String)server.get(1);
		createLabel(group1, name, 1);
		createLabel(group1, "Project:", 1);
		createLabel(group1, (String)server.get(3), 1);
		createLabel(group1, "Generic:", 1);
		createLabel(group1, (String)server.get(4), 1);
		createLabel(group1, " ", 2);
		createLabel(group1, "Header:", 1);
		header = new Text(group1, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = GridData.CENTER;
		data.grabExcessVerticalSpace = false;
		data.grabExcessHorizontalSpace = true;
		data.widthHint = 200;
		header.setLayoutData(data);
		
		createLabel(group1, "Identified Phase:", 1);
		cmb_1 = createCombo(group1, SWT.READ_ONLY);
		// Both phase combos get the same list and start on its first entry.
		for (int i = 0; i < lifecycles.size(); i++) 
		{
			cmb_1.add((String)lifecycles.get(i));
		}
		cmb_1.select(0);

		createLabel(group1, "Assignment Phase:", 1);
		cmb_2 = createCombo(group1, SWT.READ_ONLY);
		for (int i = 0; i < lifecycles.size(); i++) 
		{
			cmb_2.add((String)lifecycles.get(i));
		}
		cmb_2.select(0);

		Group group2 = createGroup(com1, "Attributes", 2);
		// Rows are numbered in the map's key iteration order, so the combo order on screen follows
		// that order.
		attribsCombo = new Combo[attribs.size()];
		int style;
		Set keySet = attribs.keySet();
		Iterator iter = keySet.iterator();
		int num = 0;
		while(iter.hasNext())
		{ 
			String attribName = (String)iter.next();
			Vector attribValues = (Vector)attribs.get(attribName);
			// only an editable combo can take a value that is not listed
			if (attribValues.size() == 0 && attribName.startsWith("$$E$$"))
			{
				// The placeholder is added to the Vector inside the caller's map and becomes the
				// combo's first entry.
				attribValues.add("Select a value");
			}
			style = SWT.READ_ONLY;
			// Names prefixed with "$$E$$" get an editable combo
			if (attribName.startsWith("$$E$$"))
			{
				style = SWT.NONE;
				// The prefix is stripped before the label and setData, so "$$E$$Build" shows as
				// "Build:" and is returned under the key "Build".
				attribName = attribName.substring("$$E$$".length());
			}
			createLabel(group2, attribName + ":", 1);
			attribsCombo[num] = createCombo(group2, style);
			for (int i = 0; i < attribValues.size(); i++) 
			{
				attribsCombo[num].add((String)attribValues.get(i));
			}
			// A combo with no values is left with nothing selected, and getValues then reads an
			// empty string for it.
			if (attribValues.size() > 0)
				attribsCombo[num].select(0);
			// The attribute name is stored on the combo so getValues can key the result map
			// without a parallel list.
			attribsCombo[num].setData(attribName);
			num++;
		}

		Group group3 = createGroup(com1, "Description", 1);
		desc = new Text(group3, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = GridData.CENTER;
		data.grabExcessVerticalSpace = false;
		data.grabExcessHorizontalSpace = true;
		data.widthHint = 200;
		data.heightHint = 75;
		desc.setLayoutData(data);

		
		setControl(com1);
	}

	private void createLabel(Composite com1, String text, int span)
	{
		Label label = new Label(com1, SWT.WRAP);
		label.setText(text);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.GRAB_HORIZONTAL);
		data.horizontalSpan = span;
		label.setLayoutData(data);
	}

	/**
	 * Unlike the checkout page's group, this one fills both directions and makes its columns equal
	 * width.
	 */
	private Group createGroup(Composite com1, String text, int cols)
	{
		Group group = new Group(com1, SWT.NONE);
		GridData data = new GridData(GridData.FILL_BOTH);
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

   	private Combo createCombo(Composite parent, int style) 
   	{
		Combo combo = new Combo(parent, style);
  		GridData data = new GridData(GridData.FILL_HORIZONTAL);
  		data.widthHint = 200;
  		combo.setLayoutData(data);
  		return combo;
   	}

		/**
		 * The result holds the untrimmed header, the identified phase, the assignment phase, the
		 * description and a HashMap of trimmed attribute values, in that order. A header made only
		 * of whitespace counts as empty, and the first attribute whose text matches the
		 * placeholder, ignoring case, ends the call with an exception naming it. Two attributes
		 * that share a name once the prefix is stripped leave only the later value in the map.
		 */
		public Vector getValues() throws Exception
		{
			Vector values = new Vector();

			if (header.getText().trim().length() == 0)
				throw new Exception("Header cannot be empty");
			values.add(header.getText());
			values.add(cmb_1.getText());
			values.add(cmb_2.getText());
			values.add(desc.getText());

			HashMap attribs = new HashMap();
			for(int i = 0; i < attribsCombo.length; i++)
			{
				String name = (String)attribsCombo[i].getData();
				String val = attribsCombo[i].getText().trim();
				if (val.equalsIgnoreCase("Select a value"))
					throw new Exception("Please enter a value for attribute " + name);

				attribs.put(name, val);
			}
			values.add(attribs);
			return values;
		}

}
