/*
 * Collects execution-control error messages for a set of bills of one entity type and operation.
 * getExecControlInfo reads the configured controls and instantiates each control's plugin class as
 * an IOthersExecCtrlService. It gathers the fields the plugins and their data filters need and
 * loads the bills once with that union. Each plugin then runs, in configuration order, over the
 * bills that match its filter. The result maps bill id to message, and a bill keeps the first
 * message it gets.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.BOTPConditionHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 单据执行控制服务
 *
 */
public class ExecControlService {
    private static final Log logger = LogFactory.getLog(ExecControlService.class);

    public Map<Long, String> getExecControlInfo(String entityKey, String opName, Set<Long> billIds) {
        Map<Long, String> result = new HashMap<>(64);
        logger.info("ExecControlService getExecControlInfo entityKey is " + entityKey + ",opName is " + opName);

        // A blank key or operation, no configured controls, or no loaded bills all return an empty
        // map, just as when every bill passes.
        if (EmptyUtils.isEmpty(entityKey) || EmptyUtils.isEmpty(opName)) {
            return result;
        }

        DynamicObject[] execControls = ExecCtrlHelper.getNormalExecControl(entityKey, opName);
        if (ObjectUtils.isEmpty(execControls)) {
            return result;
        }
        List<IOthersExecCtrlService> controlValidators = new ArrayList<>(64);
        Map<String, String> billDataFilterJsonMap = new HashMap<>(64);
        Set<String> selectors = new HashSet<>(64);
        for (DynamicObject execControl : execControls) {
            String dataFilterJson = execControl.getString("datafilterjson_tag");
            try {
                // A plugin class that cannot be found is logged by business object number and
                // skipped, so its control is not applied.
                IOthersExecCtrlService execControlValidator = (IOthersExecCtrlService) BeanFactory.getBean(Class.forName(execControl.getString("plugin")));
                // 存入装载池
                controlValidators.add(execControlValidator);
                selectors.addAll(execControlValidator.preparePropertys());
                // The filter is stored under the configured class name and looked up later by the
                // validator's runtime class name, so the two must match exactly; two controls
                // naming the same plugin share the later filter.
                billDataFilterJsonMap.put(execControl.getString("plugin"), dataFilterJson);
                selectors.addAll(BOTPConditionHelper.getFormulaFieldsName(entityKey, dataFilterJson));
            } catch (ClassNotFoundException e) {
                logger.info("ExecControlService getExecControlInfo ClassNotFoundException is : " + execControl.getString("bizobj.number"));
            }
        }

        logger.info("ExecControlService getExecControlInfo controlValidators size : " + controlValidators.size());
        // 后续的依赖字段
        DynamicObject[] otherBills = BusinessDataServiceHelper.load(entityKey, String.join(",", selectors),
            new QFilter[]{new QFilter("id", "in", billIds)});
        if (ObjectUtils.isEmpty(otherBills)) {
            return result;
        }

        for (IOthersExecCtrlService validator : controlValidators) {
            String dataFilterJson = billDataFilterJsonMap.get(validator.getClass().getName());
            List<DynamicObject> needValidatorBills = new ArrayList<>(64);
            for (DynamicObject otherBill : otherBills) {
                // Bills that already have a message are skipped, so a later validator sees only
                // bills that no earlier one failed.
                if (result.containsKey(otherBill.getLong("id"))) {
                    // 已经报错，无需再判断
                    continue;
                }
                // 过滤判断
                boolean isMatch = BOTPConditionHelper.isMatch(otherBill, dataFilterJson);
                if (isMatch) {
                    needValidatorBills.add(otherBill);
                }
            }
            if (needValidatorBills.isEmpty()) {
                continue;
            }
            // 使用支持批量的管控接口
            Map<Long, String> messageMap = validator.validate(needValidatorBills.toArray(new DynamicObject[0]));
            if (EmptyUtils.isNotEmpty(messageMap)) {
                result.putAll(messageMap);
            }
        }
        return result;
    }
}
