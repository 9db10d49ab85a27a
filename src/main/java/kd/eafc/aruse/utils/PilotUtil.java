/*
 * Maps invoice-related tab pages to lists of invoice type numbers and to package tab keys. The
 * constructor runs one query on bd_invoicetype to turn those numbers into type IDs. Each instance
 * therefore costs a query and holds its own resolved mapping. getPilotInvById looks up the package
 * tab that owns a type ID, and getAllInvId lists every resolved ID.
 */
package kd.eafc.aruse.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PilotUtil {
    /**
     * The order of entries matters, because getPilotInvById takes the first entry whose IDs
     * contain the requested id.
     */
    List<PilotInvRelDto> pilotInvRelDtos = new ArrayList<>();
    DynamicObjectCollection invoiceTypeQuery;
    public PilotUtil() {
        pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap1", Collections.singletonList("1"),"inv_ord"));
        pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap2", Collections.singletonList("2"),"inv_spcl"));
        pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap3", Collections.singletonList("25"),"ntrev_gpm"));
        pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap4", Collections.singletonList("9"),"rai"));
        pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap5", Collections.singletonList("10"),"atr"));
        // The last two entries have no type numbers. They keep empty ID lists, so they never match
        // in getPilotInvById and add nothing to getAllInvId.
        pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap6",new ArrayList<>(),"bker"));
        pilotInvRelDtos.add(new PilotInvRelDto("eafc_tabpageap7",new ArrayList<>(),"bkrs"));
        // Flattens all entries' numbers into one filter array. The shown data gives
        // {"1","2","25","9","10"}.
        String[] fpTypeNumber = pilotInvRelDtos.stream()
            .map(item -> item.getInvType())
            .flatMap(Collection::stream).toArray(String[]::new);
        // 按发票类型编码查询发票类型id
        invoiceTypeQuery =  QueryServiceHelper.query(
            "bd_invoicetype",
            "id,number",
            new QFilter[]{new QFilter("number","in", fpTypeNumber)});
        pilotInvRelDtos.stream().forEach(item -> {
            // Returning from the lambda only skips this entry, which keeps the empty list set in
            // its constructor.
            if (item.getInvType().size() == 0){
                return;
            }
            // Keeps the IDs of query rows whose number is in this entry's list. A number with no
            // row in bd_invoicetype leaves the entry with an empty list.
            List<Long> collect = invoiceTypeQuery.stream()
                .filter(dynamicObject -> item.getInvType().contains(dynamicObject.getString("number")))
                .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            item.setInvIds(collect);
        });
    }
    public String getPilotInvById(Long invId) {
        // Optional.get throws NoSuchElementException when no entry holds invId, so callers must
        // pass an ID that getAllInvId would return.
        Optional<PilotInvRelDto> first = pilotInvRelDtos.stream().filter(item -> item.getInvIds().contains(invId)).findFirst();
        return first.get().getPackageTab();
    }

    public List<Long> getAllInvId() {
        return pilotInvRelDtos.stream().map(item->item.getInvIds()).flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * One tab-page entry. pageKey and packageTab are fixed at construction. invType holds the type
     * numbers, and invIds is filled by PilotUtil's constructor from the query.
     */
    static class PilotInvRelDto{
        private String pageKey;
        private List<String> invType;

        private String packageTab;
        private List<Long> invIds;
        private String baseType;

        public PilotInvRelDto(String pageKey, List<String> invType, String packageTab) {
            this.pageKey = pageKey;
            this.invType = invType;
            this.packageTab = packageTab;
            // Starts invIds empty so that getInvIds is not null before the query fills it, or when
            // the entry has no type numbers.
            this.invIds = new ArrayList<>();
        }

        public String getPageKey() {
            return pageKey;
        }

        public void setPageKey(String pageKey) {
            this.pageKey = pageKey;
        }

        public List<String> getInvType() {
            return invType;
        }

        public void setInvType(List<String> invType) {
            this.invType = invType;
        }

        public String getPackageTab() {
            return packageTab;
        }

        public void setPackageTab(String packageTab) {
            this.packageTab = packageTab;
        }

        public List<Long> getInvIds() {
            return invIds;
        }

        public void setInvIds(List<Long> invIds) {
            this.invIds = invIds;
        }
    }
}
