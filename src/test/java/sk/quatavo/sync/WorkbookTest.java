package sk.quatavo.sync;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.view.ViewGroup;
import android.webkit.WebView;

import sk.quatavo.WorkbookReader;

@RunWith(RobolectricTestRunner.class)
public class WorkbookTest {
  private static final String MAIN = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
  private static final String ERROR = "{\"error\":\"Súbor sa nepodarilo načítať. Skontroluj formát tabuľky.\"}";
  private MainActivity.Host bridge;

  @Before public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (MainActivity.Host) Shadows.shadowOf(web).getJavascriptInterface("QuatavoAndroid");
  }

  /** A workbook whose first sheet (named in workbook.xml, found through its relationship) holds the rows. */
  private static byte[] xlsx(String shared, String rows) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      String[][] parts = {
          {"xl/workbook.xml", "<workbook " + MAIN + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
              + "<sheets><sheet name=\"Heslá\" sheetId=\"1\" r:id=\"rId2\"/></sheets></workbook>"},
          {"xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
              + "<Relationship Id=\"rId1\" Target=\"worksheets/sheet2.xml\"/><Relationship Id=\"rId2\" Target=\"worksheets/sheet1.xml\"/></Relationships>"},
          {"xl/sharedStrings.xml", "<sst " + MAIN + ">" + shared + "</sst>"},
          {"xl/worksheets/sheet1.xml", "<worksheet " + MAIN + "><sheetData>" + rows + "</sheetData></worksheet>"},
          {"xl/worksheets/sheet2.xml", "<worksheet " + MAIN + "><sheetData><row><c><v>9</v></c></row></sheetData></worksheet>"}};
      for (String[] part : parts) {
        zip.putNextEntry(new ZipEntry(part[0]));
        zip.write(part[1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  private static String base64(byte[] data) { return Base64.getEncoder().encodeToString(data); }

  @Test public void pageReadsWorkbookThroughBridge() throws Exception {
    byte[] book = xlsx("<si><t>mail</t></si><si><t>jana</t></si>",
        "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c></row>");
    assertEquals("{\"rows\":[[\"mail\",\"jana\"]]}", bridge.readWorkbook("Heslá.XLSX", base64(book)));
    assertEquals("{\"rows\":[[\"mail\",\"jana\"]]}",
        bridge.readWorkbook("hesla.csv", base64("mail,jana\n".getBytes(StandardCharsets.UTF_8))));
  }

  @Test public void xlsxKeepsStringsNumbersAndGaps() throws Exception {
    byte[] book = xlsx("<si><t>a</t></si><si><r><t>b</t></r><r><t>c</t></r><rPh><t>x</t></rPh></si>",
        "<row r=\"1\"><c r=\"B1\" t=\"s\"><v>1</v></c><c r=\"D1\"><v>0012.50</v></c></row>"
            + "<row r=\"2\"><c r=\"A2\" t=\"inlineStr\"><is><t>in line</t></is></c><c r=\"AA2\" t=\"s\"><v>0</v></c></row>");
    String gap = "\"\",".repeat(25);
    assertEquals("{\"rows\":[[\"\",\"bc\",\"\",\"0012.50\"],[\"in line\"," + gap + "\"a\"]]}",
        WorkbookReader.read("a.xlsx", book));
  }

  @Test public void csvHonoursQuotes() throws Exception {
    String text = "\uFEFFname,\"say \"\"hi\"\"\",\"two\r\nlines\"\r\n,last,\n\"\"";
    assertEquals("{\"rows\":[[\"name\",\"say \\\"hi\\\"\",\"two\\u000d\\u000alines\"],[\"\",\"last\",\"\"],[\"\"]]}",
        WorkbookReader.read("a.csv", text.getBytes(StandardCharsets.UTF_8)));
  }

  @Test public void quoteEscapesWhatCouldEndTheLiteral() {
    assertEquals("\"a\\\"b\\\\c\\u000a\\u000d\\u0009\\u0000\\u2028\\u2029é\"",
        WorkbookReader.quote("a\"b\\c\n\r\t\0\u2028\u2029é"));
  }

  @Test public void unreadableOrUnknownFilesGiveTheError() throws Exception {
    assertEquals(ERROR, bridge.readWorkbook("a.xlsx", base64("not a zip".getBytes(StandardCharsets.UTF_8))));
    assertEquals(ERROR, bridge.readWorkbook("a.ods", base64(xlsx("", ""))));
    assertEquals(ERROR, bridge.readWorkbook("a.csv", base64("\"open".getBytes(StandardCharsets.UTF_8))));
  }

  @Test public void oversizedInputIsRefusedBeforeDecoding() {
    String tooBig = "{\"error\":\"Súbor je príliš veľký.\"}";
    assertEquals(tooBig, bridge.readWorkbook("a.csv", "A".repeat(13_333_337)));
    assertEquals(tooBig, bridge.readWorkbook("a".repeat(509) + ".csv", "YQ=="));
    assertEquals("{\"rows\":[[\"a\"]]}", bridge.readWorkbook("a".repeat(508) + ".csv", "YQ=="));
  }
}
