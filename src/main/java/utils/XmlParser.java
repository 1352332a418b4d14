/*
 * Pulls XML tokens one at a time from a string held in memory. nextToken moves a single cursor
 * through the text and fills tagName, textContent and the attribute table for the token it
 * returns, and getAttribute reads that table. previousChar lets a '<' already consumed by the text
 * reader start the next tag. insideTag lets a '/' at the end of a start tag turn the following '>'
 * into an end-tag token. Attribute values must be single-quoted, and entities are decoded by their
 * first letter.
 */
package utils;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class XmlParser {

	private String source;
	private int position;
	private int currentChar, previousChar;
	private int tokenType = 0;
	public String tagName;
	private Hashtable attributes = new Hashtable();
	public String textContent;
	private boolean insideTag = false;

	/**
	 * 构造XML文档分析器
	 * 
	 * @param xmlText
	 *            要分析的XML文本。
	 */
	public XmlParser(String xmlText) throws Exception,
			UnsupportedEncodingException {
		source = xmlText;
		position = 0;
	}

	/**
	 * Returns -1 past the end, and every caller treats -1 as end of input.
	 */
	private int nextChar() {
		if (position >= source.length()) {
			return -1;
		}

		return source.charAt(position++);
	}

	/**
	 * 分析XML文档并返回下一个符号。
	 * 
	 * @return 符号的类型：1为文档结束，2为开始标签，3为结束标签，4为文本。
	 */
	public final int nextToken() throws Exception {
		previousChar = currentChar;
		currentChar = nextChar();
		// Leading whitespace is skipped, so text tokens start at a visible character. -1 also
		// enters this loop but stops it at once.
		if (currentChar <= ' ') //跳过空白字符
		{
			while ((currentChar = nextChar()) <= ' ' && currentChar != -1)
				;
		}

		if (currentChar == -1) {
			return tokenType = 1;
		}

		// && binds tighter than ||. A '<' always starts tag handling. Outside a tag, a '<' just
		// before does too: that covers start and end tags right after text, whose '<' the text
		// reader has already consumed.
		if (currentChar == '<' || previousChar == '<' && !insideTag ) { 
			insideTag = true;		
			tagName = null;
			textContent = null;
			attributes.clear();
			
			if (currentChar == '<') { //如果已经过了‘<’的读取，再次读取
		           currentChar = nextChar();
			}
			if (currentChar == '/') { // 此Tag标签到此结束
				tokenType = 3;
				currentChar = nextChar();
				tagName = readName('>');
				insideTag = false;
			} else if (currentChar == '?' || currentChar == '!') {
				// 忽略声明、注释
				for (;;) {
					currentChar = nextChar();
					if (currentChar == -1) {
						tokenType = 1;
						break;
					}
					if (currentChar == '>') {
						// After a declaration or comment, the recursive call supplies the token
						// that is returned.
						nextToken();
						break;
					}
				}
			} else {
				tokenType = 2;
				// The name ends at a space, '>', '/' or end of input, and currentChar is left on
				// that character.
				tagName = readName(' ');
				String name = null;
				String value = null;
				// Expects attributes in the form name='value'. The two reads skip '=' and the
				// opening quote, and only a single quote closes the value. A quote straight
				// away gives an empty value.
				while (currentChar == ' ') {
					// For <msg to='a' type='chat'> the loop stores to=a and type=chat and leaves
					// currentChar on '>', so insideTag is cleared below.
					currentChar = nextChar();
					name = readName('=');
					currentChar = nextChar(); // 开始引号
					currentChar = nextChar(); // 属性值的第一个字符
					if (currentChar == '\'') {
						value = "";
					} else {
						value = readUntil('\''); // 读取到结束引号为止
					}

					currentChar = nextChar();
					attributes.put(name, value);
				}
				// A trailing '/' keeps insideTag set, so the next call reads '>' and returns an
				// end tag. <br/> gives a start tag and then an end tag, both named br.
				if (currentChar != '/') {
					insideTag = false;
				}
			}
		} else if (currentChar == '>' && insideTag == true) {
			// tagName is not reset here, so it still names the self-closed tag.
			tokenType = 3;
			insideTag = false;
		} else {
			tagName = null;
			attributes.clear();
			tokenType = 4;
			// Text runs up to the next '<', which is consumed here and detected by the next call
			// through previousChar.
			textContent = readUntil('<'); 
		}

		return tokenType;
	}	


	/**
	 * 返回当前START_TAG或END_TAG符号的属性。
	 * 
	 * @param name
	 *            属性的名称。
	 * @return 属性对应的值，若此属性不存在，返回null。
	 */
	public final String getAttribute(String name) {
		return (String) attributes.get(name);
	}

	private String readUntil(int stopChar) throws Exception {
		StringBuffer text = new StringBuffer("");
		while (true) {
			if (currentChar == -1) {
				break;
			}
			// Entities are decoded by their first letter, and the rest up to ';' is skipped. g and
			// l give '>' and '<', q gives '"', am gives '&', other a forms give an apostrophe, n
			// gives a space and anything else gives '?'.
			if (currentChar == '&') {
				currentChar = nextChar();
				switch (currentChar) {
				case 'g':
					text.append('>');
					break;
				case 'l':
					text.append('<');
					break;
				case 'n':
					text.append(' ');
					break;
				case 'q':
					text.append('\"');
					break;
				case 'a':
					int ch = nextChar();
					if (ch == 'm') {
						text.append('&');
					} else {
						text.append('\'');
					}
					break;
				default:
					text.append('?');
				}
				while (true) {
					currentChar = nextChar();
					if (currentChar == ';' || currentChar == -1) {
						break;
					}
				}
			} else if ('\\' == currentChar) {
				// A backslash is kept in the text together with the character after it. Before the
				// stop character or '<' it ends the read, and before '&' the entity is decoded on
				// the next pass.
				currentChar = nextChar();
				if (stopChar == currentChar) {
					/* 反斜杠后即为结束符，停止读取 */
					text.append('\\');
					break;
				}
				if ('&' == currentChar) {
					text.append('\\');
				} else if ('<' == currentChar) {
					text.append('\\');
					break;
				} else {
					if ('\\' == currentChar) {
						text.append("\\\\");
					} else {
						text.append('\\');
						text.append((char) currentChar);
					}
				}
			} else {
				text.append((char) currentChar);
			}

			// After an entity, currentChar is ';' and is replaced by the next character. Only a
			// '&' left by a backslash is kept for the next pass.
			if (currentChar == '&') {
				currentChar = '&'; // 保留&，下一轮按实体处理
			} else {
				currentChar = nextChar();
			}
			// The stop character is left in currentChar and is not added to the text.
			if (currentChar == stopChar || currentChar == -1) {
				break;
			}
		}

		String string = "";
		try {
			string = text.toString();
		} catch (Exception e) {
		}
		return string;
	}

	private String readName(int terminator) throws Exception {
		StringBuffer text = new StringBuffer("");
		for (;;) {
			// currentChar is taken as the first character, so callers must position it before the
			// call.
			text.append((char) currentChar);

			currentChar = nextChar();
			if (currentChar == terminator || currentChar == '>'
					|| currentChar == '/' || currentChar == -1) {
				break;
			}
		}
		return text.toString();
	}
}
