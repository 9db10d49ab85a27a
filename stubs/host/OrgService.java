/*
 * Part of the platform stand-in: the org service behind IOrgService. The root of an org view is the
 * org of the view's structure row (bos_org_structure, the view found by its number) that has no
 * parent, as a tree-node map; null when the view has none.
 */
package host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgService implements IOrgService {

    @Override
    public Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param) {
        QFilter filter = new QFilter("view.number", "=", param.getOrgViewNumber()).and("parent", "is null", null);
        DynamicObject root = BusinessDataServiceHelper.loadSingle("bos_org_structure", "org,isleaf", filter.toArray());
        if (root == null) {
            return null;
        }
        DynamicObject org = root.getDynamicObject("org");
        Map<String, Object> node = new HashMap<>();
        node.put("id", org.getPkValue());
        node.put("parentid", "");
        node.put("text", OrgTreeUtils.formatOrgTreeNodeName(org.getString("number"), org.getString("name"), OrgTreeUtils.getOrgTreeNodeFormat()));
        node.put("number", org.getString("number"));
        node.put("isleaf", root.getBoolean("isleaf"));
        return node;
    }
}
