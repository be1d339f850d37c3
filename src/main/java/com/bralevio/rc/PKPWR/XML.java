/*
 * Parses an XML text held fully in memory into flat parallel arrays, one slot per element, and
 * answers queries that name elements by slash-separated paths. Each constructor copies the input
 * into _buffer and runs parse, a one-pass character state machine that records each element's name
 * position, depth, first child, next sibling, text span and up to four attributes, then sets
 * _valid. Queries go through reachNodes, which splits the path with parsePath into segments cached
 * in _tempPath and compares them to element names with nameMatches. The resulting node index then
 * feeds getText, getInt, getBoolean or the attribute getters, which decode entity references into
 * the shared _tempText buffer. Every query gives null, 0, false or -1 when parsing failed.
 */
package com.bralevio.rc.PKPWR;

import java.io.FileInputStream;

public class XML {

	/**
	 * States of the parse state machine; each case of the switch in parse handles one character
	 * and may move to another state.
	 */
	static final int EXPECTING_LT = 0;
	static final int FOUND_LT = 1;
	static final int IN_NAME = 2;
	static final int IN_CLOSING_NAME = 3;
	static final int AFTER_EMPTY_NAME = 4;
	static final int EXPECTING_VALUE = 5;
	static final int EXPECTING_ATTRIBUTE_NAME = 6;
	static final int IN_ATTRIBUTE_NAME = 7;
	static final int IN_ATTRIBUTE_VALUE = 8;
	static final int AFTER_ATTRIBUTE_VALUE = 9;
	static final int IN_SKIPPED = 10;
	/**
	 * Capacity of _tempPath, so parsePath rejects paths of 99 or more characters, keeping room for
	 * the terminating zero.
	 */
	private static final int MAX_XML_PATH = 100;
	/**
	 * Number of elements recorded; the arrays hold an extra slot at index _nNodes, which parse
	 * prepares for the next element.
	 */
	private int _nNodes;
	/**
	 * Index in _buffer of the first character of each element's name; _length holds the name
	 * length.
	 */
	private int[] _offset;
	private short[] _length;
	private byte[] _level;
	/**
	 * Tree links by node index, -1 when absent; the children of a parent are chained in document
	 * order through _nextSibling.
	 */
	private short[] _nextSibling;
	private short[] _firstChild;
	/**
	 * Distance from the name start to the first character after the start tag's '>', held in a
	 * byte, so parse rejects start tags longer than 127 characters; -1 means no text.
	 */
	private byte[] _textBegin;
	/**
	 * Number of characters between the start tag and the next '<', with entity references still
	 * encoded.
	 */
	private int[] _textLength;
	private short[] _nAttributes;
	/**
	 * The attribute slots for node k are k*MAX_ATTRIBUTES to k*MAX_ATTRIBUTES+3, filled in source
	 * order; _nAttributes tells how many are used.
	 */
	private int[] _attributeOffset;
	private short[] _attributeLength;
	private int[] _attributeValueOffset;
	private short[] _attributeValueLength;
	private boolean _valid;
	private char[] _buffer;
	private static final int MAX_ATTRIBUTES = 4;
	private static final int MAX_LEVELS = 8;
	/**
	 * The last parsed path, copied into _tempPath with a trailing zero, plus each segment's offset
	 * and length; _tempLevel is the segment count, reused when the same path comes again.
	 */
	private char[] _tempPath = new char[MAX_XML_PATH];
	private int[] _tempPathOffsets = new int[MAX_LEVELS];
	private int[] _tempPathLengths = new int[MAX_LEVELS];
	private int _tempLevel = 0;
	private static final int INITIAL_TEXT_SIZE = 100;
	/**
	 * Output buffer shared by getText and getAttributeText; it grows on demand and is copied into
	 * a new String before returning.
	 */
	private char[] _tempText = new char[INITIAL_TEXT_SIZE];

