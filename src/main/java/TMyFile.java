/**
 * A book or state file read byte by byte in both directions. The bytes in memory are data,
 * holding the file from offset dataStart on; a subclass that keeps only a window of the file
 * overrides load. Writes go to data and need the whole file in memory (state files). Callers
 * lock on the file object.
 */
public abstract class TMyFile {

	public int length;
	protected int position;
	protected byte[] data;
	protected int dataStart; //file offset of data[0]
	protected int dataLength; //bytes of data that hold the file
	protected boolean changed; //written since the last flush
	private boolean aborted; //the running read ends early until the next seek

	//resource: and resource2: paths are jar resources, anything else a file through JSR-75
	public static TMyFile open(String path) throws Exception {
		if (TMyResourceFile.isResource(path)) return new TMyResourceFile(path);
		return new TMyMMCFile(path,false);
	}

	//the name of the book's state file: the path with every char that a file name may not hold as '_'
	public static String getStateFileName(String bookPath) {
		char[] name=bookPath.toCharArray();
		for (int i=0;i<name.length;i++) {
			char c=name[i];
			if (!(((c>='a')&&(c<='z'))||((c>='A')&&(c<='Z'))||((c>='0')&&(c<='9'))||(c=='.'))) name[i]='_';
		}
		return new String(name)+".st";
	}

	//brings the bytes around pos into data; false if they cannot be had
	protected boolean load(int pos) {
		//all the file is in memory
		return false;
	}

	public abstract void close();

	public int position() {
		return position;
	}

	public void seek(int pos) {
		position=pos;
		aborted=false;
	}

	public boolean isEof() {
		return position>=length;
	}

	public void abort() {
		aborted=true;
	}

	//true if the byte at pos is in data
	private boolean available(int pos) {
		if (aborted||(pos<0)||(pos>=length)) return false;
		if ((pos>=dataStart)&&(pos<dataStart+dataLength)) return true;
		return load(pos);
	}

	//the byte at the position into buffer[index], then position+1; false at the end
	public boolean readNext(byte[] buffer,int index) {
		if (!available(position)) return false;
		buffer[index]=data[position-dataStart];
		position++;
		return true;
	}

	//position-1, then the byte there into buffer[index]; false at the start
	public boolean readPrevious(byte[] buffer,int index) {
		if (!available(position-1)) return false;
		position--;
		buffer[index]=data[position-dataStart];
		return true;
	}

	//returns the count read
	public int read(byte[] buffer,int offset,int count) {
		int done=0;
		while ((done<count)&&available(position)) {
			int n=Math.min(count-done,dataStart+dataLength-position);
			System.arraycopy(data,position-dataStart,buffer,offset+done,n);
			position+=n;
			done+=n;
		}
		return done;
	}

	public byte readByte() throws Exception {
		byte[] b=new byte[1];
		if (!readNext(b,0)) throw new Exception("End of file");
		return b[0];
	}

	//big-endian, as DataOutput writes it
	public int readInt() throws Exception {
		int value=0;
		for (int i=0;i<4;i++) {
			value=(value<<8)|(readByte()&255);
		}
		return value;
	}

	public void writeByte(byte value) {
		write(new byte[]{value},0,1);
	}

	public void writeInt(int value) {
		write(new byte[]{(byte)(value>>24),(byte)(value>>16),(byte)(value>>8),(byte)value},0,4);
	}

	public void write(byte[] buffer,int offset,int count) {
		if (position+count>data.length) {
			byte[] larger=new byte[position+count+64];
			System.arraycopy(data,0,larger,0,dataLength);
			data=larger;
		}
		System.arraycopy(buffer,offset,data,position,count);
		position+=count;
		if (position>length) {
			length=position;
			dataLength=length;
		}
		changed=true;
	}

}
