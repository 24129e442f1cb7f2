/*
 * Builds XMLDoc and XMLElement trees in memory and checks the written XML, typed getters, path
 * lookup, parent and sibling links, removal, Java serialization and clone. Each test builds its
 * own tree. The written text, which starts with an ISO-8859-1 declaration, is the main thing
 * compared.
 */
package com.telnolia.commons.xml.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.Test;

public class XMLModelTest {

    @Test
    public void buildNavigateAndWrite() {
        XMLDoc doc = new XMLDoc("Invoice");
        XMLElement root = doc.getRoot();
        root.addAttribute("Version", "1.0");
        // The second argument is a comma-separated list of name,value pairs that become
        // attributes, so "Id,7,Note,a&b" gives Id="7" and Note="a&b".
        XMLElement header = root.addElement("Header", "Id,7,Note,a&b", "");
        header.addElement("Number").setInteger(42);
        header.addElement("Total").setDouble(12.5);
        header.addElement("Paid").setBoolean(true);
        // With XMLElement.DATE the date is written as year-month-day only, as the expected output
        // shows.
        header.addElement("Issued").setDate(new GregorianCalendar(2024, 0, 31).getTime(), XMLElement.DATE);
        header.addElement("Name", "Silva & <Filhos>");
        // Text set through setText is written as a CDATA section, while the text of Name is
        // escaped instead.
        header.addElement("Raw").setText("<x/>");
        // XMLAttributeList takes the same comma-separated name,value form that addElement takes.
        root.add("Items", new XMLAttributeList("count,2"));
        root.get("Items").add("Item", "A");
        root.get("Items").add("Item", "B");

        // Attribute values and element text are escaped on output, so the & in Note becomes &amp;.
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><Invoice Version=\"1.0\">"
                + "<Header Id=\"7\" Note=\"a&amp;b\"><Number>42</Number><Total>12.5</Total><Paid>true</Paid>"
                + "<Issued>2024-01-31</Issued><Name>Silva &amp; &lt;Filhos&gt;</Name><Raw><![CDATA[<x/>]]></Raw></Header>"
                + "<Items count=\"2\"><Item>A</Item><Item>B</Item></Items></Invoice>", doc.toString());

        assertEquals(42, root.getInternalNode("Header/Number").getInteger());
        assertEquals(12.5, root.getInternalNode("Header/Total").getDouble(), 0);
        assertTrue(root.getInternalNode("Header/Paid").getBoolean());
        assertEquals(new GregorianCalendar(2024, 0, 31).getTime(), header.get("Issued").getDate());
        assertEquals("Silva & <Filhos>", header.get("Name").getString());
        assertEquals("<x/>", header.get("Raw").getText());
        // The lookup key "note" finds the attribute named Note, so attribute names here match
        // without regard to case.
        assertEquals("a&b", header.getAttributeValue("note"));
        assertEquals("none", header.getAttributeValue("Missing", "none"));
        assertEquals(2, root.getInternalNodes("Items/Item").size());
        // Header and Items are adjacent children of the root, so each is the other's sibling.
        assertSame(root.get("Items"), header.getNextSibling());
        assertSame(header, root.get("Items").getPreviousSibling());
        // Inside a path, ".." steps to the parent, so from Name the path reaches Number, whose
        // parent is header.
        assertSame(header, header.get("Name").getInternalNode("../Number").getParent());
        assertEquals("B", root.get("Items").getElementAt(1).getString());
        // Header holds six child elements: Number, Total, Paid, Issued, Name and Raw.
        assertEquals(6, header.getElementCount());
        // An element with no text reads as 0 rather than failing.
        assertEquals(0, new XMLElement("Empty").getInteger());
        // Text that does not follow the DATE pattern reads back as null.
        assertNull(new XMLElement("Bad", "31/01/2024").getDate());

        // remove returns true when a child of that name was removed and false when none is left;
        // header then has no next sibling.
        assertTrue(root.remove("Items"));
        assertNull(header.getNextSibling());
        assertFalse(root.remove("Items"));
    }

    @Test
    public void dotPathsAndInsertedTagsAreLinked() {
        XMLElement root = new XMLElement("Root");
        XMLElement first = root.addElement("First");
        XMLElement last = root.addElement("Last");
        // In a path, "." names the element itself.
        assertEquals(Collections.singletonList(root), root.getInternalNodes("."));
        assertSame(first, root.getInternalNode("First/."));
        assertSame(root, first.getInternalNode(".."));

        XMLElement middle = new XMLElement("Middle");
        // The new element goes right after the given child, and its parent link and both sibling
        // links are set, as the checks below show.
        root.insertElementAfter(middle, first);
        assertEquals("<Root><First/><Middle/><Last/></Root>", root.toString());
        assertSame(root, middle.getParent());
        assertSame(middle, first.getNextSibling());
        assertSame(last, middle.getNextSibling());
        assertSame(middle, last.getPreviousSibling());
    }

    @Test
    public void serializedDocumentComesBackWhole() throws Exception {
        // After serialization the copy must keep its text, attributes, comment and date, and it
        // must rebuild its parent and sibling links.
        XMLDoc doc = new XMLDoc("Doc");
        doc.getRoot().addAttribute("Owner", "R&D");
        doc.getRoot().addElement("First", "1").addComment(" note ");
        doc.getRoot().addElement("Second").setDate(new GregorianCalendar(2024, 0, 31).getTime(), XMLElement.DATE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(doc);
        }
        XMLDoc back = (XMLDoc) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(doc.toString(), back.toString());
        XMLElement second = back.getRoot().get("Second");
        assertSame(second, back.getRoot().get("First").getNextSibling());
        assertSame(back.getRoot(), second.getParent());
        assertEquals(new GregorianCalendar(2024, 0, 31).getTime(), second.getDate());
        // An attribute can still be added after reading back, and the list then holds both
        // attributes.
        back.getRoot().addAttribute("Version", "2");
        assertEquals(2, back.getRoot().getAttributeList().size());
    }

    @Test
    public void cloneIsDeepAndWritesTheSame() {
        XMLDoc doc = new XMLDoc("Doc");
        doc.getRoot().addAttribute("Owner", "R&D");
        XMLElement child = doc.getRoot().addElement("Child", "a < b");
        child.addComment(" note ");

        // The copy is deep: changing its child text or attribute value leaves the original
        // unchanged, and its child points to the copy's root.
        XMLDoc copy = (XMLDoc) doc.clone();
        // The comment is written before the text of Child, even though it was added after that
        // text.
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><Doc Owner=\"R&amp;D\"><Child><!-- note -->a &lt; b</Child></Doc>",
                copy.toString());
        assertEquals("R&D", copy.getRoot().getAttributeValue("Owner"));

        copy.getRoot().get("Child").setString("changed");
        copy.getRoot().getAttribute("Owner").setValue("Ops");
        assertEquals("a < b", child.getString());
        assertEquals("R&D", doc.getRoot().getAttributeValue("Owner"));
        assertSame(copy.getRoot(), copy.getRoot().get("Child").getParent());
    }
}
