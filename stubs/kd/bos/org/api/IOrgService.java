/*
 * Stand-in for the platform's IOrgService: the org service, here only the root of an org view.
 * host.OrgService implements it.
 */
package kd.bos.org.api;

import java.util.Map;

import kd.bos.org.model.OrgTreeParam;

public interface IOrgService {
    Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param);
}
