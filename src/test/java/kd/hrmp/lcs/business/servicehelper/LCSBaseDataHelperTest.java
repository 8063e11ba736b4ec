/*
 * Checks how LCSBaseDataHelper walks entity metadata taken from EntityMetadataCache. It uses two
 * types: the cost structure, with one entry holding two subentries, and the cost center, which has
 * no entries. The helpers return entity names, field names per entity, property objects and a
 * select string. The names helper turns property lists into names, so both forms can be compared.
 */
package kd.hrmp.lcs.business.servicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class LCSBaseDataHelperTest {

    private final MainEntityType stru = EntityMetadataCache.getDataEntityType("lcs_coststru");

    private final MainEntityType costCenter = EntityMetadataCache.getDataEntityType("lcs_costcenter");

    @Test
    public void entityNamesSeparateEntriesFromSubEntries() {
        // Entries directly under the main entity are listed apart from subentries, which are keyed
        // by their parent entry. getAllEntitys puts the main entity first, then each entry
        // followed by its subentries.
        assertEquals(Arrays.asList("dimensionentry"), LCSBaseDataHelper.getEntryEntitys(stru));
        assertEquals(Collections.singletonMap("dimensionentry", Arrays.asList("subentryentity", "defsubentryentity")),
                LCSBaseDataHelper.getSubEntryEntitys(stru));
        assertEquals(Arrays.asList("lcs_coststru", "dimensionentry", "subentryentity", "defsubentryentity"),
                LCSBaseDataHelper.getAllEntitys(stru));
        assertTrue(LCSBaseDataHelper.getEntryEntitys(costCenter).isEmpty());
        assertTrue(LCSBaseDataHelper.getSubEntryEntitys(costCenter).isEmpty());
    }

    @Test
    public void fieldsArePerEntityAndOnlyIdFormSkipsEmptyAliases() {
        Map<String, List<String>> expected = new HashMap<>();
        expected.put("lcs_coststru", Arrays.asList("name"));
        expected.put("dimensionentry", Arrays.asList("costdimension", "isrequired"));
        expected.put("subentryentity", Arrays.asList("costbizobj", "adaptationrule"));
        expected.put("defsubentryentity", Arrays.asList("defcostbizobj", "defaultrule"));
        // The main entity is keyed by its own name; the property map must give the same names in
        // the same order for every entity.
        assertEquals(expected, LCSBaseDataHelper.getEntityFieldsMap(stru));
        assertEquals(expected, LCSBaseDataHelper.getEntityPropertiesMap(stru).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> names(entry.getValue()))));

        List<String> costCenterFields = LCSBaseDataHelper.getFields(costCenter);
        // All 21 cost center fields sit on the main entity, and the property list must name them
        // in the same order.
        assertEquals(21, costCenterFields.size());
        assertEquals(costCenterFields, names(LCSBaseDataHelper.getEntityPropeties(costCenter)));
        assertEquals(Arrays.asList("name"), LCSBaseDataHelper.getFields(stru));
        assertEquals(Arrays.asList("costbizobj", "adaptationrule"),
                LCSBaseDataHelper.getEntityFields(stru, "subentryentity"));
        assertEquals(Arrays.asList("costbizobj", "adaptationrule"),
                names(LCSBaseDataHelper.getEntityPropeties(stru, "subentryentity")));
        // The reference field costbizobj becomes costbizobj.id, while the plain adaptationrule
        // stays as it is.
        assertEquals(Arrays.asList("costbizobj.id", "adaptationrule"),
                LCSBaseDataHelper.getEntityFieldsOnlyId(stru, "subentryentity"));
        // On this type, the id-only variant returns name and the reference org as org.id.
        assertEquals(Arrays.asList("name", "org.id"), LCSBaseDataHelper.getEntityFieldsOnlyId(
                EntityMetadataCache.getDataEntityType("test_emptyalias"), "test_emptyalias"));
    }

    @Test
    public void selectStringHasReferenceIdsLargeTextTagsAndEntrySeqs() {
        // Fields follow entity order, with references as .id and each large-text field followed by
        // its _tag column; one .seq column per entry and subentry comes last.
        String expected = "name,costdimension.id,isrequired,costbizobj.id,adaptationrule,adaptationrule_tag,"
                + "defcostbizobj.id,defaultrule,defaultrule_tag,dimensionentry.seq,subentryentity.seq,"
                + "defsubentryentity.seq";
        assertEquals(expected, LCSBaseDataHelper.getSelectProperties("lcs_coststru"));
        // The overload taking an entity name and the one taking its metadata must agree.
        assertEquals(expected, LCSBaseDataHelper.getSelectProperties(stru));

        assertEquals("a;b", LCSBaseDataHelper.join(Arrays.asList("a", "b"), ";"));
        // join gives null, not an empty string, for an empty list.
        assertNull(LCSBaseDataHelper.join(Collections.emptyList(), ","));
    }

    private static List<String> names(List<IDataEntityProperty> properties) {
        return properties.stream().map(IDataEntityProperty::getName).collect(Collectors.toList());
    }
}
