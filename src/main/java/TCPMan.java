/**
 * Code page manager. The fonts hold their glyphs in Latin-1 order; a font with code page c > 0
 * draws file byte 128+j with glyph tables[c-1][j]. decode turns bytes into glyph chars, one char
 * per byte, normalize makes the search key and convert turns typed text into glyph chars.
 */
public class TCPMan {

	/**
	 * One table per code page. Code page 1 is Windows-1252: bytes 0xA0..0xFF are the Latin-1
	 * glyphs themselves, 0x80..0x9F get the nearest Latin-1 glyph.
	 */
	public static byte[][] tables;

	//the Unicode chars of Windows-1252 bytes 0x80..0x9F, and the glyphs drawn for them
	private static final String WINDOWS1252_CHARS="\u20ac\u0081\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u008d\u017d\u008f"
			+"\u0090\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u009d\u017e\u0178";
	private static final String WINDOWS1252_GLYPHS="E?,f\".++^%S<O?Z?"+"?''\"\"\u00b7--~Ts>o?zY";

	public TCPMan() {

		//build the table of code page 1
		byte[] table=new byte[128];
		for (int j=0;j<128;j++) {
			if (j<32) {
				table[j]=(byte)WINDOWS1252_GLYPHS.charAt(j);
			} else {
				table[j]=(byte)(128+j);
			}
		}
		tables=new byte[][]{table};

	}

	/**
	 * Exactly one char per byte; reversed bytes (stored last first) come out in reading order.
	 * Mode 1 also folds case as normalize does.
	 */
	public String decode(int mode,boolean flag,byte codePage,byte[] data,int offset,int length,boolean reversed) {
		char[] chars=new char[length];
		for (int i=0;i<length;i++) {
			int b=data[reversed?offset+length-1-i:offset+i]&255;
			if ((b>=128)&&(codePage>0)) b=tables[codePage-1][b-128]&255;
			chars[i]=(char)b;
		}
		if (mode==1) return foldCase(chars);
		return new String(chars);
	}

	//the search key: glyph chars in lower case
	public String normalize(String text) {
		return foldCase(convert(text).toCharArray());
	}

	//typed text into glyph chars; a char with no glyph becomes '?'
	public String convert(String text) {
		char[] chars=text.toCharArray();
		for (int i=0;i<chars.length;i++) {
			char c=chars[i];
			if ((c>=128)&&(c<160)) {
				//a raw Windows-1252 byte
				chars[i]=(char)(tables[0][c-128]&255);
			} else if (c>255) {
				int index=WINDOWS1252_CHARS.indexOf(c);
				chars[i]=(index>=0)?(char)(tables[0][index]&255):'?';
			}
		}
		return new String(chars);
	}

	//Latin-1 upper case letters to lower case
	private static String foldCase(char[] chars) {
		for (int i=0;i<chars.length;i++) {
			char c=chars[i];
			if (((c>='A')&&(c<='Z'))||((c>=0xC0)&&(c<=0xDE)&&(c!=0xD7))) chars[i]=(char)(c+32);
		}
		return new String(chars);
	}

}
