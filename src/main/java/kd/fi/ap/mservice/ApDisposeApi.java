/*
 * Reduces payable bill lock amounts by the refund amounts of payment entries, inside one
 * transaction. disposeLockAmt parses the JSON array, gathers the payment bill ids and a map from
 * entry id to refund amount, and passes both to RefundAndRenoteConfirmHelper.writeBackFinBill.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.vo.ApDisposeLockParam;
import kd.fi.ap.vo.PayEntryInfo;
import kd.fi.arapcommon.vo.Result;

/**
 * 按付款分录退款金额回写财务应付单锁定金额
 **/
@Deprecated
public class ApDisposeApi {

    private static final Log logger = LogFactory.getLog(ApDisposeApi.class);

    /**
     * @param paramJson [{
     * 		"id": 1632284410031632,
     * 		"payEntryInfos": [
     * 			{
     * 			    "entryId": 1632284410031633,
     * 			    "entryRefundAmt": 20.2
     *              },
     * 			   {
     * 			    "entryId": 1632284410031634,
     * 			    "entryRefundAmt": 18.3
     *            }
     *        ]* 		}
     * 	]
     * @return 处理结果，异常时返回异常信息
     */
    public Result disposeLockAmt(String paramJson) {
        logger.info("ApDisposeApi.disposeLockAmt param:" + paramJson);
        // Malformed JSON throws here, before the transaction starts, so that error is not turned
        // into Result.ex.
        List<ApDisposeLockParam> params = JSON.parseArray(paramJson, ApDisposeLockParam.class);
        Set<Long> payIds = params.stream().map(ApDisposeLockParam::getId).collect(Collectors.toSet());
        // Entries from all bills share one map; a repeated entryId keeps the last refund amount.
        Map<Long, BigDecimal> payEntryMap = new HashMap<>(8);
        for (ApDisposeLockParam param : params) {
            List<PayEntryInfo> payEntryInfos = param.getPayEntryInfos();
            for (PayEntryInfo payEntryInfo : payEntryInfos) {
                payEntryMap.put(payEntryInfo.getEntryId(), payEntryInfo.getEntryRefundAmt());
            }
        }
        Result result;
        // On any exception, the transaction is marked for rollback and the error is returned as
        // Result.ex rather than thrown.
        try (TXHandle tx = TX.required("apDisposeApi")) {
            try {
                RefundAndRenoteConfirmHelper.writeBackFinBill(payIds, payEntryMap, true);
                result = Result.success();
            } catch (Exception e) {
                logger.error(e);
                tx.markRollback();
                return Result.ex(e);
            }
        }
        return result;
    }

}
