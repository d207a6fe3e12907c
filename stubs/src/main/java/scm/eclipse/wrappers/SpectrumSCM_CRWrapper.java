/*
 * Stands in for the SolroTor server and client library (the scm.eclipse.wrappers
 * classes of SpectrumSCM). Change requests: <project>/crs/<number>.txt holds header,
 * description, creator, date, createPhase, currentPhase, assignee, attr.<name> and
 * note.<n>; the CR's name is its number.
 */
package scm.eclipse.wrappers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class SpectrumSCM_CRWrapper
{
	/* The CRs assigned to the user: [number, name, header, description, creator,
	   createDate, createPhase, currentPhase, attributes] */
	public static Vector getCRs(Vector server) throws Exception
	{
		File project = SpectrumSCM_AuthManager.session(server);
		Vector result = new Vector();
		String names[] = new File(project, "crs").list();
		int numbers[] = new int[names == null ? 0 : names.length];
		for(int i = 0; i < numbers.length; i++)
			numbers[i] = Integer.parseInt(names[i].substring(0, names[i].indexOf('.')));
		Arrays.sort(numbers);
		for(int i = 0; i < numbers.length; i++)
		{
			Map cr = SpectrumSCM_AuthManager.read(new File(project, "crs/" + numbers[i] + ".txt"));
			if(!server.get(2).equals(cr.get("assignee")))
				continue;
			Vector val = new Vector();
			val.add(Integer.valueOf(numbers[i]));
			val.add("" + numbers[i]);
			val.add(cr.get("header"));
			val.add(cr.get("description"));
			val.add(cr.get("creator"));
			val.add(cr.get("date"));
			val.add(cr.get("createPhase"));
			val.add(cr.get("currentPhase"));
			HashMap attribs = new LinkedHashMap();
			Iterator it = cr.keySet().iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				if(key.startsWith("attr."))
					attribs.put(key.substring(5), cr.get(key));
			}
			val.add(attribs);
			result.add(val);
		}
		return result;
	}

	/* [phases, attribute name -> allowed values] */
	public static Vector getCRVector(Vector server) throws Exception
	{
		File project = SpectrumSCM_AuthManager.session(server);
		Map defs = SpectrumSCM_AuthManager.read(new File(project, "attributes.txt"));
		LinkedHashMap attribs = new LinkedHashMap();
		Iterator it = defs.keySet().iterator();
		while(it.hasNext())
		{
			String name = (String)it.next();
			attribs.put(name, SpectrumSCM_AuthManager.list((String)defs.get(name)));
		}
		Vector result = new Vector();
		result.add(getLCPhases(server));
		result.add(attribs);
		return result;
	}

	/* values: [header, identified phase, assignment phase, description, attributes] */
	public static void createCR(Vector server, Vector values) throws Exception
	{
		File project = SpectrumSCM_AuthManager.session(server);
		if(!SpectrumSCM_AuthManager.perm(server, "create"))
			throw new Exception("User " + server.get(2) + " does not have permission to create CRs");
		String header = (String)values.get(0);
		if(header == null || header.trim().length() == 0)
			throw new Exception("Header cannot be empty");
		Vector phases = getLCPhases(server);
		if(!phases.contains(values.get(1)) || !phases.contains(values.get(2)))
			throw new Exception("Unknown lifecycle phase");
		int number = 1;
		while(new File(project, "crs/" + number + ".txt").exists())
			number++;
		LinkedHashMap cr = new LinkedHashMap();
		cr.put("header", header);
		cr.put("description", values.get(3));
		cr.put("creator", server.get(2));
		cr.put("date", SpectrumSCM_AuthManager.now());
		cr.put("createPhase", values.get(1));
		cr.put("currentPhase", values.get(2));
		cr.put("assignee", server.get(2));
		Map attribs = (Map)values.get(4);
		Iterator it = attribs.keySet().iterator();
		while(it.hasNext())
		{
			String name = (String)it.next();
			cr.put("attr." + name, attribs.get(name));
		}
		SpectrumSCM_AuthManager.write(new File(project, "crs/" + number + ".txt"), cr);
	}

	public static void addCRNote(Vector server, String crName, int crNumber, String note) throws Exception
	{
		File f = cr(server, crName);
		LinkedHashMap cr = SpectrumSCM_AuthManager.read(f);
		note(cr, (String)server.get(2), note);
		SpectrumSCM_AuthManager.write(f, cr);
	}

	/* args: [project, CR name]; an HTML page with the CR's fields and notes */
	public static String runReport(Vector server, Vector args) throws Exception
	{
		File project = new File(SpectrumSCM_AuthManager.session(server).getParentFile(), (String)args.get(0));
		File f = new File(project, "crs/" + args.get(1) + ".txt");
		if(!f.isFile())
			throw new Exception("CR " + args.get(1) + " does not exist in project " + args.get(0));
		Map cr = SpectrumSCM_AuthManager.read(f);
		StringBuffer html = new StringBuffer();
		html.append("<html><head><title>CR " + args.get(1) + "</title></head><body>\n");
		html.append("<h1>Change Request " + args.get(1) + " (" + html((String)args.get(0)) + ")</h1>\n<table border=\"1\">\n");
		String fields[] = { "header", "Header", "description", "Description", "creator", "Created by", "date", "Created on",
				"createPhase", "Identified phase", "currentPhase", "Current phase", "assignee", "Assigned to" };
		for(int i = 0; i < fields.length; i += 2)
			html.append("<tr><th>" + fields[i + 1] + "</th><td>" + html((String)cr.get(fields[i])) + "</td></tr>\n");
		Iterator it = cr.keySet().iterator();
		while(it.hasNext())
		{
			String key = (String)it.next();
			if(key.startsWith("attr."))
				html.append("<tr><th>" + html(key.substring(5)) + "</th><td>" + html((String)cr.get(key)) + "</td></tr>\n");
		}
		html.append("</table>\n<h2>Notes</h2>\n<ul>\n");
		for(int n = 1; cr.containsKey("note." + n); n++)
			html.append("<li>" + html((String)cr.get("note." + n)) + "</li>\n");
		html.append("</ul>\n</body></html>\n");
		return html.toString();
	}

	public static Vector getProjectUsers(Vector server) throws Exception
	{
		File project = SpectrumSCM_AuthManager.session(server);
		return SpectrumSCM_AuthManager.list((String)SpectrumSCM_AuthManager.read(new File(project, "project.txt")).get("users"));
	}

	public static Vector getLCPhases(Vector server) throws Exception
	{
		File project = SpectrumSCM_AuthManager.session(server);
		return SpectrumSCM_AuthManager.list((String)SpectrumSCM_AuthManager.read(new File(project, "project.txt")).get("phases"));
	}

	public static void assignCR(Vector server, String crName, int crNumber, String user, String phase, String desc) throws Exception
	{
		File f = cr(server, crName);
		String self = (String)server.get(2);
		if(!SpectrumSCM_AuthManager.perm(server, "assignOthers")
				&& !(user.equals(self) && SpectrumSCM_AuthManager.perm(server, "selfAssign")))
			throw new Exception("User " + self + " does not have permission to assign CRs to " + user);
		if(!getProjectUsers(server).contains(user))
			throw new Exception("Unknown user " + user);
		if(!getLCPhases(server).contains(phase) && !phase.equals("Completed") && !phase.equals("Killed"))
			throw new Exception("Unknown lifecycle phase " + phase);
		LinkedHashMap cr = SpectrumSCM_AuthManager.read(f);
		cr.put("assignee", user);
		cr.put("currentPhase", phase);
		note(cr, self, "Assigned to " + user + " in phase " + phase + (desc.trim().length() == 0 ? "" : ": " + desc));
		SpectrumSCM_AuthManager.write(f, cr);
	}

	/* Moves the CR to the next phase; after the last one it is Completed */
	public static void progressCR(Vector server, String crName, int crNumber, String desc) throws Exception
	{
		File f = cr(server, crName);
		LinkedHashMap cr = SpectrumSCM_AuthManager.read(f);
		String phase = (String)cr.get("currentPhase");
		if(phase.equals("Completed") || phase.equals("Killed"))
			throw new Exception("CR " + crName + " is already " + phase);
		Vector phases = getLCPhases(server);
		int i = phases.indexOf(phase);
		phase = (i == -1 || i + 1 == phases.size()) ? "Completed" : (String)phases.get(i + 1);
		cr.put("currentPhase", phase);
		note(cr, (String)server.get(2), "Progressed to " + phase + (desc.trim().length() == 0 ? "" : ": " + desc));
		SpectrumSCM_AuthManager.write(f, cr);
	}

	/* The CR's file, which must exist */
	static File cr(Vector server, String crName) throws Exception
	{
		File f = new File(SpectrumSCM_AuthManager.session(server), "crs/" + crName + ".txt");
		if(!f.isFile())
			throw new Exception("CR " + crName + " does not exist in project " + server.get(3));
		return f;
	}

	private static void note(Map cr, String user, String text)
	{
		int n = 1;
		while(cr.containsKey("note." + n))
			n++;
		cr.put("note." + n, SpectrumSCM_AuthManager.now() + " " + user + ": " + text);
	}

	private static String html(String s)
	{
		if(s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}
}