	/**
	 * Reads as many bytes as available() reports, looping because read may return fewer than
	 * requested; any exception leaves the object invalid with no buffer.
	 */
	public XML(FileInputStream fis) {
		try {
			int n = fis.available();
			byte[] fileContents = new byte[n];
			for (int i = 0, n0 = 0; i < n && n0 != -1; i += n0)
				n0 = fis.read(fileContents, i, n - i);
			// Bytes are decoded with the platform default charset.
			String str = new String(fileContents);
			_buffer = str.toCharArray();
			_valid = parse();
			_tempPath[0] = 0;
		} catch (Exception ex) {
			_buffer = null;
			_tempPath[0] = 0;
			_valid = false;
		}
	}

	public XML(String str) {
		_buffer = str.toCharArray();
		_tempPath[0] = 0;
		_valid = parse();
	}

	public boolean isValid() {
		return _valid;
	}

	/**
	 * A base of -2, used by the overloads without a base, makes the first path segment name the
	 * root element; a given base makes the first segment name one of its children.
	 */
	public int countNodes(String path) {
		return reachNodes(-2, path, -1);
	}

	public int countNodes(int base, String path) {
		return reachNodes(base, path, -1);
	}

	public int getNode(String path) {
		return reachNodes(-2, path, 0);
	}

	public int getNode(int base, String path) {
		return reachNodes(base, path, 0);
	}

	/**
	 * node picks the zero-based occurrence among elements matching the last segment; a node of -1,
	 * such as a failed earlier lookup, passes straight through as -1.
	 */
	public int getNode(String path, int node) {
		return (node == -1 ? -1 : reachNodes(-2, path, node));
	}

	public int getNode(int base, String path, int node) {
		return (node == -1 ? -1 : reachNodes(base, path, node));
	}

	/**
	 * Fills list with up to n matching node indices in document order; entries beyond the matches
	 * are left unchanged, and countNodes gives how many there are.
	 */
	public void getNodes(String path, int n, int[] list) {
		if (n > 0)
			reachNodes(-2, path, n, list);
	}

	public void getNodes(int base, String path, int n, int[] list) {
		if (n > 0)
			reachNodes(base, path, n, list);
	}

	/**
	 * Returns null for a bad node or failed parse and "" for an element with no direct text;
	 * otherwise it copies the text and replaces entity references.
	 */
	public String getText(int node) {
		if (!_valid || node < 0 || node >= _nNodes)
			return null;
		int n = _textLength[node];
		if (n == 0)
			return "";
		int i = _offset[node] + _textBegin[node];
		int j = 0;
		// Decoding never yields more characters than it reads, so a buffer longer than n is
		// enough; it grows to at least twice its size.
		if (n >= _tempText.length) {
			if (n >= _tempText.length * 2)
				_tempText = new char[n + 1];
			else
				_tempText = new char[2 * _tempText.length];
		}
		for (int i0 = 0; i0 < n; ++i0) {
			char c = _buffer[i++];
			// i0 counts source characters consumed and skips the three read after '&'; fewer than
			// three characters after '&' make the whole result empty, so "a&b" gives "".
			if (c == '&') {
				i0 += 3;
				if (i0 >= n)
					return "";
				char c1 = _buffer[i++];
				char c2 = _buffer[i++];
				char c3 = _buffer[i++];
				char c4 = ' ';
				// c4 and c5 are read only when they lie inside the text; otherwise they stay blank
				// and cannot match ';'.
				if (i0 < n - 1) {
					c4 = _buffer[i];
				}
				char c5 = ' ';
				if (i0 < n - 2) {
					c5 = _buffer[i + 1];
				}
				if (c1 == 'l' && c2 == 't' && c3 == ';')
					_tempText[j++] = '<';
				else if (c1 == 'g' && c2 == 't' && c3 == ';')
					_tempText[j++] = '>';
				else if (c1 == 'a' && c2 == 'm' && c3 == 'p' && c4 == ';') {
					_tempText[j++] = '&';
					i0++;
					i++;
				} else if (c1 == 'q' && c2 == 'u' && c3 == 'o' && c4 == 't'
						&& c5 == ';') {
					_tempText[j++] = '"';
					i0 += 2;
					i += 2;
				} else if (c1 == 'a' && c2 == 'p' && c3 == 'o' && c4 == 's'
						&& c5 == ';') {
					_tempText[j++] = '\'';
					i0 += 2;
					i += 2;
				} else if (c1 == '#' && c2 == 'x' && c4 == ';') {
					int code = -1;
					if (c3 == '9')
						code = '\t';
					else if (c3 == 'A')
						code = '\n';
					else if (c3 == 'D')
						code = '\r';
					i0++;
					i++;
					if (code > 0 && code <= 255)
						_tempText[j++] = (char) code;
					else
						_tempText[j++] = '?';
				} else if (c1 == '#' && (c4 == ';' || c5 == ';')) {
					// Two or three decimal digits, e.g. "&#65;" gives 65 ('A') and "&#169;" gives
					// 169. Values outside 1..255 become '?'.
					int code = 0;
					if (c4 == ';') {
						code = 10 * (c2 - '0') + (c3 - '0');
						i0++;
						i++;
					} else {
						code = 100 * (c2 - '0') + 10 * (c3 - '0') + (c4 - '0');
						i0 += 2;
						i += 2;
					}
					if (code > 0 && code <= 255)
						_tempText[j++] = (char) code;
					else
						_tempText[j++] = '?';
				} else {
					// Not a recognized reference: rewind the three look-ahead characters and emit
					// '&' as is, so "&foo" stays as written.
					i0 -= 3;
					i -= 3;
					_tempText[j++] = c;
				}
			} else
				_tempText[j++] = c;
		}
		return new String(_tempText, 0, j);
	}

