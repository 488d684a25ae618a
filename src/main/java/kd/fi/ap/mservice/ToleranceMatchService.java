package kd.fi.ap.mservice;

import java.util.List;
import java.util.Map;

/**
 * 按容差类型比较控制值与对比值。
 */
public class ToleranceMatchService {

    public List<Map<String, Object>> getResultByToleranceType(String entity, String coreBillEntity, String controlField,
            String contrastField, List<Map<String, Object>> params) {
        throw new UnsupportedOperationException();
    }

}
