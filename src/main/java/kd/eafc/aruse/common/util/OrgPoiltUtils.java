/*
 * Builds organization trees from the platform's org structure and caches them as JSON.
 * queryOrgStruct loads structure rows, turns each one through genTreeNodeMap and genTree into a
 * TreeNode, and caches an id-to-node map and a parent-to-children id map. getOrgStruct and
 * getChildIdMap read those entries back and rebuild them when blank. queryEafcOrgStruct narrows
 * the structure to the orgs listed in eafc_org plus their ancestors and caches that as well.
 * setTreeView links a node map into a hierarchy and shows it in a TreeView control, and
 * getStructChild walks the child map to collect descendant ids.
 */
package kd.eafc.aruse.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.eafc.aruse.common.utils.CacheHelper;

import org.apache.commons.lang.StringUtils;

/**
 * org struct util
 *
 */
public class OrgPoiltUtils {
    private static final Log log = LogFactory.getLog(OrgPoiltUtils.class);

    /**
     * Organizational structure cache key
     */
    private static final String ORG_STRUCT_CACHE = "poilt_org_struct";

    /**
     * Organizational structure child id cache key
     */
    private static final String ORG_STRUCT_CHILD_ID_CACHE = "poilt_org_struct_child_id_cache";

    /**
     * The archive file organization construct key
     */
    private static final String EAFC_ORG_STRUCT_CACHE = "poilt_eafc_org_struct";

    /**
     * Returns nodes keyed by org id string, read from the cache when present; a blank entry
     * triggers a full query, which also refills the cache.
     */
    public static Map<String, TreeNode> getOrgStruct() {
        String orgStruct = CacheHelper.get(ORG_STRUCT_CACHE);
        if (StringUtils.isBlank(orgStruct)) {
            return queryOrgStruct();
        }
        return jsonToTreeNodeMap(orgStruct);
    }

    public static Map<Long, List<Long>> getChildIdMap() {
        String childIds = CacheHelper.get(ORG_STRUCT_CHILD_ID_CACHE);
        if (StringUtils.isBlank(childIds)) {
            queryOrgStruct();
            childIds = CacheHelper.get(ORG_STRUCT_CHILD_ID_CACHE);
        }

        // JSON keys are parent ids as strings and the values are arrays of child ids; both are
        // parsed to Long, so {"1":[2,3]} becomes 1 -> [2, 3].
        JSONObject json = JSONObject.parseObject(childIds, JSONObject.class);
        Map<Long, List<Long>> childIdsMap = Maps.newHashMapWithExpectedSize(json.entrySet().size());
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            JSONArray ids = (JSONArray) entry.getValue();
            List<Long> idList = ids.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
            childIdsMap.put(Long.parseLong(entry.getKey()), idList);
        }

