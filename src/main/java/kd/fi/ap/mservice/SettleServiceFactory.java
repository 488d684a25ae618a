/*
 * Maps settlement relation codes to implementation class names and creates an instance of the
 * matching class on request. One table serves getService, for template-based settlement services,
 * and the other serves getManualService, for manual settlement services. Both tables are filled in
 * static initializers when the class is first used, and afterwards they are only read.
 */
package kd.fi.ap.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.IManualSettleService;

/**
 * 应付应收结算/核销生成服务
 * 
 */
public class SettleServiceFactory {

	/**
	 * Keys are relation codes such as those the auto-settle flows pass to getSettleService. Values
	 * must name classes that extend AbstractSettleTemplate, or the cast in getService fails at
	 * runtime.
	 */
	private static Map<String, String> serviceMap = new HashMap<>();
	/**
	 * Filled by the second static block below; static blocks run in source order during class
	 * initialization, so both maps are complete before either lookup method runs.
	 */
	private static Map<String, String> manualServiceMap = new HashMap<>();
	static {
		// 应付付款 根据关系，取得执行结算的类
		serviceMap.put("appaysettle", "kd.fi.ap.mservice.ApPaySettleService");
		// 应付 自结算
		serviceMap.put("apself", "kd.fi.ap.mservice.ApSelfSettleService");
		// 付款 自结算
		serviceMap.put("payself", "kd.fi.ap.mservice.PaySelfSettleService");
		// 应付核销
		serviceMap.put("apverify", "kd.fi.ap.mservice.ApVerifyService");
		// 清算
		serviceMap.put("liqsettle", "kd.fi.ap.mservice.LiquidationSettleService");
		// 转付
		serviceMap.put("paytrans", "kd.fi.ap.mservice.TranspaySettleService");		
		// 应付应收
		serviceMap.put("aparsettle", "kd.fi.ap.mservice.ApArSettleService");

		// 付款冲收款
		serviceMap.put("payrecsettle", "kd.fi.ap.mservice.PayRecSettleService");
		
		// 收款冲付款:非自动结算（人工结算会用）
		serviceMap.put("recpaysettle", "kd.fi.ap.mservice.RecPay4UnAutoSettleService");
		
		// 应收应付:非自动结算（人工结算会用）
		serviceMap.put("arapsettle", "kd.fi.ap.mservice.ArAp4UnAutoSettleService");
		
		// 应付冲财务应付
		serviceMap.put("apwriteoff", "kd.fi.ap.mservice.ApFinWriteOffSettleService");
		
		// 应付冲应收:非自动结算（人工结算会用）
		serviceMap.put("aprecsettle", "kd.fi.ap.mservice.ApRec4UnAutoSettleService");
		
		// 应付冲应收 自动
		serviceMap.put("apreceivesettle", "kd.fi.ap.mservice.ApRecSettleService");
		
		// 质保金
		serviceMap.put("transwar", "kd.fi.ap.mservice.PremSettleService");
		
		// 应收冲应付:非自动结算（人工结算会用）
		serviceMap.put("arpaysettle", "kd.fi.ap.mservice.ArPay4UnAutoSettleService");
		
		// 付款冲财务付款
		serviceMap.put("payclearing", "kd.fi.ap.mservice.PayClearingSettleService");
		
	}

	public static AbstractSettleTemplate getService(String serviceName) {
		// An unknown code, including null, finds no class and raises a RuntimeException whose
		// message embeds the code.
		String className = serviceMap.get(serviceName);
		if (className == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "SettleServiceFactory_0", "fi-ap-mservice", new Object[0]), serviceName));
		} else {
			// The class is found by its name string, so a misspelled entry surfaces only when that
			// code is requested.
			return (AbstractSettleTemplate) TypesContainer.createInstance(className);
		}
	}
	
	static {
		// 应付付款：人工结算
		manualServiceMap.put("appaysettle", "kd.fi.ap.mservice.ApPayManualSettleService");
		
		// 应付应收人工结算
		manualServiceMap.put("aparsettle", "kd.fi.ap.mservice.ApArManualSettleService");
		
		// 付款冲收款：人工
		manualServiceMap.put("payrecsettle", "kd.fi.ap.mservice.PayRecManualSettleService");
		
		// 应付冲应收:人工结算
		manualServiceMap.put("aprecsettle", "kd.fi.ap.mservice.ApRecManualSettleService");
		
		// 应付 自结算
		manualServiceMap.put("apself", "kd.fi.ap.mservice.ApSelfManualSettleService");
		
		// 付款 自结算
		manualServiceMap.put("payself", "kd.fi.ap.mservice.PaySelfManualSettleService");
	}
	
	public static IManualSettleService getManualService(String serviceName) {
		String className = manualServiceMap.get(serviceName);
		if (className == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "SettleServiceFactory_0", "fi-ap-mservice", new Object[0]), serviceName));
		} else {
			return (IManualSettleService) TypesContainer.createInstance(className);
		}
	}

}
