/*
 * Stands in for the SolroTor server and client library (the scm.eclipse.wrappers
 * classes of SpectrumSCM). File operations on the record folders described in
 * SpectrumSCM_TreeWrapper. A line of locks.txt is user,CR,prefFlag,version,generic;
 * prefFlag 1 uncommon, 2 common (both serial), 3 common concurrent.
 */
package scm.eclipse.wrappers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SpectrumSCM_FileWrapper
{
	public static void unlockFile(Vector server, String relDir, String fileName) throws Exception
	{
		File rec = SpectrumSCM_TreeWrapper.find(server, relDir, fileName);
		if(rec == null)
			throw new Exception("Error locating file " + fileName);
		Vector locks = locks(rec);
		String lock[] = lockOf(locks, (String)server.get(2));
		if(lock == null)
			throw new Exception("UnlockError: " + fileName + " is not out for edit");
		locks.remove(lock);
		setLocks(rec, locks);
	}

	public static void checkoutFile(Vector server, String relDir, String targetLocalPath, String crName, int prefFlag) throws Exception
	{
		File target = new File(targetLocalPath);
		String name = target.getName();
		File rec = SpectrumSCM_TreeWrapper.find(server, relDir, name);
		if(rec == null)
			throw new Exception(name + " not found in directory " + relDir);
		SpectrumSCM_CRWrapper.cr(server, crName);
		if(target.exists() && writable(target))
			throw new Exception(targetLocalPath + " is writable and cannot be checked out");
		String user = (String)server.get(2);
		Vector locks = locks(rec);
		for(int i = 0; i < locks.size(); i++)
		{
			String lock[] = (String[])locks.get(i);
			if(!lock[2].equals("3"))
				throw new Exception(name + " is out for serial edit by " + lock[0] + " under CR " + lock[1]);
		}
		if(locks.size() > 0 && prefFlag != 3)
			throw new Exception(name + " has multiple concurrent editors");
		locks.remove(lockOf(locks, user));
		String head = (String)SpectrumSCM_TreeWrapper.info(rec).get("head");
		try
		{
			put(target, SpectrumSCM_TreeWrapper.content(rec, head), true);
		}
		catch(IOException e)
		{
			throw new Exception("Get source file failed for " + name + ": " + e.getMessage());
		}
		locks.add(new String[] { user, crName, "" + prefFlag, head, (String)server.get(4) });
		setLocks(rec, locks);
	}

	public static void checkinFile(Vector server, String relDir, String localPath) throws Exception
	{
		checkin(server, relDir, localPath, false);
	}

	public static void checkinConcurrent(Vector server, String relDir, String localPath) throws Exception
	{
		checkin(server, relDir, localPath, true);
	}

	public static void addSource(Vector server, String relDir, String localPath, String crName, Vector commonGenerics) throws Exception
	{
		File project = SpectrumSCM_AuthManager.session(server);
		SpectrumSCM_CRWrapper.cr(server, crName);
		String path = SpectrumSCM_TreeWrapper.path(relDir, new File(localPath).getName());
		Vector known = SpectrumSCM_AuthManager.getRelativeGenerics(server);
		Vector generics = new Vector();
		generics.add(server.get(4));
		for(int i = 0; commonGenerics != null && i < commonGenerics.size(); i++)
		{
			if(!known.contains(commonGenerics.get(i)))
				throw new Exception("Unknown generic " + commonGenerics.get(i));
			if(!generics.contains(commonGenerics.get(i)))
				generics.add(commonGenerics.get(i));
		}
		for(int i = 0; i < generics.size(); i++)
			if(SpectrumSCM_TreeWrapper.files(project, (String)generics.get(i)).containsKey(path))
				throw new Exception(path + " already exists in generic " + generics.get(i));
		File rec = newRecord(project);
		LinkedHashMap info = new LinkedHashMap();
		info.put("path", path);
		info.put("binary", "" + isBinary(localPath));
		info.put("generics", SpectrumSCM_AuthManager.join(generics));
		info.put("head", "0");
		SpectrumSCM_AuthManager.write(new File(rec, "info.txt"), info);
		addVersion(rec, Files.readAllBytes(new File(localPath).toPath()), (String)server.get(2), crName);
	}

	public static boolean isFileForAdd(Vector server, String relDir, String localPath) throws Exception
	{
		return SpectrumSCM_TreeWrapper.find(server, relDir, new File(localPath).getName()) == null;
	}

	public static void replacewithFile(Vector server, String relDir, String localPath, String version) throws Exception
	{
		File target = new File(localPath);
		File rec = record(server, relDir, target.getName());
		put(target, SpectrumSCM_TreeWrapper.content(rec, version(rec, version)), false);
	}

	/* The versions, newest first */
	public static Vector getFileVersions(Vector server, String relDir, String localPath) throws Exception
	{
		File rec = record(server, relDir, new File(localPath).getName());
		Vector versions = new Vector();
		for(int v = Integer.parseInt(version(rec, null)); v > 0; v--)
			versions.add("" + v);
		return versions;
	}

	/* [temp file path, name, repository path, version] */
	public static Vector createTempFile(Vector server, String dir, String fileName, String version) throws Exception
	{
		File rec = record(server, dir, fileName);
		version = version(rec, version);
		File temp = new File(Files.createTempDirectory("sscm").toFile(), fileName);
		put(temp, SpectrumSCM_TreeWrapper.content(rec, version), true);
		Vector result = new Vector();
		result.add(temp.getAbsolutePath());
		result.add(fileName);
		result.add(SpectrumSCM_TreeWrapper.path(dir, fileName));
		result.add(version);
		return result;
	}

	public static String getCRC(String localCanonicalPath, String type) throws Exception
	{
		return SpectrumSCM_TreeWrapper.crc(Files.readAllBytes(new File(localCanonicalPath).toPath()), !"BINARY".equals(type));
	}

	public static boolean isBinary(String localPath) throws Exception
	{
		byte data[] = Files.readAllBytes(new File(localPath).toPath());
		for(int i = 0; i < data.length; i++)
			if(data[i] == 0)
				return true;
		return false;
	}

	/* Writes the head revision of repoDir/<last segment of the target> */
	public static void writeFile(Vector server, String repoDir, String localTargetPath) throws Exception
	{
		File target = new File(localTargetPath);
		if(!SpectrumSCM_AuthManager.perm(server, "extract"))
			throw new Exception("Inadequate permissions to view file " + SpectrumSCM_TreeWrapper.path(repoDir, target.getName()));
		File rec = record(server, repoDir, target.getName());
		put(target, SpectrumSCM_TreeWrapper.content(rec, version(rec, null)), false);
	}

	/* ---- helpers ---- */

	private static void checkin(Vector server, String relDir, String localPath, boolean force) throws Exception
	{
		String name = new File(localPath).getName();
		String user = (String)server.get(2);
		File rec = SpectrumSCM_TreeWrapper.find(server, relDir, name);
		if(rec == null)
			throw new Exception("CheckinError: " + name + " not found in directory " + relDir);
		Vector locks = locks(rec);
		String lock[] = lockOf(locks, user);
		if(lock == null)
			throw new Exception("CheckinError: " + name + " is not checked out by " + user);
		byte data[] = Files.readAllBytes(new File(localPath).toPath());
		Map info = SpectrumSCM_TreeWrapper.info(rec);
		String head = (String)info.get("head");
		if(Arrays.equals(data, SpectrumSCM_TreeWrapper.content(rec, head)))
		{
			locks.remove(lock);
			setLocks(rec, locks);
			throw new Exception("No differences detected in " + name);
		}
		if(lock[2].equals("3") && !lock[3].equals(head) && !force)
			throw new Exception("ConcurrentCheckout: " + name + " was checked out at version " + lock[3] + ", the head is now version " + head);
		locks.remove(lock);
		setLocks(rec, locks);
		Vector generics = SpectrumSCM_AuthManager.list((String)info.get("generics"));
		if(lock[2].equals("1") && generics.size() > 1)
		{
			// Uncommon check-in: the file gets its own record in this generic
			generics.remove(lock[4]);
			info.put("generics", SpectrumSCM_AuthManager.join(generics));
			SpectrumSCM_AuthManager.write(new File(rec, "info.txt"), info);
			File copy = newRecord(rec.getParentFile().getParentFile());
			File all[] = rec.listFiles();
			for(int i = 0; i < all.length; i++)
				if(!all[i].getName().equals("locks.txt"))
					Files.copy(all[i].toPath(), new File(copy, all[i].getName()).toPath());
			info.put("generics", lock[4]);
			SpectrumSCM_AuthManager.write(new File(copy, "info.txt"), info);
			rec = copy;
		}
		addVersion(rec, data, user, lock[1]);
	}

	private static void addVersion(File rec, byte data[], String user, String crName) throws IOException
	{
		Map info = SpectrumSCM_TreeWrapper.info(rec);
		String version = "" + (Integer.parseInt((String)info.get("head")) + 1);
		Files.write(new File(rec, version).toPath(), data);
		info.put("head", version);
		info.put("v" + version, user + "," + crName + "," + SpectrumSCM_AuthManager.now());
		SpectrumSCM_AuthManager.write(new File(rec, "info.txt"), info);
	}

	private static File newRecord(File project)
	{
		int id = 1;
		while(new File(project, "files/" + id).exists())
			id++;
		File rec = new File(project, "files/" + id);
		rec.mkdirs();
		return rec;
	}

	private static File record(Vector server, String dir, String name) throws Exception
	{
		File rec = SpectrumSCM_TreeWrapper.find(server, dir, name);
		if(rec == null)
			throw new Exception("Error locating file " + name);
		return rec;
	}

	/* The given version (null = head), checked */
	private static String version(File rec, String version) throws Exception
	{
		if(version == null)
			version = (String)SpectrumSCM_TreeWrapper.info(rec).get("head");
		if(!version.matches("[0-9]+") || !new File(rec, version).isFile())
			throw new Exception("Version " + version + " does not exist");
		return version;
	}

	/* Writes the content, creating parent folders and overwriting read-only files */
	private static void put(File target, byte data[], boolean writable) throws IOException
	{
		File parent = target.getAbsoluteFile().getParentFile();
		parent.mkdirs();
		if(target.exists())
			target.setWritable(true);
		Files.write(target.toPath(), data);
		target.setWritable(writable);
	}

	/* The owner's write bit, not File.canWrite(), which is always true for root */
	private static boolean writable(File f) throws IOException
	{
		try
		{
			return Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE);
		}
		catch(UnsupportedOperationException e)
		{
			return f.canWrite();
		}
	}

	private static Vector locks(File rec) throws IOException
	{
		Vector locks = new Vector();
		File f = new File(rec, "locks.txt");
		if(!f.isFile())
			return locks;
		List lines = Files.readAllLines(f.toPath());
		for(int i = 0; i < lines.size(); i++)
			if(((String)lines.get(i)).trim().length() > 0)
				locks.add(((String)lines.get(i)).trim().split(","));
		return locks;
	}

	private static void setLocks(File rec, Vector locks) throws IOException
	{
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < locks.size(); i++)
			buf.append(String.join(",", (String[])locks.get(i)) + "\n");
		Files.write(new File(rec, "locks.txt").toPath(), buf.toString().getBytes());
	}

	private static String[] lockOf(Vector locks, String user)
	{
		for(int i = 0; i < locks.size(); i++)
			if(((String[])locks.get(i))[0].equals(user))
				return (String[])locks.get(i);
		return null;
	}
}
