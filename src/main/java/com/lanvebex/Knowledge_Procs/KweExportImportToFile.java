/*
 * Copies Knowledge authoring data, meaning business rules and resource sets, between the database
 * and a ZIP-packaged XML document, and hands production import and export to a deploy engine.
 * Export queries each requested resource set and walks its resource items sorted by logical name,
 * then their subitems. Rules, redirections and conditions go into an ExportBuilder, with a map
 * keyed by rule object id so a shared rule is added once. Import reads the document with XPath and
 * creates every rule before any resource set, so document uuids resolve to the new rule ids when
 * redirections are rebuilt. Production methods pick a Deploy for define or a named business line
 * and delegate to it.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.JBusinessRulesModeler.BreFactory;
import com.lanvebex.JBusinessRulesModeler.IBreBusinessRule;
import com.lanvebex.knowledge_impls.KweExportImport;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.knowledge_itfs.IKweAppResourceCriterionValue;
import com.lanvebex.knowledge_itfs.IKweAppResourceItem;
import com.lanvebex.knowledge_itfs.IKweAppResourceSubItem;
import com.lanvebex.knowledge_itfs.IKweBROpening;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.util.DateFormatUtil;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and the selectable/attribute name constants they share; it has no
 * instance state.
 */
public class KweExportImportToFile {

    /**
     * key to get the resource set ids from the map returned by buildAuthoringFromBytes
     */
    public static final String importKeyRscsets = "rscsets";

    /**
     * key to get the business rules ids from the map returned by buildAuthoringFromBytes
     */
    public static final String importKeyBRs = "brs";

    /**********************
     ** Authoring method **
     **********************/

