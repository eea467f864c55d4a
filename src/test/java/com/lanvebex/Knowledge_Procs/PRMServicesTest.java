/*
 * Checks four parts of PRMServices. First, creating a resource set object with its attributes.
 * Second, finding or creating the default resource table of a ResourceSetID bound to the corporate
 * node, while keeping or restoring the caller's transaction. Third, the setup data finder, which
 * answers resource items by a SetID|ItemName key. Each test starts a transaction and aborts it
 * afterwards if one is still open. The static plmId helper, which turns object ids into PLMIDs, is
 * also used by the other tests of the package.
 */
package com.lanvebex.Knowledge_Procs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.knowledge_itfs.IKweAppResourceItem;
import com.lanvebex.knowledge_itfs.IKweSetupDataFinder;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.pos.resource.interfaces.IPLMxPosResourceNode;
import com.lanvebex.pos.resource.interfaces.PLMxPosManagerAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Resource sets, the default resource table of the corporate node, the setup data finder. */
class PRMServicesTest {
	final Context ctx = new Context("tester", "ctx::VPLMProjectAdministrator.Company.Standard");
	/**
	 * Resolved at construction, before the test's transaction starts.
	 */
	final IPLMxPosResourceNode corporate = PLMxPosManagerAccess.getProjectResourceManager().getCorporateResourceNode(ctx);

	@BeforeEach
	void start() throws Exception {
		ctx.start(true);
	}

	@AfterEach
	void undo() throws Exception {
		// Some tests end with no transaction open, so the abort is guarded.
		if (ctx.getTransactionType() != 0)
			ctx.abort();
	}

	/** The PLMID of an object, as the modeler gives it. */
	static String plmId(Context ctx, String id) throws Exception {
		// Fetches the modeler by its class name from the session of the context and converts one
		// object id into its PLMID.
		return ((PRMDeploymentSynchronize.MyLocalModeler) PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(ctx)
				.getModeler(PRMDeploymentSynchronize.MyLocalModeler.class.getName())).chgM1ID2PLMID(List.of(id))[0];
	}

	String plmId(String id) throws Exception {
		return plmId(ctx, id);
	}

	String select(String id, String select) throws Exception {
		return MQLCommand.exec(ctx, "print businessobject $1 select $2 dump", new String[] { id, select });
	}

	@Test
	void createResourceSet() throws Exception {
		String id = PRMServices.createResourceSet(ctx, "KnowledgeTests");
		// Each creation gets a name made of this prefix and eight digits; a second creation with
		// the same ResourceSetID gets a different name.
		assertTrue(select(id, "name").matches("PLMResourceSetRepReference_\\d{8}"));
		assertEquals("KnowledgeTests", select(id, "attribute[V_ResourceSetID]"));
		// A new set starts with the incomplete server status, while COMPLETE marks a set the
		// default table lookup refuses.
		assertEquals(PRMServices.Status_Incomplete_Server, select(id, "attribute[V_ResourceSetTableStatus]"));
		assertEquals("VPLM_SMB_Definition", select(id, "policy"));
		assertEquals("A.1", select(id, "revision"));
		// The external id copies the name.
		assertEquals(select(id, "attribute[PLM_ExternalID]"), select(id, "name"));
		assertTrue(select(id, "attribute[StreamDescriptors]").startsWith("SDv2("));
		assertFalse(select(PRMServices.createResourceSet(ctx, "KnowledgeTests"), "name").equals(select(id, "name")));
	}

	@Test
	void anAbortUndoesACreation() throws Exception {
		String id = PRMServices.createResourceSet(ctx, "KnowledgeTests");
		ctx.abort();
		// The object created inside the aborted transaction no longer exists.
		assertFalse(new BusinessObject(id).exists(ctx));
	}

	@Test
	void defaultResourceTableIsFoundOrCreatedAndBoundInTheCorporateNode() throws Exception {
		// With create false and nothing bound, the answer is null rather than a new table.
		assertNull(PRMServices.getDefaultResourceTable(ctx, "KnowledgeTests", false));
		KweAppResourcesTable created = (KweAppResourcesTable) PRMServices.getDefaultResourceTable(ctx, "KnowledgeTests", true);
		assertEquals("KnowledgeTests", created.getId());
		// Creation also binds the new set to the corporate node, and a second call finds that set
		// instead of creating another.
		assertTrue(List.of(corporate.getBoundResourceSets(ctx)).contains(plmId(created.getResourceSetID())));
		assertEquals(created.getResourceSetID(), ((KweAppResourcesTable) PRMServices.getDefaultResourceTable(ctx, "KnowledgeTests", true)).getResourceSetID());
		// Tables are kept per ResourceSetID, so the KnowledgeTests set does not answer for
		// ComputedAttributes.
		assertNull(PRMServices.getDefaultResourceTable(ctx, "ComputedAttributes", false));

		corporate.bindResourceSet(ctx, plmId(PRMServices.createResourceSet(ctx, "KnowledgeTests")));
		// Two KnowledgeTests sets bound to the corporate node make the lookup fail rather than
		// pick one.
		assertEquals("Too many resource sets", assertThrows(RuntimeException.class, () -> PRMServices.getDefaultResourceTable(ctx, "KnowledgeTests", false)).getMessage());
	}

