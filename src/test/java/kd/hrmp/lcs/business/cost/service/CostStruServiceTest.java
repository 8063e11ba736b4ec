/*
 * Exercises the page cache that CostStruService keeps for a cost structure form. initDBDataToCache
 * loads dimensions, cost objects and their rules into the page cache under "dimensionCache", and
 * initNewDataToCache resets chosen dimensions. The validators read that cache and post error
 * notifications on the view, and packageEntryData writes the cache back into the form model's
 * entries. setUp builds structure 10 with dimensions 5 (required) and 6, an adaptation rule for
 * object 1 on 5, a default rule for object 2 on 6, and one disabled object.
 */
package kd.hrmp.lcs.business.cost.service;

import static kd.hrmp.lcs.business.TestDb.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hrmp.lcs.business.TestDb;

public class CostStruServiceTest {

    /**
     * Seven copies of an eleven-character phrase give 77 characters, long enough that the cached
     * description is cut to its first 50 characters.
     */
    private static final String DESCRIPTION = String.join("", Collections.nCopies(7, "适配规则描述文字一二三"));

    /**
     * The description sits under zh_CN inside the rule JSON; the cache shows its first 50
     * characters as the rule text and keeps the full JSON as the value.
     */
    private static final String RULE = "{\"description\":{\"zh_CN\":\"" + DESCRIPTION + "\"},\"condition\":\"x\"}";

    /**
     * This default rule carries no description, and the cache shows "..." as its text.
     */
    private static final String DEFAULT_RULE = "{\"value\":\"y\"}";

    /**
     * Gives page ids a fresh number per setUp, so cache entries stored by page id in an earlier
     * test are not read back in a later one.
     */
    private static int pages;

    private final CostStruService service = new CostStruService();

    private FormView struView;

    private FormView grandChildView;

    @Before
    public void setUp() {
        TestDb.reset();
        exec("INSERT INTO T_LCS_COSTBIZOBJ VALUES (1, 'B1', 'b1', '1', 'C', '0', 1, FALSE),"
                + " (2, 'B2', 'b2', '1', 'C', '0', 2, FALSE), (3, 'B3', 'b3', '0', 'C', '0', 3, FALSE)");
        exec("INSERT INTO T_LCS_COSTDIMENSION VALUES (5, 'D5', '1', 'C'), (6, 'D6', '1', 'C')");
        exec("INSERT INTO T_LCS_COSTSTRU VALUES (10, 's10')");
        // Entry 100 links structure 10, sequence 1, to dimension 5 as required; entry 101 links
        // sequence 2 to dimension 6 as not required.
        exec("INSERT INTO T_LCS_COSTSTRUENTRY VALUES (100, 10, 1, 5, TRUE), (101, 10, 2, 6, FALSE)");
        // The rule JSON is bound as a parameter, so its quotes need no SQL escaping.
        exec("INSERT INTO T_LCS_COSTSTRUADAPTENTRY VALUES (1000, 100, 1, 1, ?)", RULE);
        exec("INSERT INTO T_LCS_COSTSTRUDEFENTRY VALUES (2000, 101, 1, 2, ?)", DEFAULT_RULE);

        DynamicObject stru = new HRBaseServiceHelper("lcs_coststru")
                .queryOne("", new QFilter[]{new QFilter("id", "=", 10L)});
        // The empty anonymous subclass makes the abstract model instantiable around the loaded
        // structure object.
        struView = new FormView("stru" + ++pages, null, new AbstractFormDataModel(stru) {
        });
        // The grandchild's parent is a child view whose parent is struView, so getGrandParentView
        // on the grandchild must lead back to the structure page.
        grandChildView = new FormView("grandchild" + pages, new FormView("child" + pages, struView, null), null);
    }

    @Test
    public void cacheHoldsEachEnabledCostObjectPerDimensionWithItsRules() {
        service.initDBDataToCache(new JSONObject(), struView);

        JSONObject cache = cache();
        // Dimension 5 lists both enabled cost objects; object 3 is disabled and is left out.
        assertEquals(2, ((List<?>) cache.get("5")).size());
        Map<String, Object> adapted = costBizObj(cache, "5", "1");
        assertEquals(true, adapted.get("isselected"));
        assertEquals(DESCRIPTION.substring(0, 50), adapted.get("adaptationruleent"));
        assertEquals(RULE, adapted.get("adaptationruleentval"));
        assertEquals("", adapted.get("defaultvalruleent"));
        assertEquals(false, costBizObj(cache, "5", "2").get("isselected"));
        Map<String, Object> defaulted = costBizObj(cache, "6", "2");
        assertEquals(true, defaulted.get("isselected"));
        assertEquals("...", defaulted.get("defaultvalruleent"));
        assertEquals(DEFAULT_RULE, defaulted.get("defaultvalruleentval"));

        // The selection maps each cost object id to the dimension ids where that object is
        // selected.
        Map<String, List<String>> expected = new HashMap<>();
        expected.put("1", Arrays.asList("5"));
        expected.put("2", Arrays.asList("6"));
        assertEquals(expected, selection());
    }

