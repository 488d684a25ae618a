// Stand-in for the host platform's upgrade hook: runs before and after an upgrade script.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String cloudId, String appId, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String cloudId, String appId, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
