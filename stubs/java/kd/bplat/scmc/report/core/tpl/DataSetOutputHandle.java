// Stand-in for the host platform's report engine: receives the id of the data set a report run wrote.
package kd.bplat.scmc.report.core.tpl;

public class DataSetOutputHandle {

    private String outId;

    public String getOutId() {
        return outId;
    }

    public void setOutId(String outId) {
        this.outId = outId;
    }

}
