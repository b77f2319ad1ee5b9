/*
 * Tests IReconConfigCheckService, which reports the plans or plan details touched when a
 * reconciliation plan, data rule or common filter is edited. Setup saves one filter, a rule of
 * three entries using it, a plan with four tab rows over three entry collections, and a second
 * plan on the same rule. It also adds snapshot results for some rows of the first plan. Each check
 * helper loads the stored object, changes it in memory without saving, and passes it to the
 * service; every unchanged object tested yields empty sets.
 */
package kd.fi.frm.mservice.snapshot;

import static kd.fi.frm.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.frm.TestDb;
import kd.fi.frm.mservice.FrmServiceFactory;

class ReconConfigCheckServiceImplTest {
    private static final String PLAN = "frm_reconciliation_scheme";
    private static final String RULE = "frm_recdatarule";
    private static final String FILTER = "frm_rec_common_filter";
    private final IReconConfigCheckService service = FrmServiceFactory.getService(IReconConfigCheckService.class);
    private long filterId;
    private long ruleId;
    private long planId;
    private long otherPlanId;

    /**
     * Builds one tab row: the amount type field is amounttype plus the suffix, and the entry name
     * picks the filter tag field and the balance direction field (balancedc1, 2 or 3 for modular,
     * assist and base-data rows).
     */
    private static void tabRow(DynamicObject plan, String entry, String suffix, String amountTypes, String filter, String dc) {
        DynamicObject row = plan.getDynamicObjectCollection(entry).addNew();
        row.set("amounttype" + suffix, amountTypes);
        row.set("modularentryentity".equals(entry) ? "assistfilterinfo_tag" : "assistentry".equals(entry) ? "bizassistinfo_tag" : "bizassist2info_tag", filter);
        row.set("balancedc" + ("modularentryentity".equals(entry) ? "1" : "assistentry".equals(entry) ? "2" : "3"), dc);
    }

    /**
     * Reloads the stored plan and reads the id of the given row in the given entry collection.
     */
    private long detail(long plan, String entry, int row) {
        return load(PLAN, plan).getDynamicObjectCollection(entry).get(row).getLong("id");
    }

    @BeforeEach
    void store() {
        TestDb.clear("t_frm_snapshotresult", "t_frm_reconscheme", "t_frm_reconscheme_modular", "t_frm_reconscheme_assist",
                "t_frm_reconscheme_basedata", "t_frm_recdatarule", "t_frm_recdataruleentry", "t_frm_reccommonfilter", "t_frm_reccommonfilterentry");
        DynamicObject filter = create(FILTER);
        filter.set("period", "period");
        filter.set("bizdate", "bizdate");
        filter.set("bizorg", "org");
        filter.getDynamicObjectCollection("entryentity").addNew().set("basedata0", "customer");
        filterId = save(filter);
        DynamicObject rule = create(RULE);
        // Three rule entries all given the stored filter, with amount types 3, 4 and 5 that the
        // plan tab rows below refer to.
        ruleEntry(rule, "1", "test_bizbill", filterId, 3L, "0");
        ruleEntry(rule, "1", "test_bizbill", filterId, 4L, "0");
        ruleEntry(rule, "2", "test_bizbill", filterId, 5L, "0");
        ruleId = save(rule);
        DynamicObject plan = create(PLAN);
        plan.set("reconciliactionconfig", ruleId);
        // Two modular rows use amount type 3, one assist row uses 4 and one base-data row uses 5;
        // the other plan shares the rule with amount types 3 and 6.
        tabRow(plan, "modularentryentity", "", "3", "f1", "1");
        tabRow(plan, "modularentryentity", "", "3", "f1", "1");
        tabRow(plan, "assistentry", "1", "4", "f2", "1");
        tabRow(plan, "basedataentry", "2", "5", "f3", "-1");
        planId = save(plan);
        DynamicObject other = create(PLAN);
        other.set("reconciliactionconfig", ruleId);
        tabRow(other, "modularentryentity", "", "3,6", "f1", "1");
        otherPlanId = save(other);
        // Snapshots exist only for the first row of each of this plan's three collections, all
        // under the same rule; the second modular row and the other plan have none.
        long[] snapshotDetails = {detail(planId, "modularentryentity", 0), detail(planId, "assistentry", 0), detail(planId, "basedataentry", 0)};
        for (long planDetailId : snapshotDetails) {
            TestDb.exec("insert into t_frm_snapshotresult (fid, freconschemeid, fplandetailid, fruleid, fstatus) values (?, ?, ?, ?, '0')",
                    planDetailId, planId, planDetailId, ruleId);
        }
    }

    private Tuple<Set<Long>, Set<Long>> checkPlan(long id, Consumer<DynamicObject> change) {
        DynamicObject plan = load(PLAN, id);
        change.accept(plan);
        return service.checkPlan(new DynamicObject[] {plan});
    }

