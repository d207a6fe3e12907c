/*
 * Stands in for the SolroTor server and client library (the scm.eclipse.wrappers
 * classes of SpectrumSCM). The directory tree of a generic: every file is a record
 * folder <project>/files/<id> holding info.txt (path, binary flag, head version, the
 * generics sharing it), one file per version and locks.txt.
 */
package scm.eclipse.wrappers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.CRC32;

public class SpectrumSCM_TreeWrapper
{
	public static void loadSourceTree(Vector server) throws Exception
	{
		SpectrumSCM_AuthManager.session(server);
	}

	/* The top-level directories: [name, fullPath] */
	public static Vector getMembers(Vector server) throws Exception
	{
		TreeSet dirs = new TreeSet();
		Iterator it = files(server).keySet().iterator();
		while(it.hasNext())
		{
			String path = (String)it.next();
			if(path.indexOf('/') > 0)
				dirs.add(path.substring(0, path.indexOf('/')));
		}
		Vector result = new Vector();
		it = dirs.iterator();
		while(it.hasNext())
		{
			String name = (String)it.next();
			result.add(entry(name, name));
		}
		return result;
	}

	/* [Vector[dirCount, fileCount]], then the dirs [name, fullPath], then the files
	   [name, binary, version, unused, number of generics sharing the file] */
	public static Vector getMembers(Vector server, String dirFullPath) throws Exception
	{
		String prefix = norm(dirFullPath) + "/";
		TreeSet dirs = new TreeSet();
		Vector files = new Vector();
		TreeMap all = files(server);
		Iterator it = all.keySet().iterator();
		while(it.hasNext())
		{
			String path = (String)it.next();
			if(!path.startsWith(prefix))
				continue;
			String rest = path.substring(prefix.length());
			if(rest.indexOf('/') != -1)
			{
				dirs.add(rest.substring(0, rest.indexOf('/')));
				continue;
			}
			Map info = info((File)all.get(path));
			Vector val = new Vector();
			val.add(rest);
			val.add(Boolean.valueOf("true".equals(info.get("binary"))));
			val.add(info.get("head"));
			val.add("");
			val.add(Integer.valueOf(SpectrumSCM_AuthManager.list((String)info.get("generics")).size()));
			files.add(val);
		}
		Vector result = new Vector();
		if(dirs.size() + files.size() == 0)
			return result;
		result.add(entry(Integer.valueOf(dirs.size()), Integer.valueOf(files.size())));
		it = dirs.iterator();
		while(it.hasNext())
		{
			String name = (String)it.next();
			result.add(entry(name, prefix + name));
		}
		result.addAll(files);
		return result;
	}

	/* Fresh [dir, name, version, "BINARY"|"ASCII", CRC] per file under dirPath */
	public static Vector getAllFiles(Vector server, String dirPath, boolean recurse) throws Exception
	{
		String dir = norm(dirPath);
		String prefix = dir.length() == 0 ? "" : dir + "/";
		boolean found = false;
		Vector result = new Vector();
		TreeMap all = files(server);
		Iterator it = all.keySet().iterator();
		while(it.hasNext())
		{
			String path = (String)it.next();
			if(!path.startsWith(prefix))
				continue;
			found = true;
			if(!recurse && path.indexOf('/', prefix.length()) != -1)
				continue;
			File rec = (File)all.get(path);
			Map info = info(rec);
			boolean binary = "true".equals(info.get("binary"));
			int i = path.lastIndexOf('/');
			Vector val = new Vector();
			val.add(i == -1 ? "" : path.substring(0, i));
			val.add(path.substring(i + 1));
			val.add(info.get("head"));
			val.add(binary ? "BINARY" : "ASCII");
			val.add(crc(content(rec, (String)info.get("head")), !binary));
			result.add(val);
		}
		if(!found)
			throw new Exception("Could not locate directory " + dirPath);
		return result;
	}

	/* ---- shared with SpectrumSCM_FileWrapper ---- */

	/* Repository path -> record folder, for the files of the server's generic */
	static TreeMap files(Vector server) throws Exception
	{
		return files(SpectrumSCM_AuthManager.session(server), (String)server.get(4));
	}

	static TreeMap files(File project, String generic) throws IOException
	{
		TreeMap map = new TreeMap();
		File recs[] = new File(project, "files").listFiles();
		for(int i = 0; recs != null && i < recs.length; i++)
		{
			Map info = info(recs[i]);
			if(SpectrumSCM_AuthManager.list((String)info.get("generics")).contains(generic))
				map.put(info.get("path"), recs[i]);
		}
		return map;
	}

	static File find(Vector server, String dir, String name) throws Exception
	{
		return (File)files(server).get(path(dir, name));
	}

	static Map info(File rec) throws IOException
	{
		return SpectrumSCM_AuthManager.read(new File(rec, "info.txt"));
	}

	static byte[] content(File rec, String version) throws IOException
	{
		return Files.readAllBytes(new File(rec, version).toPath());
	}

	/* Repository form of a directory: '/' separators, none leading or trailing */
	static String norm(String dir)
	{
		if(dir == null)
			return "";
		dir = dir.replace(File.separatorChar, '/').replace('\\', '/');
		while(dir.startsWith("/"))
			dir = dir.substring(1);
		while(dir.endsWith("/"))
			dir = dir.substring(0, dir.length() - 1);
		return dir;
	}

	static String path(String dir, String name)
	{
		dir = norm(dir);
		return dir.length() == 0 ? name : dir + "/" + name;
	}

	/* CRC32 of the content; for ASCII, CR LF and lone CR count as LF */
	static String crc(byte[] data, boolean ascii)
	{
		CRC32 crc = new CRC32();
		for(int i = 0; i < data.length; i++)
		{
			if(ascii && data[i] == '\r')
			{
				if(i + 1 < data.length && data[i + 1] == '\n')
					continue;
				crc.update('\n');
			}
			else
				crc.update(data[i]);
		}
		return Long.toString(crc.getValue());
	}

	private static Vector entry(Object a, Object b)
	{
		Vector v = new Vector();
		v.add(a);
		v.add(b);
		return v;
	}
}
