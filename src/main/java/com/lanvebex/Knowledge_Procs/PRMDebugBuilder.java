/*
 * Builds data-setup objects from an XML document: business rules, resource sets with their items,
 * sub-items and criterion values, and project bindings of resource sets. parseDoc walks the root's
 * child elements through parseChild, which sends each known tag to a handler and chains the
 * handlers' Try results with flatMap over one shared EvalCtx. The context maps logical names to
 * the BusinessObjects created so far, so a later element (a sub-item resource or a project
 * argument) can only refer to an object created earlier in the document. Nested handlers push the
 * current table, item or sub-item on the context stack and pop it in a finally block, so child
 * handlers read their parent by peeking. A separate entry point binds or unbinds one resource set
 * on the current project and reports whether the binding ended in the requested state.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.JBusinessRulesModeler.BreFactory;
import com.lanvebex.JBusinessRulesModeler.IBreBusinessRule;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.knowledge_itfs.IKweAppResourceCriterionValue;
import com.lanvebex.knowledge_itfs.IKweAppResourceItem;
import com.lanvebex.knowledge_itfs.IKweAppResourceSubItem;
import com.lanvebex.knowledge_itfs.IKweAppResourcesTable;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.pos.resource.interfaces.IPLMxPosProjectResourceManager;
import com.lanvebex.pos.resource.interfaces.IPLMxPosResourceNode;
import com.lanvebex.pos.resource.interfaces.PLMxPosManagerAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.BiFunction;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PRMDebugBuilder
{
   private static final Logger log = LoggerFactory.getLogger("PRMDebugBuilder");

   // Helpers Xml
   private static String sDecalage = "";  // Etages, mais cela ne conviens pas si on a plusieurs enfants d'un même noeud XML
   /**
    * Runs the handler registered for the tag name of each direct child element, in document order,
    * replacing res with each handler's result; text and other non-element nodes are skipped, and
    * unknown tags are only logged. The static sDecalage grows by one space per nesting level, so
    * log lines for nested tags are indented, and each handler call is timed in milliseconds.
    */
   private static KweUtils.Try<EvalCtx> parseChild(Element elem, KweUtils.Try<EvalCtx> res, Map<String, BiFunction<Element, EvalCtx, KweUtils.Try<EvalCtx>>> handlers)
   {
      // The previous indentation is saved so the finally block restores it even when a handler
      // throws, keeping sibling tags at the same depth.
      String save=sDecalage;
      try {
         sDecalage += " ";
         NodeList l = elem.getChildNodes();
         for (int i=0;i<l.getLength();++i) {
            Node n = l.item(i);
            if (n instanceof Element) {
               Element e = (Element)n;
               BiFunction<Element, EvalCtx, KweUtils.Try<EvalCtx>> fun = handlers.get(e.getTagName());
               if (fun != null) {
                  log.info(sDecalage+">> Tag: {}",e.getTagName());
                  long tps = System.currentTimeMillis();
                  // flatMap hands the context held by res to the handler, and the handler's Try
                  // becomes the new res for the next sibling.
                  res = res.flatMap(r->fun.apply(e,r));
                  tps = System.currentTimeMillis() - tps;
                  log.info(sDecalage+"<< Tag: {} ("+tps+"ms)",e.getTagName());
               } else {
                  log.info(sDecalage+"Unknown tag: {}",e.getTagName());
               }
            }
         }
         return res;
      } finally {
         sDecalage = save;
      }
   }

   /**
    * Mutable state shared by every handler while one document is evaluated: created objects by
    * logical name, a stack of enclosing objects, and the database Context used for all calls.
    */
   public static class EvalCtx {
      public EvalCtx(Context c) {
         this.ctx = c;
         // et tout le reste construit avec des valeurs par défaut des Maps, Stack, etc
      }
      /**
       * Keys are the LogicalName attributes from the XML; putting a name a second time replaces
       * the earlier object.
       */
      final Map<String, BusinessObject> objects = new HashMap<>();
      /**
       * Holds the enclosing resources table, item or sub-item; each child handler casts the top to
       * the type its parent handler pushed.
       */
      final Stack<Object> stack = new Stack<>();
      final Context ctx;
   }

   /**
    * Copies the caller's objects into a fresh context, registers the five top-level tags and
    * evaluates the root's children. The result and the mapped objects are logged even on failure,
    * then the captured exception is rethrown; on success the returned map holds the caller's
    * objects plus every object created from the document.
    */
   private static Map<String, BusinessObject> parseDoc(Element elem, Context c, Map<String, BusinessObject> objects) throws Exception {
      EvalCtx ectx = new EvalCtx(c);
      // Copying leaves the caller's map untouched, so a read-only map such as Collections.emptyMap
      // is accepted.
      for (Map.Entry<String, BusinessObject> ent : objects.entrySet()) {
         ectx.objects.put(ent.getKey(), ent.getValue());
      }
      // TODO: all maps into a Either ?
      KweUtils.Try<EvalCtx> te =
         parseChild(
            elem,
            KweUtils.Try.m.of(ectx),
            KweUtils.MapWrapper.<String, BiFunction<Element, EvalCtx, KweUtils.Try<EvalCtx>>>build()
               .put("BusinessRule", (e,ctx)->PRMDebugBuilder.parseBusinessRule(e, ctx))
               .put("ResourceSet", (e,ctx)->PRMDebugBuilder.parseResourceSet(e, ctx))
               .put("Project", (e,ctx)->PRMDebugBuilder.parseProject(e, ctx))
               .put("CurrentProject", (e,ctx)->PRMDebugBuilder.parseCurrentProject(e, ctx))
               .put("CorporateProject", (e,ctx)->PRMDebugBuilder.parseCorporateProject(e, ctx))
            .get());
      log.info("Res = {}", te);
      if (!te.isSuccess()) {
         log.info("  Exception = {}", te.exc());
      }
      // Logged before the rethrow so objects already created before a failure still appear in the
      // log.
      log.info("Mapped objects = {}", ectx.objects);
      if (!te.isSuccess()) {
         throw te.exc();
      }
      return ectx.objects;
   }

   /**
    * Throws for null and for the empty string; DOM getAttribute returns "" for an absent
    * attribute, so this also rejects missing attributes.
    */
   private static void requireNotNull(Object o, String txt) throws Exception{
      if (o==null || "".equals(o)) throw new Exception(txt);
   }

   /**
    * Requires LogicalName, OpeningID and ThisObject attributes and a Body, with Title and Comment
    * optional; creates the rule for the opening and ThisObject, sets body, precedence and title,
    * commits, then stores the comment as the description and registers the object under
    * LogicalName.
    */
   private static KweUtils.Try<EvalCtx> parseBusinessRule(Element elem, EvalCtx ctx) {
      return KweUtils.Try.m.of(()->{
         String name = elem.getAttribute("LogicalName");
         requireNotNull(name, "A logical name is required");
         String opening = elem.getAttribute("OpeningID");
         requireNotNull(opening, "An opening is required");
         String thisObject = elem.getAttribute("ThisObject");
         requireNotNull(thisObject, "A ThisObject value is required");
         String hasPrecedence = elem.getAttribute("HasPrecedence");
         String body = null;
         NodeList l = elem.getElementsByTagName("Body");
         // getElementsByTagName searches descendants at any depth; only exactly one match is
         // taken, so zero or several Body elements leave body null and fail at the next check.
         if (l!=null && l.getLength()==1) {
            body = ((Element)l.item(0)).getTextContent();
         }
         requireNotNull(body, "A business rule body is required");
         String title = null;
         l = elem.getElementsByTagName("Title");
         if (l!=null && l.getLength()==1) {
            title = ((Element)l.item(0)).getTextContent();
         }
         String comment = null;
         l = elem.getElementsByTagName("Comment");
         if (l!=null && l.getLength()==1) {
            comment = ((Element)l.item(0)).getTextContent();
         }
         IBreBusinessRule br = BreFactory.getService().createBusinessRule(ctx.ctx,opening,thisObject);
         br.setBody(ctx.ctx,body);
         // Only the exact value "Yes" sets precedence; absent, empty or any other value leaves the
         // rule's default.
         if ("Yes".equals(hasPrecedence)) {
            br.sethasPrecedence(ctx.ctx, true);
         }
         if (title!=null) {
            br.setV_Name(ctx.ctx, title);
         }
         // Committed before getObjectId so the id refers to the stored rule; the description is
         // then written on the BusinessObject directly.
         br.commitLocalChanges(ctx.ctx);
         String bid = br.getObjectId(ctx.ctx);
         BusinessObject bo = new BusinessObject(bid);
         if (comment!=null) {
            bo.setAttributeValue(ctx.ctx,"PLMEntity.V_description",comment);
         }
         ctx.objects.put(name, bo);
         // On ne retourne pas l'id, car jamais utilisé en aval. On garde l'éventuelle description dans bo
         return ctx;
      });
   }

   /**
    * Creates the resource set from ResourceSetID, applies optional Title and Comment as name and
    * description, and registers it under LogicalName. The id is then wrapped as a resources table,
    * pushed for the ResourceItem children, and the table is dumped to the log once the children
    * are evaluated.
    */
   private static KweUtils.Try<EvalCtx> parseResourceSet(Element elem, EvalCtx ctx) {
      return KweUtils.Try.m.of(()->{
         String name = elem.getAttribute("LogicalName");
         requireNotNull(name, "A logical name is required");
         String resourcesetid = elem.getAttribute("ResourceSetID");
         requireNotNull(resourcesetid, "A resource set id is required");
         String title = null;
         NodeList l = elem.getElementsByTagName("Title");
         if (l!=null && l.getLength()==1) {
            title = ((Element)l.item(0)).getTextContent();
         }
         String comment = null;
         l = elem.getElementsByTagName("Comment");
         if (l!=null && l.getLength()==1) {
            comment = ((Element)l.item(0)).getTextContent();
         }
         String bid = PRMServices.createResourceSet(ctx.ctx,resourcesetid);
         BusinessObject bo = new BusinessObject(bid);
         if (title!=null) {
            bo.setAttributeValue(ctx.ctx,"PLMEntity.V_Name",title);
         }
         if (comment!=null) {
            bo.setAttributeValue(ctx.ctx,"PLMEntity.V_description",comment);
         }
         ctx.objects.put(name, bo);
         // The id, not the context, is returned so the next map step can build the table from it.
         return bid;
      })
      .map(bid->new KweAppResourcesTable(ctx.ctx,bid))
      .flatMap(rt->{
         // ResourceItem handlers peek this table to find the item they edit.
         ctx.stack.push(rt);
         try {
            KweUtils.Try<EvalCtx> result = parseChild(
               elem,
               KweUtils.Try.m.of(ctx),
               KweUtils.MapWrapper.<String, BiFunction<Element, EvalCtx, KweUtils.Try<EvalCtx>>>build()
                  .put("ResourceItem", (e,c)->PRMDebugBuilder.parseResourceItem(e, c))
               .get());
            // Dump the resource set, just for verification
            try {
               // A failed dump is only printed, so it never changes the result of the children.
               dumpTable(ctx.ctx, rt);
            } catch (Exception exc) {
               exc.printStackTrace();
            }
            return result;
         }
         finally {
            // Popping in finally keeps the stack balanced when a child handler throws.
            ctx.stack.pop();
         }
      });
   }

   // Simplified dump/check
   private static void dumpTable(Context c, IKweAppResourcesTable t) throws Exception {
      // Logs the table in a stable order: items sorted by logical name, items without sub-items
      // skipped, sub-items sorted by id, criterion values sorted by name with null values skipped,
      // and the name of each sub-item's resource when one is set.
      log.info("Resource set dump = {}", t.getId());
      List<IKweAppResourceItem> items = t.getAllResourcesItems();
      // Sorting makes the dump order the same from one run to the next.
      java.util.Collections.sort(items, new Comparator<IKweAppResourceItem>() {
        @Override
        public int compare(IKweAppResourceItem o1, IKweAppResourceItem o2) {
           return o1.getLogicalName().compareTo(o2.getLogicalName());
        }});
      for (IKweAppResourceItem i : items) {
         List<IKweAppResourceSubItem> subItems = i.getSubItems(c);
         if (subItems.isEmpty()) continue;
         log.info(" Item = {}", i.getLogicalName());
         // The id is fetched once per sub-item and paired with it, so the comparator reads the
         // stored string instead of calling getId on each comparison.
         List<KweUtils.Tuple.Pair<String, IKweAppResourceSubItem>> subItemsById = new ArrayList<>();
         for (IKweAppResourceSubItem it : subItems) {
            subItemsById.add(KweUtils.Tuple.make(it.getId(c), it));
         }
         java.util.Collections.sort(subItemsById, new Comparator<KweUtils.Tuple.Pair<String, IKweAppResourceSubItem>>() {
            @Override
            public int compare(KweUtils.Tuple.Pair<String, IKweAppResourceSubItem> o1, KweUtils.Tuple.Pair<String, IKweAppResourceSubItem> o2) {
               return o1.x1.compareTo(o2.x1);
            }});
         for (KweUtils.Tuple.Pair<String, IKweAppResourceSubItem> subItmP : subItemsById) {
            IKweAppResourceSubItem subItm = subItmP.x2;
            log.info("  SubItem = {}", subItmP.x1);
            List<IKweAppResourceCriterionValue> critVals = subItm.getCriterionValues(c);
            List<KweUtils.Tuple.Pair<String, IKweAppResourceCriterionValue>> critValsByName = new ArrayList<>();
            for (IKweAppResourceCriterionValue it : critVals) {
               critValsByName.add(KweUtils.Tuple.make(it.getName(c), it));
            }
            java.util.Collections.sort(critValsByName, new Comparator<KweUtils.Tuple.Pair<String, IKweAppResourceCriterionValue>>() {
               @Override
               public int compare(KweUtils.Tuple.Pair<String, IKweAppResourceCriterionValue> o1, KweUtils.Tuple.Pair<String, IKweAppResourceCriterionValue> o2) {
                  return o1.x1.compareTo(o2.x1);
               }});
            for (KweUtils.Tuple.Pair<String, IKweAppResourceCriterionValue> critvalP : critValsByName) {
               IKweAppResourceCriterionValue critval = critvalP.x2;
               // Criterion values without a value are not logged.
               if (critval.getValue(c)==null) continue;
               log.info("   SubItemCriterionValue = {} / {}", critvalP.x1, critval.getValue(c));
            }
            String rid = subItm.getResource(c);
            // A sub-item with a null or empty resource id gets no resource line.
            if (rid==null || "".equals(rid)) continue;
            BusinessObject bo = new BusinessObject(rid);
            // The object is opened so getName can be read, then closed again.
            bo.open(c);
            log.info("   SubItemResource = {}", bo.getName());
            bo.close(c);
         }
      }
   }

   /**
    * Finds an existing item by its Name attribute in the table on top of the stack; it creates
    * nothing and fails when the name is empty or unknown. The item is pushed while the
    * ResourceSubItem children are evaluated.
    */
   private static KweUtils.Try<EvalCtx> parseResourceItem(Element elem, EvalCtx ctx)
   {
      return KweUtils.Try.m.of(()->{
         // ResourceItem is only dispatched from parseResourceSet, so the stack top is the table
         // pushed there.
         KweAppResourcesTable table = (KweAppResourcesTable)ctx.stack.peek();
         String name = elem.getAttribute("Name");
         requireNotNull(name, "A resource item name is required");
         IKweAppResourceItem elt = table.findResourceItem(name);
         requireNotNull(elt, "A resource item should exist");
         return elt;
      })
      .flatMap(elt->{
         ctx.stack.push(elt);
         try {
            KweUtils.Try<EvalCtx> result = parseChild(
               elem,
               KweUtils.Try.m.of(ctx),
               KweUtils.MapWrapper.<String, BiFunction<Element, EvalCtx, KweUtils.Try<EvalCtx>>>build()
                  .put("ResourceSubItem", (e,c)->PRMDebugBuilder.parseResourceSubItem(e, c))
               .get());
            return result;
         }
         finally {
            ctx.stack.pop();
         }
      });
   }

   /**
    * Adds a new sub-item to the item on top of the stack, links the optional resource given by
    * ResourceLogicalName, sets its FactType criterion and pushes it for criterion value children.
    */
   private static KweUtils.Try<EvalCtx> parseResourceSubItem(Element elem, EvalCtx ctx)
   {
      return KweUtils.Try.m.of(()->{
         IKweAppResourceItemEdit item = (IKweAppResourceItemEdit)ctx.stack.peek();
         String name = elem.getAttribute("Name");
         String facttype = elem.getAttribute("FactType");
         String rname = elem.getAttribute("ResourceLogicalName");
         BusinessObject bo = null;
         // An empty ResourceLogicalName means no resource; a non-empty one must name an object
         // created earlier in this document or passed in by the caller.
         if (rname!=null && !"".equals(rname)) {
            bo = ctx.objects.get(rname);
            requireNotNull(bo, "The resource "+rname+" does not exist");
         }
         IKweAppResourceSubItemEdit subitemedt = item.addSubItem(ctx.ctx);
         requireNotNull(subitemedt, "The resource sub item cannot not be created");
         // getAttribute yields "" for an absent attribute, so an absent and an empty FactType both
         // take the derivation below.
         String fact_mod = facttype==null ? "" : facttype;
         if ("".equals(fact_mod)) {
            // With a resource, the fact type is read from the business rule's variables: the
            // "ThisObject:" prefix is removed and the text up to the first ';' is kept, so
            // "ThisObject:Foo;X:Bar" gives "Foo"; a string without ';' makes substring throw
            // inside the Try.
            if (bo!=null) {
               // Il faudrait ajouter dans la classe IKweAppResourceSubItem une méthode pour obtenir
               // directement ce code.
               IBreBusinessRule br1 = BreFactory.getService().getBusinessRule(ctx.ctx, bo.getObjectId(ctx.ctx));
               String vars = br1.getVariables(ctx.ctx);
               // Local changes of the rule loaded only for reading are dropped, so nothing is
               // committed by this lookup.
               br1.forgetLocalChanges(ctx.ctx);
               vars = vars.substring("ThisObject:".length());
               fact_mod = vars.substring(0,vars.indexOf(';'));
            }
            else {
               // Here facttype is "", which requireNotNull rejects, so a sub-item needs either a
               // resource or an explicit FactType.
               requireNotNull(facttype, "The fact type must not be null with no provided resource");
            }
         }
         if (bo!=null) {
            subitemedt.setResource(ctx.ctx, bo.getObjectId(ctx.ctx));
         }
         // La création du sub Item initialise déjà le fact type, donc on le fait direct
         IKweAppResourceCriterionValueEdit valedit = (IKweAppResourceCriterionValueEdit)subitemedt.getCriterionValues(ctx.ctx, new String[] {"FactType"}).get(0);
         IKweValueFactory vf = KweInterfacesServices.getKweValueFactory();
         valedit.setValue(ctx.ctx, vf.createString(ctx.ctx,fact_mod));
         return subitemedt;
      })
      .flatMap(e->{
         // ResourceSubItemCriterionValue handlers peek this sub-item to set its criteria.
         ctx.stack.push(e);
         try {
            KweUtils.Try<EvalCtx> result = parseChild(
               elem,
               KweUtils.Try.m.of(ctx),
               KweUtils.MapWrapper.<String, BiFunction<Element, EvalCtx, KweUtils.Try<EvalCtx>>>build()
                  .put("ResourceSubItemCriterionValue", (e2,c)->PRMDebugBuilder.parseResourceSubItemCriterionValue(e2, c))
               .get());
            return result;
         }
         finally {
            ctx.stack.pop();
         }
      });
   }

   /**
    * Sets a string value for the named criterion on the sub-item at the top of the stack; both
    * Criterion and StringValue must be non-empty, so an empty string value is rejected, and only
    * the first criterion value returned for the name is edited.
    */
   private static KweUtils.Try<EvalCtx> parseResourceSubItemCriterionValue(Element elem, EvalCtx ctx)
   {
      // TODO: ce code ne gère que les valeurs string
      return KweUtils.Try.m.of(()->{
         // The stack top is the sub-item pushed by parseResourceSubItem, the only place this tag
         // is registered.
         IKweAppResourceSubItem item = (IKweAppResourceSubItem)ctx.stack.peek();
         String crit = elem.getAttribute("Criterion");
         requireNotNull(crit, "The criterion name is required");
         String value = elem.getAttribute("StringValue");
         requireNotNull(value, "The criterion value is required");
         IKweAppResourceCriterionValueEdit edit = (IKweAppResourceCriterionValueEdit)item.getCriterionValues(ctx.ctx, new String[] {crit}).get(0);
         IKweValueFactory vf = KweInterfacesServices.getKweValueFactory();
         edit.setValue(ctx.ctx, vf.createString(ctx.ctx,value));
         return ctx;
      });
   }

   /**
    * Requires a Name attribute and applies the project action to the resource node found by that
    * name.
    */
   private static KweUtils.Try<EvalCtx> parseProject(Element elem, EvalCtx ctx)
   {
      return KweUtils.Try.m.of(()->{
         String name = elem.getAttribute("Name");
         requireNotNull(name, "A project name is required");
         return name;
      })
      .flatMap(pn->_bindOnProject(elem,ctx,pn,false));
   }

   /**
    * A null name with corp false selects the resource node of the current context.
    */
   private static KweUtils.Try<EvalCtx> parseCurrentProject(Element elem, EvalCtx ctx)
   {
      return _bindOnProject(elem,ctx,null,false);
   }

   /**
    * With corp true the corporate resource node is used and the name is ignored.
    */
   private static KweUtils.Try<EvalCtx> parseCorporateProject(Element elem, EvalCtx ctx)
   {
      return _bindOnProject(elem,ctx,null,true);
   }

   /**
    * Requires Action and Argument, where Argument names an object created earlier. The node is the
    * corporate one, the one named by pn, or the current one; the object id is converted through a
    * modeler session, and any sets already bound are converted back with it. "BindResourceSet"
    * binds unless a bound set has the same V_ResourceSetID; any other action unbinds. Then a
    * data-setup stamp update is run for the object.
    */
   private static KweUtils.Try<EvalCtx> _bindOnProject(Element elem, EvalCtx ctx, String pn, boolean corp)
   {
      return KweUtils.Try.m.of(()->{
         String action = elem.getAttribute("Action");
         requireNotNull(action, "A project action is required");
         String argument = elem.getAttribute("Argument");
         requireNotNull(argument, "A project argument name is required");
         BusinessObject arg = ctx.objects.get(argument);
         requireNotNull(arg,"A project argument is required");
         Context c = ctx.ctx;
         IPLMxPosProjectResourceManager mgr = PLMxPosManagerAccess.getProjectResourceManager();
         IPLMxPosResourceNode resourceNodeForSet = null;
         if (corp) resourceNodeForSet = mgr.getCorporateResourceNode(c);
         else resourceNodeForSet = mgr.getResourceNodeForCurrentContext(c, null);
         IPLMxPosResourceNode rn = null;
         String log_pn = "";
         if (corp) {
            log_pn = "<Corporate>";
            rn = mgr.getCorporateResourceNode(c);
         }
         else {
            if (pn==null) {
               log_pn = "<current>";
               rn = mgr.getResourceNodeForCurrentContext(c, null);
            } else {
               log_pn = pn;
               rn = mgr.getResourceNodeByName(c, pn);
            }
         }
         // The message names which node was looked up: the project name, <current> or <Corporate>.
         requireNotNull(rn, "A resource node is required ("+log_pn+")");
         String[] boundResourceSets = rn.getBoundResourceSets(c);
         // V6Crossing
         PLMCoreModelerSession v6crossing_session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(c);
         // The session opened here is closed in the finally block below whatever the conversions
         // do.
         v6crossing_session.openSession();
         String[] resourceSetId;
         String[] convertedResults = null;
         try {
            PRMDeploymentSynchronize.MyLocalModeler v6crossing = (PRMDeploymentSynchronize.MyLocalModeler)v6crossing_session.getModeler(PRMDeploymentSynchronize.MyLocalModeler.class.getName());
            String PLMresourceSet = arg.getObjectId(c);
            List<String> listPLMRes = new ArrayList<>();
            listPLMRes.add(PLMresourceSet);
            // The list has one entry, so element 0 is the converted id of the argument object.
            resourceSetId = v6crossing.chgM1ID2PLMID(listPLMRes);
            if (boundResourceSets!=null && boundResourceSets.length > 0) {
               log.info("Already bound object PLMIDs: {}", boundResourceSets);
               List<String> bindedResults = new ArrayList<>();
               // The new set is placed first and the already bound sets after it, so the query
               // below reads the new set's category first.
               bindedResults.add(resourceSetId[0]);
               for (String r : boundResourceSets) {
                  bindedResults.add(r);
               }
               convertedResults = v6crossing.chgPLMID2M1ID(bindedResults);
               log.info("New resource set and already bound objects ids: {}", convertedResults);
            }
         } finally {
            v6crossing_session.closeSession(true);
         }

         // Binding
         if ("BindResourceSet".equals(action))
         {
            // isEmpty stays true when no bound set shares the new set's category, including when
            // nothing was bound and convertedResults is null.
            boolean isEmpty = true;
            String curResourceSetId = "";
            if (convertedResults != null)
            {
               String resourceSetIdAttr = "PLMResourceSetRepReference.V_ResourceSetID";
               String pSelectAttr = "attribute[" + resourceSetIdAttr + "]";
               StringList pSelectStmts = new StringList(new String[]{pSelectAttr});
               QueryParams queryParams = QueryParams.getParams().setIds(convertedResults).setSelectStatements(pSelectStmts);
               try (QueryIterator resultItr = queryParams.exec(c)) {
                  // The first row read gives the reference category; each further row is compared
                  // to it and the loop stops at the first match. Example: new set category X,
                  // bound sets Y then X: the second bound row equals X, isEmpty turns false and
                  // the bind is skipped.
                  resultItr.hasNext();
                  BusinessObjectWithSelect bows = resultItr.next();
                  curResourceSetId = bows.getSelectData(pSelectAttr);
                  while (resultItr.hasNext() && isEmpty) {
                     bows = resultItr.next();
                     String curResourceSetIdNext = bows.getSelectData(pSelectAttr);
                     log.info("Binding present: {}", curResourceSetIdNext);
                     if (curResourceSetId.equals(curResourceSetIdNext)) {
                        log.info("Already bound : {}", curResourceSetIdNext);
                        isEmpty = false;
                     }
                  }
               }
            }
            if (isEmpty) {
               rn.bindResourceSet(c, resourceSetId[0]);
            }
            else {
               log.info("Forbidden to bind : {}", curResourceSetId);
            }
         }
         else
         {
            // Any action other than exactly "BindResourceSet" unbinds.
            rn.unbindResourceSet(c,resourceSetId[0]);
         }
         // Runs for both bind and unbind, also when the bind was skipped, passing the object id
         // and the type name.
         JPO.invoke(
            c,
            "emxDataSetupProgram_mxJPO",
            null,
            "updateDatasetupStampWithArgs",
            new String[] {
                arg.getObjectId(c),
                "PLMResourceSetRepReference"});
         return ctx;
      });
   }

   /**
    * Public entry point: on any exception the stack trace is printed and null is returned, so
    * callers detect failure by a null map.
    */
   public static Map<String, BusinessObject> buildDataSetup(Context context, Document xmlDoc, Map<String, BusinessObject> objects) {
    try {
      return parseDoc(xmlDoc.getDocumentElement(),context,objects);
    } catch (Exception exc) {
      exc.printStackTrace();
      return null;
    }
  }

  /**
   * Same as the three-argument form with no objects known in advance.
   */
  public static Map<String, BusinessObject> buildDataSetup(Context context, Document xmlDoc) {
    return buildDataSetup(context, xmlDoc, java.util.Collections.emptyMap());
  }

  /**
   * Returns Left with a message when the call is refused, or Right with a success flag and the ids
   * of bound sets carrying a V_ResourceSetID. It checks the caller, the id and the set's category,
   * skips the change with false when the project is already in the requested state, then binds or
   * unbinds and re-reads the bindings to decide the flag.
   */
  public static KweUtils.Either<String, KweUtils.Tuple.Pair<Boolean,List<String>>> bindOrUnbindToCurrentProject(Context c, String resource_set_id, boolean bind) throws Exception
  {
     String action_msg = bind ? "Binding" : "Unbinding";
     // Only allowed when called from BLStudio
     StackTraceElement[] lstacktc = Thread.currentThread().getStackTrace();
     // The frame at index 4 of the current thread's stack must be the class and method named here;
     // otherwise the stack is dumped and the call is refused.
     if(lstacktc==null || lstacktc.length < 5 || !lstacktc[4].getClassName().equals("com.lanvebex.blstudio_ws.BLStudio") || !lstacktc[4].getMethodName().equals("_bindOrUnbindResourceset")) {
        Thread.dumpStack();
        return KweUtils.Either.m.left(action_msg+" authorized only for BLStudio");
     }
     // Double check that the resource set exists and is unique
     if (resource_set_id != null && resource_set_id.indexOf('"') >= 0) {
        return KweUtils.Either.m.left(action_msg+" of non existing resource set: "+resource_set_id+" impossible");
     }
     // The dump separator "|" yields type|name|revision|value for one match, which is why exactly
     // four parts are expected.
     String res = matrix.db.MQLCommand.exec(c,"temp query bus $1 $2 $3 where $4 select $5 dump $6",new String[] {
        "PLMResourceSetRepReference",
        "*",
        "*",
        " physicalid == \""+resource_set_id+"\" ",
        "attribute[PLMResourceSetRepReference.V_ResourceSetID].value",
        "|"
     }).trim();
     if ("".equals(res)) {
        return KweUtils.Either.m.left(action_msg+" of non existing resource set: "+resource_set_id+" impossible");
     }
     String[] parts = res.split("\\|");
     // Two matches give two lines, and splitting "T|N|R|C" plus a newline and "T|N2|R|C" on "|"
     // gives seven parts, so anything but four is refused.
     if (parts.length != 4) {
        return KweUtils.Either.m.left(action_msg+" of several resource sets: "+resource_set_id+" (?) impossible");
     }
     // Fourth part is the Knowledge resource set category
     String cat = parts[3];

     // Forbid the pre-commit opening resource sets
     if ("PrecommitTriggerOpenings".equals(cat)) {
        return KweUtils.Either.m.left(action_msg+" of precommit resource set: "+resource_set_id+" forbidden");
     }

     // Note: because we manage both resource set categories and binding ids, and not the opposite
     //       we use the second list for that matter.
     List<String> categoryResourceSets = new ArrayList<>();
     // Every bound set whose info has V_ResourceSetID goes here, while categoryResourceSets keeps
     // only those matching cat.
     List<String> resourceSets = new ArrayList<>();
     // Obtain the current project resource node
     IPLMxPosResourceNode currentRN = PLMxPosManagerAccess.getProjectResourceManager().getResourceNodeForCurrentContext(c,null);
     log.info("Current project = {}", currentRN.getNodeName());
     String[] boundResourceSets = currentRN.getBoundResourceSets(c);
     // V6Crossings
     PLMCoreModelerSession v6crossing_session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(c);
     // This session is closed when the scan throws, before the early return, or in the finally
     // block after the id conversion.
     v6crossing_session.openSession();

     try {
        if (boundResourceSets!=null) {
           for (int i=0;i<boundResourceSets.length;++i) {
              if (boundResourceSets[i]==null) continue;
              var info = PRMDeploymentSynchronize.getInfosFromResourceSet(v6crossing_session, boundResourceSets[i]);
              Map<String,String> infos = info.get();
              if (infos!=null && infos.containsKey("V_ResourceSetID")) {
                 if (infos.get("V_ResourceSetID").equals(cat)) {
                    categoryResourceSets.add(boundResourceSets[i]);
                    log.info("Same category resource set already bound = {}", boundResourceSets[i]);
                 }
                 resourceSets.add(boundResourceSets[i]);
              }
           }
        }
     } catch (Exception exc) {
        v6crossing_session.closeSession(true);
        throw exc;
     }
     // Proceeds only when binding with no set of this category bound, or unbinding with one bound;
     // otherwise the project is already in the requested state and Right(false, sets) is returned
     // unchanged.
     if ((bind && categoryResourceSets.isEmpty()) || (!bind && !categoryResourceSets.isEmpty())) {
     } else {
        v6crossing_session.closeSession(true);
        return KweUtils.Either.m.right(KweUtils.Tuple.make(false, resourceSets));
     }
     // End check of binding
     {

        //DEBUT V6 CROSSING
        String[] plmIDs;
        try {
           PRMDeploymentSynchronize.MyLocalModeler v6crossing = (PRMDeploymentSynchronize.MyLocalModeler)v6crossing_session.getModeler(PRMDeploymentSynchronize.MyLocalModeler.class.getName());
           List<String> lst = new ArrayList<>();
           lst.add(resource_set_id);
           plmIDs = v6crossing.chgM1ID2PLMID(lst);
        } finally {
           //V6 CROSSING
           v6crossing_session.closeSession(true);
        }
        // The converted id, not the database object id, is passed to bind or unbind.
        if (bind) {
           currentRN.bindResourceSet(c, plmIDs[0]);
        }
        else {
           currentRN.unbindResourceSet(c, plmIDs[0]);
        }
     }
     {
        // Then verification
        v6crossing_session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(c);
        v6crossing_session.openSession();
        try {
           boundResourceSets = currentRN.getBoundResourceSets(c);
           categoryResourceSets.clear();
           resourceSets.clear();
           if (boundResourceSets!=null) {
              for (int i=0;i<boundResourceSets.length;++i) {
                 if (boundResourceSets[i]==null) continue;
                 var info = PRMDeploymentSynchronize.getInfosFromResourceSet(v6crossing_session, boundResourceSets[i]);
                 Map<String,String> infos = info.get();
                 if (infos!=null && infos.containsKey("V_ResourceSetID")) {
                    if (infos.get("V_ResourceSetID").equals(cat)) {
                       categoryResourceSets.add(boundResourceSets[i]);
                    }
                    resourceSets.add(boundResourceSets[i]);
                 }
              }
           }
        } finally {
           v6crossing_session.closeSession(true);
        }
     }
     // Success is judged by category: a bind succeeded when a set of this category is now bound,
     // and an unbind when none remains.
     if (bind) {
        if (categoryResourceSets.isEmpty()) {
           log.info("Binding of resource set failed !!!");
           return KweUtils.Either.m.right(KweUtils.Tuple.make(false, resourceSets));
        }
        log.info("Binding of resource set ok");
        return KweUtils.Either.m.right(KweUtils.Tuple.make(true, resourceSets));
     }
     else {
        if (categoryResourceSets.isEmpty()) {
           log.info("Unbinding of resource set ok");
           return KweUtils.Either.m.right(KweUtils.Tuple.make(true, resourceSets));
        }
        log.info("Unbinding of resource set failed !!!");
        return KweUtils.Either.m.right(KweUtils.Tuple.make(false, resourceSets));
     }

  }


}
