/*
 * Acts as the singleton UI plugin, reachable from anywhere through a static field that the
 * constructor sets. start calls startup, which registers one adapter factory for the four remote
 * model types, loads image descriptors into a map keyed by the *_IMAGE_DESC strings, subscribes to
 * workspace resource changes and caches the server manager's preferences. Static helpers return
 * the active page and shell, find a dirty editor for a file, filter a selection down to folders,
 * and write to the plugin log. As a resource-change listener it walks each delta tree and clears
 * the status property of derived files marked CHECKED_OUT, and stop removes that listener before
 * the superclass stops.
 */
package com.solrotor.eclipse.ui;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.model.SolroTor_AdapterFactory;

import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IAdapterManager;
import org.osgi.framework.BundleContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class SolroTor_UIPlugin extends AbstractUIPlugin implements IResourceChangeListener
{
    /**
     * getActivePage, getActiveShell and both log helpers reach the instance through this field, so
     * they fail with a NullPointerException if called before the constructor has run.
     */
    private static SolroTor_UIPlugin plugin;
    /**
     * Image descriptors keyed by the *_IMAGE_DESC strings, filled by initImages during startup.
     */
    private HashMap images = new HashMap();
    /**
     * Arbitrary objects registered by string id; adding under an id that is already present
     * replaces the earlier object.
     */
    private HashMap listeners = new HashMap();
    /**
     * Null until startup reads the server manager's preferences or setReportViewer creates a map;
     * getReportViewer treats null as having no preference.
     */
    private HashMap preferences = null;
    
    /**
     * These strings are keys into the images map, not file names; initImages pairs each key with
     * its file.
     */
    public static String REPOSITORY_IMAGE_DESC        = "REPOSITORY";
    public static String REPOSITORY_IN_IMAGE_DESC     = "REPOSITORY_IN";
    public static String REPOSITORY_SSL_IMAGE_DESC    = "REPOSITORY_SSL";
    public static String CHANGE_REQUEST_IMAGE_DESC    = "CR_OBJECT";
    public static String CHECKED_OUT_IMAGE_DESC       = "CHECKED_OUT";
    public static String REFRESH_IMAGE_DESC           = "REFRESH";
    public static String BLUE_CIRCLE_IMAGE_DESC       = "BLUE_CIRCLE";
    public static String PROPERTIES_IMAGE_DESC        = "PROPERTIES";
    public static String COMMON_IMAGE_DESC            = "COMMON";
    public static String ADD_SOURCE_IMAGE_DESC        = "ADD_SOURCE";
    public static String CHECK_IN_IMAGE_DESC          = "CHECK_IN";
    public static String CHECK_OUT_IMAGE_DESC         = "CHECK_OUT";
    public static String MERGE_IMAGE_DESC             = "MERGE";
    
    public SolroTor_UIPlugin() 
    {
        super();
        plugin = this;
    }
    
    public static SolroTor_UIPlugin getUIPlugin()
    {
        return SolroTor_UIPlugin.plugin;
    }
    
    /**
     * Returns null when there is no active workbench window.
     */
    public static IWorkbenchPage getActivePage()
    {
        IWorkbenchWindow win = SolroTor_UIPlugin.getUIPlugin().getWorkbench().getActiveWorkbenchWindow();
        
        if(win != null) 
        {
            return win.getActivePage();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Looks only at the pages of the active window and returns the first dirty editor whose input
     * adapts to the given file. It returns null when nothing matches or when no window is active.
     */
    public static IEditorPart isSaveRequired(IFile file)
    {
        IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        
        if(win == null)
        {
            return null;
        }
        
        IWorkbenchPage[] pages = win.getPages();
        
        for(int i=0;i<pages.length;i++)
        {
            IEditorPart[] parts = pages[i].getDirtyEditors();
            
            for(int j=0;j<parts.length;j++)
            {
                IEditorInput input = parts[j].getEditorInput();
                
                // Inputs that do not adapt to IFile give null and are skipped.
                IFile edit_file = input.getAdapter(IFile.class);
                
                if(edit_file != null)
                {
                    if(edit_file.equals(file))
                    {
                        return parts[j];
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns null when there is no active workbench window.
     */
    public static Shell getActiveShell()
    {
        IWorkbenchWindow win = SolroTor_UIPlugin.getUIPlugin().getWorkbench().getActiveWorkbenchWindow();
        
        if(win != null)
        {
            return win.getShell();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * The selected elements that are folders of project, adapted to resources
     */
    public static Vector getSelectedFolders(Object[] selected, IProject project)
    {
        // Elements are skipped when they are not IAdaptable, do not adapt to IResource, are not
        // folders, or belong to another project. A null project matches nothing, and an empty
        // selection gives an empty Vector.
        Vector folders = new Vector();
        for(int i = 0; i < selected.length; i++)
        {
            Object res = selected[i] instanceof IAdaptable ? ((IAdaptable)selected[i]).getAdapter(IResource.class) : null;
            if(res instanceof IFolder && ((IFolder)res).getProject().equals(project))
                folders.add(res);
        }
        return folders;
    }
    
    public static IWorkspace getWorkspace()
    {
        return ResourcesPlugin.getWorkspace();
    }
    
    public IWorkspaceRoot getWorkspaceRoot()
    {
        return SolroTor_UIPlugin.getWorkspace().getRoot();
    }
    
    public ImageDescriptor getImageDescriptor(String id) 
    {
        // Returns null for an id that was never loaded.
        return (ImageDescriptor) images.get(id);
    }
    
    public static void logStatus(IStatus status)
    {
        SolroTor_UIPlugin.getUIPlugin().getLog().log(status);
    }
    
    public static void logError(String message, Throwable ex)
    {
        // The status carries the UI plugin id and uses IStatus.ERROR both as severity and as code.
        SolroTor_UIPlugin.getUIPlugin().getLog().log(new Status(IStatus.ERROR, SolroTor_Constants.PluginID, IStatus.ERROR, message, ex));
    }
    
    /**
     * All thirteen images are loaded inside one try. If any call throws, an INFO status is logged
     * and the keys after that point stay unset, so getImageDescriptor returns null for them.
     */
    private void initImages()
    {
        URL img_url;
        ImageDescriptor desc;
        
        try
        {
            // The relative name resolves against this class's package, so the file is looked up as
            // com/solrotor/eclipse/ui/images/repo.gif on the classpath.
            img_url = SolroTor_UIPlugin.class.getResource("images/repo.gif");
            desc = ImageDescriptor.createFromURL(img_url);
            images.put(REPOSITORY_IMAGE_DESC, desc);
            
            img_url = SolroTor_UIPlugin.class.getResource("images/repo_in.gif");
            desc = ImageDescriptor.createFromURL(img_url);
            images.put(REPOSITORY_IN_IMAGE_DESC, desc);
            
            img_url = SolroTor_UIPlugin.class.getResource("images/repo_ssl.gif");
            desc = ImageDescriptor.createFromURL(img_url);
            images.put(REPOSITORY_SSL_IMAGE_DESC, desc);
            
            img_url = SolroTor_UIPlugin.class.getResource("images/crobj.gif");
            desc = ImageDescriptor.createFromURL(img_url);
            images.put(CHANGE_REQUEST_IMAGE_DESC, desc);
            
            img_url = SolroTor_UIPlugin.class.getResource("images/checkedout.gif");
            desc = ImageDescriptor.createFromURL(img_url);
            images.put(CHECKED_OUT_IMAGE_DESC, desc);
            
            img_url = SolroTor_UIPlugin.class.getResource("images/refresh.gif");
            desc = ImageDescriptor.createFromURL(img_url);
            images.put(REFRESH_IMAGE_DESC, desc);
            
            img_url = SolroTor_UIPlugin.class.getResource("images/bluecir.gif");
            desc = ImageDescriptor.createFromURL(img_url);
            images.put(BLUE_CIRCLE_IMAGE_DESC, desc);
            
            img_url = SolroTor_UIPlugin.class.getResource("images/props.gif");
            desc = ImageDescriptor.createFromURL(img_url);
            images.put(PROPERTIES_IMAGE_DESC, desc);
            
            img_url = SolroTor_UIPlugin.class.getResource("images/common.gif");
            desc = ImageDescriptor.createFromURL(img_url);
            images.put(COMMON_IMAGE_DESC, desc);
            
            img_url = SolroTor_UIPlugin.class.getResource("images/addsource.gif");
            desc = ImageDescriptor.createFromURL(img_url);
            images.put(ADD_SOURCE_IMAGE_DESC, desc);
            
            img_url = SolroTor_UIPlugin.class.getResource("images/checkin.gif");
            desc = ImageDescriptor.createFromURL(img_url);
            images.put(CHECK_IN_IMAGE_DESC, desc);
            
            img_url = SolroTor_UIPlugin.class.getResource("images/checkout.gif");
            desc = ImageDescriptor.createFromURL(img_url);
            images.put(CHECK_OUT_IMAGE_DESC, desc);
            
            img_url = SolroTor_UIPlugin.class.getResource("images/mergeIn.gif");
            desc = ImageDescriptor.createFromURL(img_url);
            images.put(MERGE_IMAGE_DESC, desc);
        }
        catch(Exception e)
        {
            // The method name is passed where a plugin id normally goes.
            Status stat = new Status(IStatus.INFO, "initImages()", 0,
                                     "Exception: " + e.getMessage(), e);
            
            SolroTor_UIPlugin.logStatus(stat);
        }
    }

    public void addListener(String id, Object listener)
    {
        listeners.put(id, listener);
    }

    public void removeListener(String id)
    {
        listeners.remove(id);
    }

    public Object getListener(String id)
    {
        return listeners.get(id);
    }

    /**
     * The preferences are read last. A TeamException there is rethrown after the adapters, images
     * and resource listener are already in place.
     */
    public void startup() throws CoreException
    {
        super.startup();
        
        // A single factory instance serves all four model types.
        SolroTor_AdapterFactory saf = new SolroTor_AdapterFactory();
        Platform.getAdapterManager().registerAdapters(saf, SolroTor_Server.class);
        Platform.getAdapterManager().registerAdapters(saf, SolroTor_RemoteDir.class);
        Platform.getAdapterManager().registerAdapters(saf, SolroTor_RemoteFile.class);
        Platform.getAdapterManager().registerAdapters(saf, SolroTor_CR.class);
        
        initImages();
        // From here on, resourceChanged receives workspace change events until shutdown removes
        // this listener.
        SolroTor_UIPlugin.getWorkspace().addResourceChangeListener(this);
        
        try
        {
            preferences = SolroTor_CorePlugin.getServerManager().getPreferences();
        }
        catch(TeamException te)
        {
            // Rewrapped so the failure propagates out of start as a CoreException, with
            // TeamException.UNABLE as the status code.
            throw new CoreException(new Status(Status.ERROR, "com.solrotor.eclipse.ui",
                                               TeamException.UNABLE, te.getMessage(), te));
        }
    }

    /**
     * start runs startup after the superclass has started. stop runs in the opposite order,
     * removing the listener before the superclass stops.
     */
    public void start(BundleContext c) throws Exception { super.start(c); startup(); }
    public void stop(BundleContext c) throws Exception { shutdown(); super.stop(c); }

    public void shutdown() throws CoreException
    {
        SolroTor_UIPlugin.getWorkspace().removeResourceChangeListener(this);
        super.shutdown();
    }

    /**
     * Returns null when the preferences were never loaded or hold no viewer entry.
     */
    public String getReportViewer()
    {
        if(preferences == null)
            return null;
        
        return (String)preferences.get(SolroTor_Constants.REPORT_VIEWER);
    }

    /**
     * The value is saved through the server manager first, so a TeamException there leaves the
     * cached map unchanged. If startup never loaded preferences, a map is created here to hold the
     * value.
     */
    public void setReportViewer(String report_viewer) throws TeamException
    {
        SolroTor_CorePlugin.getServerManager().savePreference(SolroTor_Constants.REPORT_VIEWER, report_viewer);
        
        if(preferences != null)
        {
            preferences.put(SolroTor_Constants.REPORT_VIEWER, report_viewer);
        }
        else
        {
            preferences = new HashMap();
            preferences.put(SolroTor_Constants.REPORT_VIEWER, report_viewer);
        }
    }

    public void resourceChanged(IResourceChangeEvent event)
    {
        try
        {
            // Some event types, such as pre-close and pre-delete, carry no delta;
            // processResourceDelta returns at once for null.
            processResourceDelta(event.getDelta(), 0, 0);
        }
        catch(Exception e)
        {
            Status stat = new Status(IStatus.ERROR, "SolroTor_UIPlugin::resourceChanged()", 0,
                                     "Exception: " + e.getMessage(), e);
            
            SolroTor_UIPlugin.logStatus(stat);
        }
    }

    /**
     * Visits the delta and then each affected child, depth first. A derived file whose status
     * property is CHECKED_OUT has that property removed.
     */
    private void processResourceDelta(IResourceDelta delta, int level, int index)
    {
        try
        {
            if(delta == null)
                return;
            
            String status = null;
            IResource res = delta.getResource();

            try
            {
                // A missing property becomes the string null and a failed read becomes Exception,
                // for example on a resource that this change removed. Either way status is never
                // null at the check below, and such resources simply fail to match.
                status = res.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME);
                
                if(status == null)
                {
                    status = "null";
                }
            }
            catch(Exception e)
            {
                status = "Exception";
            }

            // Example: a file whose status is CHECKED_OUT and that has been marked derived is
            // reset to no status the next time any change touches it. A file that is not derived
            // keeps its status.
            if((res.getType() == IResource.FILE) && (res.isDerived() == true) &&
               status.equals("CHECKED_OUT"))
            {
                // Setting the property to null removes it.
                res.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
            }

            IResourceDelta[] children = null;
            children = delta.getAffectedChildren();

            // Each recursive call catches and logs its own exceptions, so a failure in one child
            // does not stop its siblings from being visited.
            for(int i=0; i<children.length; i++)
            {
                processResourceDelta(children[i], level+1, i);
            }
        }
        catch(Exception e)
        {
            Status stat = new Status(IStatus.ERROR, "SolroTor_UIPlugin::processResourceDelta()", 0,
                                     "Exception: " + e.getMessage(), e);
            
            SolroTor_UIPlugin.logStatus(stat);
        }
    }
}