	@Test
	void aResourceSetOfAnOldModelIsAnError() throws Exception {
		String id = PRMServices.createResourceSet(ctx, "KnowledgeTests");
		new KweAppResourcesTable(ctx, id).setResourceTableStatus(ctx, "COMPLETE");
		corporate.bindResourceSet(ctx, plmId(id));
		RuntimeException e = assertThrows(RuntimeException.class, () -> PRMServices.getDefaultResourceTable(ctx, "KnowledgeTests", true));
		// A bound set marked COMPLETE is refused, and the message gives its name and revision.
		assertEquals(select(id, "name") + " A.1", e.getMessage());
	}

	@Test
	void theCallersTransactionIsKeptOrRestored() throws Exception {
		// With no transaction open, the call runs its own and commits it: the set exists
		// afterwards and no transaction is left.
		ctx.abort();
		KweAppResourcesTable created = (KweAppResourcesTable) PRMServices.getDefaultResourceTable(ctx, "VaultsSelection", true);
		assertEquals(0, ctx.getTransactionType());
		assertTrue(new BusinessObject(created.getResourceSetID()).exists(ctx));
		// A transaction opened by the caller is left open after the call.
		ctx.start(false);
		assertEquals(created.getResourceSetID(), ((KweAppResourcesTable) PRMServices.getDefaultResourceTable(ctx, "VaultsSelection", true)).getResourceSetID());
		assertEquals(1, ctx.getTransactionType());
	}

	@Test
	void aFailedCreationIsThrownAndItsTransactionUndone(@TempDir Path dir) throws Exception {
		String tmp = System.getProperty("java.io.tmpdir");
		// java.io.tmpdir is a JVM-wide property; pointing it at a folder that does not exist makes
		// creation fail, and the finally block restores it for later tests.
		System.setProperty("java.io.tmpdir", dir.resolve("missing").toString());
		try {
			assertThrows(FileNotFoundException.class, () -> PRMServices.createResourceSet(ctx, "KnowledgeTests"));
			ctx.abort();
			// getDefaultResourceTable wraps the failure in a RuntimeException and, having opened
			// its own transaction, leaves none open.
			assertInstanceOf(FileNotFoundException.class, assertThrows(RuntimeException.class, () -> PRMServices.getDefaultResourceTable(ctx, "KnowledgeTests", true)).getCause());
			assertEquals(0, ctx.getTransactionType());
			ctx.start(false);
			assertThrows(RuntimeException.class, () -> PRMServices.getDefaultResourceTable(ctx, "KnowledgeTests", true));
			// When the failure happens inside the caller's transaction, that transaction stays
			// open for the caller to abort.
			assertEquals(1, ctx.getTransactionType());
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
	}

	@Test
	void setupDataFinderLooksInTheProjectThenInTheCorporateNode() throws Exception {
		IKweSetupDataFinder finder = PRMServices.getSetupDataFinder(new KweInterfacesServices.Token(), ctx);
		// Keys join the ResourceSetID and the item name with a pipe; before any table exists, the
		// item is not found.
		assertNull(finder.findResourceItem(ctx, "KnowledgeTests|ExecutionOpeningTest"));
		PRMServices.getDefaultResourceTable(ctx, "KnowledgeTests", true);
		IKweAppResourceItem item = finder.findResourceItem(ctx, "KnowledgeTests|ExecutionOpeningTest");
		assertEquals("ExecutionOpeningTest", item.getLogicalName());
		// The item comes from the corporate default table, which has no sub-items.
		assertTrue(item.getSubItems(ctx).isEmpty());

		String projectSet = PRMServices.createResourceSet(ctx, "KnowledgeTests");
		((IKweAppResourceItemEdit) new KweAppResourcesTable(ctx, projectSet).findResourceItem("ExecutionOpeningTest")).addSubItem(ctx);
		// Once a set with one sub-item is bound to the current project, the finder answers the
		// project's item rather than the corporate one.
		PLMxPosManagerAccess.getProjectResourceManager().getResourceNodeForCurrentContext(ctx, null).bindResourceSet(ctx, plmId(projectSet));
		assertEquals(1, finder.findResourceItem(ctx, "KnowledgeTests|ExecutionOpeningTest").getSubItems(ctx).size());

		assertNull(finder.findResourceItem(ctx, "KnowledgeTests|UnknownOpening"));
		// A key without an item part finds nothing.
		assertNull(finder.findResourceItem(ctx, "KnowledgeTests"));
		// A null token is refused with a RuntimeException.
		assertThrows(RuntimeException.class, () -> PRMServices.getSetupDataFinder(null, ctx));
	}
}
