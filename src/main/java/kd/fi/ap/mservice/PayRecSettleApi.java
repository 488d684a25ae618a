/*
 * Settles one receipt against payment entries in a single transaction. settleByEntryId parses a
 * JSON array but uses only its first element. It collects the payment bill ids, the payment entry
 * ids and each entry's amount keyed by entry id. It then passes these, with the receipt id, to
 * RefundAndRenoteConfirmHelper.payRecSettle.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.vo.PayInfo;
import kd.fi.ap.vo.PayRecSettleParam;
import kd.fi.arapcommon.vo.Result;

/**
 * 收款与付款核销的接口
 *
 */
@Deprecated
public class PayRecSettleApi {
    private static final Log logger = LogFactory.getLog(PayRecSettleApi.class);

    public Result settleByEntryId(String paramJson) {
        logger.info("PayRecSettleApi.settleByEntryId param:" + paramJson);
        // Parsing happens before the transaction opens, so malformed JSON or an empty array throws
        // to the caller instead of returning Result.ex.
        List<PayRecSettleParam> params = JSON.parseArray(paramJson, PayRecSettleParam.class);
        PayRecSettleParam param = params.get(0);
        Long recId = param.getRecId();
        List<PayInfo> payInfos = param.getPayInfos();
        Set<Long> payIds = new HashSet<>(1);
        Set<Long> payEntryIds = new HashSet<>(payInfos.size());
        Map<Long, BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
        for (PayInfo payInfo : payInfos) {
            payIds.add(payInfo.getPayId());
            payEntryIds.add(payInfo.getEntryId());
            // A repeated entry id keeps the last amount.
            needSettleEntryMap.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
        }
        TXHandle tx = TX.required("appaysettle");
        Result result;
        try {
            RefundAndRenoteConfirmHelper.payRecSettle(recId, payIds, payEntryIds, needSettleEntryMap);
            result = Result.success();
        } catch (Exception e) {
            logger.error(e);
            // Any failure marks the transaction for rollback and is returned as Result.ex; the
            // finally block closes the handle on both paths.
            tx.markRollback();
            return Result.ex(e);
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
        return result;
    }
}
