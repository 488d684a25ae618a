// Stand-in for the host platform's operation service: the standard effect of an operation plus the plug-ins bound to it.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ClasspathJson;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.ORM;

public class OperationServiceHelper {

    /**
     * Runs operation op on bills given as objects or ids: save saves; submit, audit and unaudit set billstatus
     * B, C and A and save; any other operation saves. The plug-ins that the classpath files
     * registry/*.json bind to entity and op ({"operations":[{"entity","operation","plugin"}]}) get
     * onPreparePropertys, then endOperationTransaction with the bills. All of it is one transaction.
     */
    public static OperationResult executeOperate(String op, String entity, Object[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        try (TXHandle tx = TX.required("operate." + op)) {
            try {
                DynamicObject[] bills = bills(entity, objs);
                List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
                for (Object item : ClasspathJson.registry("operations")) {
                    Map<?, ?> binding = (Map<?, ?>) item;
                    if (entity.equals(binding.get("entity")) && op.equals(binding.get("operation"))) {
                        plugins.add((AbstractOperationServicePlugIn) TypesContainer.createInstance((String) binding.get("plugin")));
                    }
                }
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.onPreparePropertys(new PreparePropertysEventArgs());
                }
                String status = "submit".equals(op) ? "B" : "audit".equals(op) ? "C" : "unaudit".equals(op) ? "A" : null;
                for (DynamicObject bill : bills) {
                    if (status != null) {
                        bill.set("billstatus", status);
                    }
                }
                ORM.save(bills);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.endOperationTransaction(new EndOperationTransactionArgs(bills));
                }
                for (DynamicObject bill : bills) {
                    result.getSuccessPkIds().add(bill.getPkValue());
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                result.setSuccess(false);
                result.getSuccessPkIds().clear();
                result.setMessage(String.valueOf(e.getMessage()));
            }
        }
        return result;
    }

    private static DynamicObject[] bills(String entity, Object[] objs) {
        if (objs instanceof DynamicObject[]) {
            return (DynamicObject[]) objs;
        }
        List<DynamicObject> bills = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Object o : objs) {
            if (o instanceof DynamicObject) {
                bills.add((DynamicObject) o);
            } else {
                ids.add(o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString()));
            }
        }
        bills.addAll(ORM.load(EntityMetadataCache.getDataEntityType(entity), ids));
        return bills.toArray(new DynamicObject[0]);
    }
}
