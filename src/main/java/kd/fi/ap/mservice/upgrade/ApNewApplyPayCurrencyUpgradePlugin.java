/*
 * Before the upgrade SQL runs, inserts one T_AP_STDCONFIG row with key newApplyPayCurrency and
 * value 'true' through the fi database route, but only when ArApHelper.queryApIsNotInit() returns
 * true. Otherwise it reports success without touching the database; either way the outcome goes
 * back as an UpgradeResult map.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;

public class ApNewApplyPayCurrencyUpgradePlugin implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        if(!ArApHelper.queryApIsNotInit()){
            Map<String, Object> resultMap = new HashMap<>(8);
            resultMap.put("info","is not need Upgrade");
            resultMap.put("success",Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        boolean success = true;
        String log = "ApNewApplyPayCurrencyUpgradePlugin Upgrade SUCCESS!";
        String info;

        try {
            String desc = ResManager.loadKDString("新客户隐藏付款申请付款币别。","ApNewApplyPayCurrencyUpgradePlugin_0","fi-ap-mservice");
            // IF NOT EXISTS on FKEY makes a rerun leave any existing newApplyPayCurrency row,
            // whatever its value, in place; the localized description is spliced into the SQL
            // string literal.
            String insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FKEY = 'newApplyPayCurrency') INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1996511225818645504,'true','newApplyPayCurrency','"+desc+"');";
            DB.execute(new DBRoute("fi"), insertSql);
        } catch (Exception e) {
            // A failure only swaps the log text for the stack trace, which is then copied into
            // info.
            log = ArApHelper.getStackTraceMessage(e);
        }

        info = log;

        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", "");
        resultMap.put("info", info);
        return new UpgradeResult(resultMap);
    }
}
