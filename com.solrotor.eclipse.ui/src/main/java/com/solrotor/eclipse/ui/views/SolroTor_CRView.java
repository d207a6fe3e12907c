/*
 * Shows CRs in a workbench view: a single-selection tree fed from an all-roots element through the
 * content provider, labelled by the workbench label provider and ordered by SolroTor_CRSorter.
 * While it exists, the view is registered with the plugin under "CR_VIEW", so other code can find
 * it and ask for a refresh through addNotify. dispose removes that entry. F5 and the context menu
 * both refresh the tree, and double-clicking a CR runs the CR report action on it.
 */
package com.solrotor.eclipse.ui.views;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_CRReportAction;
import com.solrotor.eclipse.ui.model.SolroTor_AllRootsElement;
import com.solrotor.eclipse.ui.model.SolroTor_ContentProvider;
import com.solrotor.eclipse.ui.wizards.SolroTor_ReportViewerWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.ViewPart;

public class SolroTor_CRView extends ViewPart {
  
  private SolroTor_AllRootsElement root;
  TreeViewer viewer;
  private DrillDownAdapter drillPart;
  private Action newActionItem;
  Action refreshActionItem;
  private Action repviewerActionItem;
  private Action propertiesAction;
  private Action showDeletedFilesAction;
  private IMemento memento;
  
  /**
   * Keeps the state handed in by the workbench; createPartControl clears it again once the
   * controls are built.
   */
  public void init(IViewSite site, IMemento mem) throws PartInitException {
    super.init(site,mem);
    memento = mem;
  } /* init */
  
  public void createPartControl(Composite parent) {
    // Tree input whose children come from the content provider.
    root = new SolroTor_AllRootsElement(true);
    viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
    viewer.setContentProvider(new SolroTor_ContentProvider());
    viewer.setLabelProvider(new WorkbenchLabelProvider());
    viewer.setSorter(new SolroTor_CRSorter());
    // The refresh field is read only when a key is pressed, so this works even though the action
    // is created later in createActionItems.
    viewer.getControl().addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent k) {
        if (k.keyCode == SWT.F5)
          refreshActionItem.run();
      }
    });
    viewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent d) {
        handleDoubleClick(d);
      } /* doubleClick */
    });
    // Publishes the tree's selection to the workbench, so actions registered against this site see
    // the selected element.
    getSite().setSelectionProvider(viewer);
    viewer.setInput(root);
    // Add this view to the table of listeners ...
    SolroTor_UIPlugin.getUIPlugin().addListener("CR_VIEW",this);
    createActionItems();
    memento = null;
  } /* createPartControl */
  
  /**
   * Safe to call from a non-UI thread: the refresh is queued on the display and runs later.
   * Callers do not wait, so the tree may still show old data when this returns.
   */
  public void addNotify() {
    Display display = getSite().getShell().getDisplay();
    display.asyncExec(new Runnable() {
      public void run() {
        viewer.refresh();
      }  /* run */
    }); /* display.asyncExec() */
  } /* addNotify */
  
  /**
   * Drops the "CR_VIEW" entry, so plugin lookups stop returning this view once it is disposed.
   */
  public void dispose() {
    SolroTor_UIPlugin.getUIPlugin().removeListener("CR_VIEW");
    super.dispose();
  } /* dispose */
  
  public void setFocus() {
    viewer.getControl().setFocus();
  } /* setFocus */
  
  /**
   * Must run after the viewer exists, because the menu attaches to its tree; the actions are built
   * before the menu that adds them.
   */
  public void createActionItems() {
    createRefreshActionItem();
    createReportViewerActionItem();
    createMenuItems();
  } /* createActionItems */
  
  private void createMenuItems() {
    Tree tree = viewer.getTree();
    MenuManager menu_mgr = new MenuManager();
    Menu menu = menu_mgr.createContextMenu(tree);
    // Because the manager empties the menu each time it is shown, this listener re-adds the
    // separator and both actions on every opening.
    menu_mgr.addMenuListener( new IMenuListener() {
      public void menuAboutToShow( IMenuManager manager ) {
        manager.add(new Separator("additions"));
        manager.add(repviewerActionItem);
        manager.add(refreshActionItem);
      } /* menuAboutToShow */
    }); /* menu_mgr.addMenuListener */
    menu_mgr.setRemoveAllWhenShown(true);
    tree.setMenu(menu);
    // Registering with the viewer as selection provider lets other plugins contribute items into
    // the "additions" group.
    getSite().registerContextMenu(menu_mgr, viewer);
  } /* createMenuItems */
  
  /**
   * Only the first selected element counts, and anything other than a CR is ignored. The report
   * action is given the selection before it is run with no action proxy.
   */
  private void handleDoubleClick(DoubleClickEvent event) {
    IStructuredSelection selection = (IStructuredSelection)event.getSelection();
    if(selection.isEmpty())  
      return;
    Object element = selection.getFirstElement();
    SolroTor_CRReportAction rep;
    if(element instanceof SolroTor_CR) {
      rep = new SolroTor_CRReportAction();
      rep.selectionChanged(null,selection);
      rep.run(null);
    } /* if */
  } /* handleDoubleClick */
  
  private void createRefreshActionItem() {
    ImageDescriptor image_descriptor = SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("REFRESH");
    // Re-queries the content provider for the whole tree; the same action serves F5 and the
    // context menu.
    refreshActionItem = new Action("Refresh View", image_descriptor) {
      public void run() {
        
        viewer.refresh();
      } //run
    }; //Action
  } //createRefreshActionItem
  
  private void createReportViewerActionItem() {
    ImageDescriptor image_descriptor = SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("REPOSITORY");
    // Opens the report viewer wizard as a dialog over the tree's shell.
    repviewerActionItem = new Action("Set Report Viewer", image_descriptor) {
      public void run() {
        SolroTor_ReportViewerWizard rep = new SolroTor_ReportViewerWizard();
        WizardDialog wd = new WizardDialog(viewer.getTree().getShell(),rep);
        wd.open();
      } //run
    }; //Action
  } //createReportViewerActionItem
  
} /* SolroTor_CRView */
