/*
 * Checks that PRMDebugBuilder.buildDataSetup turns an XML setup document into rules, resource
 * sets, sub-items and project bindings. It answers a map from each LogicalName to its business
 * object, or null when the document is wrong. It also checks that
 * BLStudio._bindOrUnbindResourceset binds and unbinds sets on the current project. Each test runs
 * inside one transaction started before it and aborted after it. Built objects are compared by
 * PLMID through PRMServicesTest.plmId and passed to BLStudio by physical id.
 */
package com.lanvebex.Knowledge_Procs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.JBusinessRulesModeler.BreFactory;
import com.lanvebex.blstudio_ws.BLStudio;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.knowledge_itfs.IKweAppResourceSubItem;
import com.lanvebex.pos.resource.interfaces.IPLMxPosResourceNode;
import com.lanvebex.pos.resource.interfaces.PLMxPosManagerAccess;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** The data setup builder, and binding through BLStudio. */
class PRMDebugBuilderTest {
	final Context ctx = new Context("tester", "ctx::VPLMProjectAdministrator.Company.Standard");
	/**
	 * Resolved when JUnit constructs the test instance, before its transaction starts; the
	 * bindings it reports are read later, inside the transaction.
	 */
	final IPLMxPosResourceNode current = PLMxPosManagerAccess.getProjectResourceManager().getResourceNodeForCurrentContext(ctx, null);

	@BeforeEach
	void start() throws Exception {
		ctx.start(true);
	}

	@AfterEach
	void undo() throws Exception {
		// Rolling back undoes the objects and bindings the test made, so tests do not see each
		// other's data.
		ctx.abort();
	}

	static Document xml(String text) throws Exception {
		// The inline setup text is encoded as UTF-8 before the parser reads it.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}

	String plmId(BusinessObject bo) throws Exception {
		return PRMServicesTest.plmId(ctx, bo.getObjectId());
	}

	String physicalId(BusinessObject bo) throws Exception {
		return MQLCommand.exec(ctx, "print businessobject $1 select $2 dump", new String[] { bo.getObjectId(), "physicalid" });
	}

	static String set(String name, String id) {
		// For example set("A", "KnowledgeTests") gives <ResourceSet LogicalName='A'
		// ResourceSetID='KnowledgeTests'/>, and the built map then holds key A.
		return "<ResourceSet LogicalName='" + name + "' ResourceSetID='" + id + "'/>";
	}

	@Test
	void buildsRulesResourceSetsAndBindings() throws Exception {
		Map<String, BusinessObject> objects = PRMDebugBuilder.buildDataSetup(ctx, DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("/datasetup.xml")));
		// The keys are sorted before comparing, so the map's own iteration order does not matter;
		// exactly these three LogicalNames must be keys.
		assertEquals(Arrays.asList("DefaultName", "NameFromParameter", "Tests"), objects.keySet().stream().sorted().collect(java.util.stream.Collectors.toList()));

		String rule = objects.get("NameFromParameter").getObjectId();
		// MQL dump answers the bare attribute value, so a rule built with precedence reads "true".
		assertEquals("true", MQLCommand.exec(ctx, "print businessobject $1 select $2 dump", new String[] { rule, "attribute[V_hasPrecedence]" }));
		assertEquals("ThisObject.PLM_ExternalID = Parameters.DefaultValue", BreFactory.getService().getBusinessRule(ctx, rule).getBody(ctx));

		KweAppResourcesTable table = new KweAppResourcesTable(ctx, objects.get("Tests").getObjectId());
		// Sub-items keep the order of the setup document: the first takes its fact type from the
		// rule's variables and points to the DefaultName rule, the second names CustoSubReq11
		// itself.
		List<IKweAppResourceSubItem> subItems = table.findResourceItem("ExecutionOpeningTest").getSubItems(ctx);
		assertEquals(2, subItems.size());
		// the fact type comes from the rule's variables when the sub-item names none
		assertEquals("PLMProductDS", subItems.get(0).getCriterionValues(ctx, "FactType").get(0).getValue(ctx).asString());
		assertEquals(objects.get("DefaultName").getObjectId(), subItems.get(0).getResource(ctx));
		assertEquals("CustoSubReq11", subItems.get(1).getCriterionValues(ctx, "FactType").get(0).getValue(ctx).asString());
		assertEquals("Error", table.findResourceItem("ValidationExclusiveTest").getSubItems(ctx).get(0).getCriterionValues(ctx, "Severity").get(0).getValue(ctx).asString());
		// The setup document binds exactly one set, Tests, to the current project.
		assertEquals(List.of(plmId(objects.get("Tests"))), List.of(current.getBoundResourceSets(ctx)));
	}

