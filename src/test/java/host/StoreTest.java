package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The data rules every job rests on. */
class StoreTest {

    private static Runner seeded() {
        return new Runner().seed("bos_user", "[{\"id\": 1, \"name\": \"张三\"}, {\"id\": 2, \"name\": \"李四\"}]")
                .seed("bill", "[{\"id\": 10, \"status\": \"3\", \"amount\": 5, \"creator\": {\"$ref\": \"bos_user\", \"id\": 1},"
                        + "\"rows\": [{\"fid\": \"101\"}, {\"fid\": \"102\"}]},"
                        + "{\"id\": 20, \"status\": \"7\", \"amount\": 9, \"creator\": {\"$ref\": \"bos_user\", \"id\": 2}, \"rows\": []}]");
    }

    private static int count(QFilter filter) {
        return BusinessDataServiceHelper.load("bill", "id", filter.toArray()).length;
    }

    @Test
    void filtersJoinInPlaceAndKeepTheirBrackets() {
        seeded();
        QFilter filter = new QFilter("amount", ">", 6);
        filter.and(new QFilter("status", "=", "3").or("status", "=", "7"));
        assertEquals(1, count(filter));
        // left to right without brackets: (amount > 6 and status = 3) or status = 3
        assertEquals(1, count(new QFilter("amount", ">", 6).and("status", "=", "3").or("status", "=", "3")));
        assertEquals(0, count(new QFilter("id", "in", Collections.emptyList())));
        assertEquals(2, count(new QFilter("id", "not in", new Object[0])));
        assertEquals(1, count(new QFilter("id", "in", 20L)));
        assertEquals(1, count(new QFilter("status", "!=", "3")));
    }

    @Test
    void pathsGoThroughReferencesAndEntries() {
        seeded();
        assertEquals(1, count(new QFilter("creator.name", "=", "李四")));
        assertEquals(1, count(new QFilter("creator", "=", 1L)));
        assertEquals(1, count(new QFilter("rows.fid", "=", "102")));
        assertEquals(1, count(new QFilter("rows.fid", "in", new String[]{"101", "999"})));
        DynamicObjectCollection flat = QueryServiceHelper.query("bill", "id, rows.fid as fid, creator.name name",
                new QFilter("id", "=", 10L).toArray());
        assertEquals(2, flat.size());
        assertEquals("102", flat.get(1).getString("fid"));
        assertEquals("张三", flat.get(0).getString("name"));
        assertEquals(1, QueryServiceHelper.query("bill", "id,rows.fid", new QFilter("rows.fid", "=", "101").toArray()).size());
    }

    @Test
    void savingAPartialLoadKeepsWhatWasNotLoaded() {
        seeded();
        DynamicObject bill = BusinessDataServiceHelper.load("bill", "status", new QFilter("id", "=", 10L).toArray())[0];
        assertFalse(bill.containsProperty("amount"));
        bill.getDynamicObjectCollection("rows");
        bill.set("status", "4");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(10L, "bill");
        assertEquals("4", stored.getString("status"));
        assertEquals(5, stored.getInt("amount"));
        assertEquals(2, stored.getDynamicObjectCollection("rows").size());
        assertEquals("张三", stored.getString("creator.name"));
        assertEquals(1L, stored.getLong("creator_id"));
        // a new record gets an id, and a reference shows the current record
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject("bill");
        fresh.set("creator", BusinessDataServiceHelper.loadSingle(2L, "bos_user"));
        SaveServiceHelper.save(new DynamicObject[]{fresh});
        Store.record("bos_user", 2L).put("name", "王五");
        assertTrue(fresh.getPkValue() instanceof Long);
        assertEquals("王五", BusinessDataServiceHelper.loadSingle(fresh.getPkValue(), "bill").getString("creator.name"));
    }
}
