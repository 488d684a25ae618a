/*
 * Declares a single query that turns a ReportQueryParam into a DataSet.
 */
package kd.sdk.fi.arapcommon.service;

import kd.bos.algo.DataSet;
import kd.sdk.fi.arapcommon.param.ReportQueryParam;

/**
 * 应付应收报表查询服务。
 */
public interface IArApReportQueryService {

    DataSet query(ReportQueryParam queryParam);

}
