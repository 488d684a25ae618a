/*
 * Chooses between new and old logic through a config switch, and turns the JSON payload of the
 * confirm and cancel operations into parameter objects. Both converters read the same shape: an
 * operate key, a recId, and a refundPayInfos array whose items carry a targetPk and an entryInfos
 * array. They flatten it into one PayRefundEntryInfo per entry with a nonzero refund amount, and
 * the cancel converter differs only in negating each amount.
 */
package kd.fi.ap.mservice.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.ap.vo.CancelRefundAndRenoteParam;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.ap.vo.RefundAndRenoteParam;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 根据应付与应退/应付与应收操作提交预算释放新老逻辑切换Helper
 * 
 */
public class RefundAndRenoteServiceHelper {

	/**
	 * 是否执行新逻辑；未配置或配置为true时执行新逻辑
	 * */
	public static boolean isExecuteNewLogic() {
		String isExecuteNewLogic = StdConfig.get("isExecuteNewRefundAndRenote");
		// The match is case-sensitive, so a value of "TRUE" or "false" selects the old logic.
		return isExecuteNewLogic == null || "".equals(isExecuteNewLogic) || "true".equals(isExecuteNewLogic);
	}

	/**
	 * 提交操作转换为入参实体
	 * */
	public static RefundAndRenoteParam confirmConvertParam(String paramJson) {
		JSONObject inputParam = JSON.parseObject(paramJson);
		RefundAndRenoteParam param = new RefundAndRenoteParam();
		String inputOperateKey = inputParam.getString("operate");
		Long inputRecId = inputParam.getLong("recId");
		JSONArray refundPayInfos = inputParam.getJSONArray("refundPayInfos");
		param.setOperateKey(inputOperateKey);
		param.setRecId(inputRecId);
		// refundPayInfos must be present in the payload, since its size is read before the loop.
		List<PayRefundEntryInfo> payInfos = new ArrayList<>(refundPayInfos.size());
		for (Object refundPayInfo : refundPayInfos) {
			// Each array item must be a JSON object, or the cast throws ClassCastException.
			JSONObject payInfoJson = (JSONObject) refundPayInfo;
			Long payInfoId = payInfoJson.getLong("targetPk");
			JSONArray entryInfos = payInfoJson.getJSONArray("entryInfos");
			for (Object entryInfo : entryInfos) {
				JSONObject entry = (JSONObject) entryInfo;
				Long payInfoEntryId = entry.getLong("targetEntryPk");
				BigDecimal curEntryRefundAmt = entry.getBigDecimal("refundAmt");

				// Entries without a refund amount or with zero add no row; this includes 0.00,
				// since compareTo ignores scale.
				if (curEntryRefundAmt == null || curEntryRefundAmt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}

				PayRefundEntryInfo prEntryInfo = new PayRefundEntryInfo();
				// Each entry row carries its parent's targetPk, so two entries of one payment bill
				// give two rows with the same pay id.
				prEntryInfo.setPayId(payInfoId);
				prEntryInfo.setEntryId(payInfoEntryId);
				prEntryInfo.setEntryRefundAmt(curEntryRefundAmt);
				payInfos.add(prEntryInfo);
			}
		}
		param.setPayInfos(payInfos);
		return param;
	}

	/**
	 * 取消与应退/与应收关联操作转换为入参实体
	 * */
	public static CancelRefundAndRenoteParam cancelConvertParam(String paramJson) {
		JSONObject inputParam = JSON.parseObject(paramJson);
		CancelRefundAndRenoteParam param = new CancelRefundAndRenoteParam();
		String inputOperateKey = inputParam.getString("operate");
		Long inputRecId = inputParam.getLong("recId");
		JSONArray refundPayInfos = inputParam.getJSONArray("refundPayInfos");
		param.setOperateKey(inputOperateKey);
		param.setRecId(inputRecId);
		List<PayRefundEntryInfo> payInfos = new ArrayList<>(refundPayInfos.size());
		for (Object refundPayInfo : refundPayInfos) {
			JSONObject payInfoJson = (JSONObject) refundPayInfo;
			Long payInfoId = payInfoJson.getLong("targetPk");
			JSONArray entryInfos = payInfoJson.getJSONArray("entryInfos");
			for (Object entryInfo : entryInfos) {
				JSONObject entry = (JSONObject) entryInfo;
				Long payInfoEntryId = entry.getLong("targetEntryPk");
				BigDecimal curEntryRefundAmt = entry.getBigDecimal("refundAmt");

				if (curEntryRefundAmt == null || curEntryRefundAmt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				PayRefundEntryInfo prEntryInfo = new PayRefundEntryInfo();
				prEntryInfo.setPayId(payInfoId);
				prEntryInfo.setEntryId(payInfoEntryId);
				// 释放金额为负数
				prEntryInfo.setEntryRefundAmt(curEntryRefundAmt.negate());
				payInfos.add(prEntryInfo);
			}
		}
		param.setPayInfos(payInfos);
		return param;
	}

}
