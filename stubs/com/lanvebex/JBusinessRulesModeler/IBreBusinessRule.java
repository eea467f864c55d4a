// Stand-in for the platform's business rule (a PLMBusinessRule object) of the business-rules modeler.
package com.lanvebex.JBusinessRulesModeler;

import matrix.db.Context;

public interface IBreBusinessRule {
	String getFactType(Context ctx) throws Exception;

	String getBody(Context ctx) throws Exception;

	String getVariables(Context ctx) throws Exception;

	void setV_Name(Context ctx, String name) throws Exception;

	void setBody(Context ctx, String body) throws Exception;

	void sethasPrecedence(Context ctx, boolean hasPrecedence) throws Exception;

	void commitLocalChanges(Context ctx) throws Exception;

	void forgetLocalChanges(Context ctx) throws Exception;

	String getObjectId(Context ctx) throws Exception;
}
