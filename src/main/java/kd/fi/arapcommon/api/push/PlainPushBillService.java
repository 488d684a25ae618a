package kd.fi.arapcommon.api.push;

/**
 * A push to a target entity that needs nothing beyond the base push (business payables, receivables).
 */
public class PlainPushBillService extends AbstractPushBillService {

    private final String targetEntity;

    public PlainPushBillService(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    @Override
    protected String getTargetEntity() {
        return targetEntity;
    }

    @Override
    public String getServiceName() {
        return "push_" + targetEntity;
    }
}
