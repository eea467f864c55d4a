/*
 * Serves two REST endpoints for data setup: ImportZIP takes a multipart upload, cuts the file part
 * out of the raw body, Base64-decodes it when needed, and passes it to the import engine in
 * authoring or production mode inside a transaction. GetImportSecurityContexts returns JSON naming
 * the environment and, for an authoring tenant, the security contexts the user can pick. Both
 * endpoints first read a DMSODTConfig value from the Referer header, and when one is found they
 * return early. Otherwise they get their context from _getCtx, which uses a context supplied by
 * the request object itself when it implements a specific interface, or else the authenticated
 * context. Errors are returned as JSON objects keyed by message_key.
 */
package com.lanvebex.datasetup_ws;

import com.lanvebex.Knowledge_Procs.KweExportImportToFile;
import com.lanvebex.knowledge_impls.KweCloudUtils;
import com.lanvebex.knowledge_impls.KweExportImport;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.common.Person;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.servlet.Framework;
import com.matrixone.vplm.posbusinessmodel.SecurityContext;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST web service for UI Data setup.
 */
@Path("/")
public class UIDataSetupService extends RestService {
    /**
     * Logger for this service.
     */
    private final Logger _log = LoggerFactory.getLogger("DataSetupWS");

    /**
     * JSON key under which every error response built here puts its message key or exception
     * message.
     */
    public static final String message_key_attribute = "message_key";

    /**
     * Message keys placed as the value of message_key in error responses.
     */
    public static final String ERR_NO_CONTEXT = "ERR_NO_CONTEXT";
    public static final String ERR_NO_SECURITY_CONTEXT = "ERR_NO_SECURITY_CONTEXT";
    public static final String ERR_INVALID_CONTENT_TYPE = "ERR_INVALID_CONTENT_TYPE";
    public static final String ERR_NOT_CLOUD_CONTEXT = "ERR_NOT_CLOUD_CONTEXT";
    public static final String ERR_NOT_APPROPRIATE_CLOUD_CONTEXT = "ERR_NOT_APPROPRIATE_CLOUD_CONTEXT";
    
    /**
     * Select expressions passed to getSecurityContexts to fetch each context's project name and
     * project Title attribute; the Title is preferred for CS and the name is the fallback.
     */
    private static final String REL_SEC_CTX_NAME = "from[Security Context Project].to.name";
    private static final String REL_SEC_CTX_TITLE = "from[Security Context Project].to.attribute[Title].value";

    private static final String _Env = "ENV"; // JSON field, GetImportSecurityContexts
    private static final String _Env_CloudDev = "CLOUD_DEV"; // JSON field value, GetImportSecurityContexts
    private static final String _Env_CloudProd = "CLOUD_PROD"; // JSON field value, GetImportSecurityContexts
    private static final String _Env_OnPremise = "ON_PREMISE"; // JSON field value, GetImportSecurityContexts
    /**
     * SCs holds an array of objects, each with an SC key (the context name prefixed with ctx::)
     * and a CS key.
     */
    private static final String _SecurityContexts = "SCs"; // JSON field, GetImportSecurityContexts
    private static final String _SecurityContext = "SC"; // JSON field, GetImportSecurityContexts
    private static final String _CollabSpace = "CS"; // JSON field, GetImportSecurityContexts
    
    /* ===================== UTILITIES ===================== */

    /**
     * Builds JSON output, using message_key_attribute as attribute key.
     *
     * @param miMessageKey  The message key to show
     */
    private Response _msg_err(Response.Status status, String miMessageKey) {
        // Body is a one-field JSON object serialized to text, e.g.
        // {"message_key":"ERR_NO_CONTEXT"}; no content type is set here beyond what the endpoint's
        // @Produces gives.
        return Response.status(status).entity(KweUtils.jsonFact.createObjectBuilder().add(message_key_attribute, miMessageKey).build().toString()).build();
    }

    /**
     * 403 answer used when neither a request-supplied context nor an authenticated context could
     * be obtained.
     */
    private Response _no_ctx_err() {
        return _msg_err(Response.Status.FORBIDDEN, ERR_NO_CONTEXT);
    }

