/*
 * Reads a spreadsheet the user picked (.xlsx: the first worksheet; .csv: comma-separated) into
 * JSON rows for the page, and quotes Java strings as JavaScript string literals. Anything it cannot
 * read throws; the caller turns that into its error answer.
 */
package sk.quatavo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class WorkbookReader {
  /**
   * Namespace of the r:id attribute on a workbook's sheet element; it is matched by URI, so any
   * prefix the file binds to it works.
   */
  private static final String RELATIONSHIPS =
      "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

  private WorkbookReader() {}

  /**
   * Quotes text as a JSON string, which is also a JavaScript literal: quotes, backslashes, control
   * characters and the line separators U+2028/U+2029 are escaped, so the text can't end the literal.
   */
  public static String quote(String text) {
    StringBuilder out = new StringBuilder(text.length() + 2).append('"');
    for (char c : text.toCharArray()) {
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
      else out.append(c);
    }
    return out.append('"').toString();
  }

  /**
   * Chooses the format by the name's extension and returns {"rows":[["cell",...],...]}.
   */
  public static String read(String name, byte[] data) throws Exception {
    // Locale.ROOT keeps the extension test the same on every device locale, so Heslá.XLSX is read
    // as .xlsx.
    String lower = name.toLowerCase(Locale.ROOT);
    List<List<String>> rows;
    if (lower.endsWith(".xlsx")) rows = xlsx(data);
    else if (lower.endsWith(".csv")) rows = csv(new String(data, StandardCharsets.UTF_8));
    else throw new IllegalArgumentException("Unknown spreadsheet type: " + name);
    // The JSON is built by hand: rows keep their own lengths, a row with no cells gives [], and no
    // rows gives {"rows":[]}.
    StringBuilder out = new StringBuilder("{\"rows\":[");
    for (int r = 0; r < rows.size(); r++) {
      out.append(r == 0 ? "[" : ",[");
      List<String> row = rows.get(r);
      for (int c = 0; c < row.size(); c++) out.append(c == 0 ? "" : ",").append(quote(row.get(c)));
      out.append(']');
    }
    return out.append("]}").toString();
  }

  /**
   * A small state machine: quoted is true between an opening and a closing quote, and pending is
   * true once the current row has any field, comma or quote that a line break has not yet closed.
   */
  private static List<List<String>> csv(String text) {
    // A UTF-8 byte order mark would otherwise become part of the first cell.
    if (text.startsWith("\uFEFF")) text = text.substring(1);
    List<List<String>> rows = new ArrayList<>();
    List<String> row = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false, pending = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quoted) {
        // Inside quotes every character is kept, commas and line breaks too; "" gives one quote
        // and a lone quote ends quoting. A quote in the middle of an unquoted field also starts
        // quoting, so a"b"c reads as abc.
        if (c != '"') field.append(c);
        else if (i + 1 < text.length() && text.charAt(i + 1) == '"') { field.append('"'); i++; }
        else quoted = false;
      } else if (c == '"') { quoted = true; pending = true; }
      else if (c == ',') { row.add(field.toString()); field.setLength(0); pending = true; }
      else if (c == '\n' || c == '\r') {
        // CR LF ends one row, not two; a lone CR or LF also ends a row, so an empty line gives a
        // row with one empty cell.
        if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
        row.add(field.toString()); field.setLength(0);
        rows.add(row); row = new ArrayList<>(); pending = false;
      } else { field.append(c); pending = true; }
    }
    if (quoted) throw new IllegalArgumentException("Unclosed quote");
    // Keeps a last line that has no line break: a,b gives [a,b], a trailing comma gives an empty
    // last cell, and a lone "" gives [""]. A final line break leaves pending false, so no extra
    // empty row is added.
    if (pending) { row.add(field.toString()); rows.add(row); }
    return rows;
  }

  /**
   * Every ZIP entry is loaded into memory by its name before any part is parsed, because the
   * workbook, its relationships and the worksheet are looked up by name in any order.
   */
  private static List<List<String>> xlsx(byte[] data) throws Exception {
    Map<String, byte[]> parts = new HashMap<>();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = zip.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        parts.put(entry.getName(), bytes.toByteArray());
      }
    }
    // The first <sheet> of the workbook names, through its relationship id, the worksheet part.
    Element sheet = (Element) elements(parse(parts, "xl/workbook.xml"), "sheet").item(0);
    // With no sheet element, sheet is null and this call throws, which the caller reports as an
    // unreadable file.
    String id = sheet.getAttributeNS(RELATIONSHIPS, "id");
    String target = null;
    NodeList links = elements(parse(parts, "xl/_rels/workbook.xml.rels"), "Relationship");
    for (int i = 0; i < links.getLength(); i++) {
      Element link = (Element) links.item(i);
      // No break, so if several relationships share the id, the last one wins.
      if (id.equals(link.getAttribute("Id"))) target = link.getAttribute("Target");
    }
    if (target == null) throw new IllegalArgumentException("No worksheet");
    // An absolute target drops its leading slash. A relative one is resolved against xl/, the
    // folder of workbook.xml: worksheets/sheet1.xml becomes xl/worksheets/sheet1.xml.
    target = target.startsWith("/") ? target.substring(1) : "xl/" + target;

    // The shared string table is optional, and a cell of type s indexes it by the position of its
    // si.
    List<String> shared = new ArrayList<>();
    if (parts.containsKey("xl/sharedStrings.xml")) {
      NodeList items = elements(parse(parts, "xl/sharedStrings.xml"), "si");
      for (int i = 0; i < items.getLength(); i++) shared.add(text((Element) items.item(i)));
    }
    List<List<String>> rows = new ArrayList<>();
    NodeList rowNodes = elements(parse(parts, target), "row");
    for (int r = 0; r < rowNodes.getLength(); r++) {
      List<String> row = new ArrayList<>();
      NodeList cells = ((Element) rowNodes.item(r)).getElementsByTagNameNS("*", "c");
      for (int c = 0; c < cells.getLength(); c++) {
        Element cell = (Element) cells.item(c);
        // The reference's letters give the column; a cell without one follows the last.
        String ref = cell.getAttribute("r");
        // Letters are read as base 26 with A=1, then shifted to start at 0: B1 gives 2-1=1, and
        // AA2 gives 1*26+1-1=26. A cell without a reference goes at row.size(), just after the
        // last cell.
        int column = ref.isEmpty() ? row.size() : 0;
        for (int k = 0; k < ref.length() && Character.isLetter(ref.charAt(k)); k++) {
          column = column * 26 + (Character.toUpperCase(ref.charAt(k)) - 'A' + 1);
        }
        // Columns skipped before this one are filled with empty strings, so gaps keep later cells
        // in place.
        if (!ref.isEmpty()) column--;
        while (row.size() < column) row.add("");
        NodeList values = cell.getElementsByTagNameNS("*", "v");
        // A cell without a v element reads as empty. A plain number is kept as written, so 0012.50
        // stays 0012.50.
        String value = values.getLength() == 0 ? "" : values.item(0).getTextContent();
        String type = cell.getAttribute("t");
        // The index is trimmed before parsing. A non-number or an index past the table throws.
        if ("s".equals(type)) value = shared.get(Integer.parseInt(value.trim()));
        else if ("inlineStr".equals(type)) value = text(cell);
        // A reference that points at a column already filled overwrites it; otherwise the value is
        // appended.
        if (row.size() > column) row.set(column, value); else row.add(value);
      }
      rows.add(row);
    }
    return rows;
  }

  private static Document parse(Map<String, byte[]> parts, String name) throws Exception {
    byte[] part = parts.get(name);
    if (part == null) throw new IllegalArgumentException("Missing " + name);
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for getElementsByTagNameNS with "*" to match on local names,
    // whatever prefix the file uses.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(part));
  }

  private static NodeList elements(Document document, String name) {
    return document.getElementsByTagNameNS("*", name);
  }

  /**
   * Joins the <t> runs of a rich or inline string, leaving out phonetic hints (<rPh>).
   */
  private static String text(Element parent) {
    StringBuilder out = new StringBuilder();
    // Collects every descendant t element, so t runs nested in r elements join in order. For
    // example, <r><t>b</t></r><r><t>c</t></r><rPh><t>x</t></rPh> gives bc.
    NodeList runs = parent.getElementsByTagNameNS("*", "t");
    for (int i = 0; i < runs.getLength(); i++) {
      if (!"rPh".equals(runs.item(i).getParentNode().getLocalName())) out.append(runs.item(i).getTextContent());
    }
    return out.toString();
  }
}
