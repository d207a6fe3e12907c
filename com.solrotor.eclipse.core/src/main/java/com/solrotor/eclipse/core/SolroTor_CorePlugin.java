/*
 * Acts as the plugin's activator. The constructor records the instance for static access. start
 * runs startup, which builds the server manager and loads the saved servers. stop calls the auth
 * manager's shutdown before the bundle stops. The static accessors work only after start has run.
 */
package com.solrotor.eclipse.core;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.osgi.framework.BundleContext;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_CorePlugin extends Plugin {

	public static String Plugin_ID = "com.solrotor.eclipse.core";
	private static SolroTor_CorePlugin cMe;
	
	private SolroTor_ServerManager server_manager;
	
	public SolroTor_CorePlugin() {
		super();
		cMe = this;
	}
	
	public static SolroTor_CorePlugin getCorePlugin() { return cMe; }

	/**
	 * A failure loading saved servers is rethrown as a CoreException that carries the same status.
	 */
	public void startup() throws CoreException {
		super.startup();
		server_manager = new SolroTor_ServerManager();
		try {
			server_manager.loadServers();
		} catch (TeamException te) {
			throw new CoreException(te.getStatus());
		}
	}
	
	public void start(BundleContext c) throws Exception { super.start(c); startup(); }
	public void stop(BundleContext c) throws Exception { shutdown(); super.stop(c); }

	public void shutdown() throws CoreException {
		super.shutdown();
		SpectrumSCM_AuthManager.shutdown();
	}
	
	public static SolroTor_ServerManager getServerManager() {
		return cMe.server_manager;
	}
	
	/**
	 * Appends one line to a fixed log file on each call, and any exception, such as an unwritable
	 * path, is silently ignored.
	 */
	public static void coreDebug(String message) {
		try {
			FileOutputStream fos = new FileOutputStream("/tmp/eclipse.log",true);
			PrintWriter logger = new PrintWriter(fos,true);
			logger.println(message);
			fos.close();
		} catch (Exception e) {
		}
	}
	
}
