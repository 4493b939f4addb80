package gmobile.ekgis.hadawa.chiso;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the BluetoothPrinter plugin, called from the app's page through the Cordova bridge. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    /**
     * The printer that connect pairs as PRN-1 and opens; most tests print to it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Both are set by start; page stays null when a test ends before start, which disconnect
     * checks.
     */
    private Page page;
    private Printer printer;

    /**
     * Builds the pairing list from alternating address and name arguments: printers(ADDRESS,
     * "PRN-1") gives one entry, and no arguments give an empty array. An odd count fails at i + 1
     * with an index out of bounds.
     */
    private static JSONArray printers(String... addressesAndNames) throws Exception {
        JSONArray printers = new JSONArray();
        for (int i = 0; i < addressesAndNames.length; i += 2) {
            printers.put(new JSONObject().put("address", addressesAndNames[i]).put("name", addressesAndNames[i + 1]));
        }
        return printers;
    }

    /**
     * Page.open must come first, because it grants the manifest permissions that Printer.pair
     * expects to be in place. A second start replaces both fields.
     */
    private void start(JSONArray printers) throws Exception {
        page = Page.open();
        printer = Printer.pair(printers);
    }

    private void connect() throws Exception {
        start(printers(ADDRESS, "PRN-1"));
        assertEquals("OK Bluetooth Opened: PRN-1", page.call("connect", ADDRESS));
    }

    /**
     * Decodes all received bytes as UTF-16BE, the encoding the receipt tests expect the plugin to
     * send text in; the tests only look for substrings in it.
     */
    private String printed() throws Exception {
        return new String(printer.received(), UTF_16BE);
    }

    /** A receipt call: content is JSON text of an array of receipts, config_footer JSON text of sections. */
    private static String receipt(JSONObject receipt, JSONObject configFooter) throws Exception {
        JSONObject text = new JSONObject().put("title", "Hóa đơn tiền nước")
                .put("content", new JSONArray().put(receipt).toString());
        return (configFooter == null ? text : text.put("config_footer", configFooter.toString())).toString();
    }

    /** Prints an online receipt for a customer code with the config maVach shown under the label. */
    private byte[] printCustomerCode(String label, String code) throws Exception {
        connect();
        JSONObject bill = new JSONObject().put("orgName", "Org").put("maKhachHang", code);
        JSONObject config = new JSONObject().put("maVach", new JSONObject().put("show", true).put("label", label));
        assertEquals("OK Data Sent", page.call("printTextOnline", receipt(bill, config)));
        return printer.received();
    }

    /**
     * Slides a window of expected's length over data and passes at the first offset where they
     * match, so the bytes must appear contiguously. Example: 3 expected bytes in 5 data bytes try
     * offsets 0, 1 and 2. An empty expected always passes at offset 0.
     */
    private static void assertHolds(byte[] expected, byte[] data) {
        for (int i = 0; i + expected.length <= data.length; i++) {
            if (Arrays.equals(expected, Arrays.copyOfRange(data, i, i + expected.length))) {
                return;
            }
        }
        throw new AssertionError("not printed: " + Arrays.toString(expected));
    }

    /**
     * The reply is ignored, so a test that never connected, or already disconnected, doesn't fail
     * here.
     */
    @After
    public void disconnect() throws Exception {
        if (page != null) {
            page.call("disconnect");
        }
    }

    @Test
    public void listAnswersEveryPairedPrinter() throws Exception {
        // Two printers, so that the order of the list can be checked; pair keeps the devices in
        // the order given.
        start(printers(ADDRESS, "PRN-1", "66:77:88:99:AA:BB", "PRN-2"));

        String answer = page.call("list");

        // The reply is "OK " followed by JSON array text, hence the split at 3.
        assertEquals("OK ", answer.substring(0, 3));
        JSONArray listed = new JSONArray(answer.substring(3));
        assertEquals(2, listed.length());
        assertEquals(ADDRESS, listed.getJSONObject(0).getString("address"));
        assertEquals("PRN-1", listed.getJSONObject(0).getString("name"));
        assertEquals("66:77:88:99:AA:BB", listed.getJSONObject(1).getString("address"));
        assertEquals("PRN-2", listed.getJSONObject(1).getString("name"));
    }

    @Test
    public void listWithNonePairedIsAnError() throws Exception {
        start(printers());

        assertEquals("ERROR No Bluetooth Device Found", page.call("list"));
    }

    @Test
    public void connectOpensThePairedPrinter() throws Exception {
        connect();
        assertEquals(1, printer.connected());

        // connecting again while open answers for the open connection
        assertEquals("OK Bluetooth Opened: PRN-1", page.call("connect", ADDRESS));
        // a print ends the connection: the next connect closes it and opens a new one
        assertEquals("OK Data Sent", page.call("printText", receipt(new JSONObject().put("orgName", "Org"), null)));
        assertEquals("OK Bluetooth Opened: PRN-1", page.call("connect", ADDRESS));
        // Two sockets exist by now and only one counts as connected, so the earlier one was closed
        // before the new one opened.
        assertEquals(1, printer.connected());
    }

    @Test
    public void connectToAnAddressNotPairedIsAnError() throws Exception {
        start(printers(ADDRESS, "PRN-1"));

        assertEquals("ERROR Bluetooth Device Not Found: AA:BB:CC:DD:EE:FF", page.call("connect", "AA:BB:CC:DD:EE:FF"));
    }

    @Test
    public void disconnectClosesTheConnection() throws Exception {
        start(printers(ADDRESS, "PRN-1", "66:77:88:99:AA:BB", "PRN-2"));
        assertEquals("OK Bluetooth Opened: PRN-1", page.call("connect", ADDRESS));

        assertEquals("OK Bluetooth Disconnect", page.call("disconnect"));

        // the next connect opens a new connection, here to the other printer
        assertEquals("OK Bluetooth Opened: PRN-2", page.call("connect", "66:77:88:99:AA:BB"));
        // The command is hex byte pairs split by spaces. Received bytes are shared by all printers
        // of one pairing, and PRN-1 got nothing, so these are the whole output.
        assertEquals("OK Data Sent", page.call("printPOSCommand", "1b 40"));
        assertArrayEquals(new byte[] {0x1B, 0x40}, printer.received());
    }

    @Test
    public void callsBeforeConnectAreErrors() throws Exception {
        start(printers(ADDRESS, "PRN-1"));

        // With no connection every job, disconnect included, answers with an error.
        assertTrue(page.call("printText", receipt(new JSONObject().put("orgName", "Org"), null)).startsWith("ERROR "));
        assertTrue(page.call("printTextOnline", receipt(new JSONObject().put("orgName", "Org"), null)).startsWith("ERROR "));
        assertTrue(page.call("printPOSCommand", "1b 40").startsWith("ERROR "));
        assertTrue(page.call("disconnect").startsWith("ERROR "));
    }

    @Test
    public void printTextPrintsTheSecondCopy() throws Exception {
        connect();

        // tongTien is a plain digit string, and the expected text shows it grouped by thousands
        // with two decimals. printText reads ten_khach_hang, while printTextOnline below reads
        // tenKhachHang.
        JSONObject bill = new JSONObject().put("orgName", "Cấp nước Hà Nội")
                .put("ten_khach_hang", "Nguyễn Văn A").put("tongTien", "125000");
        assertEquals("OK Data Sent", page.call("printText", receipt(bill, null)));

        String text = printed();
        assertTrue(text.contains("Cấp nước Hà Nội\n"));
        assertTrue(text.contains("HÓA ĐƠN TIỀN NƯỚC\r\n"));
        assertTrue(text.contains("(Liên 2)\nNguyễn Văn A\r\n"));
        assertTrue(text.contains("Tổng tiền: "));
        assertTrue(text.contains("125,000.00\n"));
        // Without so_lien_in only the second copy is printed.
        assertEquals(-1, text.indexOf("(Liên 1)"));
    }

    @Test
    public void printTextWithPrint2PrintsBothCopies() throws Exception {
        connect();

        JSONObject bill = new JSONObject().put("orgName", "Org").put("so_lien_in", "print2");
        assertEquals("OK Data Sent", page.call("printText", receipt(bill, null)));

        String text = printed();
        assertTrue(text.indexOf("(Liên 1)") >= 0);
        assertTrue(text.indexOf("(Liên 2)") > text.indexOf("(Liên 1)"));
    }

    @Test
    public void badInputAfterConnectIsAnError() throws Exception {
        connect();

        assertTrue(page.call("printText", "not json").startsWith("ERROR "));
        // a given config_footer must hold all the sections that printText checks
        JSONObject footer = new JSONObject().put("footer", new JSONObject().put("show", true));
        // This footer holds only the footer section, so printText errors.
        assertTrue(page.call("printText", receipt(new JSONObject().put("orgName", "Org"), footer)).startsWith("ERROR "));
        assertTrue(page.call("printImage", "data:image/png;base64,bm90IGFuIGltYWdl").startsWith("ERROR "));
    }

    @Test
    public void printTextOnlinePrintsTheCustomerPaymentTotalAndFooter() throws Exception {
        connect();

        JSONObject bill = new JSONObject().put("orgName", "Org").put("tenKhachHang", "Trần Thị B").put("tongTien", "98000");
        JSONObject config = new JSONObject()
                .put("hinhthucthanhtoan", new JSONObject().put("show", true).put("label", "Chuyển khoản"))
                .put("footer", new JSONObject().put("show", true).put("value", "Cảm ơn quý khách"));
        assertEquals("OK Data Sent", page.call("printTextOnline", receipt(bill, config)));

        String text = printed();
        assertTrue(text.contains("Khách hàng: Trần Thị B\n"));
        // The payment line keeps a space before its newline, and contains checks it exactly.
        assertTrue(text.contains("Hình thức TT: Chuyển khoản \n"));
        assertTrue(text.contains("Tổng tiền: "));
        assertTrue(text.contains("98,000.00\n"));
        assertTrue(text.contains("Cảm ơn quý khách\n"));
    }

    @Test
    public void printTextOnlinePrintsTheCustomerCodeAsAQrCode() throws Exception {
        byte[] data = printCustomerCode("qrcode", "KH0012345");

        ByteArrayOutputStream qr = new ByteArrayOutputStream();
        // ESC/POS GS ( k with cn 0x31 addresses the QR code; pL 3 counts cn, fn 0x43 and n 4,
        // which sets the module size to 4.
        qr.write(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x04});
        // Store data: pL 0x0C counts the bytes after pH, cn, fn and m plus the 9 characters of
        // KH0012345, 3 + 9 = 12. The data follows directly, then fn 0x51 prints the stored symbol.
        qr.write(new byte[] {0x1D, 0x28, 0x6B, 0x0C, 0x00, 0x31, 0x50, 0x30});
        qr.write("KH0012345".getBytes(US_ASCII));
        qr.write(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
        assertHolds(qr.toByteArray(), data);
    }

    @Test
    public void printTextOnlinePrintsTheLast10CharactersOfTheCustomerCodeAsABarcode() throws Exception {
        byte[] data = printCustomerCode("barcode", "HD-2026-000123");

        ByteArrayOutputStream barcode = new ByteArrayOutputStream();
        // GS k with m 0x49 (CODE128) and length 0x0C: the 2 bytes {B, which select code set B,
        // plus 10 characters. HD-2026-000123 has 14, so the last 10 start at index 4, giving
        // 026-000123.
        barcode.write(new byte[] {0x1D, 0x6B, 0x49, 0x0C, 0x7B, 0x42});
        barcode.write("026-000123".getBytes(US_ASCII));
        assertHolds(barcode.toByteArray(), data);
    }

    @Test
    public void printImagePrintsDarkRowsWhereTheLumaIsLow() throws Exception {
        connect();
        // white, with a black, a red and a green block of 4 by 8 pixels
        BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, x < 4 ? 0x000000 : x < 8 ? 0xFF0000 : x < 12 ? 0x00FF00 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        String dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        assertEquals("OK Data Sent", page.call("printImage", dataUrl));

        byte[] data = printer.received();
        // Every row is a 4-byte header and 48 bytes of dots, 384 dots across, so the output is
        // whole rows.
        assertEquals(0, data.length % 52);
        byte[] row = Arrays.copyOfRange(data, 0, 52);
        assertArrayEquals(new byte[] {0x1F, 0x10, 0x30, 0x00}, Arrays.copyOfRange(row, 0, 4));
        // the image is centred at dot 184: black and red dark, green and white light
        byte[] dots = new byte[48];
        // Centring gives (384 - 16) / 2 = 184. Black and red are dark and fill dots 184 to 191,
        // all of byte 184 / 8 = 23. Green and white, dots 192 to 199, stay 0. Only the first row
        // is checked.
        dots[23] = (byte) 0xFF;
        assertArrayEquals(dots, Arrays.copyOfRange(row, 4, 52));
    }

    @Test
    public void printPOSCommandSendsExactlyThoseBytes() throws Exception {
        connect();

        assertEquals("OK Data Sent", page.call("printPOSCommand", "1b 40 0a"));

        // Nothing is added before or after the given bytes.
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x0A}, printer.received());
    }
}
