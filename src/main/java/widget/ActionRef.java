package widget;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ActionRef {
	public int kind;

	public int major;

	public int minor;

	public Object[] args;

	public ActionRef() {
	}

	/**
	 * Is this a plain URL reference whose URL is null or empty?
	 */
	public boolean isBlank() {
		return kind == 1 && (null == args || null == args[0] || "".equals(args[0]));
	}

	public ActionRef(int kind) {
		this.kind = kind;
	}

	public ActionRef(int kind, int major, int minor) {
		this.kind = kind;
		this.major = major;
		this.minor = minor;
	}

	/**
	 * A negative header length marks the binary form. Otherwise the header is the byte length of
	 * encoded text that is expanded and parsed like a URL.
	 */
	public ActionRef(DataInputStream in, Object[] extraData, Hashtable dynamicValues) throws IOException {
		int headerLen = in.readShort();
		if (headerLen < 0) {
			kind = in.readInt();
			major = in.readInt();
			minor = in.readInt();
			// Up to 255 arguments. An unknown argument type leaves its slot null.
			int argCount = in.readUnsignedByte();
			if (argCount > 0) {
				args = new Object[argCount];
				for (int n = 0; n < argCount; ++n) {
					int aType = in.readUnsignedByte();
					switch (aType) {
					case 1:
						// String
						args[n] = Engine.getExpander().expand(in.readUTF(), extraData, dynamicValues);
						break;
					case 2:
						// Byte array
						int valueLen = in.readUnsignedShort();
						byte[] largeBytes = new byte[valueLen];
						in.readFully(largeBytes);
						args[n] = largeBytes;
						break;
					case 3:
						// Integer
						args[n] = new Integer(in.readInt());
						break;
					}
				}
			}
		}
		else {
			byte[] inlineArray = new byte[headerLen];
			in.readFully(inlineArray);
			String s = TextDecoder.decodeText(inlineArray);
			s = Engine.getExpander().expand(s, extraData, dynamicValues);
			parse(s);
		}
	}

	public ActionRef(String url) {
		parse(url);
	}

	private void parse(String url) {
		// The form is "admgr:" then comma-separated kind, major, minor and string arguments. For
		// example, "admgr: 5, 2, 7, a, b" gives kind 5, major 2, minor 7 and args {"a","b"}.
		if (url.startsWith("admgr:")) {
			String params = url.substring(6);
			Vector parsedParams = new Vector();
			while (null != params) {
				String part;
				// A blank remainder ends parsing. Empty tokens between commas are kept as empty
				// strings.
				if ((part = params.trim()).length() == 0)
					break;
				int n = part.indexOf(',');
				if (n < 0) {
					parsedParams.addElement(part);
					params = null;
				}
				else {
					parsedParams.addElement(part.substring(0, n).trim());
					params = part.substring(n + 1);
				}
			}
			int parsedKind = nextInt(parsedParams);
			// A kind of 0 or a non-numeric kind leaves every field at its default.
			if (parsedKind != 0) {
				kind = parsedKind;
				major = nextInt(parsedParams);
				minor = nextInt(parsedParams);
				if (parsedParams.size() > 0) {
					String[] array = new String[parsedParams.size()];
					for (int n = 0; n < array.length; ++n)
						array[n] = nextToken(parsedParams);
					withArgs(array);
				}
			}
		}
		else {
			// Any other string becomes a kind-1 plain URL whose only argument is the string
			// itself.
			kind = 1;
			args = new Object[] { url };
		}
	}

	public ActionRef withArgs(Object[] newArgs) {
		args = newArgs;
		return this;
	}

	/**
	 * A missing or non-numeric token counts as 0.
	 */
	private static final int nextInt(Vector v) {
		String s = nextToken(v);
		if (null != s) {
			try {
				return Integer.parseInt(s);
			}
			catch (NumberFormatException nfe) {
				return 0;
			}
		}
		return 0;
	}

	private static final String nextToken(Vector v) {
		if (v.size() > 0) {
			Object ret = v.elementAt(0);
			v.removeElementAt(0);
			return (String) ret;
		}
		return null;
	}

	/**
	 * Equality ignores minor and args, which widens what WorkQueue.remove takes out.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof ActionRef) {
			ActionRef other = (ActionRef) obj;
			return other.kind == kind && other.major == major;
		}
		return false;
	}
}
