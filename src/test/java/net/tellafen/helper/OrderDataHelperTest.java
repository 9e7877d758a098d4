/*
 * Shows that the order draft is stored beyond the singleton. One helper writes every part, the
 * static instance is cleared, and a fresh helper from getInstance reads the same values back. It
 * also pins which setter arguments the getters return.
 */
package net.tellafen.helper;

import static org.junit.Assert.assertEquals;

import net.tellafen.AppTestBase;

import org.json.JSONArray;
import org.junit.Test;

public class OrderDataHelperTest extends AppTestBase {

    @Test
    public void theOrderDraftOutlivesTheInstanceThatWroteIt() throws Exception {
        OrderDataHelper.instance = null;
        OrderDataHelper writer = OrderDataHelper.getInstance(app());
        writer.setCarJson("{\"carId\":\"7\"}");
        writer.setDate("2026-12-16 10:30");
        writer.setServicesIDArr(new JSONArray("[\"1\",\"3\"]"));
        // From setLocation, getDistrict returns the second argument, getCarlocation the fourth and
        // getCarLocationY the sixth. From setGPSLocation on the next line, getGPSX returns the
        // second argument.
        writer.setLocation("上海", "徐汇区", "", "漕溪北路", "121.43", "31.18");
        writer.setGPSLocation("漕溪北路1号", "121.44", "31.19");

        OrderDataHelper.instance = null;
        OrderDataHelper reader = OrderDataHelper.getInstance(app());

        assertEquals("{\"carId\":\"7\"}", reader.getCarJson());
        assertEquals("2026-12-16 10:30", reader.getDate());
        assertEquals("[\"1\",\"3\"]", reader.getServicesIDArr().toString());
        assertEquals("徐汇区", reader.getDistrict());
        assertEquals("漕溪北路", reader.getCarlocation());
        assertEquals("31.18", reader.getCarLocationY());
        assertEquals("121.44", reader.getGPSX());
    }
}