    private Response _generic_err(Exception ex) {
        // The full stack trace is captured as text so it can be returned in the "exception" field
        // of the 500 body.
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));

        String s = ex.getMessage();
        // Exceptions without a message, such as a bare NullPointerException, give
        // "null_java.lang.NullPointerException"; this keeps the value non-null, since the JSON
        // builder's add throws NullPointerException on a null value.
        if (null == s) s = "null_"+ex.getClass().getName();

        _log.debug("Err: {}", s);

        // 500 response carrying both the message and the stack trace.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(KweUtils.jsonFact.createObjectBuilder().add(message_key_attribute, s).add("exception", sw.toString()).build().toString()).build();
    }

    /**
     * Builds JSON output.
     * 
     * @param jObject    JSON object to wrap in {@code Response}.
     */
    private Response _ok_JSON(JsonObject jObject) {
        return Response.ok().entity(jObject.toString()).build();
    }


    /**
     * Returns the DMSODTConfig query parameter of the Referer URL; empty when the header is
     * missing, is not a parseable URL, has no query, or lacks the parameter.
     */
    private Optional<String> _getODTConfig(HttpServletRequest req) {
        String referer = req.getHeader("Referer");

        if (null != referer) {
            try {
                // A value that is not an absolute URL throws MalformedURLException, which is
                // caught below and treated as no configuration.
                URL url = new URL(referer);
                String q = url.getQuery();

                _log.debug("ODT Referer = {}", q);

                if (null != q) {
                    // The value runs from just after the marker to the next '&' or to the end of
                    // the query, and it is not URL-decoded; e.g. for query
                    // "a=1&DMSODTConfig=configDev1&b=2" the "?" marker is absent, "&DMSODTConfig="
                    // (14 chars) is found at 3, and the value spans 17 up to the next '&', giving
                    // "configDev1".
                    String odtMarker = "?DMSODTConfig=";
                    int idx = q.indexOf(odtMarker);
                    if (idx < 0) {
                        odtMarker = "&DMSODTConfig=";
                        idx = q.indexOf(odtMarker);
                    }

                    if (idx>=0) {
                        int idx2 = q.indexOf('&', idx + odtMarker.length());
                        if (idx2 < 0) idx2 = q.length();
                        q = q.substring(idx+odtMarker.length(), idx2);

                        _log.debug("ODT DMSODTConfig = {}", q);

                        return Optional.of(q);
                    }
                }
            }
            catch (MalformedURLException mue) {
                _log.debug("ODT Referer error = {}", mue);
            }
        }

        return Optional.empty();
    }

    /**
     * Linear search for the first index at or after from where all of toFind occurs in data, or
     * -1; null arrays or a negative from give -1, and an empty toFind matches at from when from
     * does not exceed data.length.
     */
    private int _indexOfBytes(byte[] data, byte[] toFind, int from) {
        if (null == data || null == toFind) return -1;
        if (from < 0) return -1;

        if (toFind.length > data.length+from) return -1;

        // The last start tried is data.length - toFind.length, so a candidate match never runs
        // past the end of data; cost is up to data.length times toFind.length comparisons.
        for (int d0 = from; d0 <= data.length-toFind.length; ++d0) {
            int f = 0;
            while (f+d0 < data.length && f < toFind.length && data[f+d0] == toFind[f]) ++f;

            if (f == toFind.length) return d0;
        }

        return -1;
    }

    /**
     * Retrieves the user context
     * 
     * @param request   Incoming HTTP request, with user context or within ODT Excel connector
     * @param withAuthoring     {@code true} to get an authoring ctx, {@code false} to get a production ctx
     * @return  A tuple consisting of a boolean ("context is from ODT") and the context
     */
    private KweUtils.Tuple.Pair<Boolean, Context> _getCtx(HttpServletRequest request, boolean withAuthoring) {
        Context ctx = null;
        boolean fromODT = false;
        // getInterfaces returns only the interfaces the request's runtime class declares directly,
        // not those of its superclasses.
        Class<?>[] itf = request.getClass().getInterfaces();
        for (Class<?> c : itf) {
            // A request implementing the interface with this exact name supplies its own context
            // through a reflective getODTContext call; fromODT then makes importZIP skip starting,
            // committing and aborting the transaction.
            if (c.getName().equals("com.lanvebex.JKnowledgeIntegrationTst.CkeDataSetupImportWS$Detrompeur")) {
                fromODT = true;

                try {
                    Method m = c.getDeclaredMethod("getODTContext");
                    // If the reflective call fails, the trace is printed and ctx stays null while
                    // fromODT stays true, so no authenticated context is tried and callers answer
                    // ERR_NO_CONTEXT.
                    ctx = (Context)m.invoke(request);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
        }

        if (!fromODT) ctx = getAuthenticatedContext(request, withAuthoring);

        if (_log.isDebugEnabled()) {
            if (null == ctx) _log.debug("No ctx")
                ; else _log.debug("Ctx = {}, role = {}", ctx.getUser(), ctx.getRole());
        }

        // The pair's x1 is the fromODT flag and x2 the context, possibly null.
        return KweUtils.Tuple.make(fromODT, ctx);
    }


    /* ===================== C O N T R O L L E R S ===================== */

    /**
     * Receives a ZIP file.
     * 
     * @param request   Incoming HTTP request, with user context or within ODT Excel connector
     * @param withAuthoring True if to import in authoring environment
     * @param isSimulation True to abort the transaction instead of committing it
     * @return  An error JSON or a success JSON
     */
    @POST
    @Path("/ImportZIP")
    @Consumes({MediaType.MULTIPART_FORM_DATA, "application/zip"})
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
    public Response importZIP(
        @jakarta.ws.rs.core.Context HttpServletRequest request,
        @DefaultValue("false") @QueryParam("withAuthoring") boolean withAuthoring,
        @DefaultValue("false") @QueryParam("simulation") boolean isSimulation) {

        if (null == request) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // Any DMSODTConfig value in the Referer ends the call with an empty 200 before the context
        // or the body is touched.
        Optional<String> oCfg = _getODTConfig(request);
        if (oCfg.isPresent()) {
            return Response.ok().build(); // arbitrarily
        }

        KweUtils.Tuple.Pair<Boolean, Context> o = _getCtx(request, withAuthoring);
        Context ctx = o.x2;
        boolean fromODT = o.x1;

        if (null == ctx) {
            return _no_ctx_err();
        }

        if (isSimulation) {
            _log.debug("***********************");
            _log.debug("*** Simulation mode ***");
            _log.debug("***********************");
        }

        // This charset is used later to encode the ASCII markers searched in the raw body bytes.
        String rcvCharset = Framework.getCharacterEncoding(request);
        _log.debug("charset = {}", rcvCharset);

        String rcvContentType = request.getContentType();
        _log.debug("contentType: {}", rcvContentType);

        // The check uses contains, so "multipart/form-data; boundary=..." passes, while a plain
        // "application/zip" body, though accepted by @Consumes, is rejected here with 400.
        if (null == rcvContentType || !rcvContentType.contains(MediaType.MULTIPART_FORM_DATA)) {
            return _msg_err(Response.Status.BAD_REQUEST, ERR_INVALID_CONTENT_TYPE);
        }

        final String boundarySearchPrefix = "boundary=";
        // E.g. Content-Type multipart/form-data; boundary="abc"; x=y gives the text after
        // "boundary=" as "abc"; x=y, splitting on ';' keeps "abc", trimming and quote removal give
        // abc, and the "--" prefix yields "--abc", the form of the delimiter lines inside the
        // body.
        String boundary = "--"+rcvContentType.substring(rcvContentType.indexOf(boundarySearchPrefix)+boundarySearchPrefix.length()).split(";")[0].trim().replace("\"", "");
        _log.debug("Boundary: {}", boundary);

        int rcvContentLength = request.getContentLength();
        _log.debug("contentLength: {}", rcvContentLength);

        // When the content length is unknown (-1), the body is read into a growing buffer
        // until the end of the stream, with no size limit.
        boolean dynBuffer = false;
        if (rcvContentLength == -1) {
            dynBuffer = true;
        }

        // A declared length of 0 skips reading and importing and returns 200; a positive or
        // unknown length proceeds.
        if (rcvContentLength > 0 || dynBuffer) {
            // An authoring import needs an authoring-tenant context and a production import needs
            // a non-authoring one; any mismatch gives 403 ERR_NOT_APPROPRIATE_CLOUD_CONTEXT before
            // the transaction starts.
            if (withAuthoring && !KweCloudUtils.isAuthoringTenantContext(ctx) || !withAuthoring && KweCloudUtils.isAuthoringTenantContext(ctx))
                return _msg_err(Response.Status.FORBIDDEN, ERR_NOT_APPROPRIATE_CLOUD_CONTEXT);

            try {
                if (!fromODT) {
                    // Transaction begins here only for authenticated contexts; the finally block
                    // below ends it by commit or abort.
                    ctx.start(true);
                }

                boolean imported = false; // commit only a complete import
                String dumpFile = null;
                try {
                    // With a known length the body is read straight into a buffer of exactly that
                    // size.
                    byte[] msg = dynBuffer ? null : new byte[rcvContentLength];
                    // Instantiate inputStream an use it up to
                    // reading rcvContentLength (if not dynamic) or until end of stream (if dynamic).
                    ServletInputStream inputStream = request.getInputStream();
                    _log.debug("inputStream: {}", inputStream);

                    
                    int offsetIdx = 0;
                    int b_read = 0;
                
                    // Loop stops when a read returns -1 or, for a fixed buffer, once
                    // rcvContentLength bytes are stored; a read returning 0 just loops again.
                    while (((0<=b_read) && (dynBuffer || offsetIdx<rcvContentLength))) {
                        // In dynamic mode each read goes into a fresh 10000-byte chunk that is
                        // then appended to msg.
                        byte[] tmpBuf = dynBuffer ? new byte[10000] : null;
                        int n_b_read = dynBuffer ? inputStream.read(tmpBuf, 0, tmpBuf.length) : inputStream.read(msg, offsetIdx, rcvContentLength - offsetIdx);

                        if (dynBuffer) {
                            // manual dynamic buffer management
                            if (null == msg) {
                                if (0 <= n_b_read)
                                    msg = Arrays.copyOfRange(tmpBuf, 0, n_b_read); // copy to dynamic buffer
                                else msg = new byte[0]; // the sender did not send anything
                            }
                            else if (0 <= n_b_read) {
                                // Each append copies the whole buffer; e.g. reads of 10000, 10000,
                                // 5000 then -1 grow msg to 10000, 20000 and 25000 bytes, and the
                                // final -1 read leaves it unchanged.
                                byte[] dbuf = new byte[msg.length+n_b_read]; // allocate new dynamic buffer as union of current buffer and new piece
                                System.arraycopy(msg, 0, dbuf, 0, msg.length); // copy current buffer to new dynamic buffer
                                System.arraycopy(tmpBuf, 0, dbuf, msg.length, n_b_read); // copy current chunk
                                msg = dbuf; // use new buffer
                            }
                        }
                        b_read = n_b_read;
                        // Only positive counts advance offsetIdx, so it ends equal to the number
                        // of bytes stored.
                        if (0 < b_read) offsetIdx += b_read;
                    }

                    if (dynBuffer) _log.debug("Dynamic length: {}", offsetIdx);

                    { // HACK
                        // A copy of the raw body is written to a uniquely named file in the temp
                        // directory; a write failure is only logged, and the finally block deletes
                        // the file.
                        String tmpDirS = System.getProperty("java.io.tmpdir");
                        String sS = System.getProperty("file.separator");

                        // E.g. a temp dir "/tmp" becomes "/tmp/", giving "/tmp/datasetup_<random
                        // UUID>.dump".
                        if (!tmpDirS.endsWith(sS)) tmpDirS += sS;

                        dumpFile = tmpDirS+"datasetup_"+UUID.randomUUID()+".dump";
                        try (FileOutputStream fos = new FileOutputStream(dumpFile)) {
                            fos.write(msg);
                            _log.debug("Dump message = {}", dumpFile);
                        }
                        catch (Exception e) {
                            _log.debug("Unable to dump message = {}, err = {}", dumpFile, e.getMessage());
                        }
                    }

                    // Parsing takes the first part carrying "; filename=" as the ZIP: its content
                    // starts after the next blank line (CRLF CRLF) and ends before the next
                    // boundary.
                    byte[] fname_prefix = "; filename=".getBytes(rcvCharset);
                    byte[] flow_sep = "\r\n\r\n".getBytes(rcvCharset);


                    int fname_idx = _indexOfBytes(msg, fname_prefix, 0);
                    _log.debug("filename pos = {}", fname_idx);

                    boolean base64 = false; // base64 decoding?
                    // A "Content-Type: text/plain" header found anywhere after the filename
                    // marker, including in later parts, switches to Base64 decoding.
                    if (0 <= _indexOfBytes(msg, "Content-Type: text/plain".getBytes(rcvCharset), fname_idx)) base64 = true;

                    int crlf2_idx = _indexOfBytes(msg, flow_sep, fname_idx + fname_prefix.length);
                    _log.debug("CRLF2 pos = {}", crlf2_idx);

                    // The boundary search starts at the blank line, so the match found is the
                    // delimiter closing the file part.
                    int zip_end_bound_idx = _indexOfBytes(msg, boundary.getBytes(rcvCharset), crlf2_idx);
                    _log.debug("ZIP end boundary = {}", zip_end_bound_idx);

                    // copyOfRange's end is exclusive, so bytes from index zip_end_bound_idx - 1
                    // onward are left out of zip.
                    byte[] zip = Arrays.copyOfRange(msg, crlf2_idx + flow_sep.length, zip_end_bound_idx - 1);
                    if (base64) { // base64 decoding?
                        // trim removes surrounding whitespace such as the CRLF before the
                        // boundary, which the basic decoder would otherwise reject.
                        String b64 = new String(zip, "UTF-8").trim();
                        _log.debug("Base64 decoding, size: {}", b64.length());
                        // The basic decoder throws IllegalArgumentException on characters outside
                        // the Base64 alphabet; that reaches the outer catch and becomes a 500.
                        zip = Base64.getDecoder().decode(b64);
                    }

                    KweExportImport.Engine eng = KweExportImport.getEngine(KweExportImport.getDeploy());

                    // undeploy
                    {
                        // The current deployment is undeployed before either import path runs,
                        // simulation mode included.
                        eng.getDeploy().undeploy(ctx, KweUtils.Either.m.left(KweExportImport.Engine.Deploy.TS.Current));
                    }

                    // Maps a failed Try whose exception is an EKLCheckException to
                    // {"EKLErrors":[{script,line,column,error}],"message_key":"Syntax
                    // errors:\n..."} with one text line per error, e.g. "s1 (3, 7): msg";
                    // successes and other failures give empty and are left to the get call that
                    // follows.
                    Function<KweUtils.Try<?>, Optional<JsonObject>> toErrors = (KweUtils.Try<?> deploy) -> {
                        if (!deploy.isSuccess() && deploy.exc() instanceof KweExportImport.EKLCheckException) {
                            KweExportImport.EKLCheckException eklCExc = (KweExportImport.EKLCheckException) deploy.exc();
                            StringBuffer sbErr = new StringBuffer("Syntax errors:\n");

                            JsonArrayBuilder jaBuilder = KweUtils.jsonFact.createArrayBuilder();

                            for (KweUtils.Tuple.Quadruple<String, Integer, Integer, String> e: eklCExc.lErrors) {
                                JsonObjectBuilder joBuilder = KweUtils.jsonFact.createObjectBuilder();

                                joBuilder.add("script", e.x1)
                                    .add("line", e.x2)
                                    .add("column", e.x3)
                                    .add("error", e.x4);

                                jaBuilder.add(joBuilder);
                                sbErr.append(e.x1).append(" (").append(e.x2).append(", ").append(e.x3)
                                    .append("): ").append(e.x4).append('\n');
                            }

                            JsonObjectBuilder joRoot = KweUtils.jsonFact.createObjectBuilder();
                            joRoot.add("EKLErrors", jaBuilder)
                                .add(message_key_attribute, sbErr.toString())
                            ;

                            return Optional.of(joRoot.build());
                        }

                        return Optional.empty();
                    };

                    if (withAuthoring) {
                        // The Right value is a map of imported ids whose "rscsets" list names the
                        // resource sets exported from authoring and then imported and deployed.
                        KweUtils.Either<?, ?> imp = (KweUtils.Either<?, ?>) KweExportImportToFile.buildAuthoringFromBytes(ctx, zip).get("Failed to build authoring model");
                        if (imp.isRight()) {
                            Map<?, ?> importedIds = (Map<?, ?>) imp.right().get();
                            _log.debug("Imported IDs = {}", importedIds);                        
                            
                            String[] rscSets = ((List<?>) importedIds.get("rscsets")).toArray(new String[0]);
                            
                            KweExportImport.ExportBuilder aExp = KweExportImportToFile.createExportBuilderFromAuthoring(ctx, rscSets);
                            
                            KweUtils.Try<?> ok = eng.getDeploy().importAndDeploy(ctx, aExp);
    
                            Optional<JsonObject> oErr = toErrors.apply(ok);
                            if (oErr.isPresent()) {
                                // Early returns still run the finally block, where imported is
                                // false, so the transaction is aborted.
                                return Response.status(Response.Status.BAD_REQUEST).entity(oErr.get().toString()).build();
                            }
    
                            Object deployment = ok.get("Failed to deploy authoring model");
                            _log.debug("Deployment = {}", deployment);                        
                        } else {
                            // The Left value is an error string returned as message_key with 400.
                            String err = (String) imp.left().get();
                            return _msg_err(Response.Status.BAD_REQUEST, err);
                        }
                    } else {
                        // Production import returns an Either whose Right holds a Try, checked for
                        // EKL errors before its value is read.
                        KweUtils.Either<?, ?> prodImp = KweExportImportToFile.importFromBytesInProd(ctx, zip);
                        if (prodImp.isRight()) {
                            Optional<JsonObject> oErr = toErrors.apply((KweUtils.Try<?>) prodImp.right().get());
                            if (oErr.isPresent()) {
                                return Response.status(Response.Status.BAD_REQUEST).entity(oErr.get().toString()).build();
                            }
    
                            KweUtils.Tuple.Pair<?, ?> o2 = (KweUtils.Tuple.Pair<?, ?>) ((KweUtils.Try<?>) prodImp.right().get()).get("Failed to import runtime model");
                            _log.debug("Deployment = {}", o2);
                        } else {
                            String err = (String) prodImp.left().get();
                            return _msg_err(Response.Status.BAD_REQUEST, err);
                        }
                    }

                    // Reached only when no earlier return was taken, and it is the one place that
                    // allows the commit below.
                    imported = true;
                    return Response.ok().build();
                }
                finally {
                    // Runs on every exit from the inner try, returns and exceptions included, so
                    // the dump file does not outlive the request.
                    if (null != dumpFile) new File(dumpFile).delete();
                    // Database resources must be released
                    if (!fromODT) {
                        // Simulation aborts whatever happened, so a complete import is run and
                        // checked but not kept.
                        if (isSimulation) {
                            _log.debug("***************************************");
                            _log.debug("*** Simulation mode: not committing ***");
                            _log.debug("***************************************");
                            ctx.abort();
                        }
                        else {
                            // Commit or abort all database operations
                            if (imported && ctx.getTransactionType() == 2) {
                                ctx.commit();
                            }
                            else {
                                ctx.abort();
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Also catches exceptions thrown by commit or abort in the finally block,
                // answering 500 with the stack trace.
                e.printStackTrace();
                return _generic_err(e);
            }
        } else {
            // Content length 0, or any negative value other than -1, returns 200 without reading
            // the body.
            return Response.ok().build();
        }
    }

    /**
     * Builds security context names - title association in JSON format.
     * 
     * @param request   Incoming HTTP request, with user context or within ODT Excel connector
     * @return  ENV attribute to tell environment (prod or dev).
     * If dev, the array SCs of objects (SC, CS) :
     *   SC = security context name including ctx::
     *   CS = collaborative space (title or name, title takes priority)
     * If prod then SCs is empty
     */
    @Path("/GetImportSecurityContexts")
    @GET
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
    public Response getImportSecurityContexts(@jakarta.ws.rs.core.Context HttpServletRequest request) {
        // The ODT values configDev1, configDev2 and configProd1 return fixed JSON without any
        // context, e.g. configDev2 gives {"ENV":"CLOUD_DEV","SCs":[]}; any other value falls
        // through to normal handling.
        Optional<String> oCfg = _getODTConfig(request);
        if (oCfg.isPresent()) {
            if (oCfg.get().equals("configDev1")) {
                return _ok_JSON(
                    KweUtils.jsonFact.createObjectBuilder()
                        .add(_Env, _Env_CloudDev)
                        .add(_SecurityContexts,
                            KweUtils.jsonFact.createArrayBuilder()
                                .add(
                                    KweUtils.jsonFact.createObjectBuilder()
                                        .add(_SecurityContext, "ctx::VPLMProjectAdministator.DMS_Company.DMS_CS1")
                                        .add(_CollabSpace, "DMS_CS1")
                                )
                                .add(
                                    KweUtils.jsonFact.createObjectBuilder()
                                        .add(_SecurityContext, "ctx::VPLMProjectAdministator.DMS_Company.DMS_CS2")
                                        .add(_CollabSpace, "DMS_CS2")
                                )
                        )
                    .build()
                );
            }
            else if (oCfg.get().equals("configDev2")) {
                return _ok_JSON(
                    KweUtils.jsonFact.createObjectBuilder()
                        .add(_Env, _Env_CloudDev)
                        .add(_SecurityContexts,
                            KweUtils.jsonFact.createArrayBuilder()
                        )
                    .build()
                );
            }
            else if (oCfg.get().equals("configProd1")) {
                return _ok_JSON(
                    KweUtils.jsonFact.createObjectBuilder()
                        .add(_Env, _Env_CloudProd)
                        .add(_SecurityContexts,
                            KweUtils.jsonFact.createArrayBuilder()
                        )
                    .build()
                );
            }
        }

        // The production context is always requested here (withAuthoring is false).
        KweUtils.Tuple.Pair<Boolean, Context> o = _getCtx(request, false);
        Context ctx = o.x2;
        boolean fromODT = o.x1;

        if (null == ctx) {
            return _no_ctx_err();
        }

        JsonArrayBuilder sCtxArray = KweUtils.jsonFact.createArrayBuilder();

        JsonObjectBuilder add2sCtx = KweUtils.jsonFact.createObjectBuilder();

        // An authoring-tenant context yields CLOUD_DEV with the context list; any other yields
        // CLOUD_PROD with an empty SCs array.
        boolean isAuthoring = KweCloudUtils.isAuthoringTenantContext(ctx);

        try {
            if (isAuthoring) { // in authoring list currently available contexts
                Person person = Person.getPerson(ctx);

                // Lists the security contexts of the current person whose names match the given
                // pattern, fetching each one's name and its project's name and Title.
                MapList avCtx = SecurityContext.getSecurityContexts(
                    ctx,
                    person,
                    "VPLMProjectAdministrator.*.*",
                    StringList.asList(new String[]{ "name",
                        REL_SEC_CTX_NAME,
                        REL_SEC_CTX_TITLE
                    }),
                    "");

                if (null != avCtx && !avCtx.isEmpty()) {
                    int k = avCtx.size();

                    // For each row the SC is "ctx::" plus the context name and the CS is the
                    // project Title, or the project name when Title is empty, e.g. Title "" and
                    // name "P1" give CS "P1"; if both are null, add throws and the call answers
                    // 500.
                    for (int i0=0; i0 < k; ++i0) {
                        Map sCtx = avCtx.get(i0);
                        String name = (String)sCtx.get("name");
                        String collabAndTitle = (String)sCtx.get(REL_SEC_CTX_TITLE);
                        if (null == collabAndTitle || collabAndTitle.equals("")) {
                            collabAndTitle = (String)sCtx.get(REL_SEC_CTX_NAME);
                        }

                        sCtxArray.add(
                            KweUtils.jsonFact.createObjectBuilder()
                                .add(_SecurityContext, "ctx::"+name)
                                .add(_CollabSpace, collabAndTitle)
                        );
                    }
                }
            }
        }
        catch (Exception e) {
            // Failures in person or context lookup become a 500 with the stack trace; no
            // transaction is started in this method.
            return _generic_err(e);
        }

        add2sCtx
            .add(_Env, isAuthoring ? _Env_CloudDev : _Env_CloudProd)
            .add(_SecurityContexts, sCtxArray);
        
        return _ok_JSON(add2sCtx.build());
    }
}
