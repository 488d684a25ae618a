/*
 * After the upgrade SQL, builds a map from base-data entity name to the root organization id of
 * its base-data view. It passes that map, one database key at a time, to
 * ArApResetOrgIdEventHelper.excuteResetOrgId together with that key's entities. The result map
 * starts as success and is rewritten with success false and the stack trace if anything throws.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApResetOrgIdEventHelper;

public class ArApOrgIdResetUpgradePlugin implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> resultMap = new HashMap<>(8);
        String log = "ApOrgIdResetUpgradePlugin Upgrade SUCCESS!";
        String info = "ApOrgIdResetUpgradePlugin Upgrade SUCCESS!";
        resultMap.put("success", true);
        resultMap.put("log", log);
        resultMap.put("el", "");
        resultMap.put("info", info);
        try {
            handlePreData();
        } catch (Exception e) {
            log = ArApHelper.getStackTraceMessage(e);
            info = log;
            resultMap.put("success", false);
            resultMap.put("log", log);
            resultMap.put("info", info);
        }
        return new UpgradeResult(resultMap);
    }

    private void handlePreData() {
        Map<String, Set<String>> baseDataNameAndDBRoot = ArApResetOrgIdEventHelper.getBaseDataNameAndDBRoot(false);
        // The entity names of every database key are merged into one set, so the views are looked
        // up in a single call.
        Set<String> baseDataNameSet = baseDataNameAndDBRoot.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());



        Map<Long, Set<String>> baseDataViewMap = ArApResetOrgIdEventHelper.getBaseDataView(baseDataNameSet);
        // One batched call resolves the root org id of every view id.
        Map<Long, Long> rootOrgIdMap = OrgUnitServiceHelper.getRootOrgId(new ArrayList<>(baseDataViewMap.keySet()));
        Map<String, Long> entityAndRootId = new HashMap<>(8);
        for (Map.Entry<Long, Set<String>> baseDataView : baseDataViewMap.entrySet()) {
            Long viewId = baseDataView.getKey();
            Long rootOrgId = rootOrgIdMap.get(viewId);
            Set<String> entitySet = baseDataView.getValue();
            for (String entityName : entitySet) {
                // If an entity sits under two views, the view iterated last wins; a view missing
                // from rootOrgIdMap maps its entities to null.
                entityAndRootId.put(entityName, rootOrgId);
            }
        }
        for (Map.Entry<String, Set<String>> entry : baseDataNameAndDBRoot.entrySet()) {
            String dbKey = entry.getKey();
            Set<String> entities = entry.getValue();
            // The same entityAndRootId map is shared by every database key, and the flag false
            // matches the one passed to getBaseDataNameAndDBRoot.
            ArApResetOrgIdEventHelper.excuteResetOrgId(dbKey, entities, entityAndRootId, false);
        }
    }


}
