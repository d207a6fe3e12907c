/*
 * Holds the shared constants of the UI plugin: the plugin id, the message used when no server has
 * been defined, default server address and port, preference keys, and the qualified names under
 * which server, status and local root are stored as persistent resource properties.
 */
package com.solrotor.eclipse.ui;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;

import org.eclipse.core.runtime.QualifiedName;

public class SolroTor_Constants 
{
    public static String PluginID = "com.solrotor.eclipse.ui";
    
    public static String NoServersMessage = "You need to define a SolroTor server before you can share this project. \n" +
                                            "You can define a server using the SolroTor Server view";

    public static String SERVER_ADDRESS = "localhost";
    public static String PORT_NUMBER = "1099";
    
    public static String REPORT_VIEWER = "Custom_Report_Viewer";
    
    public static String PROXY_HOST   = "Proxy_Host";
    public static String PROXY_PORT   = "Proxy_Port";
    
    /**
     * These three names are scoped by the core plugin's id rather than PluginID above.
     */
    public static QualifiedName SERVER_QUALIFIED_NAME = new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server");
    public static QualifiedName STATUS_QUALIFIED_NAME = new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "status");
    public static QualifiedName LOCAL_ROOT_QUALIFIED_NAME = new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "localroot");
    
    /**
     * Same text as the literal that SolroTor_UIPlugin.processResourceDelta compares a file's
     * status property against.
     */
    public static String CHECKED_OUT_TAG = "CHECKED_OUT";
    public static String CHECKED_OUT_TEXT = "[Checked Out]";
    
}
