import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A jar resource, read into memory: "resource:res/x" and "resource2:res/x" are /res/x.
 */
public class TMyResourceFile extends TMyFile {

	public static boolean isResource(String path) {
		return path.startsWith("resource:")||path.startsWith("resource2:");
	}

	public TMyResourceFile(String path) throws Exception {
		InputStream in=getClass().getResourceAsStream("/"+path.substring(path.indexOf(':')+1));
		if (in==null) throw new IOException("No resource "+path);
		data=readAll(in);
		length=data.length;
		dataLength=length;
	}

	public void close() {
		data=null;
		dataLength=0;
	}

	//the lines of a jar resource, one char per byte, without their line ends
	public static String[] readLines(String path) throws Exception {
		byte[] data=new TMyResourceFile(path).data;
		Vector lines=new Vector();
		int start=0;
		for (int i=0;i<data.length;i++) {
			if (data[i]==10) {
				int end=((i>start)&&(data[i-1]==13))?i-1:i;
				lines.addElement(hxshared.toText(data,start,end-start));
				start=i+1;
			}
		}
		if (start<data.length) lines.addElement(hxshared.toText(data,start,data.length-start));
		String[] result=new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	//every byte of a stream, which is closed
	public static byte[] readAll(InputStream in) throws IOException {
		byte[] buffer=new byte[4096];
		int count=0;
		try {
			int n;
			while ((n=in.read(buffer,count,buffer.length-count))>=0) {
				count+=n;
				if (count==buffer.length) {
					byte[] larger=new byte[buffer.length*2];
					System.arraycopy(buffer,0,larger,0,count);
					buffer=larger;
				}
			}
		} finally {
			in.close();
		}
		byte[] result=new byte[count];
		System.arraycopy(buffer,0,result,0,count);
		return result;
	}

}
