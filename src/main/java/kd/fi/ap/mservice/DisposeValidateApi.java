/*
 * Checks that each requested amount still fits within its bill entry's limit before the amount is
 * disposed against the entry. validate parses a JSON array of requests and keys each amount by
 * source entry id. It loads the distinct source bills with only the fields getSelectors lists for
 * the bill type, then hands both to validateBill. validateBill compares the entry's locked amount
 * plus the requested amount with the entry's ceiling. All of this runs inside a required
 * transaction, and the outcome comes back as a Result, not as a thrown exception.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.vo.DisposeValidateParam;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.vo.Result;

@Deprecated
public class DisposeValidateApi {
    private static final Log logger = LogFactory.getLog(DisposeValidateApi.class);

    /**
     * 校验应收、应付、付款申请单
     *
     * @return Result
     */
    public Result validate(String paramJson) {
        // The transaction is opened before parsing, so malformed JSON, an empty array or a failed
        // load is caught below and returned as Result.ex instead of reaching the caller.
        TXHandle tx = TX.required("validateApi");
        Result result;
        try {
            logger.info("DisposeValidateApi.validate param:" + paramJson);
            List<DisposeValidateParam> params = JSON.parseArray(paramJson, DisposeValidateParam.class);
            // The bill type comes from the first request only, so every request in one call is
            // treated as that type; an empty array throws here and ends in the catch block.
            String sourceType = params.get(0).getSourceType();
            // Keyed by source entry id, so if two requests name the same entry the later one
            // replaces the earlier and only its amount is checked; sourceIdSet keeps each bill id
            // once so each bill is loaded once.
            Map<Long, DisposerInfo> billMap = new HashMap<>(8);
            Set<Long> sourceIdSet = new HashSet<>(params.size());
            for (DisposeValidateParam param : params) {
                Long sourceEntryId = param.getSourceEntryId();
                Long sourceId = param.getSourceId();
                BigDecimal disposeAmt = param.getEntryRefundAmt();
                billMap.put(sourceEntryId, new DisposerInfo(sourceId, disposeAmt));
                sourceIdSet.add(sourceId);
            }
            // The filter selects bills by header id; entries are matched to requests afterwards,
            // inside validateBill, by their own id.
            DynamicObject[] bills = BusinessDataServiceHelper.load(sourceType, String.join(",", getSelectors(sourceType)),
                    new QFilter[]{new QFilter("id", "in", sourceIdSet.toArray())});
            boolean validateResult = validateBill(billMap, bills, sourceType);
            logger.info("DisposeValidateApi.validate result:sourceType:" + sourceType + "---validateResult:" + validateResult);
            // A failed check returns code 999 without marking the transaction for rollback; the
            // finally block still closes it.
            if (!validateResult) {
                // 999 单据校验出错
                return Result.fail("999", ResManager.loadKDString("付款申请单.单据体.已付款金额需≤付款申请单.单据体.核准金额，请检查后操作。", "DisposeValidateApi_0", "fi-ap-mservice"));
            }
            result = Result.success();
        } catch (Exception exception) {
            logger.error(exception);
            // Marking rollback before returning means the finally block closes the handle as a
            // rolled-back transaction.
            tx.markRollback();
            return Result.ex(exception);
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
        return result;
    }

    /**
     * 校验单据
     *
     * @param billMap    billMap
     * @param bills      bills
     * @param sourceType sourceType
     * @return boolean 单据校验
     */
    private boolean validateBill(Map<Long, DisposerInfo> billMap, DynamicObject[] bills, String sourceType) {
        // Each case walks the entries of every loaded bill and checks only entries whose id is in
        // billMap. The first entry over its limit returns false at once, so later entries are not
        // checked. Example: locked amount 30 plus request 20 gives 50, which fails against a
        // ceiling of 40 but passes against 50, because only a strictly greater total fails. The
        // switch has no default, so any other type reaches the final true.
        switch (sourceType) {
            case "ap_payapply":
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entries) {
                        Long entryId = entry.getLong("id");
                        DisposerInfo disposerInfo = billMap.get(entryId);
                        if (disposerInfo != null) {
                            BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                            BigDecimal expectAmt = entry.getBigDecimal("lockedamt").add(disposeAmt);
                            if (expectAmt.compareTo(entry.getBigDecimal("e_approvedamt")) > 0) {
                                // 校验不通过
                                return false;
                            }
                        }
                    }
                }
                break;
            case "ar_finarbill":
                for (DynamicObject bill : bills) {
                    Long orgId = bill.getLong("org.id");
                    // The org's AR settle parameter, read per bill, picks the collection. A value
                    // of 1 checks entry e_lockedamt against e_recamount; any other value checks
                    // planentity planlockedamt against planpricetax.
                    if (ArApHelper.getArSettleParam(orgId) == 1) {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if (disposerInfo != null) {
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("e_lockedamt").add(disposeAmt);
                                if (expectAmt.compareTo(entry.getBigDecimal("e_recamount")) > 0) {
                                    // 校验不通过
                                    return false;
                                }
                            }
                        }
                    } else {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("planentity");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if (disposerInfo != null) {
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("planlockedamt").add(disposeAmt);
                                if (expectAmt.compareTo(entry.getBigDecimal("planpricetax")) > 0) {
                                    // 校验不通过
                                    return false;
                                }
                            }
                        }
                    }
                }
                break;
            case "ap_finapbill":
                for (DynamicObject bill : bills) {
                    Long orgId = bill.getLong("org.id");
                    // The same rule for payable bills uses the AP settle parameter. A value of 1
                    // checks detailentry lockedamt against e_pricetaxtotal; any other value checks
                    // the plan entries.
                    if (ArApHelper.getApSettleParam(orgId) == 1) {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("detailentry");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if (disposerInfo != null) {
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("lockedamt").add(disposeAmt);
                                if (expectAmt.compareTo(entry.getBigDecimal("e_pricetaxtotal")) > 0) {
                                    // 校验不通过
                                    return false;
                                }
                            }
                        }
                    } else {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("planentity");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if (disposerInfo != null) {
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("planlockedamt").add(disposeAmt);
                                if (expectAmt.compareTo(entry.getBigDecimal("planpricetax")) > 0) {
                                    // 校验不通过
                                    return false;
                                }
                            }
                        }
                    }
                }
                break;
        }
        // 校验通过
        return true;
    }

    /**
     * 查询字段
     *
     * @param sourceType sourceType
     * @return List<String>
     */
    private List<String> getSelectors(String sourceType) {
        // For the two org-dependent types, both the detail and the plan fields are selected
        // because the collection is chosen only after loading. An unlisted type yields an empty
        // list.
        List<String> selectors = new ArrayList<>(4);
        switch (sourceType) {
            case "ap_payapply":
                selectors.add("id");
                selectors.add("entry.id");
                selectors.add("entry.e_approvedamt");
                selectors.add("entry.lockedamt");
                break;
            case "ar_finarbill":
                selectors.add("id");
                selectors.add("org.id");
                selectors.add("entry.e_recamount");
                selectors.add("entry.e_lockedamt");
                selectors.add("planentity.planpricetax");
                selectors.add("planentity.planlockedamt");
                break;
            case "ap_finapbill":
                selectors.add("id");
                selectors.add("org.id");
                selectors.add("detailentry.e_pricetaxtotal");
                selectors.add("detailentry.lockedamt");
                selectors.add("planentity.planpricetax");
                selectors.add("planentity.planlockedamt");
                break;
        }
        return selectors;
    }

    /**
     * The per-entry value stored in billMap; validateBill reads only disposeAmt, which it adds to
     * the entry's locked amount.
     */
    private static class DisposerInfo {
        /**
         * sourceId
         */
        private Long sourceId;
        /**
         * 应退金额
         */
        private BigDecimal disposeAmt;

        public DisposerInfo(Long sourceId, BigDecimal disposeAmt) {
            this.sourceId = sourceId;
            this.disposeAmt = disposeAmt;
        }

        public Long getSourceId() {
            return sourceId;
        }

        public void setSourceId(Long sourceId) {
            this.sourceId = sourceId;
        }

        public BigDecimal getDisposeAmt() {
            return disposeAmt;
        }

        public void setDisposeAmt(BigDecimal disposeAmt) {
            this.disposeAmt = disposeAmt;
        }
    }
}
