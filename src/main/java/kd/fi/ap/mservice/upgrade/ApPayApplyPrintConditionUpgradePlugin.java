/*
 * Runs three after-SQL steps for payables and receivables settings: a default print filter for the
 * ap_payapply bill parameter, then two ap_stdconfig flags, busPaysecurityUseTolerance and
 * showDiffMenuByCus. Each step writes only when its setting is missing, so reruns keep values
 * already present. The two flag steps choose 'true' only when ArApHelper.queryArIsNotInit() and
 * queryApIsNotInit() both return true, and they catch and log their own errors. The result map is
 * filled with success up front and is only rewritten if an exception reaches the outer catch.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterWriter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

public class ApPayApplyPrintConditionUpgradePlugin implements IUpgradeService {

    /**
     * Receives the step errors, which are logged at info level with only the exception message.
     */
    private final static Log logger = LogFactory.getLog(ApPayApplyPrintConditionUpgradePlugin.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Prefilled so that the success result is what returns unless the outer catch runs.
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success;
        String log;
        String info;
        success = true;
        log = "ApPayApplyPrintConditionUpgradePlugin exe success";
        info = "ApPayApplyPrintConditionUpgradePlugin exe success";
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", "");
        resultMap.put("info", info);
        try {
            // The inner try keeps a failure in printCondition from skipping the two stdconfig
            // steps; its error is only logged.
            try {
                //升级付款申请单打印默认条件
                printCondition();
            } catch (Exception e) {
                logger.info("ApPayApplyPrintConditionUpgradePlugin error : " + e.getMessage());
            }
            //升级AR容差方案
            setArToleranceScheme();
            //升级AR部分历史菜单标识
            setMenuParamConfig();
        } catch (Exception e) {
            // The stack trace replaces both log and info here.
            log = ArApHelper.getStackTraceMessage(e);
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", log);
        }
        return new UpgradeResult(resultMap);
    }

    /**
     * Looks up the busPaysecurityUseTolerance key through the ap_stdconfig entity and, if it is
     * absent, inserts row 1981323787433410560 with 'true' when both AR and AP helper checks return
     * true, otherwise with 'false'. Errors are logged, not thrown.
     */
    private void setArToleranceScheme() {
        try {
            logger.info("upgradeBusToleranceConfig start");
            final DynamicObject busTolConfig = QueryServiceHelper.queryOne("ap_stdconfig","value",new QFilter[]{new QFilter("key","=","busPaysecurityUseTolerance")});
            //升级配置
            if (null == busTolConfig){
                final String desc = ResManager.loadKDString("新客户使用容差方案来控制暂估下推超额。","ArUpgradeService_0","fi-ar-mservice");

                String insertSql;
                if(ArApHelper.queryArIsNotInit() && ArApHelper.queryApIsNotInit()){
                    insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 1981323787433410560) INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1981323787433410560,'true','busPaysecurityUseTolerance','"+desc+"');";
                }else {
                    insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 1981323787433410560) INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1981323787433410560,'false','busPaysecurityUseTolerance','"+desc+"');";
                }
                DB.execute(new DBRoute("fi"), insertSql);
            }
        } catch (Exception e) {
            logger.info("upgradeBusToleranceConfig error : " + e.getMessage());
        }
    }

    /**
     * Same pattern as setArToleranceScheme, for the showDiffMenuByCus key and row id
     * 2016157791323966464; the local variable is named busTolConfig here too but holds the menu
     * setting.
     */
    private void setMenuParamConfig() {
        try {
            logger.info("upgradeMenuParamConfig start");
            final DynamicObject busTolConfig = QueryServiceHelper.queryOne("ap_stdconfig","value",new QFilter[]{new QFilter("key","=","showDiffMenuByCus")});
            //升级配置
            if (null == busTolConfig){
                final String desc = ResManager.loadKDString("新客户不显示部分历史菜单。","ArUpgradeService_1","fi-ar-mservice");

                String insertSql;
                if(ArApHelper.queryArIsNotInit() && ArApHelper.queryApIsNotInit()){
                    insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 2016157791323966464) INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (2016157791323966464,'true','showDiffMenuByCus','"+desc+"');";
                }else {
                    insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 2016157791323966464) INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (2016157791323966464,'false','showDiffMenuByCus','"+desc+"');";
                }
                DB.execute(new DBRoute("fi"), insertSql);
            }
            logger.info("upgradeMenuParamConfig end");
        } catch (Exception e) {
            logger.info("upgradeMenuParamConfig error : " + e.getMessage());
        }
    }

    /**
     * Writes a default print condition for ap_payapply only when printconditionvalue is empty, so
     * a condition that is already saved is never overwritten.
     */
    private void printCondition() {
        DynamicObject dataEntity = ParameterReader.getBillParameter("ap_payapply");
        if (!ObjectUtils.isEmpty(dataEntity.get("printconditionvalue"))) {
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("printcondition", ResManager.loadKDString("付款申请单打印条件","ApPayApplyPrintConditionUpgradePlugin_0","fi-ap-mservice"));
        // The stored filter has one row on billstatus with compareType 17 and the values C, D and
        // E; it is saved as a JSON string and is not parsed here.
        params.put("printconditionvalue", "{\"filterRow\":[{\"id\":\"4D7MN=WVFX94\",\"leftBracket\":\"\",\"compareType\":\"17\",\"fieldName\":\"billstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"4D7MN=WZ2B3X\",\"value\":\"C\"},{\"id\":\"4D7MN=WZ2AFN\",\"value\":\"D\"},{\"id\":\"4D7MN=WZ2B3Y\",\"value\":\"E\"}],\"baseDataIds\":[],\"lock\":false}],\"forList\":false}");
        ParameterWriter.saveBillParameter("ap_payapply", params);
    }
}
