/*
 * Orders the CR tree by group: servers first, then CRs, then anything else. CRs are sorted by name
 * in reverse case-insensitive order, and other entries by their displayed label.
 */
package com.solrotor.eclipse.ui.views;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class SolroTor_CRSorter extends ViewerSorter {
  
  public SolroTor_CRSorter() {
    super();
  } /* SolroTor_CRSorter */
  
  /**
   * compare subtracts these numbers, so a server (1) against a CR (2) gives -1 and the server
   * sorts first.
   */
  public int category(Object element) {
    if(element instanceof SolroTor_Server)
      return 1;
    if(element instanceof SolroTor_CR)
      return 2;
    return 3;
  } /* category */
  
  public int compare(Viewer viewer, Object obj1, Object obj2) {
    int cat1 = category(obj1);
    int cat2 = category(obj2);
    if(cat1 != cat2)
      return cat1 - cat2;
    String name1;
    String name2;
    if(obj1 instanceof SolroTor_CR) {
      name1 = ((SolroTor_CR)obj1).getName();
      name2 = ((SolroTor_CR)obj2).getName();
      if(name1 == null)
        name1 = "";
      if(name2 == null)
        name2 = "";
      // Negated so CR names run descending, e.g. "b" before "a"; a null name counts as empty and
      // so sorts after all others.
      return -1 * name1.compareToIgnoreCase(name2);
    }
  	// Needs a TreeViewer whose label provider is a WorkbenchLabelProvider, as SolroTor_CRView sets
  	// up; any other viewer or provider fails the cast.
  	WorkbenchLabelProvider lp = (WorkbenchLabelProvider)((TreeViewer)viewer).getLabelProvider();
  	name1 = lp.getText(obj1);
  	name2 = lp.getText(obj2);
    if(name1 == null)
      name1 = "";
    if(name2 == null)
      name2 = "";
    return name1.compareToIgnoreCase(name2);
  } /* compare */
  
} /* SolroTor_CRSorter */
