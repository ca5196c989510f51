/*
 * Tests the xml package. Parser_XML fills an XMLTree from ISO-8859-1 bytes, decoding entities and
 * storing attribute names in lower case. The tree is then edited, written back by writeTree, and
 * the output reparsed by both Parser_XML and the JDK DOM parser. The plain Parser is checked only
 * for the event text it prints.
 */
package xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class ParserXMLTest {

	/**
	 * The root passed in starts empty and parse(0) fills it in place. Parser output goes to
	 * System.out.
	 */
	static XMLTree lire(byte[] octets) {
		XMLTree arbre = new XMLTree(null, "", null, "");
		new Parser_XML(new ByteArrayInputStream(octets), System.out, arbre).parse(0);
		return arbre;
	}

	@Test
	public void lectureEcritureRelecture() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<!-- note -->\n"
				+ "<RACINE NOM=\"d&eacute;but &amp; fin\">\n  <A/>\n  <B Type=\"x\">texte &lt;1&gt; caf\u00e9</B>\n</RACINE>\n";
		XMLTree arbre = lire(xml.getBytes("ISO-8859-1"));
		assertEquals("RACINE", arbre.tag);
		// Attribute names are looked up in lower case while tag names keep their case, so NOM is
		// found as nom but not as NOM. The &eacute; and &amp; entities are decoded.
		assertEquals("d\u00e9but & fin", arbre.getAttVal("nom"));
		assertNull(arbre.getAttVal("NOM"));
		assertEquals(2, arbre.getChildrenCount());
		assertEquals("A", arbre.getChildAt(0).tag);
		assertEquals("", arbre.getChildAt(0).val);
		// An element without attributes has a null attr rather than an empty one, and a
		// self-closed element has empty text.
		assertNull(arbre.getChildAt(0).attr);
		XMLTree b = arbre.getNode("B");
		assertEquals("x", b.getAttVal("type"));
		assertEquals("texte <1> caf\u00e9", b.val);

		// édition
		b.setAttVal("type", "y");
		b.setAttVal("ajout", "z");
		// C is inserted right after A and D is appended. Removing index 0 then leaves C, B, D:
		// three children, each of them a leaf.
		arbre.getChildAt(0).addBrother("C", null, "c");
		arbre.addChild("D", null, "");
		arbre.removeChildAt(0);
		assertEquals("C", arbre.getChildAt(0).tag);
		assertEquals(3, arbre.getChildrenCount());
		assertEquals(3, arbre.getLeavesCount());

		ByteArrayOutputStream sortie = new ByteArrayOutputStream();
		// The second argument is the DOCTYPE name. On output, é becomes the &eacute; entity, and <
		// and > become &lt; and &gt;.
		arbre.writeTree(sortie, "RACINE");
		String texte = sortie.toString("ISO-8859-1");
		assertTrue(texte.contains("<!DOCTYPE RACINE"));
		assertTrue(texte.contains("caf&eacute;"));
		assertTrue(texte.contains("&lt;1&gt;"));

		// Reparsing the written bytes must give back every edit: B's changed and added attributes,
		// and D as B's next brother with null attributes.
		XMLTree relu = lire(sortie.toByteArray());
		assertEquals("d\u00e9but & fin", relu.getAttVal("nom"));
		assertEquals("C", relu.getChildAt(0).tag);
		assertEquals("c", relu.getChildAt(0).val);
		b = relu.getNode("B");
		assertEquals("texte <1> caf\u00e9", b.val);
		assertEquals("y", b.getAttVal("type"));
		assertEquals("z", b.getAttVal("ajout"));
		assertEquals("D", b.next_brother.tag);
		assertNull(b.next_brother.attr);
	}

	@Test
	public void parserDeBaseAfficheLesEvenements() throws Exception {
		ByteArrayOutputStream sortie = new ByteArrayOutputStream();
		// Parser only prints events: open and close tags, each attribute as name = value, and the
		// text data.
		new Parser(new ByteArrayInputStream("<a b=\"1\">c</a>".getBytes()), sortie).parse(0);
		String texte = sortie.toString();
		assertTrue(texte, texte.contains("Open tag a"));
		assertTrue(texte, texte.contains("b = 1"));
		assertTrue(texte, texte.contains("Data in tag:"));
		assertTrue(texte, texte.contains("Close tag a"));
	}

	@Test
	public void attributsEntreApostrophes() throws Exception {
		XMLTree arbre = lire("<A B='1' C=\"2\"/>".getBytes("ISO-8859-1"));
		assertEquals("1", arbre.getAttVal("b"));
		assertEquals("2", arbre.getAttVal("c"));
	}

	@Test
	public void sortieBienFormeeAvecEtSansDoctype() throws Exception {
		// Writes the same accented attribute once with no DOCTYPE (null) and once with DOCTYPE R.
		// Both outputs must parse correctly with the JDK parser and with Parser_XML.
		for (String type : new String[] { null, "R" }) {
			XMLTree arbre = new XMLTree(null, "R", null, "");
			arbre.setAttVal("nom", "caf\u00e9 & th\u00e9");
			ByteArrayOutputStream sortie = new ByteArrayOutputStream();
			arbre.writeTree(sortie, type);
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// The resolver returns an empty source for any external entity. This stops the JDK
			// parser from fetching a DTD file named in the DOCTYPE.
			db.setEntityResolver((p, s) -> new InputSource(new StringReader("")));
			assertEquals("caf\u00e9 & th\u00e9", db.parse(new ByteArrayInputStream(sortie.toByteArray())).getDocumentElement().getAttribute("nom"));
			assertEquals("caf\u00e9 & th\u00e9", lire(sortie.toByteArray()).getAttVal("nom"));
		}
	}
}