    /**
     * Create an export builder from the Knowledge architecture authoring (business rules and resource sets)
     *
     * @param ctx   Encovia/MQL context
     * @param sets  ids of ResourceSetRepEvo to export with their business rules linked with {@code ResourceItemRepEvo}s
     */
    public static KweExportImport.ExportBuilder createExportBuilderFromAuthoring(final Context ctx, final String[] sets)
            throws Exception {
        // Log
        final Logger log = KweExportImport.log;
        // Create builder
        final KweExportImport.ExportBuilder builder = new KweExportImport.ExportBuilder(ctx);
        // Services
        final IKweSetupDataXMLParser svc = (IKweSetupDataXMLParser) KweInterfacesServices.getBRServices();
        // Date format from the context, used to parse every "modified" selectable into a Date; a
        // value it cannot parse makes parse throw ParseException out of this method.
        final SimpleDateFormat sdf = DateFormatUtil.initDateFormat(ctx);
        // For each resource sets selected
        try (QueryIterator qi = QueryParams.getParams()
                .setIds(sets)
                .setSelectStatements(_select_id, _select_modified,
                        _select_revision, _select_externalID, _select_vname, _select_description, _select_rscsetID)
                .exec(ctx)) {
            // Cache of exported rules keyed by rule object id, shared across all resource sets of
            // this call, so a rule referenced by several subitems or sets is added to the builder
            // once and every redirection points at the same rule uuid.
            final Map<String, KweExportImport.ExportBuilder.Rule> uuidToBR = new HashMap<>();
            while (qi.hasNext()) {
                final BusinessObjectWithSelect resourceSet = qi.next();
                // Table
                final KweAppResourcesTable table = new KweAppResourcesTable(ctx, resourceSet.getObjectId());
                // Create ResourceSet
                final KweExportImport.ExportBuilder.RSet rSet = builder.set(
                        resourceSet.getSelectData(_select_rscsetID),
                        resourceSet.getSelectData(_select_vname),
                        resourceSet.getSelectData(_select_externalID),
                        resourceSet.getSelectData(_select_description),
                        sdf.parse(resourceSet.getSelectData(_select_modified)));
                // For all resource items of the resource set
                final List<IKweAppResourceItem> items = table.getAllResourcesItems();
                // Sorting by logical name keeps the exported Opening order stable whatever order
                // the table returns items in.
                items.sort((i1, i2) -> i1.getLogicalName().compareTo(i2.getLogicalName()));
                for ( final IKweAppResourceItem item : items ) {
                    // '<Opening name="'...'">' : logical name
                    final String logicalName = item.getLogicalName();
                    // Criteria of this resource item
                    final List<String> itemCriteriaNames = item.getCriteria().stream().map(c -> c.getName()).collect(Collectors.toList());
                    // Criteria names are sorted and turned into an array so getCriterionValues is
                    // asked for the same criteria in the same order for every subitem of this
                    // item.
                    itemCriteriaNames.sort(String::compareTo);
                    final String[] itemCriteria = new String[itemCriteriaNames.size()]; 
                    itemCriteriaNames.toArray(itemCriteria);
                    // For all resource subitems of the resource item
                    final List<IKweAppResourceSubItem> subItems = item.getSubItems(ctx);
                    // If at least one subitem...
                    if ( !subItems.isEmpty() ) {
                        // The Opening is created only when the item has subitems, so items without
                        // redirections do not appear in the export.
                        KweExportImport.ExportBuilder.RSetOpening op = rSet.op(logicalName);
                        // For all subitems
                        for ( final IKweAppResourceSubItem subItem : subItems ) {
                            // Get the modified date of the subitem
                            // ... '<Redirection>' 
                            //      '<Resource>' // business rule
                            //      '<Type>' : fact type
                            Long subItemModifiedTime;
                            // The subitem's own modified date is the starting timestamp of the
                            // redirection; it is raised below to the newest of its criterion
                            // values.
                            try(QueryIterator qi2 = QueryParams.getParams()
                                    .setIds(((KweAppResourceSubItem) subItem).getSubItemID())
                                    .setSelectStatements(_select_id, _select_modified)
                                    .exec(ctx)) {
                                qi2.hasNext();
                                final BusinessObjectWithSelect subObj = qi2.next();
                                // Kept as epoch milliseconds so it can be compared with Math.max
                                // against the criterion value dates.
                                subItemModifiedTime = sdf.parse(subObj.getSelectData(_select_modified)).getTime();
                            }
                            // We build the business rule reference
                            final String ruleID = subItem.getResource(ctx);
                            // A null ruleID (subitem with no resource) skips rule creation and
                            // leaves rule null, which later gives the redirection an empty rule
                            // reference.
                            KweExportImport.ExportBuilder.Rule rule = uuidToBR.get(ruleID);
                            if ( (rule == null) && (ruleID != null) ) {
                                // The rule service supplies the fact type and body; the name,
                                // external id, description and modified date come from the
                                // separate query below.
                                final IBreBusinessRule innerRule = BreFactory.getService().getBusinessRule(ctx, ruleID);
                                // Export data
                                final BusinessObjectWithSelect object;
                                try (QueryIterator qiTmp = QueryParams.getParams()
                                        .setIds(ruleID)
                                        .setSelectStatements(_select_id, _select_modified, _select_execType, _select_vname, _select_externalID, _select_description)
                                        .exec(ctx)) {
                                    qiTmp.hasNext();
                                    object = qiTmp.next();
                                }
                                final Date ruleLMD = sdf.parse(object.getSelectData(_select_modified));
                                // The business rule opening registered for this logical name
                                // decides the export kind: present with execution type 1 goes
                                // through builder.check, absent or any other type through
                                // builder.rule.
                                final Optional<IKweBROpening> bOp = svc.getBusinessRuleOpening(ctx, logicalName);
                                if ( bOp.isPresent() && (bOp.get().getExecutionType() == 1) ) {
                                    rule = builder.check(
                                        logicalName,
                                        object.getSelectData(_select_vname),
                                        object.getSelectData(_select_externalID),
                                        object.getSelectData(_select_description),
                                        ruleLMD,
                                        innerRule.getFactType(ctx),
                                        innerRule.getBody(ctx));
                                } else {
                                    rule = builder.rule(
                                        logicalName,
                                        object.getSelectData(_select_vname),
                                        object.getSelectData(_select_externalID),
                                        object.getSelectData(_select_description),
                                        ruleLMD,
                                        innerRule.getFactType(ctx),
                                        innerRule.getBody(ctx));
                                }
                                // Cached so later subitems with the same resource reuse this Rule
                                // instead of creating a second one.
                                uuidToBR.put(ruleID, rule);
                            }
                            // For all criterion values:
                            //      '<Cond>' '<Attribute>'
                            //               '<Value>'
                            final List<KweUtils.Tuple.Triple<String, Optional<String>, String>> values = new ArrayList<>();
                            // Each criterion value becomes a triple of name, its value as a string
                            // (empty when getValue returns null) and the criterion value object
                            // id; a null value still counts for the timestamp but is dropped from
                            // the conditions.
                            for ( final IKweAppResourceCriterionValue value : subItem.getCriterionValues(ctx, itemCriteria)) {
                                final String name = value.getName(ctx);
                                final IKweValue kValue = value.getValue(ctx);
                                log.debug("Crit: {} = {}", name, kValue);
                                values.add(KweUtils.Tuple.make( name, kValue == null ? Optional.empty() : Optional.of(kValue.asString()) , ((KweAppResourceCriterionValue) value).getCriterionValueID() ));
                            }
                            // Redirection time is the newest of the subitem and its criterion
                            // values; for example subitem at 1000 ms and values at 900 and 1500 ms
                            // give 1500.
                            for (final KweUtils.Tuple.Triple<String, Optional<String>, String> tuple : values ) {
                                final BusinessObjectWithSelect object;
                                try (QueryIterator qiTmp = QueryParams.getParams()
                                        .setIds(tuple.x3)
                                        .setSelectStatements(_select_id, _select_modified)
                                        .exec(ctx)) {
                                    qiTmp.hasNext();
                                    object = qiTmp.next();
                                }
                                final Date lmd = sdf.parse(object.getSelectData(_select_modified));
                                subItemModifiedTime = Math.max(subItemModifiedTime, lmd.getTime());
                            }
                            // '<Redirection>' '<Cond>'
                            Map<String, Object> map = values.stream()
                                .filter(t -> t.x2.isPresent())
                                .collect(Collectors.toMap(t -> t.x1, t -> t.x2.get()));
                            // The map keeps only criteria with a value (Collectors.toMap throws
                            // IllegalStateException if two share a name); FactType is taken out as
                            // the redirection type and removed so it is not written again as a
                            // condition.
                            final String type = (String)map.get("FactType");
                            map.remove("FactType");
                            // Type and rule uuid are optional; a subitem without FactType value or
                            // without resource still yields a redirection carrying only its
                            // timestamp and conditions.
                            final KweExportImport.ExportBuilder.RSetRedirection r = op.redir(
                                type != null ? Optional.of(type) : Optional.empty(), 
                                rule != null ? Optional.of(rule.uuid) : Optional.empty(),
                                subItemModifiedTime);
                            // Each remaining criterion becomes one Cond with its string value; the
                            // order follows the map's iteration, not the sorted criteria order.
                            if ( !map.isEmpty() ) {
                                for (Map.Entry<String,Object> me : map.entrySet()) {
                                    r.cond(me.getKey(), me.getValue().toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        // Nothing is written to bytes here; the filled builder itself is the result.
        return builder;
    }

    /**
     * Create the Knowledge architecture authoring objects (business rules and resource sets) from the ZIP file
     *
     * @return a Try of Either ; in failure mode, the error (String) ; in success mode,
     * a map with two keys {@link importKeyRscsets} and {@link importKeyBRs}
     */
    public static KweUtils.Try<KweUtils.Either<String, Map<String, List<String>>>> buildAuthoringFromBytes(
            final Context ctx, final byte[] bytes) {
        // Log
        final Logger log = KweExportImport.log;
        // Get document from ZIP file
        final KweUtils.Either<String, Document> docE = KweExportImport.getDocumentFromZip( bytes );
        // A ZIP or document error ends the import before any object is created, returned as a Left
        // inside the Try.
        if ( !docE.isRight() ) {
            log.debug("ZIP check error: {}", docE.left().get());
            return KweUtils.Try.m.of(KweUtils.Either.m.left( docE.left().get() ));
        }
        // XPath scan
        final XPath xpath = XPathFactory.newInstance().newXPath();
        // Scan
        return KweUtils.Try.m.of(() -> {
            // All database writes happen inside this lambda; a missing child element such as Uuid
            // or Title makes the NODE evaluation return null, so the following getTextContent call
            // throws NullPointerException.
            final Document document = docE.right().get();
            xpath.evaluate("/Custo/Header/Version", document.getDocumentElement());
            // Services
            final BreFactory svc = BreFactory.getService();
            // List of business rules by uuid (the artificial identifier in the document)
            Map<String,String> uuidToID = new HashMap<>();
            // For all rules
            final NodeList rulesList = (NodeList) xpath.evaluate("/Custo/Rules/Rule", document.getDocumentElement(), XPathConstants.NODESET);
            // Rules are created before resource sets so uuidToID is complete when redirections
            // look up their rule by uuid.
            for ( int i=0; i<rulesList.getLength(); i++) {
                final Element rule = (Element)rulesList.item(i);
                // Rule opening
                final String ruleOpening = rule.getAttribute("opening");
                // Internal UUID
                final String uuid = ((Element)xpath.evaluate("Uuid", rule, XPathConstants.NODE)).getTextContent();
                // Title
                final String title = ((Element)xpath.evaluate("Title", rule, XPathConstants.NODE)).getTextContent();
                // Comment
                final String comment = ((Element)xpath.evaluate("Comment", rule, XPathConstants.NODE)).getTextContent();
                // Script
                final Element script = (Element)xpath.evaluate("Script", rule, XPathConstants.NODE);
                // Business object
                final String boType = ((Element)xpath.evaluate("ObjectType", script, XPathConstants.NODE)).getTextContent();
                // Body
                final String body = ((Element)xpath.evaluate("Body", script, XPathConstants.NODE)).getTextContent();
                // Create the business rule
                final IBreBusinessRule theBR = svc.createBusinessRule(ctx, ruleOpening, boType);
                // Name and body are set on the rule and committed, so getObjectId below can return
                // the committed object's id.
                theBR.setV_Name(ctx, title);
                theBR.setBody(ctx, body);
                theBR.commitLocalChanges(ctx);
                // Comment
                final String ruleID = theBR.getObjectId(ctx);
                // The comment is written straight as the description attribute of the committed
                // rule object, outside the rule service.
                new BusinessObject(ruleID).setAttributeValue(ctx, _description, comment);
                // Map the artificial identifier to the real one
                uuidToID.put(uuid, ruleID);
            }
            // Be ready to create criterion values
            final IKweValueFactory kweValues = KweInterfacesServices.getKweValueFactory();
            // For all resource sets
            final List<String> resourceSetsIds = new ArrayList<>();
            // Sets are created in document order and their ids are collected in that same order.
            final NodeList setsList = (NodeList) xpath.evaluate("/Custo/Sets/Set", document.getDocumentElement(), XPathConstants.NODESET);
            for ( int i=0; i<setsList.getLength(); i++) {
                final Element set = (Element)setsList.item(i);
                // Resource set opening
                final String setOpening = ((Element)xpath.evaluate("OpeningSet", set, XPathConstants.NODE)).getTextContent();
                // Title
                final String title = ((Element)xpath.evaluate("Title", set, XPathConstants.NODE)).getTextContent();
                // Comment
                final String comment = ((Element)xpath.evaluate("Comment", set, XPathConstants.NODE)).getTextContent();
                // Create resource set
                final String objID = PRMServices.createResourceSet(ctx, setOpening);
                // Title and comment go directly onto the new resource set object as the V_Name and
                // V_description attributes.
                final BusinessObject obj = new BusinessObject(objID);
                obj.setAttributeValue(ctx, _vname, title);
                obj.setAttributeValue(ctx, _description, comment );
                // Resource table
                final KweAppResourcesTable table = new KweAppResourcesTable(ctx, objID);
                // For all openings
                final NodeList openingsList = (NodeList) xpath.evaluate("Opening", set, XPathConstants.NODESET);
                for ( int j=0; j<openingsList.getLength(); j++) {
                    final Element opening = (Element)openingsList.item(j);
                    // Get the resource item
                    final String openName = opening.getAttribute("name");
                    // The resource item is looked up by the Opening's name in the new set's table
                    // and cast to its edit interface to allow adding subitems.
                    final IKweAppResourceItemEdit resourceItem = (IKweAppResourceItemEdit) table.findResourceItem(openName);
                    // For all redirections
                    final NodeList redirectionsList = (NodeList) xpath.evaluate("Redirection", opening, XPathConstants.NODESET);
                    for ( int k=0; k<redirectionsList.getLength(); k++) {
                        final Element redirection = (Element)redirectionsList.item(k);
                        // Add a resource subitem
                        final IKweAppResourceSubItemEdit subItem = resourceItem.addSubItem(ctx);
                        // Fact type
                        final Element typeElt = (Element)xpath.evaluate("Type", redirection, XPathConstants.NODE);
                        // The Type element is optional; when present its text is stored in the
                        // FactType criterion, the counterpart of the export removing FactType from
                        // the conditions.
                        if ( typeElt != null ) {
                            final String factType = typeElt.getTextContent();
                            IKweAppResourceCriterionValueEdit crit = (IKweAppResourceCriterionValueEdit)subItem.getCriterionValues(ctx, new String[] { "FactType" }).get(0);
                            crit.setValue(ctx, kweValues.createString(ctx, factType));
                        }
                        // For all conditions
                        final NodeList conditionsList = (NodeList) xpath.evaluate("Cond", redirection, XPathConstants.NODESET);
                        // Each Cond sets the criterion named by its Attribute, always as a string
                        // value built by createString, using the first value returned for that
                        // criterion.
                        for ( int l=0; l<conditionsList.getLength(); l++) {
                            final Element condition = (Element)conditionsList.item(l);
                            // Attribute
                            final String attribute = ((Element)xpath.evaluate("Attribute", condition, XPathConstants.NODE)).getTextContent();
                            // Value
                            final String value = ((Element)xpath.evaluate("Value", condition, XPathConstants.NODE)).getTextContent();
                            // Set the value
                            IKweAppResourceCriterionValueEdit crit = (IKweAppResourceCriterionValueEdit)subItem.getCriterionValues(ctx, new String[] { attribute }).get(0);
                            crit.setValue(ctx, kweValues.createString(ctx, value));
                        }
                        // Real resource identifier (using the map built before)
                        final Element ruleElt = (Element)xpath.evaluate("Uuid", redirection, XPathConstants.NODE);
                        // The redirection's Uuid is resolved through uuidToID; a uuid matching no
                        // imported Rule makes get return null, which is what setResource then
                        // receives.
                        if ( ruleElt != null ) {
                            final String uuid = ruleElt.getTextContent();
                            subItem.setResource(ctx, uuidToID.get(uuid));
                        }
                    }
                }
                // The set id is recorded only after all its openings and redirections are
                // processed.
                resourceSetsIds.add(objID);
            }
            // The returned map holds the set ids under importKeyRscsets and the rule ids under
            // importKeyBRs; rule ids come from a HashMap, so their order is unspecified, and a
            // duplicated uuid in the document keeps only the later rule's id.
            final Map<String, List<String>> ret = new HashMap<>();
            ret.put(importKeyRscsets, resourceSetsIds);
            ret.put(importKeyBRs, new ArrayList<>(uuidToID.values()));
            return KweUtils.Either.m.right(ret);
        });
    }

    /*****************************
     ** Import/Export in 'prod' **
     *****************************/

    /**
     * Import the business rules and resource sets from the file in a bytes array
     * in KW_production.
     * Method for ZIP files originating from define
     *
     * @param fileAsByteArray   the file
     */
    public static KweUtils.Either<String, KweUtils.Try<KweUtils.Tuple.Pair<Boolean,Long>>> importFromBytesInProd(
            final Context ctx, final byte[] fileAsByteArray ) {
        // Uses the default deploy for ZIP files coming from define.
        return _importFromBytesInProd(ctx, fileAsByteArray, KweExportImport.getDeploy());
    }

    /**
     * Import the business rules and resource sets from the file in a bytes array
     * in KW_production.
     * Method for ZIP files originating from business lines
     *
     * @param businessLineName the business line
     */
    public static KweUtils.Either<String, KweUtils.Try<KweUtils.Tuple.Pair<Boolean,Long>>> importFromBytesInProdForBL(
            final Context ctx, final byte[] fileAsByteArray, final String businessLineName) {
        // Uses the deploy bound to the given business line, so the import targets that line's
        // data.
        return _importFromBytesInProd(ctx, fileAsByteArray, KweExportImport.getDeployForBL(businessLineName));
    }

    /**
     * Shared by both import entry points: the deploy does the import and deployment, and a Left
     * result is only logged at debug level and returned unchanged to the caller.
     */
    private static KweUtils.Either<String, KweUtils.Try<KweUtils.Tuple.Pair<Boolean,Long>>> _importFromBytesInProd(
            final Context ctx, final byte[] fileAsByteArray, final KweExportImport.Engine.Deploy deploy ) {
        // Log
        final Logger log = KweExportImport.log;
        // Import and deploy
        final KweUtils.Either<String, KweUtils.Try<KweUtils.Tuple.Pair<Boolean,Long>>> docE = deploy.importAndDeployInProd(ctx, fileAsByteArray);
        if ( !docE.isRight() ) {
            log.debug("ZIP XML document error: {}", docE.left().get());
        }
        return docE;
    }

    /**
     * Export the business rules and resource sets in a bytes array in KW_production.
     * Method for ZIP files originating from define
     *
     * @return the bytes of the ZIP file
     */
    public static KweUtils.Try<byte[]> exportToBytesInProd( final Context ctx ) throws Exception {
        // Uses the default deploy for define data.
        return _exportToBytesInProd(ctx, KweExportImport.getDeploy());
    }

    /**
     * Export the business rules and resource sets of the business line
     * in a bytes array in KW_production.
     * Method for ZIP files originating from business lines
     *
     * @param businessLineName the business line
     * @return the bytes of the ZIP file
     */
    public static KweUtils.Try<byte[]> exportToBytesInProdForBL(
            final Context ctx, final String businessLineName ) throws Exception {
        // Uses the deploy bound to the given business line so only that line's rules and resource
        // sets are exported.
        return _exportToBytesInProd(ctx, KweExportImport.getDeployForBL(businessLineName));
    }

    /**
     * Shared by both export entry points; the ZIP bytes and any failure come entirely from the
     * deploy's exportBytes.
     */
    private static KweUtils.Try<byte[]> _exportToBytesInProd(
            final Context ctx, final KweExportImport.Engine.Deploy deploy
            ) throws Exception {
        return deploy.exportBytes(ctx);
    }

    /**
     * Plain selectables passed to QueryParams and read back with getSelectData under the same
     * strings.
     */
    private static final String _select_id = "id";
    private static final String _select_modified = "modified";
    private static final String _select_revision = "revision";
    private static final String _externalID = "PLMEntity.PLM_ExternalID";
    /**
     * Each attribute has a bare name, used with setAttributeValue, and an "attribute[...]" select
     * form, used when querying it.
     */
    private static final String _select_externalID = "attribute[" + _externalID + "]";
    private static final String _vname = "PLMEntity.V_Name";
    private static final String _select_vname = "attribute[" + _vname + "]";
    private static final String _description = "PLMEntity.V_description";
    private static final String _select_description ="attribute[" + _description + "]";
    /**
     * Resource set identifier attribute, read on export as the set id passed to builder.set.
     */
    private static final String _rscsetID = "PLMResourceSetRepReference.V_ResourceSetID";
    private static final String _select_rscsetID = "attribute[" + _rscsetID + "]";
    /**
     * Execution type attribute of a business rule object, included in the rule query's select
     * list.
     */
    private static final String _execType = "PLMBusinessRule.V_ExecutionType";
    private static final String _select_execType = "attribute[" + _execType + "]";
}