	@Test
	void bindsAndUnbindsOnNamedCurrentAndCorporateProjects() throws Exception {
		Map<String, BusinessObject> o = PRMDebugBuilder.buildDataSetup(ctx, xml("<D>" + set("A", "KnowledgeTests") + set("B", "KnowledgeTests") + set("C", "ComputedAttributes")
				+ "<Project Name='Design' Action='BindResourceSet' Argument='A'/><Project Name='Design' Action='BindResourceSet' Argument='B'/>"
				+ "<Project Name='Design' Action='BindResourceSet' Argument='C'/><CorporateProject Action='BindResourceSet' Argument='A'/>"
				+ "<CorporateProject Action='Unbind' Argument='A'/></D>"));
		// Design is looked up by name because the document addressed it by Name rather than as the
		// current project.
		IPLMxPosResourceNode design = PLMxPosManagerAccess.getProjectResourceManager().getResourceNodeByName(ctx, "Design");
		// B is of the category of A, already bound there
		assertEquals(List.of(plmId(o.get("A")), plmId(o.get("C"))), List.of(design.getBoundResourceSets(ctx)));
		// Binding A and then unbinding it in the same document leaves the corporate node with no
		// bound sets.
		assertEquals(0, PLMxPosManagerAccess.getProjectResourceManager().getCorporateResourceNode(ctx).getBoundResourceSets(ctx).length);
	}

	@Test
	void aWrongDocumentBuildsNothing() throws Exception {
		// A resource item whose Name is not an item of the set's ResourceSetID makes the whole
		// build answer null.
		assertNull(PRMDebugBuilder.buildDataSetup(ctx, xml("<D><ResourceSet LogicalName='S' ResourceSetID='KnowledgeTests'><ResourceItem Name='INFRAVaultsSelection'/></ResourceSet></D>")));
		// A sub-item whose ResourceLogicalName matches no LogicalName of the document also gives
		// null.
		assertNull(PRMDebugBuilder.buildDataSetup(ctx, xml("<D><ResourceSet LogicalName='S' ResourceSetID='KnowledgeTests'><ResourceItem Name='ExecutionOpeningTest'>"
				+ "<ResourceSubItem Name='x' ResourceLogicalName='Undefined'/></ResourceItem></ResourceSet></D>")));
		// a sub-item with neither fact type nor resource
		assertNull(PRMDebugBuilder.buildDataSetup(ctx, xml("<D><ResourceSet LogicalName='S' ResourceSetID='KnowledgeTests'><ResourceItem Name='ExecutionOpeningTest'>"
				+ "<ResourceSubItem Name='x'/></ResourceItem></ResourceSet></D>")));
		// Aborting before the query shows that the failed builds left no resource set outside the
		// transaction; the transaction is restarted so the abort after the test still has one to
		// undo.
		ctx.abort();
		assertEquals("", MQLCommand.exec(ctx, "temp query bus $1 $2 $3 where $4 select $5 dump $6", new String[] { "PLMResourceSet*", "*", "*", "", "id", "|" }));
		ctx.start(true);
	}

	@Test
	void blStudioBindsAndUnbindsOnTheCurrentProject() throws Exception {
		Map<String, BusinessObject> o = PRMDebugBuilder.buildDataSetup(ctx, xml("<D>" + set("A", "KnowledgeTests") + set("B", "KnowledgeTests") + "</D>"));
		// The left of the Either holds an error message; the right holds a pair whose x1 tells
		// whether the request took effect and whose x2 lists the PLMIDs then bound to the current
		// project.
		KweUtils.Either<String, KweUtils.Tuple.Pair<Boolean, List<String>>> r = BLStudio._bindOrUnbindResourceset(ctx, physicalId(o.get("A")), true).get();
		assertTrue(r.right().get().x1);
		assertEquals(List.of(plmId(o.get("A"))), r.right().get().x2);
		r = BLStudio._bindOrUnbindResourceset(ctx, physicalId(o.get("B")), true).get();
		// B shares A's ResourceSetID, so while A is bound the request for B takes no effect and x1
		// is false.
		assertFalse(r.right().get().x1);
		r = BLStudio._bindOrUnbindResourceset(ctx, physicalId(o.get("A")), false).get();
		assertTrue(r.right().get().x1);
		// Unbinding A leaves the current project with nothing bound, since B was never bound.
		assertEquals(0, current.getBoundResourceSets(ctx).length);
	}

	@Test
	void bindingIsRefusedOutsideBLStudioAndForUnknownQuotedOrPrecommitSets() throws Exception {
		Map<String, BusinessObject> o = PRMDebugBuilder.buildDataSetup(ctx, xml("<D>" + set("P", "PrecommitTriggerOpenings") + "</D>"));
		// Called directly rather than through BLStudio, the builder refuses with this left
		// message.
		assertEquals("Binding authorized only for BLStudio", PRMDebugBuilder.bindOrUnbindToCurrentProject(ctx, physicalId(o.get("P")), true).left().get());
		// A set of ResourceSetID PrecommitTriggerOpenings is refused even through BLStudio.
		assertTrue(BLStudio._bindOrUnbindResourceset(ctx, physicalId(o.get("P")), true).get().left().get().contains("precommit"));
		// A well-formed physical id that names no object is reported as non existing.
		assertTrue(BLStudio._bindOrUnbindResourceset(ctx, "0123456789ABCDEF0123456789ABCDEF", true).get().left().get().contains("non existing"));
		// An id carrying quotes and a pattern operator is looked up as a plain id, so it matches
		// nothing and is also reported as non existing.
		assertTrue(BLStudio._bindOrUnbindResourceset(ctx, "x\" || name ~= \"*", false).get().left().get().contains("non existing"));
	}
}
