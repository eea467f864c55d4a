/*
 * Exercises the resource table built over a resource set that each test creates. The tests read
 * the set's items and criteria, add and remove a sub-item, edit a criterion value, point a
 * sub-item at a committed business rule, and map objects to UI ids and back. Each test runs in a
 * transaction that createResourceSet starts and that undo aborts without committing. Criterion
 * values asked for by name come back by position, with null in the slot of an unknown name.
 */
package com.lanvebex.Knowledge_Procs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.JBusinessRulesModeler.BreFactory;
import com.lanvebex.JBusinessRulesModeler.IBreBusinessRule;
import com.lanvebex.knowledge_itfs.IKweAppResourceCriterionValue;
import com.lanvebex.knowledge_itfs.IKweAppResourceItem;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A resource table, its items, sub-items and criterion values on a resource set the test creates. */
class KweAppResourcesTableTest {
	/**
	 * JUnit creates one instance per test by default, so each test gets its own context and its
	 * own table.
	 */
	final Context ctx = new Context("tester", "ctx::VPLMProjectAdministrator.Company.Standard");
	final IKweValueFactory values = KweInterfacesServices.getKweValueFactory();
	KweAppResourcesTable table;

	@BeforeEach
	void createResourceSet() throws Exception {
		ctx.start(true);
		// The table wraps the resource set created under the id KnowledgeTests, and getId returns
		// that same id.
		table = new KweAppResourcesTable(ctx, PRMServices.createResourceSet(ctx, "KnowledgeTests"));
	}

	@AfterEach
	void undo() throws Exception {
		// Ends the transaction started in createResourceSet without committing what the test
		// wrote.
		ctx.abort();
	}

	/**
	 * Keeps the list order, so an equality check on the names also checks the order of the items.
	 */
	static List<String> names(List<? extends IKweAppResourceItem> items) {
		return items.stream().map(IKweAppResourceItem::getLogicalName).collect(Collectors.toList());
	}

	@Test
	void tableItemsSubItemsAndCriterionValues() throws Exception {
		assertEquals("KnowledgeTests", table.getId());
		// The set's three items come back in this fixed order.
		assertEquals(List.of("ValidationOpeningTest", "ExecutionOpeningTest", "ValidationExclusiveTest"), names(table.getAllResourcesItems()));
		KweAppResourceItem item = (KweAppResourceItem) table.findResourceItem("ValidationExclusiveTest");
		// The criteria of this item, in order: FactType, then Severity.
		assertEquals(List.of("FactType", "Severity"), item.getCriteria().stream().map(c -> c.getName()).collect(Collectors.toList()));

		IKweAppResourceSubItemEdit sub = item.addSubItem(ctx);
		assertEquals(1, item.getSubItems(ctx).size());
		// A sub-item added to one item appears only under that item.
		assertTrue(table.findResourceItem("ExecutionOpeningTest").getSubItems(ctx).isEmpty());
		assertTrue(sub.getId(ctx).startsWith("PLMResourceSetSubItem-"));

		// The new sub-item has one value per criterion; get(0) takes its Severity value, which
		// starts without a value.
		IKweAppResourceCriterionValueEdit severity = (IKweAppResourceCriterionValueEdit) sub.getCriterionValues(ctx, "Severity").get(0);
		assertEquals("Severity", severity.getName(ctx));
		assertNull(severity.getValue(ctx));
		severity.setValue(ctx, values.createString(ctx, "Error"));
		assertEquals("Error", severity.getValue(ctx).asString());
		// Warning is an authorized Severity value and Info is not.
		assertTrue(((KweAppResourceCriterionValue) severity).checkAuthorizedValue(ctx, values.createString(ctx, "Warning")));
		assertFalse(((KweAppResourceCriterionValue) severity).checkAuthorizedValue(ctx, values.createString(ctx, "Info")));
		// An empty string is kept as an empty string, while null clears the value.
		severity.setValue(ctx, values.createString(ctx, ""));
		assertEquals("", severity.getValue(ctx).asString());
		severity.setValue(ctx, null);
		assertNull(severity.getValue(ctx));

		// A committed rule with the same logical name, for fact type Feature, becomes the
		// sub-item's resource, and isResourceSet turns from false to true.
		IBreBusinessRule rule = BreFactory.getService().createBusinessRule(ctx, "ValidationExclusiveTest", "Feature");
		rule.commitLocalChanges(ctx);
		assertFalse(((KweAppResourceSubItem) sub).isResourceSet(ctx));
		sub.setResource(ctx, rule.getObjectId(ctx));
		assertEquals(rule.getObjectId(ctx), sub.getResource(ctx));
		assertTrue(((KweAppResourceSubItem) sub).isResourceSet(ctx));
		// An empty resource id is refused with an exception.
		assertThrows(Exception.class, () -> sub.setResource(ctx, ""));

		// Criterion values round-trip through their UI id.
		String uiId = table.getUIIdFromObject(severity);
		assertEquals("Severity", ((KweAppResourceCriterionValue) table.getObjectFromUIId(uiId)).getName(ctx));
		// A sub-item's UI id is SubItem_ followed by its sub-item id, and that id does not map
		// back to any object.
		assertEquals("SubItem_" + ((KweAppResourceSubItem) sub).getSubItemID(), table.getUIIdFromObject(sub));
		assertNull(table.getObjectFromUIId(table.getUIIdFromObject(sub)));

		// Removing the only sub-item leaves the item with no sub-items.
		item.removeSubItem(ctx, sub);
		assertTrue(item.getSubItems(ctx).isEmpty());
	}

	@Test
	void unknownOrEmptyItemNamesFindNothing() {
		// An unknown name, an empty name and null all give null rather than an exception.
		assertNull(table.findResourceItem("INFRAComputedAttribute"));
		assertNull(table.findResourceItem(""));
		assertNull(table.findResourceItem(null));
	}

	@Test
	void statusRoundTrip() throws Exception {
		// A new table starts Incomplete, and a status set to Complete is read back.
		assertEquals(PRMServices.Status_Incomplete_Server, table.getResourceTableStatus(ctx));
		table.setResourceTableStatus(ctx, PRMServices.Status_Complete_Server);
		assertEquals(PRMServices.Status_Complete_Server, table.getResourceTableStatus(ctx));
	}

	@Test
	void criterionValuesComeAllOrByNameInTheOrderAsked() throws Exception {
		IKweAppResourceSubItemEdit sub = ((IKweAppResourceItemEdit) table.findResourceItem("ValidationExclusiveTest")).addSubItem(ctx);
		List<IKweAppResourceCriterionValue> all = sub.getCriterionValues(ctx);
		assertEquals(2, all.size());
		// Each name gets one slot, in the order asked; the unknown name gets null instead of being
		// skipped, so index 2 still holds FactType.
		List<IKweAppResourceCriterionValue> asked = sub.getCriterionValues(ctx, "Severity", "Unknown", "FactType");
		assertEquals("Severity", asked.get(0).getName(ctx));
		assertNull(asked.get(1));
		assertEquals("FactType", asked.get(2).getName(ctx));
	}
}
