import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

import talbeza.kxmldom.XmlNode;
import talbeza.kxmldom.XmlParser;

/** The XML rules every page rests on: parsing, and filling templates. */
public class XmlTest {

	static XmlNode parse(String xml) throws IOException {
		// Every test builds its nodes through this parser call.
		return new XmlParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), true, false);
	}

	@Test
	public void entitiesResolveExceptInUrlAttributes() throws IOException {
		// Entities are decoded in text but left as written in url attributes.
		XmlNode node = parse("<a text=\"x &amp; &lt;y&gt; &quot;z&quot; &#65;&#x42;\" url=\"p?a=1&amp;b=2\"/>");
		assertEquals("x & <y> \"z\" AB", node.getAttribute("text"));
		assertEquals("p?a=1&amp;b=2", node.getAttribute("url"));
	}

	@Test
	public void selfClosingAndNestedTags() throws IOException {
		XmlNode node = parse("<list>\n  <a x='1'/>\n  <b><c/></b>\n  <f id=\"MID\">audio/midi</f>\n</list>");
		assertEquals("1", node.getFirstChild().getAttribute("x"));
		assertEquals("c", node.getChildren("b")[0].getFirstChild().name);
		assertEquals("audio/midi", node.getChildren("f")[0].text);
		// Whitespace between tags does not count as a child.
		assertEquals(3, node.getChildren().length);
	}

	@Test(expected = IOException.class)
	public void unclosedTagIsASyntaxError() throws IOException {
		parse("<a><b></a>");
	}

	/**
	 * The time limit stops a parser that loops on truncated input.
	 */
	@Test(timeout = 5000)
	public void truncatedTextOrAttributeEndsInAnError() {
		for (String xml : new String[] {"<list><label text=\"ab", "<list>ab"}) {
			try {
				parse(xml);
				fail(xml);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void replaceTextExactAndPartial() throws IOException {
		XmlNode node = parse("<list><sms url=\"%n%\" text=\"to %n% now\"/></list>");
		// With true, only an attribute whose whole value is the placeholder is replaced. With
		// false, the placeholder is also replaced inside longer text.
		node.replaceText("n", "0611", true);
		assertEquals("0611", node.getFirstChild().getAttribute("url"));
		assertEquals("to %n% now", node.getFirstChild().getAttribute("text"));
		node.replaceText("n", "0611", false);
		assertEquals("to 0611 now", node.getFirstChild().getAttribute("text"));
	}

	@Test
	public void replaceChildFindsNestedPlaceholder() throws IOException {
		XmlNode node = parse("<list><link><template-action/></link></list>");
		// The placeholder is found one level down and replaced by the parsed node.
		node.replaceChild("template-action", parse("<wap url=\"u\"/>"));
		assertEquals("wap", node.getFirstChild().getFirstChild().name);
	}
}
