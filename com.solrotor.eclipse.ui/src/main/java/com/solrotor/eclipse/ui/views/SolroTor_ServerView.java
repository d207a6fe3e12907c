package com.solrotor.eclipse.ui.views;

import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_OpenRepFileAction;
import com.solrotor.eclipse.ui.model.SolroTor_AllRootsElement;
import com.solrotor.eclipse.ui.model.SolroTor_ContentProvider;
import com.solrotor.eclipse.ui.wizards.SolroTor_NewWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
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

/**
 * These are the support methods for the SolroTor_ServerView
 * view.
 */
public class SolroTor_ServerView extends ViewPart {

   private SolroTor_AllRootsElement root;
   TreeViewer viewer;
   private DrillDownAdapter drillPart;
   private Action newActionItem;
   Action refreshActionItem;
   private Action propertiesAction;
   private Action showDeletedFilesAction;

   private IMemento memento;

   // Required by ViewPart...
   public void init(IViewSite site, IMemento memento) throws PartInitException {
     super.init(site, memento);
     // Kept only until createPartControl finishes, which clears it.
     this.memento  = memento;
   }

   // This is the main drawing routine
   public void createPartControl(Composite parent) {

      // Get the list of all repositories and create the tree
      root = new SolroTor_AllRootsElement(false);
      viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
      viewer.setContentProvider(new SolroTor_ContentProvider());
      viewer.setLabelProvider(new WorkbenchLabelProvider());
      viewer.setSorter(new SolroTor_FileSorter());
      viewer.getControl().addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent event) {
            // Refresh is created later in createActionItems, but key events only arrive after
            // createPartControl returns, so the field is set by then.
            if (event.keyCode == SWT.F5) refreshActionItem.run();
         }
      });
      viewer.addDoubleClickListener(new IDoubleClickListener() {
         public void doubleClick(DoubleClickEvent event) {
            handleDoubleClick(event);
         }
      });
      viewer.addSelectionChangedListener(new ISelectionChangedListener() {
         public void selectionChanged(SelectionChangedEvent event) {
            handleSelectionChange(event);
         }
      });
      // Publishing the tree as the selection provider lets other workbench parts and the
      // registered context menu see the current selection.
      getSite().setSelectionProvider(viewer);

      // Add all the repository references
      viewer.setInput(root);

      // Register this view so that we can refresh the contents
      // when user logs in/out of a server
      SolroTor_UIPlugin.getUIPlugin().addListener("SERVER_VIEW", this);

      // Create the action items
      createActionItems();
      // The memento is not read after the controls are built.
      memento = null;
   }

   /**
    * Called from the login and new-reference wizards. asyncExec queues the refresh on the UI
    * thread, so it runs after the caller's current event has finished.
    */
   public void addNotify() {
      Display display = getSite().getShell().getDisplay();
      display.asyncExec(new Runnable() {
          public void run() {
             viewer.refresh();
          }
      });
   }

   public void dispose() {
      // Unregister before disposing so that wizards looking up "SERVER_VIEW" do not reach a
      // disposed viewer.
      SolroTor_UIPlugin.getUIPlugin().removeListener("SERVER_VIEW");
      super.dispose();
   }

   /**
    * Set the focus for this view. This will be this 
    * control.
    */
   public void setFocus() { viewer.getControl().setFocus(); }

   /**
    * Create the action items and the context menu
    * items that will be attached to the tree
    * control
    */
   public void createActionItems() {

      // Create the global action items
      createNewActionItem();
      // The F5 listener and the context menu use newActionItem and refreshActionItem directly, so
      // both must exist before either is used.
      createRefreshActionItem();

      // Create the context menu items
      createMenuItems();
   }

   /**
    * The doubleclick opens the selected remote file.
    * Any other element is ignored.
    */
   private void handleDoubleClick(DoubleClickEvent event) {
      // TreeViewer always reports an IStructuredSelection, so the cast holds.
      IStructuredSelection selection = (IStructuredSelection)event.getSelection();
      if (selection.isEmpty())
         return;

      //  If the first selected element is a remote file, open it...
      Object element = selection.getFirstElement();
      // The tree is SWT.SINGLE, so the first element is the whole selection.
      if (element instanceof SolroTor_RemoteFile) {
        SolroTor_OpenRepFileAction rep = new SolroTor_OpenRepFileAction();
        // The open action gets the selection directly; no action proxy or part is passed.
        rep.selectionChanged(null, selection);
        rep.run(null);
      }
   }

   /**
    * Simply update the status line
    */
   private void handleSelectionChange(SelectionChangedEvent event) {
      IStructuredSelection selection = (IStructuredSelection)event.getSelection();
      if (selection.isEmpty())
         return;
      // Only a single remote file gets its label shown.
      if (selection.size() != 1)
         return;

      //  If the selected element is a remote file, display its label...
      Object element = selection.getFirstElement();
      if (element instanceof SolroTor_RemoteFile) {
         SolroTor_RemoteFile file = (SolroTor_RemoteFile)element;
         String label = file.getLabel();
         getViewSite().getActionBars().getStatusLineManager().setMessage(label);
      }
   }

   /**
    * Connect the tree part with a context menu for
    * the selected item.
    */
   private void createMenuItems() {
      // Create the menu manager
      Tree tree = viewer.getTree();
      MenuManager menu_mgr = new MenuManager();
      Menu menu = menu_mgr.createContextMenu(tree);
      menu_mgr.addMenuListener(new IMenuListener() {
         public void menuAboutToShow(IMenuManager manager) {

            // Add the basic operations
            manager.add(new Separator("additions"));
            manager.add(newActionItem);
            manager.add(refreshActionItem);
         }
      });
      // The menu is emptied before each show so the listener can rebuild it; without this, items
      // would pile up on every open.
      menu_mgr.setRemoveAllWhenShown(true);
      tree.setMenu(menu);
      // Registering the menu lets other plug-ins add actions for the selected element.
      getSite().registerContextMenu(menu_mgr, viewer);
   }

   /**
    * Create the 'New Reference' item for the menu
    */
   private void createNewActionItem() {
      // New Action Item (menu)
      ImageDescriptor descriptor = SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("REPOSITORY");
      newActionItem = new Action("New Repository Reference ...", descriptor) {
         public void run() {
            SolroTor_NewWizard wizard = new SolroTor_NewWizard();
            // Parenting the dialog to the tree's shell keeps it modal over the workbench window.
            WizardDialog dialog = new WizardDialog(viewer.getTree().getShell(), wizard);
            dialog.open();
         }
      };
   }

   /**
    * Create the 'Refresh' item for the menu and the F5 key
    */
   private void createRefreshActionItem() {
      // Refresh Action Item (menu and F5 key)
      ImageDescriptor descriptor = SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("REFRESH");
      refreshActionItem = new Action("Refresh View", descriptor) {
         public void run() {
            // Re-reads the whole tree from the content provider, starting at root.
            viewer.refresh();
         }
      };
   }

}
