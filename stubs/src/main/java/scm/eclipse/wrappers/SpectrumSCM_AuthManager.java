/*
 * Stands in for the SolroTor server and client library (the scm.eclipse.wrappers
 * classes of SpectrumSCM). A server is the folder <scm.server.root>/<host>_<port>,
 * kept in plain text files; no network is used. This class holds the sessions,
 * the user preferences and the small file helpers the other classes share.
 */
package scm.eclipse.wrappers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SpectrumSCM_AuthManager
{
	/* Keys user@host:port of the open sessions */
	private static Vector sessions = new Vector();

	public static void shutdown()
	{
		sessions.clear();
	}

	public static void validateServer(Vector server, String password) throws Exception
	{
		Map user = user(server);
		if(!password.equals(user.get("password")))
			throw new Exception("Invalid password for user " + server.get(2));
		project(server);
	}

	public static void login(Vector server, String password) throws Exception
	{
		validateServer(server, password);
		String key = key(server);
		if(!sessions.contains(key))
			sessions.add(key);
	}

	public static boolean getLoginStatus(String key)
	{
		return sessions.contains(key);
	}

	public static boolean getSSLStatus(String key)
	{
		try
		{
			String hostPort = key.substring(key.indexOf('@') + 1);
			return "true".equals(read(new File(serverDir(hostPort), "server.txt")).get("ssl"));
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static void logoff(String key) throws Exception
	{
		sessions.remove(key);
	}

	public static Vector getProxyPrefs(String key) throws Exception
	{
		String val = (String)read(proxyFile()).get(key);
		if(val == null)
			return null;
		String items[] = val.split(",", -1);
		Vector vals = new Vector();
		vals.add(items[0]);
		vals.add(items[1]);
		vals.add(Boolean.valueOf(items[2]));
		return vals;
	}

	public static void setProxyPrefs(String key, Vector vals) throws Exception
	{
		LinkedHashMap map = read(proxyFile());
		map.put(key, vals.get(0) + "," + vals.get(1) + "," + vals.get(2));
		write(proxyFile(), map);
	}

	public static boolean getCheckoutPref(String key, String project, String generic) throws Exception
	{
		return "common".equals(userByKey(key).get("checkout"));
	}

	public static String getUnlockPref(String key) throws Exception
	{
		String pref = (String)userByKey(key).get("unlock");
		return pref == null ? "LEAVE" : pref;
	}

	public static Vector getRelativeGenerics(Vector server) throws Exception
	{
		return list((String)read(new File(session(server), "project.txt")).get("generics"));
	}

	/* ---- shared by the other wrapper classes ---- */

	static String key(Vector server)
	{
		return server.get(2) + "@" + server.get(0) + ":" + server.get(1);
	}

	/* The server folder for "host:port" */
	static File serverDir(String hostPort) throws Exception
	{
		int i = hostPort.lastIndexOf(':');
		String root = System.getProperty("scm.server.root");
		File dir = new File(root + "", hostPort.substring(0, i) + "_" + hostPort.substring(i + 1));
		if(root == null || !dir.isDirectory())
			throw new Exception("Unable to connect to server " + hostPort);
		return dir;
	}

	static LinkedHashMap user(Vector server) throws Exception
	{
		File f = new File(serverDir(server.get(0) + ":" + server.get(1)), "users/" + server.get(2) + ".txt");
		if(!f.isFile())
			throw new Exception("Unknown user " + server.get(2));
		return read(f);
	}

	private static LinkedHashMap userByKey(String key) throws Exception
	{
		int i = key.indexOf('@');
		Vector server = list(key.substring(i + 1).replace(':', ','));
		server.add(key.substring(0, i));
		return user(server);
	}

	/* The project folder, after checking project, generic and membership */
	static File project(Vector server) throws Exception
	{
		File dir = new File(serverDir(server.get(0) + ":" + server.get(1)), "projects/" + server.get(3));
		if(!dir.isDirectory())
			throw new Exception("Unknown project " + server.get(3));
		Map proj = read(new File(dir, "project.txt"));
		if(!list((String)proj.get("generics")).contains(server.get(4)))
			throw new Exception("Unknown generic " + server.get(4) + " in project " + server.get(3));
		if(!list((String)proj.get("users")).contains(server.get(2)))
			throw new Exception("User " + server.get(2) + " is not a member of project " + server.get(3));
		return dir;
	}

	/* The project folder, for operations that need a session */
	static File session(Vector server) throws Exception
	{
		if(!sessions.contains(key(server)))
			throw new Exception("User " + server.get(2) + " is not logged in to " + server.get(0) + ":" + server.get(1));
		return project(server);
	}

	static boolean perm(Vector server, String flag) throws Exception
	{
		session(server);
		return "true".equals(user(server).get(flag));
	}

	private static File proxyFile()
	{
		return new File(System.getProperty("scm.server.root"), "client/proxy.txt");
	}

	/* Files of lines name=value; a value's newlines and backslashes are escaped */
	static LinkedHashMap read(File f) throws IOException
	{
		LinkedHashMap map = new LinkedHashMap();
		if(!f.isFile())
			return map;
		List lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		for(int i = 0; i < lines.size(); i++)
		{
			String line = (String)lines.get(i);
			int j = line.indexOf('=');
			if(j > 0)
				map.put(line.substring(0, j), unescape(line.substring(j + 1)));
		}
		return map;
	}

	static void write(File f, Map map) throws IOException
	{
		StringBuffer buf = new StringBuffer();
		Iterator it = map.keySet().iterator();
		while(it.hasNext())
		{
			String name = (String)it.next();
			String val = map.get(name) + "";
			buf.append(name + "=" + val.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r") + "\n");
		}
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), buf.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String unescape(String s)
	{
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c == '\\' && i + 1 < s.length())
			{
				c = s.charAt(++i);
				if(c == 'n')
					c = '\n';
				else if(c == 'r')
					c = '\r';
			}
			buf.append(c);
		}
		return buf.toString();
	}

	/* A fresh Vector of the comma separated items */
	static Vector list(String s)
	{
		Vector v = new Vector();
		if(s == null)
			return v;
		String items[] = s.split(",");
		for(int i = 0; i < items.length; i++)
			if(items[i].trim().length() > 0)
				v.add(items[i].trim());
		return v;
	}

	static String join(Vector v)
	{
		return String.join(",", v);
	}

	static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
