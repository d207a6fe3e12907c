/*
 * Keeps the configured servers in a static table keyed by a name built from five connection
 * values. After every add or remove it writes the whole table to a state file in the plugin's
 * state location, and loadServers, called at plugin startup, fills the table from that file. A
 * separate file holds preference name/value pairs. Both files are written to a temp file first,
 * which is then renamed over the old one. The manager also maps projects to the team provider and
 * passes logins for known servers to the auth manager.
 */
package com.solrotor.eclipse.core;

import com.solrotor.eclipse.core.containers.SolroTor_Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_ServerManager {
	
	/**
	 * Shared by every instance, but each construction replaces it with an empty table.
	 */
	private static Hashtable servers;
	private static SolroTor_ServerManager cMe;
	
	public SolroTor_ServerManager() {
		cMe = this;
		servers = new Hashtable();
	}
	
	/**
	 * Validation runs first, so a server that fails it is never stored, and its exception is
	 * wrapped with the original message. A name already in the table is rejected; otherwise the
	 * server is added and the whole table is written out.
	 */
	public void addServer(Vector values,String password) throws TeamException {
		try {
			SpectrumSCM_AuthManager.validateServer(values,password);
		} catch (Exception e) {
			throw new TeamException(new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",TeamException.UNABLE,e.getMessage(),e));
		}
		String name = cMe.buildName(values);
		boolean check = cMe.checkName(name);
		if(check) { throw new TeamException(new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",TeamException.UNABLE,"Server Already Exists",null)); }
		SolroTor_Server svr = new SolroTor_Server(name,values);
		servers.put(name,svr);
		cMe.saveServers();
	}
	
	/**
	 * An unknown name is ignored without touching the file.
	 */
	public void removeServer(SolroTor_Server svr) throws TeamException {
		if(!servers.containsKey(svr.getName())) { return; }
		servers.remove(svr.getName());
		cMe.saveServers();
	}
	
	/**
	 * Joins the values as v2@v0:v1 (v3->v4), so [h, 7, u, x, y] gives "u@h:7 (x->y)"; it needs at
	 * least five String elements.
	 */
	private String buildName(Vector val) {
		String name = (String)val.get(2)+"@";
		name += (String)val.get(0)+":"+(String)val.get(1)+" (";
		name += (String)val.get(3)+"->"+(String)val.get(4)+")";
		return name;
	}
	
	public boolean checkName(String name) {
		return servers.containsKey(name);
	}
	
	/**
	 * Copies the existing file into the temp file pair by pair, drops the old value of pref, and
	 * appends the new pair at EOF. A file holding --a--, 1, --b--, 2 with savePreference("a","3")
	 * becomes --b--, 2, --a--, 3. With no file, only the new pair is written.
	 */
	public void savePreference(String pref,String val) throws TeamException {
		IPath stateLocation = SolroTor_CorePlugin.getCorePlugin().getStateLocation();
		File temp = stateLocation.append(".SolroTorPrefs.temp").toFile();
		File state = stateLocation.append(".SolroTorPrefs").toFile();
		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(temp));
			DataInputStream dis = null;
			try {
				if(state.exists()) {
					dis = new DataInputStream(new FileInputStream(state));
					String input = null;
					while(true) {
						try {
							input = dis.readUTF();
						} catch (EOFException e) {
							// EOF, write out new values 
							dos.writeUTF("--"+pref+"--");
							dos.writeUTF(val);
							break;
						}
						if(input.equals("--" + pref + "--")) {
							// old value
							dis.readUTF();
							// skip writing old
						} else {
							dos.writeUTF(input);
						}
					}
				} else {
					dos.writeUTF("--"+pref+"--");
					dos.writeUTF(val);
				}
			} finally {
				if(dos != null) { dos.close(); }
				if(dis != null) { dis.close(); }
			}
			//	 ok, move file into place
			if(state.exists()) { state.delete(); }
			// The old file is deleted just before this, so the rename does not meet an existing
			// target, and a false result becomes a TeamException.
			boolean renamed = temp.renameTo(state);
			if(!renamed) { throw new TeamException(new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",TeamException.UNABLE,"Error Renaming Preferences File",null)); }
		} catch (IOException e) {
			throw new TeamException(new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",TeamException.UNABLE,"Error Saving Preference: "+e.getMessage(),e));
		}
	}
	
	/**
	 * Returns null when no preference file exists. Otherwise it returns a map from bare key to
	 * value, with two characters cut from each end of the stored key, so --a-- becomes a.
	 */
	public HashMap getPreferences() throws TeamException {
		IPath stateLocation = SolroTor_CorePlugin.getCorePlugin().getStateLocation();
		File state = stateLocation.append(".SolroTorPrefs").toFile();
		if(!state.exists()) { return null; }
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(state));
			try {
				HashMap prefs = new HashMap();
				String key = null;
				String val = null;
				for(;;) {
					try {
						key = dis.readUTF();
					} catch (EOFException e) {
						// EOF, done reading
						break;
					}
					// remove --'s
					if(key.startsWith("--")) { val = dis.readUTF(); }
					key = key.substring(2, key.length()-2);
					prefs.put(key, val);
				}
				return prefs;
			} finally {
				if(dis != null) { dis.close(); }
			}
		} catch (IOException e) {
			throw new TeamException(new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",TeamException.UNABLE,"Error Retrieving Preferences: "+e.getMessage(),e));
		}
	}
	
	/**
	 * Writes one record per server: the --NEW-- marker, the name, then the first five strings of
	 * the server vector. Record order follows the Hashtable enumeration, which is unspecified. The
	 * temp file replaces the state file only after the stream is closed.
	 */
	private void saveServers() throws TeamException {
		IPath stateLocation = SolroTor_CorePlugin.getCorePlugin().getStateLocation();
		File temp = stateLocation.append(".SolroTorState.temp").toFile();
		File state = stateLocation.append(".SolroTorState").toFile();
		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(temp));
			try {
				Enumeration keys = servers.keys();
				SolroTor_Server svr;
				Vector value;
				String key;
				while(keys.hasMoreElements()) {
					key = (String)keys.nextElement();
					svr = (SolroTor_Server)servers.get(key);
					value = svr.getServerVector();
					dos.writeUTF("--NEW--");
					dos.writeUTF(key);
					for(int i=0;i < 5;i++) { dos.writeUTF((String)value.get(i)); }
				}
			} finally {
				dos.close();
			}
			//	 ok, move file into place
			if(state.exists()) { state.delete(); }
			boolean renamed = temp.renameTo(state);
			if(!renamed) { throw new TeamException(new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",TeamException.UNABLE,"Error Renaming State File",null)); }
		} catch (IOException e) {
			throw new TeamException(new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",TeamException.UNABLE,"Error Saving Server: "+e.getMessage(),e));
		}
	}
	
	/**
	 * A missing state file leaves the table unchanged. Records are read until EOF, and strings
	 * other than the marker are skipped. A name already present is overwritten. A record cut short
	 * by EOF is dropped, because the server is built only after all five values are read.
	 */
	public void loadServers() throws TeamException {
		IPath stateLocation = SolroTor_CorePlugin.getCorePlugin().getStateLocation();
		File state = stateLocation.append(".SolroTorState").toFile();
		if(!state.exists()) { return; }
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(state));
			Vector values = null;
			String input = null;
			String name = null;
			SolroTor_Server svr = null;
			try {
				for(;;) {
					input = dis.readUTF();
					if(input.equals("--NEW--")) {
						values = new Vector();
						name = dis.readUTF();
						for(int i=0;i < 5;i++) { values.add(dis.readUTF()); }
						svr = new SolroTor_Server(name,values);
						servers.put(name,svr);
					}
				}
			} catch (EOFException e) {
				// end of the state file
			} finally {
				dis.close();
			}
			
		} catch (IOException e) {
			throw new TeamException(new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",TeamException.UNABLE,"Error Loading Servers: "+e.getMessage(),e));
		}
	}
	
	/**
	 * Returns fresh copies that carry the view flag, so setting the flag never changes the stored
	 * servers; each copy gets the same name and the vector from getServerVector.
	 */
	public SolroTor_Server[] getServerRoots(boolean isCRView) {
		SolroTor_Server[] obj = (SolroTor_Server[])servers.values().toArray(new SolroTor_Server[0]);
		for(int i=0; i < obj.length;i++) {
			obj[i] = new SolroTor_Server(obj[i].getName(),obj[i].getServerVector());
			obj[i].setViewFlag(isCRView);
		}
		return obj;
	}
	
	/**
	 * Unlike the flagged version, this returns the stored instances themselves.
	 */
	public SolroTor_Server[] getServerRoots() {
		SolroTor_Server[] obj = (SolroTor_Server[])servers.values().toArray(new SolroTor_Server[0]);
		return obj;
	}
	
	public SolroTor_Server getServer(String server) { return (SolroTor_Server)servers.get(server); }
	
	public boolean hasServers() {
		if(servers.size() == 0) { return false; }
		return true;
	}
	
	/**
	 * Stores the server name and local root as persistent project properties under the plugin ID,
	 * then maps the project to this plugin's team provider. A CoreException from any step is
	 * rethrown with its status.
	 */
	public void shareProject(IProject project, String server_name,String lrd, IProgressMonitor monitor) throws TeamException {
		try {
			project.setPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"server"),server_name);
			project.setPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"),lrd);
			RepositoryProvider.map(project, SolroTor_RepositoryProvider.ID);
		} catch(CoreException ce) {
			throw new TeamException(ce.getStatus());
		}
	}
	
	/**
	 * Clears both properties by setting them to null, then unmaps the provider.
	 */
	public void disconnectProject(IProject project, IProgressMonitor monitor) throws TeamException {
		try {
			project.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"server"));
			project.setPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"server"),null);
			project.setPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"localroot"),null);
			RepositoryProvider.unmap(project);
		} catch(CoreException ce) {
			throw new TeamException(ce.getStatus());
		}
	}
	
	/**
	 * A TeamException is rethrown unchanged, so the unknown-server message is not wrapped again.
	 * Any other failure from the auth manager becomes a TeamException prefixed with Login Error.
	 */
	public void login(String server_name, String password) throws TeamException {
		try {
			if(!hasServers() || getServer(server_name) == null) { throw new TeamException(new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",TeamException.UNABLE,"Login Error: Server does not exist",null)); }
			SpectrumSCM_AuthManager.login(getServer(server_name).getServerVector(),password);
		} catch (TeamException te) {
			throw te;
		} catch (Exception e) {
			throw new TeamException(new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",TeamException.UNABLE,"Login Error: " + e.getMessage(),e));
		}
	}
}
