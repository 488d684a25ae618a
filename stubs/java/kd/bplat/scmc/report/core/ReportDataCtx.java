// Stand-in for the host platform's report engine: the context of one report run and its job's output.
package kd.bplat.scmc.report.core;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.common.QueryParam;

public class ReportDataCtx {

    private final QueryParam queryParam;
    private final Job currentJob = new Job();

    public ReportDataCtx(QueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public QueryParam getQueryParam() {
        return queryParam;
    }

    public Job getCurrentJob() {
        return currentJob;
    }

    /**
     * The running job: keeps the data sets it wrote, by output id.
     */
    public static class Job {

        private final Map<String, DataSet> outputs = new HashMap<>();

        public void writeDataSet(String outId, DataSet dataSet) {
            outputs.put(outId, dataSet);
        }

        public DataSet readDataSet(String outId) {
            return outputs.get(outId);
        }
    }

}
