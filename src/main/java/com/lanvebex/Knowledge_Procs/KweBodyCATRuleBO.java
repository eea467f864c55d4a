/*
 * Supplies a business rule body stored on a database object, reading its body, execution type and
 * timestamp attributes by object id and converting the body into a named expression.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_impls.KweBRServicesAdapter;
import com.lanvebex.knowledge_impls.KweBodyCATRuleAbstract;
import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;

public
    class
        KweBodyCATRuleBO
extends
        KweBodyCATRuleAbstract
{
	final String _BOId;
	private final String _factType ;
	private final String _contextType;
	
	public KweBodyCATRuleBO(String pBOId, String pFactType, String pContextType) {
		_BOId = pBOId;
		_factType = pFactType;
		_contextType = pContextType;
	}
	
	public String getExprName() {
		// Dots in the id become underscores: id "1.2.3" with fact type "Part" gives
		// "kweBR_1_2_3_Part".
		String exprName = "kweBR_" + _BOId.replace('.', '_') + "_" + _factType;
		return exprName;
	}
	
	@Override
	public String
		getFullBody(Object pContext)
		{
			String fullBody = null;
			try {
				DomainObject recup = DomainObject.newInstance((Context)pContext, _BOId);
				String realBodyRule = recup.getAttributeValue((Context)pContext, "kweRuleForOpeningBody");
				final int execType = Integer.parseInt(recup.getAttributeValue((Context)pContext, "kweRuleForOpeningExecutionType"));
				// Only an execution type of exactly 1 sets the flag; any failure, including a
				// non-numeric type, is traced and leaves the body null.
				fullBody = fromCATRuleBodyToExprBody(getExprName(), realBodyRule, _factType, _contextType, (execType == 1));
			} catch (Exception ee) {
				KweBRServicesAdapter.printBusinessRulesTrace(KweBRServicesAdapter.CKE_CUSTO_TRACES, "Unable to get BR body : {}", new Object[] { ee.getMessage() });
			}
			return fullBody;
		}
	
	public long getTS(Object pContext)
		{
			long latestTS = -1;
			try {
				DomainObject recup = DomainObject.newInstance((Context)pContext, _BOId);
				// Returns -1 when the attribute cannot be read or parsed.
				latestTS = Long.parseLong(recup.getAttributeValue((Context)pContext, "kweRuleForOpeningTimeStamp"));
			} catch (Exception ee) {}
			return latestTS;
		}
}
