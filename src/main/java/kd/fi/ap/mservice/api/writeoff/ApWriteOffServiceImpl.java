/*
 * Pushes payable source bills into ap_finapbill as a write-off, building on the shared push-bill
 * service. Both bill-level push overloads force the fixed writeOffRuleId, whatever rule the caller
 * passes. Both entry-level overloads reject the call outright. Parameter checking runs the
 * parent's checks first, then verifies write-off eligibility for the distinct source bill IDs.
 */
package kd.fi.ap.mservice.api.writeoff;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.ap.helper.WriteoffVerify;
import kd.fi.ap.vo.CheckResult;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.AbstractPushBillService;

/**
 * 应付类单据冲销服务
 */
public class ApWriteOffServiceImpl extends AbstractPushBillService {

    /**
     * 应付冲销使用的转单规则ID
     */
    private String writeOffRuleId = "520819751337865216";

    /**
     * Delegates to the three-argument overload, which swaps in the fixed write-off rule anyway.
     */
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList) {
        return assignBillPush(sourEntity, paramList, writeOffRuleId);
    }

    /**
     * The caller's ruleId is discarded and replaced by writeOffRuleId, so every bill-level push
     * from this service uses one conversion rule.
     */
    @Override
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        // AP冲销，使用固定的转单规则
        ruleId = writeOffRuleId;
        return super.assignBillPush(sourEntity, paramList, ruleId);
    }

    /**
     * Entry-level write-off is not supported: this overload and the one below throw a business
     * exception without reading their arguments.
     */
    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        throw new KDBizException(ResManager.loadKDString("应付单冲销不支持指定源单分录冲销。", "ApWriteOffServiceImpl_0", "fi-ap-mservice", new Object[0]));
    }

    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        throw new KDBizException(ResManager.loadKDString("应付单冲销不支持指定源单分录冲销。", "ApWriteOffServiceImpl_0", "fi-ap-mservice", new Object[0]));
    }


    @Override
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        super.checkParam(sourEntity, sourEntryEntity, paramList, assignEntry);
        // The Set drops duplicate source bill IDs, so each bill is verified once. If no IDs
        // remain, verification is skipped. A failed check throws its message and stops the push.
        Set<Long> srcBillIds = paramList.stream().map(param -> param.getSourBillId()).collect(Collectors.toSet());
        if (srcBillIds.size() > 0) {
            CheckResult result = WriteoffVerify.check(srcBillIds.toArray());
            if(!result.isIspass()) {
                throw new KDBizException(result.getMessage());
            }
        }
    }


    /**
     * Pushed bills are created as this entity.
     */
    protected String getTargetEntity() {
        return "ap_finapbill";
    }

    public String getServiceName() {
        return ServiceNameEnum.FINAPWRITEOFF.getValue();
    }
}
