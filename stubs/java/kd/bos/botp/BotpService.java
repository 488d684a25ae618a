// Stand-in for the host platform's bill conversion and link tracker: pushes bills by the conversion rules (classpath convert/*.json) and keeps the links source bill/row -> target bill/row in the entity botp_link.
package kd.bos.botp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ClasspathJson;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BotpService {

    private static List<JSONObject> rules;

    /** The links whose target side (up) or source side (down) is one of the given bills of the entity. */
    public static List<DynamicObject> links(boolean up, String entity, Collection<Long> billIds) {
        String side = up ? "tgt" : "src";
        return ORM.load("botp_link", new QFilter[]{new QFilter(side + "entity", "=", entity), new QFilter(side + "billid", "in", billIds)}, null);
    }

    /**
     * New target bills (not saved, ids given) made from the source bills by the rule (ruleId null: the first
     * rule from the source to the target entity), one per source bill; only the given rows of the linked entry
     * when rowIds is not null. The links are saved.
     */
    public static List<DynamicObject> push(String ruleId, String sourceEntity, String targetEntity, Collection<Long> billIds, Collection<Long> rowIds) {
        JSONObject rule = null;
        for (JSONObject r : rules()) {
            if ((ruleId == null || ruleId.equals(r.getString("id"))) && sourceEntity.equals(r.getString("source")) && targetEntity.equals(r.getString("target"))) {
                rule = r;
                break;
            }
        }
        if (rule == null) {
            throw new IllegalArgumentException("no conversion rule " + ruleId + " from " + sourceEntity + " to " + targetEntity);
        }
        List<DynamicObject> targets = new ArrayList<>();
        List<DynamicObject> links = new ArrayList<>();
        JSONObject entries = rule.getJSONObject("entries");
        for (DynamicObject src : ORM.load(EntityMetadataCache.getDataEntityType(sourceEntity), billIds)) {
            DynamicObject tgt = new DynamicObject(EntityMetadataCache.getDataEntityType(targetEntity));
            tgt.set("id", ID.genLongId());
            fill(tgt, src, src, rule, rule);
            int linked = links.size();
            for (String tgtEntry : entries == null ? new ArrayList<String>() : entries.keySet()) {
                JSONObject map = entries.getJSONObject(tgtEntry);
                boolean link = map.getBooleanValue("link");
                for (DynamicObject srcRow : src.getDynamicObjectCollection(map.getString("source"))) {
                    if (link && rowIds != null && !rowIds.contains(srcRow.getLong("id"))) {
                        continue;
                    }
                    DynamicObject row = tgt.getDynamicObjectCollection(tgtEntry).addNew();
                    row.set("id", ID.genLongId());
                    fill(row, srcRow, src, map, rule);
                    if (link) {
                        links.add(link(rule, src, srcRow, tgt, row));
                    }
                }
            }
            if (links.size() == linked) {
                links.add(link(rule, src, null, tgt, null));
            }
            targets.add(tgt);
        }
        ORM.save(links.toArray(new DynamicObject[0]));
        return targets;
    }

    /** Same-named fields copied, then "fields" (target field: source path, "bill." for the source header), amounts negated, then "values". */
    private static void fill(DynamicObject tgt, DynamicObject from, DynamicObject bill, JSONObject map, JSONObject rule) {
        for (DynamicProperty p : tgt.getDynamicObjectType().getProperties()) {
            DynamicProperty sp = from.getDynamicObjectType().findProperty(p.getName());
            if (!(p instanceof EntryProp) && !"id".equals(p.getName()) && !"seq".equals(p.getName()) && sp != null
                    && sp.getName().equals(p.getName()) && sp.getType().equals(p.getType())) {
                tgt.set(p.getName(), from.getRaw(p.getName()));
            }
        }
        JSONObject fields = map.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                String path = fields.getString(field);
                tgt.set(field, path.startsWith("bill.") ? ORM.values(bill, null, path.substring(5)).get(0) : ORM.values(from, null, path).get(0));
            }
        }
        JSONArray keepSign = rule.getJSONArray("keepSign");
        if (rule.getBooleanValue("negate")) {
            for (DynamicProperty p : tgt.getDynamicObjectType().getProperties()) {
                if ("decimal".equals(p.getType()) && (keepSign == null || !keepSign.contains(p.getName()))) {
                    tgt.set(p.getName(), tgt.getBigDecimal(p.getName()).negate());
                }
            }
        }
        JSONObject values = map.getJSONObject("values");
        if (values != null) {
            for (String field : values.keySet()) {
                tgt.set(field, values.get(field));
            }
        }
    }

    private static DynamicObject link(JSONObject rule, DynamicObject src, DynamicObject srcRow, DynamicObject tgt, DynamicObject tgtRow) {
        DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType("botp_link"));
        link.set("ruleid", rule.getString("id"));
        link.set("srcentity", rule.getString("source"));
        link.set("srcbillid", src.getPkValue());
        link.set("srcentryid", srcRow == null ? 0L : srcRow.getPkValue());
        link.set("tgtentity", rule.getString("target"));
        link.set("tgtbillid", tgt.getPkValue());
        link.set("tgtentryid", tgtRow == null ? 0L : tgtRow.getPkValue());
        return link;
    }

    private static synchronized List<JSONObject> rules() {
        if (rules == null) {
            rules = ClasspathJson.readAll("convert");
        }
        return rules;
    }
}