    @Test
    public void newDimensionsAreResetAndTheOthersKept() {
        service.initDBDataToCache(new JSONObject(), struView);

        // Resetting dimension 5 clears object 1's selection there, while object 2 keeps its
        // default on dimension 6.
        service.initNewDataToCache(cache(), struView, Arrays.asList("5"));

        Map<String, List<String>> expected = new HashMap<>();
        expected.put("1", Collections.emptyList());
        expected.put("2", Arrays.asList("6"));
        assertEquals(expected, selection());
    }

    @Test
    public void validationNeedsASelectedCostObjectAndOneForEachRequiredDimension() {
        service.initDBDataToCache(new JSONObject(), struView);
        assertTrue(service.validateCostbiz(struView));
        assertTrue(service.validateDimension(struView));

        // After the reset, object 2 is still selected on dimension 6, but required dimension 5 has
        // none, so only validateDimension fails.
        service.initNewDataToCache(cache(), struView, Arrays.asList("5"));
        assertTrue(service.validateCostbiz(struView));
        assertFalse(service.validateDimension(struView));

        // Resetting dimension 6 too leaves no object selected. Notifications accumulate on the
        // view: first the required-dimension message from the earlier validateDimension, then the
        // cost object message.
        service.initNewDataToCache(cache(), struView, Arrays.asList("6"));
        assertFalse(service.validateCostbiz(struView));
        assertEquals(Arrays.asList("D5为必填，至少需要有一个适配成本对象。", "请在成本对象上维护启用的维度。"),
                struView.getErrorNotifications());
    }

    @Test
    public void validationWithoutCostObjectsAtInitShowsTheError() {
        // With every cost object disabled, the cache holds none, and validateCostbiz posts only
        // the cost object message.
        exec("UPDATE T_LCS_COSTBIZOBJ SET FENABLE = '0'");
        service.initDBDataToCache(new JSONObject(), struView);

        assertFalse(service.validateCostbiz(struView));
        assertEquals(Arrays.asList("请在成本对象上维护启用的维度。"), struView.getErrorNotifications());
    }

    @Test
    public void entryDataIsRebuiltFromTheCache() {
        service.initDBDataToCache(new JSONObject(), struView);
        service.initNewDataToCache(cache(), struView, Arrays.asList("5"));
        Map<String, List<String>> selection = selection();

        service.packageEntryData(struView);

        DynamicObjectCollection dimensions = struView.getModel().getEntryEntity("dimensionentry");
        // Dimension 5 was reset, so it has no adaptation rows. Dimension 6 gets object 2 as its
        // single adaptation row and keeps the default rule in its default subentry.
        assertTrue(dimensions.get(0).getDynamicObjectCollection("subentryentity").isEmpty());
        DynamicObjectCollection adaptations = dimensions.get(1).getDynamicObjectCollection("subentryentity");
        assertEquals(1, adaptations.size());
        assertEquals(2L, adaptations.get(0).getLong("costbizobj.id"));
        DynamicObject defaults = dimensions.get(1).getDynamicObjectCollection("defsubentryentity").get(0);
        assertEquals(DEFAULT_RULE, defaults.getString("defaultrule"));

        // Reloading from the rebuilt model must give the same selection as before packaging, so
        // the round trip through the entries loses nothing.
        service.initDBDataToCache(new JSONObject(), struView);
        assertEquals(selection, selection());
    }

    private JSONObject cache() {
        return HRAppCache.get(struView.getPageId()).get("dimensionCache", JSONObject.class);
    }

    private Map<String, List<String>> selection() {
        return service.getSelectDimensionIndexMap(service.getGrandParentView(grandChildView));
    }

    /**
     * Finds a cost object by its costbizid string within one dimension's cached list, and fails
     * the test when it is absent.
     */
    private static Map<String, Object> costBizObj(JSONObject cache, String dimensionId, String costBizId) {
        for (Object costBizObj : (List<?>) cache.get(dimensionId)) {
            if (costBizId.equals(((Map<?, ?>) costBizObj).get("costbizid"))) {
                return (Map<String, Object>) costBizObj;
            }
        }
        throw new AssertionError("no cost object " + costBizId + " in dimension " + dimensionId);
    }
}