	/**
	 * Reads the raw text without entity decoding: digits accumulate, a '-' in the first position
	 * negates, and other characters are skipped, so "-1 2" gives -12. Texts longer than 11
	 * characters, room for a sign and ten digits, give 0.
	 */
	public int getInt(int node) {
		if (!_valid || node < 0 || node >= _nNodes)
			return 0;
		int n = _textLength[node];
		if (n == 0 || n > 11)
			return 0;
		int i = _offset[node] + _textBegin[node];
		int value = 0;
		boolean minus = false;
		for (int n0 = 0; n0 < n; ++n0) {
			char c = _buffer[i++];
			if (c >= '0' && c <= '9') {
				value *= 10;
				value += (c - '0');
			} else {
				if (n0 == 0 && c == '-')
					minus = true;
			}
		}
		return (minus ? -value : value);

	}

	/**
	 * True only for a text of exactly "+", "Y", "y" or "yes" in any letter case; surrounding
	 * whitespace makes it false.
	 */
	public boolean getBoolean(int node) {
		if (!_valid || node < 0 || node >= _nNodes)
			return false;
		int n = _textLength[node];
		int i = _offset[node] + _textBegin[node];
		if (n == 1) {
			char c = _buffer[i];
			if (c == '+' || c == 'Y' || c == 'y')
				return true;
		} else if (n == 3) {
			char c1 = _buffer[i++];
			char c2 = _buffer[i++];
			char c3 = _buffer[i++];
			if ((c1 == 'Y' || c1 == 'y') && (c2 == 'E' || c2 == 'e')
					&& (c3 == 'S' || c3 == 's'))
				return true;
		}
		return false;
	}

