/*
 * Checks getAttributeValueForReport, which reads one attribute of a stored object by physical id
 * and types the value from the dictionary. Setup creates a PLMProductDS object, writes its
 * attributes as text plus a list for V_Keywords, and keeps its physicalid; undo aborts the
 * transaction. A value that fails to parse comes back typed ObjectType and holding null, an
 * attribute that cannot be read comes back as null, and a null token is refused.
 */
package com.lanvebex.Knowledge_Procs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.CreateParameters;
import matrix.db.MQLCommand;
import matrix.db.Store;
import matrix.util.DateFormatUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** An object's attribute values for a report, typed from the dictionary. */
class KweReportServicesTest {
	final Context ctx = new Context("tester", "ctx::VPLMProjectAdministrator.Company.Standard");
	/**
	 * A fixed instant, written through the context's date format and expected back as an equal
	 * Date.
	 */
	final Date created = new Date(1700000000000L);
	String part;

	@BeforeEach
	void start() throws Exception {
		ctx.start(true);
		BusinessObject bo = CreateParameters.getParams().setType("PLMProductDS").setName("Part").setPolicy("VPLM_SMB_Definition").setVault("vplm").create(ctx);
		// Attribute names and text values alternate; the loop below takes them two at a time.
		String[] values = { "V_Name", "Bolt", "V_Count", "42", "V_Ratio", "2.5", "V_Flag", "true", "V_Length", "1.5", "V_user", "alice",
				"C_created", DateFormatUtil.initDateFormat(ctx).format(created) };
		for (int i = 0; i < values.length; i += 2)
			bo.setAttributeValue(ctx, values[i], values[i + 1]);
		Store.set(ctx, bo.getObjectId(), "V_Keywords", List.of("steel", "M8"));
		// From here on the object is addressed by its physicalid, not by its object id.
		part = MQLCommand.exec(ctx, "print businessobject $1 select $2 dump", new String[] { bo.getObjectId(), "physicalid" });
	}

	@AfterEach
	void undo() throws Exception {
		ctx.abort();
	}

	IKweValue read(String attribute) {
		return KweReportServices.getAttributeValueForReport(new KweInterfacesServices.Token(), ctx, part, attribute);
	}

	/** The dictionary type of a value, which the stand-in value does not expose. */
	static String type(IKweValue value) throws Exception {
		// Reads the private _type field by reflection; its toString gives a type name such as
		// Length.
		Field type = value.getClass().getDeclaredField("_type");
		type.setAccessible(true);
		return type.get(value).toString();
	}

	@Test
	void readsTheAttributesTypedFromTheDictionary() throws Exception {
		assertEquals("Bolt", read("V_Name").instanceValue());
		assertEquals(42, read("V_Count").instanceValue());
		assertEquals(2.5, read("V_Ratio").instanceValue());
		assertEquals(true, read("V_Flag").instanceValue());
		assertEquals(created, read("C_created").instanceValue());
		IKweValue length = read("V_Length");
		// V_Length keeps its dictionary type Length as well as the number 1.5.
		assertEquals("Length", type(length));
		assertEquals(1.5, length.instanceValue());
		// The multi-valued attribute comes back as a list of values, which are unwrapped here
		// before comparing.
		assertEquals(List.of("steel", "M8"), ((List<?>) read("V_Keywords").instanceValue()).stream().map(v -> ((IKweValue) v).instanceValue()).collect(Collectors.toList()));
	}

	@Test
	void readsSelectsAndAccessesAndNullForWhatCannotBeRead() throws Exception {
		// The handle count taken here is compared after the reads, which shows the reads leave no
		// handle open.
		int openHandles = BusinessObject.OPEN_HANDLES.get();
		// revision and owner are read even though setup did not write them as attributes.
		assertEquals("A.1", read("revision").instanceValue());
		assertEquals("alice", read("owner").instanceValue());
		// The text many cannot be parsed as V_Count's number type, so the value is typed
		// ObjectType and holds null.
		MQLCommand.exec(ctx, "mod businessobject $1 $2 $3", new String[] { part, "V_Count", "many" });
		IKweValue unparsable = read("V_Count");
		assertEquals("ObjectType", type(unparsable));
		assertNull(unparsable.instanceValue());
		// description cannot be read for this object, so the result is null.
		assertNull(read("description"));
		assertEquals(openHandles, BusinessObject.OPEN_HANDLES.get());
		// A null token fails with the message Unauthorized use.
		assertEquals("Unauthorized use", assertThrows(RuntimeException.class,
				() -> KweReportServices.getAttributeValueForReport(null, ctx, part, "V_Name")).getMessage());
	}
}