        return childIdsMap;
    }

    public static Map<String, TreeNode> queryOrgStruct() {
        Map<String, TreeNode> treeMap = Maps.newHashMap();
        // Only rows of the default view with tree type "15" are loaded, and only when their org is
        // enabled and the structure row is not frozen.
        QFilter viewFilter = new QFilter("view.treetype", "=", "15");
        viewFilter = viewFilter.and(new QFilter("view.isdefault", "=", Boolean.TRUE));
        QFilter orgEnableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
        viewFilter = viewFilter.and(orgEnableFilter);
        QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
        viewFilter = viewFilter.and(freezeFilter);

        String sortFields = OrgUnitServiceHelper.getOrgStructureSortFields();
        QFilter[] filters = new QFilter[]{viewFilter};
        // Rows come back in the platform's org-structure sort order, which decides which row wins
        // when putIfAbsent meets a repeated id below.
        DynamicObject[] orgStructCol = BusinessDataServiceHelper.load("bos_org_structure", getTreeNodeFields(), filters, sortFields);
        JSONObject childIds = new JSONObject();
        for (DynamicObject org : orgStructCol) {
            Map<String, Object> genTreeNodeMap = genTreeNodeMap(org);
            TreeNode genTreeNode = genTree(genTreeNodeMap);
            treeMap.putIfAbsent(genTreeNode.getId(), genTreeNode);

            // Top-level rows have parent id "0", because genTreeNodeMap stores 0L for a missing
            // parent, so they are grouped under that key. The child id is appended even when
            // putIfAbsent kept an earlier node for the same id.
            String pId = genTreeNode.getParentid();
            JSONArray childId = childIds.getJSONArray(pId);
            if (childId == null) {
                childId = new JSONArray();
                childIds.put(pId, childId);
            }
            childId.add(genTreeNode.getId());
        }
        CacheHelper.put(ORG_STRUCT_CACHE, JSONObject.toJSONString(treeMap), 60 * 10);
        CacheHelper.put(ORG_STRUCT_CHILD_ID_CACHE, childIds.toJSONString(), 60 * 10);
        return treeMap;
    }

    /**
     * Column list passed to the structure load; genTreeNodeMap reads org, parent, longnumber and
     * isleaf from the loaded rows.
     */
    public static String getTreeNodeFields() {
        return "view,org,org.name name,org.number number,parent,level,longnumber,isleaf,isfreeze,isctrlunit";
    }

    /**
     * Initialize the file organization structure
     *
     * @param view
     * @param eafcTreeName
     */
    public static void initEafcOrg(IFormView view, String eafcTreeName) {
        Map<String, TreeNode> treeMap = queryEafcOrgStruct(Boolean.FALSE);
        setTreeView(view, eafcTreeName, treeMap);
    }

    /**
     * Gets all organizational structures
     *
     * @param id
     * @param includeChild
     * @return
     */
    public static Set<Long> getStructChild(Object id, boolean includeChild) {
        // Loads the child map once and hands it to the recursive overload. The id is parsed from
        // its string form, so a non-numeric value throws NumberFormatException.
        Map<Long, List<Long>> childIdMap = getChildIdMap();
        return getStructChild(Long.parseLong(id.toString()), childIdMap, includeChild);
    }

    public static Set<Long> getStructChild(Long id, Map<Long, List<Long>> childIdMap, boolean includeChild) {
        // The result always includes id itself. With childIdMap {1:[2,3], 2:[4]}, id 1 yields
        // {1,2,3} when includeChild is false and {1,2,3,4} when it is true. An id absent from the
        // map yields just {id}.
        Set<Long> ids = Sets.newHashSet(id);
        List<Long> childIds = childIdMap.get(id);
        if (!CollectionUtils.isEmpty(childIds)) {
            ids.addAll(childIds);
            if (includeChild) {
                for (Long childId : childIds) {
                    ids.addAll(getStructChild(childId, childIdMap, true));
                }
            }
        }
        return ids;
    }

    /**
     * Query for file organization structure
     *
     * @return
     */
    public static Map<String, TreeNode> queryEafcOrgStruct(boolean queryDb) {
        // The cached copy is used only when queryDb is false and the entry is non-blank. Otherwise
        // the result is rebuilt from eafc_org and the full structure, then cached again.
        String orgStruct = CacheHelper.get(EAFC_ORG_STRUCT_CACHE);
        if (!queryDb && !StringUtils.isBlank(orgStruct)) {
            return jsonToTreeNodeMap(orgStruct);
        }
        Map<Object, DynamicObject> allOrgMap = BusinessDataServiceHelper.loadFromCache("eafc_org", "eafc_orgfield", null);
        Collection<DynamicObject> allOrg = allOrgMap.values();
        List<Long> allOrgId = allOrg.stream().map(v -> v.getLong("eafc_orgfield_id")).collect(Collectors.toList());

        Map<String, TreeNode> treeMap = getOrgStruct();
        Map<String, TreeNode> rightMap = Maps.newHashMap();
        for (int i = 0; i < allOrgId.size(); i++) {
            // An org missing from the structure gives a null node and adds nothing. For org 5
            // under 3 under 1, whose parent "0" is not a key, the walk adds 5, 3 and 1.
            TreeNode oldNode = treeMap.get(allOrgId.get(i).toString());
            // walk up to the root, keeping every ancestor of the archive org
            while (oldNode != null) {
                // The copy leaves out the original's children and is marked opened; putIfAbsent
                // keeps an ancestor shared by several orgs only once.
                TreeNode newNode = copyNode(oldNode);
                rightMap.putIfAbsent(newNode.getId(), newNode);
                String pId = newNode.getParentid();
                oldNode = treeMap.get(pId);
            }
        }

        CacheHelper.put(EAFC_ORG_STRUCT_CACHE, JSONObject.toJSONString(rightMap), 60 * 10);
        return rightMap;
    }

    public static Map<String, TreeNode> jsonToTreeNodeMap(String orgStruct) {
        JSONObject json = JSONObject.parseObject(orgStruct, JSONObject.class);
        Map<String, TreeNode> treeMap = Maps.newHashMapWithExpectedSize(json.entrySet().size());
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            TreeNode node = JSONObject.toJavaObject((JSONObject) entry.getValue(), TreeNode.class);
            treeMap.put(entry.getKey(), node);
        }
        log.info("组织id：{}", treeMap.keySet());
        return treeMap;
    }

    public static void setTreeView(IFormView view, String treeName, Map<String, TreeNode> treeMap) {
        TreeNode root = rootNode();
        // Attaches each node to its parent within the same map, changing the map's nodes. A node
        // whose parent id is not a key stays unattached and is not reachable from the root shown
        // below.
        for (Map.Entry<String, TreeNode> entry : treeMap.entrySet()) {
            String pId = entry.getValue().getParentid();
            TreeNode treeNode = treeMap.get(pId);
            if (treeNode != null) {
                treeNode.addChild(entry.getValue());
            }
        }
        // If the platform root is not in the map, the bare node from rootNode is shown, with no
        // children attached by the loop above.
        TreeNode rootOrg = treeMap.get(root.getId());
        if (rootOrg == null) {
            rootOrg = root;
        }
        rootOrg.setParentid("");
        TreeView tree = view.getControl(treeName);
        tree.deleteAllNodes();
        tree.addNode(rootOrg);
        tree.focusNode(rootOrg);
    }

    public static TreeNode rootNode() {
        // The root comes from org view "10" through IOrgService. When that returns null, a
        // fallback node is built from "", "0" and a localized label.
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("10");
        Map<String, Object> rootNodeMap = getTreeRootNodeMapById(param);
        TreeNode root = new TreeNode();
        if (rootNodeMap != null) {
            root = genTree(rootNodeMap);
        } else {
            root = new TreeNode("", "0", ResManager.loadKDString("全部", "OrgPoiltUtils_0", "eafc-aruse", new Object[0]));
        }
        return root;
    }

    /**
     * 获取组织视图的树根节点
     *
     * @param param 组织树参数
     * @return Map
     */
    public static Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param) {
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        return orgService.getTreeRootNodeMapById(param);
    }

    /**
     * The copy node
     *
     * @param oldNode
     * @return
     */
    public static TreeNode copyNode(TreeNode oldNode) {
        TreeNode newNode = new TreeNode();
        newNode.setId(oldNode.getId());
        newNode.setParentid(oldNode.getParentid());
        newNode.setText(oldNode.getText());
        newNode.setLongNumber(oldNode.getLongNumber());
        newNode.setIsOpened(true);
        return newNode;
    }

    /**
     * The building tree
     *
     * @param info 节点信息
     * @return TreeNode
     */
    public static TreeNode genTree(Map<String, Object> info) {
        TreeNode node = new TreeNode();
        // Every value goes through String.valueOf, so a missing key becomes the string "null" and
        // a Long id 42 becomes "42". The long number is taken from the number key.
        node.setId(String.valueOf(info.get("id")));
        node.setParentid(String.valueOf(info.get("parentid")));
        node.setText(String.valueOf(info.get("text")));
        node.setLongNumber(String.valueOf(info.get("number")));
        Object isLeaf = info.get("isleaf");
        // A children list is created only when isleaf is present and false, so leaves and nodes
        // without the flag get no list.
        if (isLeaf != null && !((Boolean) isLeaf)) {
            node.setChildren(Lists.newArrayList());
        }
        node.setIsOpened(true);
        return node;
    }

    /**
     * generating node
     * <p>
     * build node map
     *
     * @param structureObj 结构实体
     * @return .
     */
    public static Map<String, Object> genTreeNodeMap(DynamicObject structureObj) {
        return genTreeNodeMap(structureObj, OrgTreeUtils.getOrgTreeNodeFormat());
    }

    /**
     * generating node
     * <p>
     * build node map
     *
     * @param structureObj  structureObj
     * @param orgTreeNodeFormat orgTreeNodeFormat
     * @return .
     */
    public static Map<String, Object> genTreeNodeMap(DynamicObject structureObj, String orgTreeNodeFormat) {
        Map<String, Object> node = Maps.newHashMap();
        // A null row gives an empty map, which genTree turns into a node whose fields read "null".
        if (structureObj == null) {
            return node;
        }
        DynamicObject orgObj = structureObj.getDynamicObject("org");
        String number = "";
        String name = "";
        if (orgObj == null) {
            node.put("id", 0L);
            node.put("number", "");
        } else {
            number = orgObj.getString("number");
            name = orgObj.getString("name");
            node.put("id", orgObj.getLong("id"));
            node.put("number", number);
        }
        node.put("name", name);
        node.put("text", OrgTreeUtils.formatOrgTreeNodeName(number, name, orgTreeNodeFormat));
        DynamicObject parentObj = structureObj.getDynamicObject("parent");
        // A row without a parent gets parent id 0, which is why top-level nodes end up grouped
        // under "0" in the child map.
        if (parentObj == null) {
            node.put("parentid", 0L);
        } else {
            node.put("parentid", parentObj.getLong("id"));
        }
        node.put("longnumber", structureObj.getString("longnumber"));

        node.put("isleaf", structureObj.getBoolean("isleaf"));
        return node;
    }
}
