/*
 * Checks the computed attributes of PLMProductDS, whose access runs the rules that a resource set
 * with id ComputedAttributes redirects to. Each test builds its rules and items inside the
 * transaction of start and binds the set to the current project. It then reads or writes through
 * the attribute's access: a read runs INFRAComputedAttribute and returns Parameters.ComputedValue,
 * and a write runs INFRAComputedAttributeWrite with Parameters.InputValue. Every part starts with
 * V_Count 7.
 */
package com.lanvebex.Knowledge_Procs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanvebex.knowledge_impls.KweInstanceVolatile;
import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Computed attributes read and written through the rules of the resource set bound to the project. */
class KweTransientAttributeTest {
	final Context ctx = new Context("tester", "ctx::VPLMProjectAdministrator.Company.Standard");
	final IKweValueFactory values = KweInterfacesServices.getKweValueFactory();
	final IKweType product = KweInterfacesServices.getKweDictionary().findType(ctx, "PLMProductDS");
	IKweInstance part;

	@BeforeEach
	void start() throws Exception {
		ctx.start(true);
		// A new volatile part for each test.
		part = new KweInstanceVolatile(ctx, product, true);
		// V_Count 7 is the value the reading rules copy and the writing rule overwrites.
		part.setValue(ctx, "V_Count", values.createInteger(ctx, 7));
	}

	@AfterEach
	void undo() throws Exception {
		ctx.abort();
	}

	static String rule(String name, String opening, String body) {
		return "<BusinessRule LogicalName='" + name + "' OpeningID='" + opening + "' ThisObject='PLMProductDS'><Body>" + body + "</Body></BusinessRule>";
	}

	/** The resource item of an opening giving it a rule, for one attribute or (null) for any. */
	static String item(String opening, String rule, String attribute) {
		// With an attribute, the sub-item carries an AttributeName criterion value; for example,
		// item("INFRAComputedAttribute", "R", "V_ComputedRank") ties R to V_ComputedRank. With
		// null, the sub-item has no criterion value.
		return "<ResourceItem Name='" + opening + "'><ResourceSubItem ResourceLogicalName='" + rule + "'>"
				+ (attribute == null ? "" : "<ResourceSubItemCriterionValue Criterion='AttributeName' StringValue='" + attribute + "'/>") + "</ResourceSubItem></ResourceItem>";
	}

	/** Builds the rules and a resource set of the items, bound to the current project. */
	void bind(String rules, String items) throws Exception {
		String x = "<D>" + rules + "<ResourceSet LogicalName='S' ResourceSetID='ComputedAttributes'>" + items + "</ResourceSet><CurrentProject Action='BindResourceSet' Argument='S'/></D>";
		// The data is not committed here, so it ends when undo aborts the transaction.
		PRMDebugBuilder.buildDataSetup(ctx, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(x.getBytes("UTF-8"))));
	}

	IKweAttributeAccess access(String attribute) {
		return product.getAttributes(true).get(attribute).getAttributeAccess();
	}

	@Test
	void readsAndWritesAComputedAttributeThroughItsRules() throws Exception {
		bind(rule("R", "INFRAComputedAttribute", "Parameters.ComputedValue = ThisObject.V_Count")
				+ rule("W", "INFRAComputedAttributeWrite", "ThisObject.V_Count = Parameters.InputValue"),
				item("INFRAComputedAttribute", "R", "V_ComputedRank") + item("INFRAComputedAttributeWrite", "W", "V_ComputedRank"));
		IKweAttributeAccess rank = access("V_ComputedRank");
		// R copies V_Count 7 into ComputedValue.
		assertEquals(7, rank.getValue(ctx, part, "V_ComputedRank").instanceValue());
		// W writes the input 9 into V_Count, and setValue answers 0.
		assertEquals(0, rank.setValue(ctx, part, "V_ComputedRank", values.createInteger(ctx, 9)));
		assertEquals(9, part.getValue(ctx, "V_Count").instanceValue());
	}

	@Test
	void typesTheComputedValueAsTheAttributeAndReadsInternalOnesThroughTheirOpening() throws Exception {
		bind(rule("R", "INFRAComputedAttribute", "Parameters.ComputedValue = \"12\"") + rule("I", "INFRAComputedAttributeInternal", "Parameters.ComputedValue = ThisObject.V_Count"),
				item("INFRAComputedAttribute", "R", "V_ComputedRank") + item("INFRAComputedAttributeInternal", "I", null));
		// a text computed for an Integer attribute, an Integer computed for a String attribute
		assertEquals(12, access("V_ComputedRank").getValue(ctx, part, "V_ComputedRank").instanceValue());
		// V_ComputedLabel has no item under INFRAComputedAttribute, so it is read through
		// INFRAComputedAttributeInternal, whose item names no attribute; the Integer 7 comes back
		// as the text "7".
		assertEquals("7", access("V_ComputedLabel").getValue(ctx, part, "V_ComputedLabel").instanceValue());
	}

	@Test
	void withoutRulesReadsNullAndFailsToWrite() throws Exception {
		// With no rules bound, both reads give null.
		assertNull(access("V_ComputedRank").getValue(ctx, part, "V_ComputedRank"));
		assertNull(access("V_ComputedLabel").getValue(ctx, part, "V_ComputedLabel"));
		// The write answers 1 and leaves V_Count at 7.
		assertEquals(1, access("V_ComputedRank").setValue(ctx, part, "V_ComputedRank", values.createInteger(ctx, 9)));
		assertEquals(7, part.getValue(ctx, "V_Count").instanceValue());
	}
}
