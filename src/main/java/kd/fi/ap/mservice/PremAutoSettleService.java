/*
 * Automatically settles retention-money bills of type ap_finapbill against their nearest upstream
 * finance payable bills. batchAutoSettle accepts only the auxiliary side and finds the main bills
 * through BOTP links in getMainObjs. It then registers settle locks for both sides and settles
 * them with the PremSettleService held by this object.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付质保金结算流程
 * 
 */
public class PremAutoSettleService extends AbsAutoSettleService {
	
	private static final Log logger = LogFactory.getLog(PremAutoSettleService.class);
	private PremSettleService service = new PremSettleService();

	@Override
	public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
		// Single calls reuse the batch path, including its rejection of main-side calls.
		batchAutoSettle(new DynamicObject[] {obj}, isMain);
	}

	@Override
	public void batchAutoSettle(DynamicObject[] objs, boolean isMain) throws KDBizException {
		//主方表发起的，不考虑，以目标（辅助）方表发起为主
		if (isMain) {
			throw new KDBizException(ResManager.loadKDString("质保金业务不支持由主方（上游单据）发起的结算。","PremAutoSettleService_0","fi-ap-mservice",new Object[0]));
		}
		
		// 结算方案：直接取默认方案
		SettleSchemeVO scheme = new SettleSchemeVO();
		// These two flags on a new SettleSchemeVO are the whole scheme; no stored scheme is read.
		scheme.setPremAutoSettle(true);
		scheme.setOnlyByBotp(true);
		DynamicObject[] mains = getMainObjs(objs);
		
		// getMainObjs has already finished here, so a missing upstream link throws before any lock
		// is added.
		addSettleLock(mains, objs);

		service.settle(mains, objs, scheme, SettleTypeEnum.AUTO.getValue());

	}
	
	@Override
	public AbstractSettleTemplate getSettleService(String settleRelation) {
		// 根据关系，取得执行结算的类
		return SettleServiceFactory.getService(settleRelation);
		
	}
	
	/**
	 * Every header id and every detailentry row id goes to BOTP, so two bills with three rows each
	 * send 2 bill ids and 6 entry ids; the upstream ids from all map values are pooled into one
	 * set.
	 */
	private DynamicObject[] getMainObjs(DynamicObject[] objs) {
		// 汇总单据id
		// 汇总pk
		List<Long> billIds = new ArrayList<>(2);
		List<Long> entryIds = new ArrayList<>(2);

		for (DynamicObject obj : objs) {
			billIds.add(obj.getLong("id"));
			DynamicObjectCollection entry = obj.getDynamicObjectCollection("detailentry");
			for (DynamicObject row : entry) {
				entryIds.add(row.getLong("id"));
			}
		}
		
		// 取得近上游单据
		Set<Long> souBillIdSet = new HashSet<>(2);
		if (billIds.size() > 0) {
			Map<Long, List<Long>> sourceBillMap = 
					BOTPNewHelper.loadNearSourceBillIds("ap_finapbill", "detailentry", billIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), "ap_finapbill");
			
			for (Map.Entry<Long, List<Long>> sourceBillIds : sourceBillMap.entrySet()) {
				souBillIdSet.addAll(sourceBillIds.getValue());
			}

		} 
		
		// An empty objs array, or bills without upstream links, ends in the exception below. When
		// links are found, bills are loaded with the status C and non-zero unsettleamt filter, and
		// the load result is returned whatever it matched.
		if (souBillIdSet.size() > 0) {
			// 组织QFilter
			QFilter[] filter = new QFilter[] { new QFilter("id", "in", souBillIdSet), new QFilter("billstatus", "=", "C"), new QFilter("detailentry.unsettleamt", "!=", 0) };

			DynamicObject[] mainBills = FinApBillHandleHelper.load(filter);
			logger.info("主方对象"+Arrays.toString(mainBills));
			return mainBills;
		} else {
			throw new KDBizException(ResManager.loadKDString("数据错误，找不到本单据与上游财务应付单的关联关系。","PremAutoSettleService_1","fi-ap-mservice",new Object[0]));
		}
		

	}

}
