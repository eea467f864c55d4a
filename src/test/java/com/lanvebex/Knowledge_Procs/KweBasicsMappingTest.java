/*
 * Checks the attribute access of PLMProductDS constraint names, which reads one name of a pair
 * through the value stored under the other name, as owner does with V_user. reserved maps to
 * LOCKSTATUS with a change of type: a Boolean in one direction and TRUE or FALSE text in the
 * other. Any other name reads null, and a write through the access changes nothing and answers 1.
 */
package com.lanvebex.Knowledge_Procs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanvebex.knowledge_impls.KweInstanceVolatile;
import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.Date;
import java.util.Map;

import matrix.db.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The constraint names of an object read as their QL names and back. */
class KweBasicsMappingTest {
	/**
	 * The attribute map and the volatile part are built as fields, before start opens the
	 * transaction.
	 */
	final Context ctx = new Context("tester", "ctx::VPLMProjectAdministrator.Company.Standard");
	final IKweValueFactory values = KweInterfacesServices.getKweValueFactory();
	final Map<String, IKweAttribute> attributes = KweInterfacesServices.getKweDictionary().findType(ctx, "PLMProductDS").getAttributes(true);
	final IKweInstance part = new KweInstanceVolatile(ctx, KweInterfacesServices.getKweDictionary().findType(ctx, "PLMProductDS"), true);

	@BeforeEach
	void start() throws Exception {
		ctx.start(true);
	}

	@AfterEach
	void undo() throws Exception {
		ctx.abort();
	}

	IKweAttributeAccess access(String attribute) {
		return attributes.get(attribute).getAttributeAccess();
	}

	@Test
	void readsEachConstraintNameAsItsQLNameAndBack() {
		String[][] pairs = { { "owner", "V_user" }, { "organization", "V_organization" }, { "project", "V_project" }, { "originated", "C_created" },
				{ "modified", "C_modified" }, { "reservedby", "LOCKUSER" }, { "current", "V_maturity" }, { "majorrevision", "V_version" } };
		// Each date gets its own time (1000 ms, 2000 ms and so on), so a crossed mapping would
		// read a different value.
		long time = 0;
		for (String[] pair : pairs)
			for (String name : pair) {
				IKweType type = attributes.get(name).getType();
				// Text attributes get their own name plus " value", for example "owner value",
				// which is again different for each name.
				part.setValue(ctx, name, type.createValue(ctx, type.isaKindOf("Date") ? new Date(time += 1000) : name + " value"));
			}
		for (String[] pair : pairs) {
			// assertSame checks that owner returns the very object stored under V_user, and that
			// V_user returns the one stored under owner.
			assertSame(part.getValue(ctx, pair[1]), access(pair[0]).getValue(ctx, part, pair[0]), pair[0]);
			assertSame(part.getValue(ctx, pair[0]), access(pair[0]).getValue(ctx, part, pair[1]), pair[1]);
		}
	}

	@Test
	void readsReservedAsABooleanAndLockStatusAsText() {
		IKweAttributeAccess reserved = access("reserved");
		part.setValue(ctx, "LOCKSTATUS", values.createString(ctx, "TRUE"));
		// LOCKSTATUS TRUE and true both read as true, and FALSE reads as false.
		assertEquals(true, reserved.getValue(ctx, part, "reserved").instanceValue());
		part.setValue(ctx, "LOCKSTATUS", values.createString(ctx, "true"));
		assertEquals(true, reserved.getValue(ctx, part, "reserved").instanceValue());
		part.setValue(ctx, "LOCKSTATUS", values.createString(ctx, "FALSE"));
		assertEquals(false, reserved.getValue(ctx, part, "reserved").instanceValue());

		// In the other direction, a Boolean reserved reads under LOCKSTATUS as the text TRUE or
		// FALSE.
		part.setValue(ctx, "reserved", values.createBoolean(ctx, true));
		assertEquals("TRUE", reserved.getValue(ctx, part, "LOCKSTATUS").instanceValue());
		part.setValue(ctx, "reserved", values.createBoolean(ctx, false));
		assertEquals("FALSE", reserved.getValue(ctx, part, "LOCKSTATUS").instanceValue());
	}

	@Test
	void readsNothingForOtherNamesAndWritesNothing() {
		IKweAttributeAccess owner = access("owner");
		// V_Name, an empty name and null are not paired with owner, so each reads null.
		assertNull(owner.getValue(ctx, part, "V_Name"));
		assertNull(owner.getValue(ctx, part, ""));
		assertNull(owner.getValue(ctx, part, null));
		// The write answers 1 and leaves V_user as an empty string.
		assertEquals(1, owner.setValue(ctx, part, "owner", values.createString(ctx, "someone")));
		assertEquals("", part.getValue(ctx, "V_user").instanceValue());
	}
}