	/**
	 * Finds the first attribute whose name equals name, comparing buffer characters with the bytes
	 * of name in the default charset; returns null if it is absent or name is empty, and "" for an
	 * empty value.
	 */
	public String getAttributeText(int node, String name) {
		if (!_valid || node < 0 || node >= _nNodes)
			return null;
		int n = name.length();
		if (n == 0)
			return null;
		int j = -1;
		for (int i = 0; i < _nAttributes[node]; ++i) {
			if (n == _attributeLength[node * MAX_ATTRIBUTES + i]) {
				boolean allEqual = true;
				byte[] b = name.getBytes();
				for (int j0 = 0; j0 < n; ++j0)
					if (_buffer[_attributeOffset[node * MAX_ATTRIBUTES + i]
							+ j0] != b[j0]) {
						allEqual = false;
						j0 = n;
					}
				// Setting i to the attribute count ends the search at the first match.
				if (allEqual) {
					j = i;
					i = _nAttributes[node];
				}
			}
		}
		if (j < 0)
			return null;
		n = _attributeValueLength[node * MAX_ATTRIBUTES + j];
		if (n == 0)
			return "";
		int i = _attributeValueOffset[node * MAX_ATTRIBUTES + j];
		j = 0;
		if (n >= _tempText.length) {
			if (n >= _tempText.length * 2)
				_tempText = new char[n + 1];
			else
				_tempText = new char[2 * _tempText.length];
		}
		for (int i0 = 0; i0 < n; ++i0) {
			char c = _buffer[i++];
			if (c == '&') {
				i0 += 3;
				if (i0 >= n)
					return "";
				char c1 = _buffer[i++];
				char c2 = _buffer[i++];
				char c3 = _buffer[i++];
				char c4 = ' ';
				if (i0 < n - 1) {
					c4 = _buffer[i];
				}
				char c5 = ' ';
				if (i0 < n - 2) {
					c5 = _buffer[i + 1];
				}
				if (c1 == 'l' && c2 == 't' && c3 == ';')
					_tempText[j++] = '<';
				else if (c1 == 'g' && c2 == 't' && c3 == ';')
					_tempText[j++] = '>';
				else if (c1 == 'a' && c2 == 'm' && c3 == 'p' && c4 == ';') {
					_tempText[j++] = '&';
					i0++;
					i++;
				} else if (c1 == 'q' && c2 == 'u' && c3 == 'o' && c4 == 't'
						&& c5 == ';') {
					_tempText[j++] = '"';
					i0 += 2;
					i += 2;
				} else if (c1 == 'a' && c2 == 'p' && c3 == 'o' && c4 == 's'
						&& c5 == ';') {
					_tempText[j++] = '\'';
					i0 += 2;
					i += 2;
				} else {
					i0 -= 3;
					i -= 3;
					_tempText[j++] = c;
				}
			} else
				_tempText[j++] = c;
		}
		return new String(_tempText, 0, j);
	}

	/**
	 * Applies getInt's digit rules to the decoded attribute value and returns 0 when the attribute
	 * is missing, empty or longer than 11 characters.
	 */
	public int getAttributeInt(int node, String name) {
		String str = getAttributeText(node, name);
		if (str == null)
			return 0;
		int n = str.length();
		if (n == 0 || n > 11)
			return 0;
		byte[] buffer = str.getBytes();
		int i = 0;
		boolean minus = false;
		for (int n0 = 0; n0 < n; ++n0) {
			byte b = buffer[n0];
			if (b >= '0' && b <= '9') {
				i *= 10;
				i += (b - '0');
			} else {
				if (n0 == 0 && b == '-')
					minus = true;
			}
		}
		return (minus ? -i : i);
	}

