/*
 * Automatically settles one transfer-payment finance payable bill against its nearest upstream
 * ap_finapbill bills. autoSettle rejects main-side calls, sets the transferPay and onlyByBotp
 * flags on a new scheme and loads the main bills in getMainObjs. It then registers settle locks
 * for both sides and settles through the TranspaySettleService held by this object.
 */
package kd.fi.ap.mservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 转付自动结算流程
 * 
 */
public class TranspayAutoSettleService extends AbsAutoSettleService {
	
	private TranspaySettleService service = new TranspaySettleService();

	@Override
	public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
				
		//主方表发起的，不考虑，以目标（辅助）方表发起为主
		if (isMain) {
			// The bill number is read only to build the rejection message.
			String billNo = obj.getString("billno");
			throw new KDBizException(ResManager.loadKDString("%s：转付业务不支持由主方（上游单据）发起的结算。",
					"TranspayAutoSettleService_0","fi-ap-mservice",new Object[] {billNo}));
		}
		
		// 结算方案：直接取默认方案
		SettleSchemeVO scheme = new SettleSchemeVO();
		scheme.setTransferPay(true);
		scheme.setOnlyByBotp(true);
		DynamicObject[] assts = new DynamicObject[] {obj};
		
		DynamicObject[] mains = getMainObjs(obj);
		
		addSettleLock(mains, assts);	
		
		service.settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
	}
	
	@Override
	public AbstractSettleTemplate getSettleService(String settleRelation) {
		// 根据关系，取得执行结算的类
		return SettleServiceFactory.getService(settleRelation);
		
	}
	
	/**
	 * BOTPHelper receives the header id alone, with no entry ids. Only upstream bills in status C
	 * with a non-zero detail unsettleamt are loaded, and a bill with no upstream link throws.
	 */
	private DynamicObject[] getMainObjs(DynamicObject obj) {
		
		// 取得近上游单据
		Set<Long> souBillIdSet = BOTPHelper.loadNearUpBillIdSet("ap_finapbill", "ap_finapbill", new Long[] { obj.getLong("id") });
		
		if (souBillIdSet.size() > 0) {
			// 组织QFilter
			QFilter[] filter = new QFilter[] { new QFilter("id", "in", souBillIdSet), new QFilter("billstatus", "=", "C"), new QFilter("detailentry.unsettleamt", "!=", 0) };
			
			return FinApBillHandleHelper.load(filter);
		} else {
			throw new KDBizException(ResManager.loadKDString("数据错误，找不到本单据与上游财务应付单的关联关系。","TranspayAutoSettleService_1","fi-ap-mservice",new Object[0]));
		}

	}

}