    @Test
    void checkPlanFindsChangedRulesAndChangedTabRowsOfSnapshots() {
        // An unchanged plan reports nothing; pointing it at another rule lists the plan in item1
        // only.
        Tuple<Set<Long>, Set<Long>> result = checkPlan(planId, plan -> { });
        assertEquals(Set.of(), result.item1);
        assertEquals(Set.of(), result.item2);
        result = checkPlan(planId, plan -> plan.set("reconciliactionconfig", 999L));
        assertEquals(Set.of(planId), result.item1);
        assertEquals(Set.of(), result.item2);
        // Changing both modular rows, the assist filter tag and the base-data balance direction
        // lists only the first row of each collection in item2, since the second modular row has
        // no snapshot.
        result = checkPlan(planId, plan -> {
            plan.getDynamicObjectCollection("modularentryentity").forEach(row -> row.set("amounttype", "3,4"));
            plan.getDynamicObjectCollection("assistentry").get(0).set("bizassistinfo_tag", "f2 changed");
            plan.getDynamicObjectCollection("basedataentry").get(0).set("balancedc3", "1");
        });
        assertEquals(Set.of(), result.item1);
        assertEquals(Set.of(detail(planId, "modularentryentity", 0), detail(planId, "assistentry", 0), detail(planId, "basedataentry", 0)), result.item2);
        // A plan without snapshots, or a new unsaved one, is not reported even after its rule
        // changes.
        assertEquals(Set.of(), checkPlan(otherPlanId, plan -> plan.set("reconciliactionconfig", 999L)).item1);
        assertEquals(Set.of(), service.checkPlan(new DynamicObject[] {create(PLAN)}).item1);
    }

    private Set<Long> checkRule(Consumer<DynamicObject> change) {
        DynamicObject rule = load(RULE, ruleId);
        change.accept(rule);
        return service.checkRule(new DynamicObject[] {rule});
    }

    @Test
    void checkRuleFindsPlanDetailsOfChangedRemovedOrAddedEntries() {
        // When entry 0 changes from 3 to 4, every row using amount type 3 in both plans is
        // expected, including rows without a snapshot of their own; the assist row joins through
        // type 4.
        long[] modular = {detail(planId, "modularentryentity", 0), detail(planId, "modularentryentity", 1), detail(otherPlanId, "modularentryentity", 0)};
        assertEquals(Set.of(), checkRule(rule -> { }));
        assertEquals(Set.of(modular[0], modular[1], modular[2], detail(planId, "assistentry", 0)),
                checkRule(rule -> rule.getDynamicObjectCollection("entryentity").get(0).set("amttype", 4L)));
        // Removing entry 1 (type 4) reaches only the assist row; adding an entry of type 5 reaches
        // only the base-data row; changing amount_tag reaches none.
        assertEquals(Set.of(detail(planId, "assistentry", 0)), checkRule(rule -> rule.getDynamicObjectCollection("entryentity").remove(1)));
        assertEquals(Set.of(detail(planId, "basedataentry", 0)), checkRule(rule -> ruleEntry(rule, "1", "test_bizbill", filterId, 5L, "0")));
        assertEquals(Set.of(), checkRule(rule -> rule.getDynamicObjectCollection("entryentity").get(2).set("amount_tag", "other")));
        // A rule that no plan uses reports nothing for the same change.
        DynamicObject unused = create(RULE);
        ruleEntry(unused, "1", "test_bizbill", filterId, 3L, "0");
        save(unused);
        unused.getDynamicObjectCollection("entryentity").get(0).set("amttype", 4L);
        assertEquals(Set.of(), service.checkRule(new DynamicObject[] {unused}));
    }

    private Set<Long> checkCommonFilter(Consumer<DynamicObject> change) {
        DynamicObject filter = load(FILTER, filterId);
        change.accept(filter);
        return service.checkCommonFilter(new DynamicObject[] {filter});
    }

    @Test
    void checkCommonFilterFindsPlanDetailsOfSnapshotRulesUsingAChangedFilter() {
        // The base-data row is not reached although its rule entry was given the same filter id.
        Set<Long> reached = Set.of(detail(planId, "modularentryentity", 0), detail(planId, "modularentryentity", 1),
                detail(otherPlanId, "modularentryentity", 0), detail(planId, "assistentry", 0));
        assertEquals(Set.of(), checkCommonFilter(filter -> { }));
        assertEquals(reached, checkCommonFilter(filter -> filter.set("period", "bookperiod")));
        assertEquals(reached, checkCommonFilter(filter -> filter.getDynamicObjectCollection("entryentity").get(0).set("basedata0", "supplier")));
        DynamicObject newFilter = create(FILTER);
        newFilter.getDynamicObjectCollection("entryentity").addNew();
        assertEquals(Set.of(), service.checkCommonFilter(new DynamicObject[] {newFilter}));
        // The nulled column loads as null again, so the unchanged filter still shows no
        // difference.
        TestDb.exec("update t_frm_reccommonfilter set fbizdate = null where fid = ?", filterId);
        assertEquals(Set.of(), checkCommonFilter(filter -> { }));
        // With no snapshot results left, even a changed filter reports nothing.
        TestDb.clear("t_frm_snapshotresult");
        assertEquals(Set.of(), checkCommonFilter(filter -> filter.set("period", "bookperiod")));
    }
}
