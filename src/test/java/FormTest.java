import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import components.FormElement;
import components.MenuItem;
import components.TextFieldItem;
import talbeza.kxmldom.XmlParser;

/** Form rules: text wrapping, scrolling by the focus, and input lengths. */
public class FormTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start(false);
	}

	@Test
	public void wrapTextBreaksAtSpacesCutsLongWordsAndKeepsNewlines() {
		// Room for exactly "aaaa bbbb", so the third word must wrap.
		int width = FormElement.labelFont.measure("aaaa bbbb") + 4;
		assertArrayEquals(new String[] {"aaaa bbbb", "cccc"}, FormElement.wrapText("aaaa bbbb cccc", FormElement.labelFont, width));
		assertArrayEquals(new String[] {"one", "two"}, FormElement.wrapText("one\ntwo", FormElement.labelFont, width));
		// A word wider than the line is cut, and no characters are lost in the pieces.
		String[] cut = FormElement.wrapText("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", FormElement.labelFont, width);
		assertTrue(cut.length > 1);
		assertEquals("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", String.join("", cut));
	}

	/**
	 * A 40-line label is taller than the form. Each step scrolls 14 while no element holds the
	 * focus, and the last link ends fully in view.
	 */
	@Test
	public void focusIsReleasedWhileATallLabelScrollsBy14() throws Exception {
		StringBuffer xml = new StringBuffer("<list><link title=\"a\"><back/></link><label text=\"");
		for (int i = 0; i < 40; i++) xml.append("line ").append(i).append('\n');
		xml.append("\"/><link title=\"b\"><back/></link></list>");
		FormElement form = new PageView(XmlTest.parse(xml.toString()), null, 1).form;
		FormElement last = form.getChildren()[2];
		assertEquals(0, form.getSelectedIndex());
		int scroll = 0;
		while (form.getSelectedIndex() != 2) {
			// Here false steps toward later elements.
			assertEquals(14, form.moveSelection(false, scroll, form.getHeight()));
			scroll += 14;
			if (scroll < last.getOffsetY() - form.getHeight()) assertEquals(-1, form.getSelectedIndex());
		}
		assertTrue(last.getOffsetY() + last.getHeight() <= scroll + form.getHeight());
		while (form.getSelectedIndex() != 0) {
			int step = form.moveSelection(true, scroll, form.getHeight());
			// Steps back are never more than 14 and bring the scroll exactly to 0.
			assertTrue(step < 0 && step >= -14);
			scroll += step;
		}
		assertEquals(0, scroll);
	}

	@Test
	public void aPictureKeepsTheSizeItAnnouncesToItself() throws Exception {
		// A picture without size attributes takes the default thumbnail height.
		int size = MenuItem.thumbHeight;
		FormElement form = new PageView(XmlTest.parse("<list><picture thumbnail-url=\"http://h/a.png\" thumbnail-width=\"24\" thumbnail-height=\"24\"/>"
				+ "<picture thumbnail-url=\"http://h/b.png\"/></list>"), null, 1).form;
		assertEquals(24, form.getChildren()[0].getHeight());
		assertEquals(size, form.getChildren()[1].getHeight());
	}

	@Test
	public void inputKeepsItsLengthLimits() throws Exception {
		// Phone-number input stops at 12 characters and plain input at 20, counting its preset
		// "ab".
		TextFieldItem phone = TextFieldItem.create(null, 100, -1, XmlTest.parse("<input style=\"phone_number\"/>"));
		TextFieldItem text = TextFieldItem.create(null, 100, -1, XmlTest.parse("<input value=\"ab\"/>"));
		for (int i = 0; i < 30; i++) {
			phone.appendChar('1');
			text.appendChar('1');
		}
		assertEquals(12, phone.getText().length());
		assertEquals(20, text.getText().length());
		// Deleting past the start leaves empty text that still accepts input.
		for (int i = 0; i < 30; i++) text.deleteChar();
		assertEquals("", text.getText());
		text.appendChar('7');
		assertEquals("7", text.getText());
	}
}