	/**
	 * Escapes the five characters that have predefined entities and turns control characters other
	 * than tab, line feed and carriage return into '.', so "a<b" becomes "a&lt;b"; null gives "".
	 */
	public static String formatAsXML(String str) {
		if (str != null) {
			int n = str.length();
			StringBuffer sb = new StringBuffer(n + 50);
			for (int i = 0; i < n; ++i) {
				char c = str.charAt(i);
				switch (c) {
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				case '\"':
					sb.append("&quot;");
					break;
				default:
					if (c >= ' ' || c == '\t' || c == '\n' || c == '\r')
						sb.append(c);
					else
						sb.append(".");
				}
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Sizes every array from the count of '<' characters, an upper bound on elements, then walks
	 * the buffer once; a malformed character returns false at once, and inputs of ten characters
	 * or fewer are rejected.
	 */
	private boolean parse() {
		int n = _buffer.length;
		if (n <= 10)
			return false;
		int nNodes = 0;
		for (int i = 0; i < n; ++i) {
			if (_buffer[i] == '<')
				++nNodes;
		}
		if (nNodes == 0)
			return false;
		// one extra slot for the entry prepared after the last node
		++nNodes;
		_offset = new int[nNodes];
		_length = new short[nNodes];
		_level = new byte[nNodes];
		_nextSibling = new short[nNodes];
		_firstChild = new short[nNodes];
		_textBegin = new byte[nNodes];
		_textLength = new int[nNodes];
		_nAttributes = new short[nNodes];
		_attributeOffset = new int[nNodes * MAX_ATTRIBUTES];
		_attributeLength = new short[nNodes * MAX_ATTRIBUTES];
		_attributeValueOffset = new int[nNodes * MAX_ATTRIBUTES];
		_attributeValueLength = new short[nNodes * MAX_ATTRIBUTES];
		// valid[k] stays true while element k is open; closing it clears the flag, and the
		// innermost open element is found again by scanning backward for the last set flag.
		boolean[] valid = new boolean[nNodes];
		_nNodes = 0;
		_offset[_nNodes] = 0;
		_length[_nNodes] = 0;
		_level[_nNodes] = 0;
		_nextSibling[_nNodes] = -1;
		_firstChild[_nNodes] = -1;
		_textBegin[_nNodes] = -1;
		_textLength[_nNodes] = 0;
		_nAttributes[_nNodes] = 0;
		valid[_nNodes] = true;
		// lastOpenedNode is the innermost open element and parent of the next one; level is the
		// depth of the current element, -1 outside the root.
		int state = EXPECTING_LT;
		int lastOpenedNode = -1;
		byte level = -1;
		int nClosingNameChars = 0;
		boolean expectingAttributeClosingMark = false;
		for (int i = 0; i < n; ++i) {
			char c = _buffer[i];
			switch (state) {
			case EXPECTING_LT:
				// Between tags only whitespace is allowed; a zero character ends the input early.
				if (c == '<')
					state = FOUND_LT;
				else if (c == 0)
					i = n;
				else if (!(c == ' ' || c == '\t' || c == '\n' || c == '\r'))
					return false;
				break;
			// After '<', a letter, '_' or '-' starts an element, '/' a closing tag, and '?' a
			// declaration skipped up to its '>'.
			case FOUND_LT:
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_'
						|| c == '-') {
					// Node indices are stored in shorts and depths in a byte, so larger or deeper
					// documents fail.
					if (_nNodes > Short.MAX_VALUE || level == Byte.MAX_VALUE)
						return false;
					state = IN_NAME;
					_offset[_nNodes] = i;
					_length[_nNodes] = 1;
					_level[_nNodes] = ++level;
					_nextSibling[_nNodes] = -1;
					_firstChild[_nNodes] = -1;
					_textBegin[_nNodes] = -1;
					_textLength[_nNodes] = 0;
					_nAttributes[_nNodes] = 0;
					valid[_nNodes] = true;
				} else if (c == '/') {
					state = IN_CLOSING_NAME;
					nClosingNameChars = 0;
					if (lastOpenedNode == -1)
						return false;
				} else if (c == '?')
					state = IN_SKIPPED;
				else if (!(c == ' ' || c == '\n' || c == '\r'))
					return false;
				break;
			case IN_NAME:
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
						|| (c >= '0' && c <= '9') || c == '_' || c == '-') {
					if (_length[_nNodes] == Short.MAX_VALUE)
						return false;
					++_length[_nNodes];
				} else if (c == '/') {
					state = AFTER_EMPTY_NAME;
					// Appends the new node as the last child of the open parent by walking the
					// sibling chain to its end; setting j to -1 stops the walk after linking.
					if (lastOpenedNode >= 0) {
						if (_firstChild[lastOpenedNode] == -1)
							_firstChild[lastOpenedNode] = (short) _nNodes;
						else {
							for (int sibling = _firstChild[lastOpenedNode], j = -1; sibling != -1; sibling = j) {
								if (_nextSibling[sibling] == -1) {
									_nextSibling[sibling] = (short) _nNodes;
									j = -1;
								} else
									j = _nextSibling[sibling];
							}
						}
					}
					// The self-closing element becomes lastOpenedNode so that AFTER_EMPTY_NAME can
					// close it at '>'.
					lastOpenedNode = _nNodes;
					++_nNodes;
					// Prepares the next slot; the extra array element guarantees this index
					// exists.
					_offset[_nNodes] = 0;
					_length[_nNodes] = 0;
					_level[_nNodes] = 0;
					_nextSibling[_nNodes] = -1;
					_firstChild[_nNodes] = -1;
					_textBegin[_nNodes] = -1;
					_textLength[_nNodes] = 0;
					_nAttributes[_nNodes] = 0;
					valid[_nNodes] = true;
				} else {
					// The name ends at '>' when text may follow or at a space when attributes
					// follow; either way the element is committed and linked to its parent.
					if (c == '>' || c == ' ') {
						if (c == '>') {
							// For "<ab>x" the name starts at index 1 and '>' is at index 3, so
							// textBegin is 3 and the text starts at index 4, the 'x'.
							int textBegin = i + 1 - _offset[_nNodes];
							if (textBegin > Byte.MAX_VALUE)
								return false;
							state = EXPECTING_VALUE;
							_textBegin[_nNodes] = (byte) textBegin;
						} else
							state = EXPECTING_ATTRIBUTE_NAME;
						if (lastOpenedNode >= 0) {
							if (_firstChild[lastOpenedNode] == -1)
								_firstChild[lastOpenedNode] = (short) _nNodes;
							else {
								for (int sibling = _firstChild[lastOpenedNode], j = -1; sibling != -1; sibling = j) {
									if (_nextSibling[sibling] == -1) {
										_nextSibling[sibling] = (short) _nNodes;
										j = -1;
									} else
										j = _nextSibling[sibling];
								}
							}
						}
						lastOpenedNode = _nNodes;
						++_nNodes;
						_offset[_nNodes] = 0;
						_length[_nNodes] = 0;
						_level[_nNodes] = 0;
						_nextSibling[_nNodes] = -1;
						_firstChild[_nNodes] = -1;
						_textBegin[_nNodes] = -1;
						_textLength[_nNodes] = 0;
						_nAttributes[_nNodes] = 0;
						valid[_nNodes] = true;
					} else
						return false;
				}
				break;
			case IN_CLOSING_NAME:
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
						|| (c >= '0' && c <= '9') || c == '_' || c == '-') {
					// Each closing-name character must equal the matching character of the
					// innermost open element's name, and at '>' both lengths must agree.
					if (nClosingNameChars < _length[lastOpenedNode]) {
						if (c == _buffer[_offset[lastOpenedNode] + nClosingNameChars])
							++nClosingNameChars;
						else
							return false;
					} else
						return false;
				} else {
					if (c != '>')
						return false;
					if (nClosingNameChars != _length[lastOpenedNode])
						return false;
					// Closing reopens the parent: the backward scan from _nNodes-2 skips the
					// prepared slot, whose flag is set, and the last created node, which is closed
					// by now.
					valid[lastOpenedNode] = false;
					state = EXPECTING_LT;
					--level;
					lastOpenedNode = -1;
					for (int j = _nNodes - 2; j >= 0; --j) {
						if (valid[j]) {
							lastOpenedNode = j;
							j = 0;
						}
					}
				}
				break;
			case AFTER_EMPTY_NAME:
				if (c == '>') {
					state = EXPECTING_LT;
					--level;
					valid[lastOpenedNode] = false;
					lastOpenedNode = -1;
					for (int j = _nNodes - 2; j >= 0; --j) {
						if (valid[j]) {
							lastOpenedNode = j;
							j = 0;
						}
					}
				} else if (!(c == '\n' || c == '\r' || c == ' '))
					return false;
				break;
			// Every character up to the next '<', whitespace before a first child included, counts
			// as text of the last created element; if there is none, _textBegin goes back to -1.
			case EXPECTING_VALUE:
				if (c == '<') {
					state = FOUND_LT;
					if (_textLength[_nNodes - 1] == 0)
						_textBegin[_nNodes - 1] = -1;
				} else
					++_textLength[_nNodes - 1];
				break;
			case EXPECTING_ATTRIBUTE_NAME:
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_'
						|| c == '-') {
					// A fifth attribute on one element makes the document invalid.
					if (_nAttributes[_nNodes - 1] < MAX_ATTRIBUTES) {
						state = IN_ATTRIBUTE_NAME;
						int j = (_nNodes - 1) * MAX_ATTRIBUTES
								+ _nAttributes[_nNodes - 1];
						_attributeOffset[j] = i;
						_attributeLength[j] = 1;
						_attributeValueOffset[j] = 0;
						_attributeValueLength[j] = 0;
						++_nAttributes[_nNodes - 1];
					} else
						return false;
				} else if (c == '>') {
					int textBegin = i + 1 - _offset[_nNodes - 1];
					if (textBegin > Byte.MAX_VALUE)
						return false;
					state = EXPECTING_VALUE;
					_textBegin[_nNodes - 1] = (byte) textBegin;
				} else if (c == '/')
					state = AFTER_EMPTY_NAME;
				else if (!(c == ' ' || c == '\n' || c == '\r'))
					return false;
				break;
			case IN_ATTRIBUTE_NAME:
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
						|| (c >= '0' && c <= '9') || c == '_' || c == '-') {
					int j = (_nNodes - 1) * MAX_ATTRIBUTES
							+ _nAttributes[_nNodes - 1] - 1;
					if (_attributeLength[j] == Short.MAX_VALUE)
						return false;
					++_attributeLength[j];
				} else if (c == '=') {
					// '=' must be followed directly by the opening quote
					if (i != n - 1 && _buffer[i + 1] == '\"') {

					} else
						return false;
				} else if (c == '\"') {
					// The opening quote must directly follow '='; the value starts right after it.
					if (_buffer[i - 1] == '=') {
						state = IN_ATTRIBUTE_VALUE;
						expectingAttributeClosingMark = false;
						_attributeValueOffset[(_nNodes - 1) * MAX_ATTRIBUTES
								+ _nAttributes[_nNodes - 1] - 1] = i + 1;
					} else
						return false;
				} else
					return false;
				break;
			case IN_ATTRIBUTE_VALUE:
				// A closing quote must be followed by a space, '>' or '/'; after it, a space
				// returns to reading attribute names.
				if (c == '\"') {
					if (i != n - 1
							&& (_buffer[i + 1] == ' ' || _buffer[i + 1] == '>' || _buffer[i + 1] == '/')) {
						expectingAttributeClosingMark = true;
					} else
						return false;
				} else if (c == '>') {
					// '>' ends the start tag only right after the closing quote; anywhere else in
					// a value it fails.
					if (_buffer[i - 1] == '\"') {
						int textBegin = i + 1 - _offset[_nNodes - 1];
						if (textBegin > Byte.MAX_VALUE)
							return false;
						state = EXPECTING_VALUE;
						_textBegin[_nNodes - 1] = (byte) textBegin;
					} else
						return false;
				} else if (expectingAttributeClosingMark && c == '/')
					state = AFTER_EMPTY_NAME;
				else {
					int j = (_nNodes - 1) * MAX_ATTRIBUTES
							+ _nAttributes[_nNodes - 1] - 1;
					if (c == ' ' && expectingAttributeClosingMark)
						state = EXPECTING_ATTRIBUTE_NAME;
					else {
						if (_attributeValueLength[j] == Short.MAX_VALUE)
							return false;
						++_attributeValueLength[j];
					}
				}
				break;
			// Skips a declaration such as <?xml ...?> up to its first '>'.
			case IN_SKIPPED:
				if (c == '>')
					state = EXPECTING_LT;
				break;
			}
		}
		// All elements must be closed at the end of the input.
		if (level != -1)
			return false;
		if (_nNodes == 0)
			return false;
		return true;
	}

	/**
	 * Returns the number of elements matching path when node is -1, otherwise the index of the
	 * node-th match, or -1. Each segment but the last follows only the first matching child. For
	 * <r><a/><a/></r>, path "r/a" counts 2, and node 1 returns index 2.
	 */
	private int reachNodes(int base, String path, int node) {
		if (!_valid)
			return -1;
		if (base == -1)
			return -1;
		int level = parsePath(path);
		if (level <= 0)
			return -1;
		int i0 = base;
		int i = 0;
		// With base -2 the first segment must name the root, node 0; a one-segment path then
		// counts one element, and only occurrence 0 exists.
		if (i0 == -2) {
			if (!nameMatches(0, 0))
				return -1;
			if (level == 1)
				return node == -1 ? 1 : node == 0 ? 0 : -1;
			i0 = 0;
			i = 1;
		}
		for (; i < level; ++i) {
			int count = -1;
			for (int i1 = _firstChild[i0]; i1 != -1; i1 = _nextSibling[i1]) {
				if (nameMatches(i, i1)) {
					count++;
					if (i < level - 1) {
						// descend; the root has no sibling, so this ends the scan
						i0 = i1;
						i1 = 0;
					} else {
						if (count == node)
							return i1;
					}
				}
			}
			// No child matched this segment, so the path does not exist; a requested occurrence
			// past the last match also ends in -1 below.
			if (count < 0)
				return -1;
			if (node == -1 && i == level - 1)
				return count + 1;
		}
		return -1;
	}

	/**
	 * Same walk as the other reachNodes, but it stores the first n matches of the last segment
	 * into list in document order and returns nothing.
	 */
	private void reachNodes(int base, String path, int n, int[] list) {
		if (!_valid)
			return;
		if (base == -1)
			return;
		int level = parsePath(path);
		if (level <= 0)
			return;
		int i0 = base;
		int i = 0;
		if (i0 == -2) {
			if (!nameMatches(0, 0))
				return;
			if (level == 1)
				return;
			i0 = 0;
			i = 1;
		}
		for (; i < level; ++i) {
			int count = -1;
			for (int i1 = _firstChild[i0]; i1 != -1; i1 = _nextSibling[i1]) {
				if (nameMatches(i, i1)) {
					count++;
					if (i < level - 1) {
						i0 = i1;
						i1 = 0;
					} else {
						if (count < n)
							list[count] = i1;
					}
				}
			}
			if (count < 0)
				return;
		}
	}

	/**
	 * Splits the path at '/' and returns the segment count, or -1 for 99 or more characters, 8 or
	 * more segments, or an empty first segment. "a/bc" gives 2, with offsets 0 and 2 and lengths 1
	 * and 2.
	 */
	private int parsePath(String str) {
		int n = str.length() - 1;
		if (n >= MAX_XML_PATH - 1)
			return -1;
		// The path is copied into _tempPath while being compared, and the zero after it marks the
		// end, so an identical repeated path reuses the previous split.
		boolean pathIsTheSame = true;
		for (int i = 0; i <= n; ++i) {
			char c = str.charAt(i);
			if (_tempPath[i] != c) {
				_tempPath[i] = c;
				pathIsTheSame = false;
			}
		}
		if (_tempPath[n + 1] != 0) {
			_tempPath[n + 1] = 0;
			pathIsTheSame = false;
		}
		if (pathIsTheSame)
			return _tempLevel;
		_tempLevel = 0;
		_tempPathOffsets[0] = 0;
		_tempPathLengths[0] = 0;
		for (int i = 0; i <= n; ++i) {
			char c = str.charAt(i);
			if (i == n) {
				if (c == '/')
					_tempPathLengths[_tempLevel] = i
							- _tempPathOffsets[_tempLevel];
				else
					_tempPathLengths[_tempLevel] = i
							- _tempPathOffsets[_tempLevel] + 1;
				_tempLevel++;
				if (_tempLevel >= MAX_LEVELS) {
					_tempLevel = 0;
					return -1;
				}
			} else if (c == '/') {
				if (i > 0) {
					_tempLevel++;
					if (_tempLevel >= MAX_LEVELS) {
						_tempLevel = 0;
						return -1;
					}
				}
				_tempPathOffsets[_tempLevel] = i + 1;
				if (_tempLevel > 0)
					_tempPathLengths[_tempLevel - 1] = i
							- _tempPathOffsets[_tempLevel - 1];
			}
		}
		if (_tempPathLengths[0] == 0)
			return -1;
		else
			return _tempLevel;
	}

	/**
	 * Compares segment tempPathParamIndex from the latest parsePath call with the name of node;
	 * the lengths must agree before characters are compared.
	 */
	private boolean nameMatches(int tempPathParamIndex, int node) {
		int lengthX = _tempPathLengths[tempPathParamIndex];
		int lengthY = _length[node];
		if (lengthX == lengthY) {
			int offsetX = _tempPathOffsets[tempPathParamIndex];
			int offsetY = _offset[node];
			for (int i = 0; i < lengthX; ++i)
				if (_tempPath[offsetX + i] != _buffer[offsetY + i])
					return false;
			return true;
		} else
			return false;
	}

}
