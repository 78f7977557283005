import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A file through JSR-75. A book keeps a window of WINDOW bytes in memory and reads the window
 * around a position when it is needed; a state file is held whole and written back by flush.
 */
public class TMyMMCFile extends TMyFile {

	private static final int WINDOW=4096;
	private static Vector openFiles=new Vector();

	private FileConnection connection;
	private boolean whole; //all the file is in data

	//url is a file:/// url; a state file is created if missing and read whole
	public TMyMMCFile(String url,boolean stateFile) throws Exception {
		connection=(FileConnection)Connector.open(url);
		if (!connection.exists()) {
			if (!stateFile) {
				connection.close();
				throw new IOException("No file "+url);
			}
			connection.create();
		}
		length=(int)connection.fileSize();
		whole=stateFile;
		if (whole) {
			data=TMyResourceFile.readAll(connection.openInputStream());
			dataLength=data.length;
		} else {
			data=new byte[WINDOW];
		}
		openFiles.addElement(this);
	}

	//JSR-75 FileConnection present
	public static boolean isSupported() {
		return System.getProperty("microedition.io.file.FileConnection.version")!=null;
	}

	//the state file on the first file root; null if there is no file system
	public static TMyFile openStateFile(String name) {
		try {
			if (!isSupported()) return null;
			Enumeration roots=FileSystemRegistry.listRoots();
			if (!roots.hasMoreElements()) return null;
			return new TMyMMCFile("file:///"+roots.nextElement()+name,true);
		} catch (SecurityException e) {
			//the next menu paint shows ACCESS DENIED
			Displayable1.accessDenied=true;
		} catch (Exception e) {}
		return null;
	}

	//a line for the about box: the number of state files and the free space of their root
	public static String readStatistics() {
		try {
			if (isSupported()) {
				Enumeration roots=FileSystemRegistry.listRoots();
				if (roots.hasMoreElements()) {
					FileConnection root=(FileConnection)Connector.open("file:///"+roots.nextElement());
					try {
						int count=0;
						for (Enumeration e=root.list();e.hasMoreElements();) {
							if (((String)e.nextElement()).endsWith(".st")) count++;
						}
						return count+Common.strings[62]+(root.availableSize()/1024)+Common.strings[63];
					} finally {
						root.close();
					}
				}
			}
		} catch (SecurityException e) {
			Displayable1.accessDenied=true;
		} catch (Exception e) {}
		return Common.strings[64];
	}

	//write the changes of every open file
	public static void flushAll() {
		for (int i=0;i<openFiles.size();i++) {
			((TMyMMCFile)openFiles.elementAt(i)).flush();
		}
	}

	private void flush() {
		if (!changed) return;
		try {
			OutputStream out=connection.openOutputStream();
			try {
				out.write(data,0,length);
			} finally {
				out.close();
			}
			changed=false;
		} catch (Exception e) {}
	}

	//reads the window that holds pos
	protected boolean load(int pos) {
		if (whole) return false;
		try {
			InputStream in=connection.openInputStream();
			try {
				int start=pos-(pos%WINDOW);
				long skipped=0;
				while (skipped<start) {
					long n=in.skip(start-skipped);
					if (n<=0) return false;
					skipped+=n;
				}
				dataLength=0;
				int count=0;
				int n;
				while ((count<WINDOW)&&((n=in.read(data,count,WINDOW-count))>0)) {
					count+=n;
				}
				dataStart=start;
				dataLength=count;
			} finally {
				in.close();
			}
			return (pos>=dataStart)&&(pos<dataStart+dataLength);
		} catch (Exception e) {
			return false;
		}
	}

	public void close() {
		flush();
		openFiles.removeElement(this);
		try {
			connection.close();
		} catch (Exception e) {}
	}

}
