/*
 * Runs one of two jobs on two string arguments, chosen by a tag in the XML header string. When the
 * header has a Deploy element, the second string is Base64 text between a first and last line: it
 * is decoded and imported inside a transaction that is committed only on success and aborted
 * otherwise. Otherwise the second string is an EKL script that is checked, optionally with private
 * types, and its errors come back as an XML list wrapped in CDATA. Each branch pushes an M1
 * context for the session and pops it in a finally block.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_impls.KweDictionary;
import com.lanvebex.knowledge_impls.KweErrorManager;
import com.lanvebex.knowledge_impls.KweExportImport;
import com.lanvebex.knowledge_impls.KweExpression;
import com.lanvebex.knowledge_impls.KweParseError;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.vplm.modeler.PLMSessionManager;
import com.lanvebex.vplm.procQL.JavaInvocationWrapper;
import com.matrixone.jsystem.xml.XMLReader;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PRMCompileEKLServer extends JavaInvocationWrapper {

    private Logger _log = LoggerFactory.getLogger("PRMCompileEKLServer");
    
	@Override
	protected Object[] doInvoke(String sSessionId, final Object inValues[], boolean[] outRetN) throws Exception {
		// Slot 0 holds a status code and slot 1 the payload; the E_FAIL/null defaults stand for
		// any path that does not overwrite them.
		Object[] outValues = new Object[2];
		outValues[0] = "E_FAIL";
		outValues[1] = null;
		// Exactly two arguments, both strings, are required; anything else returns E_INVALIDARG
		// with a null payload.
		if (inValues == null || inValues.length != 2) {
			outValues[0] = "E_INVALIDARG";
			return outValues;
		}
		if (!(inValues[0] instanceof String)||!(inValues[1] instanceof String)) {
			outValues[0] = "E_INVALIDARG";
			return outValues;
		}

		// Format (on the first bytes of the encoded string) is <?xml.....><Private/> or <?xml....><Deploy/> 
		ByteArrayInputStream baisFileDoc = new ByteArrayInputStream(((String)inValues[0]).getBytes("UTF8"));
		Document document = new XMLReader().parseDocument(baisFileDoc);
		NodeList nlDeploy = document.getElementsByTagName("Deploy");
		// Only the presence of a tag matters, not its content; when both Deploy and Private are
		// present this branch returns before Private is looked at.
		if (nlDeploy != null && nlDeploy.getLength() > 0)
		{
			_log.info("Compile-deploy !!");
			String[] lines = ((String)inValues[1]).split("\n");
			// The first and last lines surround the Base64 payload
			String b64 = Arrays.asList(lines).stream().skip(1).limit(Math.max(lines.length-2, 0)).map(l -> l.strip()).collect(Collectors.joining());
			_log.info("BASE64: {}", b64);
			final byte[] bytes = Base64.getDecoder().decode(b64);

			// A named frame context is pushed and a transaction started; every later branch either
			// commits or aborts it before the finally pops the context.
			Context m1context = PLMSessionManager.getPLMSessionManager().pushM1Context(sSessionId).getFrameContext("PRMCompileDeploy");
			m1context.start(true);
			try
			{
				// Left holds a message that is returned as S_FALSE; Right holds a Try whose
				// success value is a pair, and only its boolean x1 is read here.
				KweUtils.Either<String,KweUtils.Try<KweUtils.Tuple.Pair<Boolean,Long>>> deployResult = KweExportImportToFile.importFromBytesInProd(m1context, bytes);
				_log.info("XML: {}", deployResult);
				if (deployResult.isRight())
				{
					if (deployResult.right().get().isSuccess())
					{
						outValues[0] = "S_OK";
						outValues[1] = deployResult.right().get().get().x1 ? "DEPLOYED" : "NOTHING_TO_DEPLOY" ;
						// Commit happens only on this path; every other outcome below aborts the
						// transaction.
						m1context.commit();
					}
					else
					{
						// Only an EKLCheckException becomes JSON; any other exception yields
						// empty, so E_FAIL is returned with the exception object itself as the
						// payload. For an error tuple ("s", 3, 7, "msg") the message_key text
						// gains the line "s (3, 7): msg".
						Optional<JsonObject> oErr = ((Function<Exception, Optional<JsonObject>>) e -> {
							if (e instanceof KweExportImport.EKLCheckException)
							{
								StringBuffer sberrors = new StringBuffer("Syntax errors:\n");
								JsonArrayBuilder jab = KweUtils.jsonFact.createArrayBuilder();
								for (KweUtils.Tuple.Quadruple<String, Integer, Integer, String> qi : ((KweExportImport.EKLCheckException)e).lErrors)
								{
									JsonObjectBuilder job = KweUtils.jsonFact.createObjectBuilder();
									job.add("script", qi.x1).add("line", qi.x2).add("column", qi.x3).add("error", qi.x4);
									jab.add(job);
									sberrors.append(qi.x1).append(" (").append(qi.x2).append(", ").append(qi.x3).append("): ").append(qi.x4).append('\n');
								}
								JsonObjectBuilder jrobjb = KweUtils.jsonFact.createObjectBuilder();
								jrobjb.add("EKLErrors", jab).add("message_key", sberrors.toString());
								JsonObject jrobj = jrobjb.build();
								return Optional.of(jrobj);
							}
							else
								return Optional.empty();
						}).apply(deployResult.right().get().exc());
						if (oErr.isPresent())
						{
							outValues[0] = "S_FALSE";
							outValues[1] = "<![CDATA["+oErr.get().toString()+"]]>";
						}
						else
						{
							outValues[0] = "E_FAIL";
							outValues[1] = deployResult.right().get().exc();
						}
						m1context.abort();
					}
				}
				else
				{
					outValues[0] = "S_FALSE";
					outValues[1] = deployResult.left().get();
					m1context.abort();
				}
			}
			finally
			{
				PLMSessionManager.getPLMSessionManager().popM1Context(sSessionId);
			}

			return outValues;
		}

		// A Private tag makes the script compile inside runWithPrivateTypes; without it the same
		// check runs directly.
		boolean reallyPrivate = false;
		NodeList nlPrivate = document.getElementsByTagName("Private");
		if (nlPrivate != null && nlPrivate.getLength() > 0)
			reallyPrivate = true;
		// The error XML is opened before compiling and closed afterwards, so if compiling throws,
		// the exception leaves doInvoke once the context has been popped.
		StringBuffer errorsXml = new StringBuffer("<![CDATA[");	
		errorsXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		errorsXml.append("<Errors>");

		Context m1context = PLMSessionManager.getPLMSessionManager().pushM1Context(sSessionId);
		try
		{
			// The BehaviorServerCustomization library is loaded into the context before either
			// compile path runs.
			KweInterfacesServices.getKweDictionary().loadLibrary(m1context, "BehaviorServerCustomization");

			if (reallyPrivate == true)
			{
				KweDictionary.runWithPrivateTypes(m1context, new Runnable() {
					public void run() {
						test_compile(m1context, ((String)inValues[1]), errorsXml);
					}
				});
			}
			else
			{
				test_compile(m1context, ((String)inValues[1]), errorsXml);
			}
		}
		finally
		{
			PLMSessionManager.getPLMSessionManager().popM1Context(sSessionId);			
		}

		errorsXml.append("</Errors>");
		errorsXml.append("]]>");
		// This branch reports S_OK even when the script has errors; a script without errors gives
		// an empty Errors element.
		outValues[0] = "S_OK";
		outValues[1] = errorsXml.toString();
		return outValues;
	}
	
	/**
	 * Builds a volatile expression and calls canBeEvaluated under tryAndSearchNoExc, which returns
	 * a success flag and the KweParseError instances it collected instead of throwing them.
	 */
	private static void test_compile(Context m1context, String script, StringBuffer errorsXml) {
		KweExpression expr = KweDictionary.createVolatileExpression(m1context, script);
		KweUtils.Tuple.Pair<Boolean, List<KweParseError>> res = KweErrorManager.getManager().tryAndSearchNoExc(KweParseError.class, () -> {
			return expr.canBeEvaluated(m1context);
		});
		
		// For each error an Error element records line and column and puts its text between the
		// literal markers CDATA_BEGIN and CDATA_END, using getKweMessage when it is non-null and
		// getMessage otherwise.
		if (!res.x1)	// Syntax/Semantic errors
		{
			for (KweParseError kpe : res.x2) {
				errorsXml.append("<Error").append(" line=\""+kpe.getLine() + "\"").append(" column=\""+kpe.getColumn() + "\"").append(" message=\"..\"").append(">CDATA_BEGIN").append((kpe.getKweMessage()!=null?kpe.getKweMessage():kpe.getMessage())).append("CDATA_END</Error>");
			}
		}
	}
}
